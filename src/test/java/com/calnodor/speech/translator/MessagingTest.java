/*
 * Tests MainActivity launched by a push intent whose type extra decides the route: gp opens
 * another app or its store page, html opens MessageActivity and lw opens the lucky wheel, and each
 * route finishes the main screen. launch builds the intent from alternating key and value extras,
 * started reads the next started intent, and events() is checked for the records each route logs.
 * The last test drives MessageActivity itself through its web view: loading, finishing, a new
 * intent, sharing and destruction.
 */
package com.calnodor.speech.translator;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.Activity.MessageActivity;
import com.calnodor.speech.translator.LuckyWheel.LuckyWheelActivity;
import com.calnodor.speech.translator.Widget.SafeWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push-message launches of the main screen and the message page. */
public class MessagingTest extends AppTestBase {

    /**
     * extras is read in key and value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * on the last key; for example ("pkg", "a", "sc", "X1") puts pkg=a and sc=X1.
     */
    private MainActivity launch(String type, String... extras) {
        Intent intent = new Intent("com.calnodor.speech.translator.PUSH").putExtra("type", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static Intent started(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        // Every routed push must also finish the main screen. A push that routes nowhere leaves
        // the main screen open, so this helper is not used for it.
        assertTrue(main.isFinishing());
        return started;
    }

    @Test
    public void gpOpensAnInstalledAppsExportedActivityOrElseItsStorePage() {
        ComponentName home = new ComponentName("com.other.app", "com.other.app.Home");
        // Registering an exported activity with a launcher filter makes the package count as
        // installed. The pkg extra carries an &utm suffix, yet the activity is still found, while
        // the logged events record the whole value.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(home).exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(home, launcher);
        // ac names the activity to open, and sc is passed on to it as the shortCode extra.
        Intent open = started(launch("gp", "pkg", "com.other.app&utm=push", "ac", "com.other.app.Home", "sc", "X1"));
        assertEquals("com.other.app.Home", open.getComponent().getClassName());
        assertEquals("X1", open.getStringExtra("shortCode"));
        assertTrue(events().contains("Messaging_OpenApp {Open=com.other.app&utm=push}"));
        assertTrue(events().contains("Messaging_Open {Language=en-US, Open=com.other.app&utm=push, Type=gp}"));

        // When the package is not installed, the market details URI is started, keeping the full
        // pkg value including its suffix.
        Intent store = started(launch("gp", "pkg", "com.missing.app&utm=push", "ac", "com.missing.app.Home"));
        assertEquals(Uri.parse("market://details?id=com.missing.app&utm=push"), store.getData());

        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // market URI can no longer be launched. Only the registered browser resolves the Play web
        // URL, which becomes the fallback.
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.missing.app&utm=push"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), started(launch("gp", "pkg", "com.missing.app&utm=push")).getData());
    }

    @Test
    public void htmlOpensTheMessagePageAndLwTheLuckyWheel() {
        // A title on its own is not forwarded to the page; when content is present, the content
        // extra is passed on.
        Intent page = started(launch("html", "url", "https://news.example/a", "title", "T"));
        assertEquals(MessageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://news.example/a", page.getStringExtra("url"));
        assertNull(page.getStringExtra("title"));
        page = started(launch("html", "url", "https://news.example/a", "title", "T", "content", "C"));
        assertEquals("C", page.getStringExtra("content"));

        Intent wheel = started(launch("lw"));
        assertEquals(LuckyWheelActivity.class.getName(), wheel.getComponent().getClassName());
        assertTrue(events().contains("Messaging_Open {Language=en-US, Open=lw, Type=lw}"));

        // An html push without a url starts nothing and leaves the main screen running.
        MainActivity plain = launch("html");
        assertTrue(!plain.isFinishing());
    }

    /**
     * The page must hold exactly one web view inside viewContainer. Because this is also checked
     * after a new intent, it proves the old view was replaced rather than added to.
     */
    private static SafeWebView webView(MessageActivity page) {
        ViewGroup container = page.findViewById(R.id.viewContainer);
        assertEquals(1, container.getChildCount());
        return (SafeWebView) container.getChildAt(0);
    }

    @Test
    public void messagePageLoadsTheUrlAndShowsItWhenFinished() {
        Intent intent = new Intent(app(), MessageActivity.class).putExtra("url", "https://news.example/a");
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        MessageActivity page = controller.get();
        SafeWebView web = webView(page);
        assertEquals("https://news.example/a", shadowOf((WebView) web).getLastLoadedUrl());
        // While the page loads, the progress bar shows and share stays hidden because this intent
        // has no title or content.
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.share).getVisibility());

        // The WebViewClient callback is fired by hand to end the load. It hides the progress bar,
        // shows the container and logs the load result and a load time of 0 seconds.
        shadowOf((WebView) web).getWebViewClient().onPageFinished(web, "https://news.example/a");
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.viewContainer).getVisibility());
        assertTrue(events().contains("Messaging_HtmlLoad {LoadResult=Finished, LoadUrl=https://news.example/a}"));
        assertTrue(events().contains("Messaging_LoadTime {LoadTime=0 seconds}"));

        // A new intent to the live page swaps in a fresh web view for the new URL and shows the
        // progress bar again. Share becomes visible because title and content are now present.
        controller.newIntent(new Intent(app(), MessageActivity.class).putExtra("url", "https://news.example/b")
                .putExtra("title", "B").putExtra("content", "Read B"));
        SafeWebView second = webView(page);
        assertEquals("https://news.example/b", shadowOf((WebView) second).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.share).getVisibility());

        // Share wraps an ACTION_SEND in a chooser, with the title as subject and the content, a
        // space and the URL as text.
        page.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("B", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read B https://news.example/b", send.getStringExtra(Intent.EXTRA_TEXT));

        // Destroying the page logs the browse time and removes the web view from its container.
        controller.pause().stop().destroy();
        assertTrue(events().stream().anyMatch(e -> e.startsWith("Messaging_StayAndBrowseTime {BrowseTime=")));
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.viewContainer)).getChildCount());
    }
}
