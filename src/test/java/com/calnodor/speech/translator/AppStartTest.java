/*
 * Starts the app the way the launcher would, after saving one History row, and checks the main
 * screen: the startup analytics event, the 62-language list, the language labels, which buttons
 * show, and the history list.
 */
package com.calnodor.speech.translator;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.LitePal.History;
import com.calnodor.speech.translator.manager.LanguageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    /** The launcher intent starts the app, and the main screen shows the languages and the saved history. */
    @Test
    public void launcherStartsMainScreenWithHistory() {
        History saved = new History();
        saved.setSourceLang(13);
        saved.setTargetLang(49);
        saved.setFromText("good morning");
        saved.setToText("buenos días");
        saved.save();

        // The intent comes from the package manager, so it exists only if the manifest declares a
        // launcher entry for the package.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();

        assertTrue(events().contains("RunApp {}"));
        assertEquals(62, LanguageManager.getInstance().getLanguages().size());
        assertEquals("English", ((TextView) activity.findViewById(R.id.language_from)).getText().toString());
        assertEquals("Spanish", ((TextView) activity.findViewById(R.id.language_to)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speech_btn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.translate_btn).getVisibility());
        ListView history = activity.findViewById(R.id.history);
        // Only the row saved above is in the history list, with its translated text intact.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("buenos días", ((History) history.getAdapter().getItem(0)).getToText());
    }
}
