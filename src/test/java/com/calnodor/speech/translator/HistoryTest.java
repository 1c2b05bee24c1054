/*
 * Robolectric tests of the main screen's history list and result card. Rows are written straight
 * to LitePal storage with save, then MainActivity is built through start, which keeps its
 * controller so a test can pause and resume the same activity later. Tests drive the UI by
 * clicking views, menu items and dialog buttons, then read back the visible state, the stored
 * History rows and the shared preferences. Text-to-speech is exercised by firing the shadow
 * engine's init listener by hand, and one test swaps in a shadow whose setLanguage always reports
 * missing voice data.
 */
package com.calnodor.speech.translator;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.LitePal.History;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history list and the result card actions on the main screen. */
public class HistoryTest extends AppTestBase {

    /**
     * Stores one row with the given language indexes, texts and star flag and returns it, so its
     * generated id can be used to read the row back. StarActivityTest also calls this statically.
     * Rows must be saved before start, because the list is built while the activity is set up.
     */
    static History save(int source, int target, String from, String to, boolean starred) {
        History history = new History();
        history.setSourceLang(source);
        history.setTargetLang(target);
        history.setFromText(from);
        history.setToText(to);
        history.setStarred(starred);
        history.save();
        return history;
    }

    /**
     * Set by start and kept so resultCardCopiesStarsAndSpeaks can pause and resume the same
     * activity instance.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup takes the activity through create, start and resume before it is returned.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.history);
    }

    /**
     * The cast means id must name a TextView, or a subclass such as EditText, inside root; an id
     * that isn't found there throws NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Shows the newest row in the result card, as a tap on it does. */
    private static void tapRow(MainActivity activity, int position) {
        // Builds the row view for the given position itself and passes the position as both the
        // position and the id, as if the list had been tapped. Position 0 is the newest row.
        ListView list = list(activity);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void listShowsNewestFirstAndATapMakesTheEntryCurrent() {
        // The second save is the newest row, so "deux" must be at position 0. Each row's star icon
        // follows its stored starred flag.
        save(13, 49, "one", "uno", false);
        save(18, 19, "deux", "zwei", true);
        MainActivity activity = start();
        ListView list = list(activity);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("deux", text(row, R.id.from_text));
        assertEquals("zwei", text(row, R.id.to_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.star_on).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.star_on).getVisibility());

        // Tapping the row hides the history card and shows the result card. It also puts the row's
        // languages back on the labels and writes them to preferences as the current source and
        // target: 18 is shown as French and 19 as German.
        tapRow(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mixLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_history).getVisibility());
        assertEquals("zwei", text(activity.getWindow().getDecorView(), R.id.translation_text));
        assertEquals("German", text(activity.getWindow().getDecorView(), R.id.translate_title));
        assertEquals("French", text(activity.getWindow().getDecorView(), R.id.language_from));
        assertEquals(18, app().getSharedPreferences(app().getPackageName(), 0).getInt("source_language", -1));
        assertEquals(19, app().getSharedPreferences(app().getPackageName(), 0).getInt("target_language", -1));

        // Back from the result card returns to the history card and leaves the input field empty.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.mixLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_history).getVisibility());
        assertEquals("", ((EditText) activity.findViewById(R.id.word_input)).getText().toString());
    }

    @Test
    public void rowStarStarsAndUnstarsTheStoredRow() {
        History history = save(13, 49, "one", "uno", false);
        MainActivity activity = start();
        ListView list = list(activity);
        // A fresh row view is built for each click so it is bound to the adapter's current item.
        // The first click stores starred=true both in the database and in the adapter's item; the
        // second click clears it and leaves the translated text untouched.
        list.getAdapter().getView(0, null, list).findViewById(R.id.star).performClick();
        assertEquals(activity.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());
        assertTrue(DataSupport.find(History.class, history.getId()).isStarred());
        assertTrue(((History) list.getAdapter().getItem(0)).isStarred());

        list.getAdapter().getView(0, null, list).findViewById(R.id.star).performClick();
        assertFalse(DataSupport.find(History.class, history.getId()).isStarred());
        assertEquals("uno", DataSupport.find(History.class, history.getId()).getToText());
    }

    @Test
    public void clearHistoryAsksThenDeletesEveryRow() {
        save(13, 49, "one", "uno", true);
        save(13, 49, "two", "dos", false);
        MainActivity activity = start();
        // The menu item only opens a confirmation dialog. The count of 2 read after the dialog
        // appears shows that nothing is deleted until the positive button is pressed.
        shadowOf(activity).clickMenuItem(R.id.clear_history);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, DataSupport.findAll(History.class).size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, DataSupport.findAll(History.class).size());
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void resultCardCopiesStarsAndSpeaks() {
        History history = save(13, 49, "one", "uno", false);
        MainActivity activity = start();
        tapRow(activity, 0);

        // Copy puts the shown translation on the clipboard, not the source text.
        activity.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("uno", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // collect and collect_done work as a toggle: each click flips the stored flag and shows
        // the other button.
        activity.findViewById(R.id.collect).performClick();
        assertTrue(DataSupport.find(History.class, history.getId()).isStarred());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.collect_done).getVisibility());
        activity.findViewById(R.id.collect_done).performClick();
        assertFalse(DataSupport.find(History.class, history.getId()).isStarred());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.collect).getVisibility());

        // starred elsewhere (the list or the collection): resuming follows the stored row
        History stored = DataSupport.find(History.class, history.getId());
        stored.setStarred(true);
        stored.update(stored.getId());
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.collect_done).getVisibility());

        // The shadow engine treats only registered locales as available. Registering Spanish lets
        // setLanguage succeed for target 49, whose locale the final assertion expects to be "es".
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        activity.findViewById(R.id.speech).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine's init is completed by hand, and the text is spoken only after a SUCCESS
        // init.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("uno", tts.getLastSpokenText());
        assertEquals("es", tts.getCurrentLanguage().getLanguage());
    }

    @Test
    public void speakReportsUnsupportedLanguagesAndFailedEngines() {
        // No locale is registered with the shadow engine for target index 4, so after a successful
        // init the card shows the not-supported toast and speaks nothing.
        save(13, 4, "one", "един", false);
        MainActivity activity = start();
        tapRow(activity, 0);
        activity.findViewById(R.id.speech).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(activity.getString(R.string.language_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(null, tts.getLastSpokenText());

        // A second click creates another engine instance; an ERROR init on it shows the
        // init-failure toast instead.
        activity.findViewById(R.id.speech).performClick();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(activity.getString(R.string.tts_init_fail), ShadowToast.getTextOfLatestToast());
    }

    @Implements(TextToSpeech.class)
    public static class MissingDataTts extends ShadowTextToSpeech {
        @Implementation
        protected int setLanguage(Locale locale) {
            return TextToSpeech.LANG_MISSING_DATA;
        }
    }

    @Test
    @Config(shadows = MissingDataTts.class)
    public void speakWithMissingVoiceDataOpensTheInstaller() {
        save(13, 49, "one", "uno", false);
        MainActivity activity = start();
        tapRow(activity, 0);
        activity.findViewById(R.id.speech).performClick();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Other activities may have been started earlier, so started intents are skipped until the
        // installer action appears. If none matches, started ends up null and the next assertion
        // throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (started != null && !TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA.equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, started.getAction());
        // The missing-pack toast is shown alongside the installer launch.
        assertEquals(activity.getString(R.string.language_pack_missing), ShadowToast.getTextOfLatestToast());
    }
}
