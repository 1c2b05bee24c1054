/*
 * Boots the app under Robolectric against a local TranslatorServer and prints the visible text of
 * the main screen. start() launches the server and points the "translator.url" system property at
 * it. It then builds MainActivity from the package's launch intent and drains the main looper so
 * that work queued during setup has run. Finally it walks the view tree with print, and stops the
 * server in finally even if setup throws.
 */
package com.calnodor.speech.translator;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import translator.TranslatorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android (Robolectric here) creates BaseApplication, then MainActivity from the
 * launcher intent, with the translator stand-in on this machine; prints what the main screen
 * shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TranslatorServer server = TranslatorServer.start();
        // Set before the activity is built, so anything that reads translator.url during start-up
        // already sees this server's address.
        System.setProperty("translator.url", server.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Uses the manifest's launcher intent, so the activity starts the way it would from
            // the home screen.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Translator stand-in at " + server.url());
            System.out.println("Main screen shows:");
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk that prints each visible TextView's text, or its hint in parentheses when
     * the text is empty. An invisible view returns before recursing, so its whole subtree is
     * skipped. The indent is passed on unchanged, so the output stays flat; an empty field hinted
     * "Type here" prints as "  (Type here)".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println(indent + "(" + ((TextView) view).getHint() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
