/*
 * Tests the copy-to-translate feature. It covers the settings switch and language choice,
 * CopyTranslateService reacting to clipboard changes, and the CopyActivity panel, which sends text
 * to a local recording server and then shows, re-requests and speaks the result. Service starts
 * and stops are read from the application's queues of started and stopped service intents. HTTP
 * replies are either made synchronous with repliesAtOnce or awaited in real time with waitFor.
 */
package com.calnodor.speech.translator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.CopyActivity;
import com.calnodor.speech.translator.Activity.LanguageActivity;
import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.Activity.SettingActivity;
import com.calnodor.speech.translator.Service.CopyTranslateService;
import com.calnodor.speech.translator.ads.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and copy to translate. */
public class CopyTranslateTest extends AppTestBase {

    private ShadowApplication shadowApp() {
        return shadowOf(app());
    }

    /** Whether CopyTranslateService was started (or stopped) since the last look; other SDKs' services are passed over. */
    private boolean copyService(boolean started) {
        // Each call consumes the queue up to and including the first CopyTranslateService intent,
        // so a later call sees only the starts or stops that came after.
        for (Intent i; (i = started ? shadowApp().getNextStartedService() : shadowApp().getNextStoppedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CopyTranslateService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsSwitchStoresTheChoiceAndStartsOrStopsTheService() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        SwitchCompat toggle = settings.findViewById(R.id.copy_trans_switch);
        // The switch starts checked, yet opening the settings screen does not start the service by
        // itself; the copy target defaults to Spanish.
        assertTrue(toggle.isChecked());
        assertFalse(copyService(true));
        assertEquals("Spanish", text(settings, R.id.copy_target_lang_text));

        // Each toggle stores the choice in CommonUtils and starts or stops the service to match.
        toggle.setChecked(false);
        assertFalse(CommonUtils.isShowCopyOoa());
        assertTrue(copyService(false));
        toggle.setChecked(true);
        assertTrue(CommonUtils.isShowCopyOoa());
        assertTrue(copyService(true));

        LanguageActivity picker = LanguageTest.openPicker(settings, R.id.copy_target_lang);
        LanguageTest.pick(picker, 18);
        // The new target, position 18, shows as French only after the settings screen passes
        // through pause and resume.
        controller.pause().resume();
        assertEquals("French", text(settings, R.id.copy_target_lang_text));
    }

    @Test
    public void copiedTextOpensThePanelOnlyWhenTheMainScreenIsNotInFront() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Building the main screen is enough to start the service. The service is then created and
        // started directly, so clipboard changes reach it.
        assertTrue(copyService(true));
        Robolectric.buildService(CopyTranslateService.class).create().startCommand(0, 1);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);

        // While the main screen is resumed, a clip change opens nothing.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "while main is in front"));
        assertNull(shadowApp().getNextStartedActivity());

        main.pause();
        // Text of spaces only is ignored. Real text opens CopyActivity with that text in the
        // original extra and with FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity
        // is started from outside an activity.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "   "));
        assertNull(shadowApp().getNextStartedActivity());
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "bonjour"));
        Intent panel = shadowApp().getNextStartedActivity();
        assertEquals(CopyActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals("bonjour", panel.getStringExtra("original"));
        assertTrue((panel.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Turning the setting off in CommonUtils is enough to stop new clips from opening the
        // panel.
        CommonUtils.setShowCopyOoa(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "setting off"));
        assertNull(shadowApp().getNextStartedActivity());
    }

    /** Replies come at once, so nothing is pending when the spinner reports a selection (Robolectric reports each twice): each one sends. */
    private static CopyActivity openPanel(Intent intent) throws Exception {
        // Must come before the activity is built, so the first request already goes through the
        // blocking dispatcher.
        repliesAtOnce();
        CopyActivity panel = Robolectric.buildActivity(CopyActivity.class, intent).setup().get();
        idle();
        return panel;
    }

    @Test
    public void panelTranslatesToTheCopyTargetAndReTranslatesOnAnotherLanguage() throws Exception {
        // The server answers every request with the same body, so the French request below also
        // yields hola.
        try (RecordingServer server = new RecordingServer(200, "[{\"translations\":[{\"text\":\"hola\"}]}]", false)) {
            final CopyActivity panel = openPanel(new Intent(app(), CopyActivity.class).putExtra("original", "hello"));
            assertEquals("hello", text(panel, R.id.copy_trans_original));
            assertEquals(View.VISIBLE, panel.findViewById(R.id.copy_trans_result).getVisibility());
            assertEquals("hola", text(panel, R.id.copy_trans_result));
            assertEquals(View.GONE, panel.findViewById(R.id.progress_bar).getVisibility());
            // The first request asks for to=es, the default copy target, and sends the original
            // text under Text in a one-element JSON array.
            assertEquals("/translate?api-version=3.0&to=es", server.requests.get(0).uri);
            assertEquals("[{\"Text\":\"hello\"}]", server.requests.get(0).body);
            Spinner spinner = panel.findViewById(R.id.spinner);
            // The spinner lists all 62 languages and starts at position 49, the current copy
            // target.
            assertEquals(49, spinner.getSelectedItemPosition());
            assertEquals(62, spinner.getAdapter().getCount());

            // Selecting position 18 sends a new request with to=fr and saves 18 as
            // copy_target_language.
            spinner.setSelection(18);
            idle();
            assertEquals("/translate?api-version=3.0&to=fr", server.requests.get(server.requests.size() - 1).uri);
            assertEquals(View.VISIBLE, panel.findViewById(R.id.copy_trans_result).getVisibility());
            assertEquals(18, app().getSharedPreferences(app().getPackageName(), 0).getInt("copy_target_language", -1));

            // The TTS shadow reports French as available, and onInit is called by hand with
            // SUCCESS. The panel then speaks the shown result in the target language.
            ShadowTextToSpeech.addLanguageAvailability(new Locale("fr"));
            panel.findViewById(R.id.copy_trans_speech).performClick();
            ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertEquals("hola", tts.getLastSpokenText());
            assertEquals("fr", tts.getCurrentLanguage().getLanguage());

            panel.findViewById(R.id.close).performClick();
            assertTrue(panel.isFinishing());
        }
    }

    @Test
    public void selectedTextOpensThePanelAndAFailedReplyGivesTheErrorToastThenTheSpinnerSendsAgain() throws Exception {
        try (RecordingServer failing = new RecordingServer(503, "", false)) {
            // EXTRA_PROCESS_TEXT wins over the original extra. The package manager must also
            // resolve ACTION_PROCESS_TEXT for text/plain to CopyActivity, which proves the
            // manifest filter.
            Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setClass(app(), CopyActivity.class)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, "selected").putExtra("original", "ignored");
            assertEquals(CopyActivity.class.getName(),
                    app().getPackageManager().resolveActivity(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0).activityInfo.name);
            CopyActivity panel = openPanel(intent);
            assertEquals("selected", text(panel, R.id.copy_trans_original));
            // A 503 reply shows the stt_error toast and hides the progress bar.
            assertEquals(panel.getString(R.string.stt_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, panel.findViewById(R.id.progress_bar).getVisibility());
            assertEquals("[{\"Text\":\"selected\"}]", failing.requests.get(0).body);

            // A failed reply leaves nothing pending. Picking French therefore sends at once to the
            // new server, whose first request is the to=fr one.
            try (RecordingServer server = new RecordingServer(200, "[{\"translations\":[{\"text\":\"salut\"}]}]", false)) {
                ((Spinner) panel.findViewById(R.id.spinner)).setSelection(18);
                idle();
                assertEquals("/translate?api-version=3.0&to=fr", server.requests.get(0).uri);
                assertEquals("salut", text(panel, R.id.copy_trans_result));
                assertEquals(View.GONE, panel.findViewById(R.id.progress_bar).getVisibility());
            }
        }
    }

    @Test
    public void aLanguagePickedWhileARequestIsPendingIsRequestedWhenTheReplyComes() throws Exception {
        // There is no repliesAtOnce here, so calls run on OkHttp's own threads. This server holds
        // its reply until release is counted down, so the first request stays pending.
        try (RecordingServer server = new RecordingServer(200, "[{\"translations\":[{\"text\":\"salut\"}]}]", true)) {
            final CopyActivity panel = Robolectric.buildActivity(CopyActivity.class,
                    new Intent(app(), CopyActivity.class).putExtra("original", "hello")).setup().get();
            waitFor(() -> server.requests.size() == 1);
            ((Spinner) panel.findViewById(R.id.spinner)).setSelection(18);
            // The French choice is made while the first reply is held back. It is sent only after
            // release, as the server's second request.
            idle();
            server.release.countDown();
            waitFor(() -> server.requests.size() == 2);
            assertEquals("/translate?api-version=3.0&to=fr", server.requests.get(1).uri);
            waitFor(() -> panel.findViewById(R.id.copy_trans_result).getVisibility() == View.VISIBLE);
            assertEquals("salut", text(panel, R.id.copy_trans_result));
        }
    }

    @Test
    public void turnOffSwitchStoresTheInverseAndStopsTheService() {
        // The panel's turn-off switch is the inverse of the setting: checked stores false and
        // stops the service, and unchecked stores true and starts it.
        Intent intent = new Intent(app(), CopyActivity.class).putExtra("original", "hello");
        CopyActivity panel = Robolectric.buildActivity(CopyActivity.class, intent).setup().get();
        SwitchCompat turnOff = panel.findViewById(R.id.copy_turn_off);
        assertFalse(turnOff.isChecked());
        turnOff.setChecked(true);
        assertFalse(CommonUtils.isShowCopyOoa());
        assertTrue(copyService(false));
        turnOff.setChecked(false);
        assertTrue(CommonUtils.isShowCopyOoa());
        assertTrue(copyService(true));
    }
}
