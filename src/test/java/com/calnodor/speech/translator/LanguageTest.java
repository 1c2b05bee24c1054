/*
 * Tests the language picker. Each test clicks a label on MainActivity or SettingActivity;
 * openPicker checks that the started intent targets LanguageActivity and builds the picker from
 * it, checkedRow finds the single marked row, and pick selects a row and confirms with OK. Choices
 * are read back through LanguageManager and the shared preferences keys source_language,
 * target_language and copy_target_language.
 */
package com.calnodor.speech.translator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.LanguageActivity;
import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.Activity.SettingActivity;
import com.calnodor.speech.translator.manager.LanguageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the source, target and copy-target languages. */
public class LanguageTest extends AppTestBase {

    /** Clicks the view and starts the LanguageActivity that it asked for. */
    static LanguageActivity openPicker(android.app.Activity from, int viewId) {
        // The click must make LanguageActivity the next started activity. That same intent, with
        // whatever extras the click put on it, is what configures the picker.
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
    }

    static int checkedRow(LanguageActivity picker) {
        ListView list = picker.findViewById(R.id.language_list);
        int checked = -1;
        // Builds every row and looks for the visible selected mark. The inner assert fails if more
        // than one row is marked, and -1 is returned when none is.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.selected).getVisibility() == android.view.View.VISIBLE) {
                assertEquals(-1, checked);
                checked = i;
            }
        }
        return checked;
    }

    static void pick(LanguageActivity picker, int position) {
        ListView list = picker.findViewById(R.id.language_list);
        // A null view is passed, so the picker's item listener may use only the position. OK then
        // stores the choice and finishes the picker.
        list.performItemClick(null, position, position);
        picker.findViewById(R.id.ok).performClick();
    }

    private SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName(), 0);
    }

    @Test
    public void fromLabelPicksTheSourceAndTheMainScreenShowsIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LanguageActivity picker = openPicker(main.get(), R.id.language_from);
        assertEquals(picker.getString(R.string.translate_from), picker.getSupportActionBar().getTitle());
        ListView list = picker.findViewById(R.id.language_list);
        // The list holds 62 languages starting with Afrikaans. With nothing stored, the source
        // defaults to row 13.
        assertEquals(62, list.getAdapter().getCount());
        assertEquals("Afrikaans", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText());
        assertEquals(13, checkedRow(picker));

        pick(picker, 18);
        assertTrue(picker.isFinishing());
        assertEquals(18, prefs().getInt("source_language", -1));
        // The main screen's label is checked only after it resumes.
        main.pause().resume();
        assertEquals("French", ((TextView) main.get().findViewById(R.id.language_from)).getText().toString());
    }

    @Test
    public void okStoresOnlyAChangedPickAndHomeStoresNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LanguageActivity picker = openPicker(main, R.id.language_to);
        assertEquals(picker.getString(R.string.translate_to), picker.getSupportActionBar().getTitle());
        assertEquals(49, checkedRow(picker));
        // Picking the target that is already selected (49) writes no key, so OK stores a pick only
        // when it changed.
        pick(picker, 49);
        assertFalse(prefs().contains("target_language"));

        picker = openPicker(main, R.id.language_to);
        ((ListView) picker.findViewById(R.id.language_list)).performItemClick(null, 20, 20);
        assertEquals(20, checkedRow(picker));
        // Up (home) finishes the picker without storing the row that was just tapped.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        assertFalse(prefs().contains("target_language"));

        // A picker opened with an unknown pick type stores no language key at all, which the count
        // of keys ending in _language confirms.
        Intent unknown = new Intent(app(), LanguageActivity.class).putExtra("KEY_LANGUAGE_PICK_TYPE", 604);
        pick(Robolectric.buildActivity(LanguageActivity.class, unknown).setup().get(), 3);
        assertEquals(0, prefs().getAll().keySet().stream().filter(k -> k.endsWith("_language")).count());
    }

    @Test
    public void copyTargetFollowsTheTargetUntilPickedFromSettings() {
        // Until a copy target is picked, it reads back as the current target. Picking 28 in
        // settings stores its own key and leaves the target at 19.
        LanguageManager.getInstance().setTargetLanguage(19);
        assertEquals(19, LanguageManager.getInstance().getCopyTargetLanguage());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        LanguageActivity picker = openPicker(settings, R.id.copy_target_lang);
        assertEquals(19, checkedRow(picker));
        pick(picker, 28);
        assertEquals(28, prefs().getInt("copy_target_language", -1));
        assertEquals(19, LanguageManager.getInstance().getTargetLanguage());
    }

    @Test
    public void swapExchangesSourceAndTarget() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Swap exchanges the default source 13 (English) and target 49 (Spanish). It updates
        // LanguageManager and the stored target, and relabels the screen at once without a resume.
        main.findViewById(R.id.transfer).performClick();
        assertEquals(49, LanguageManager.getInstance().getSourceLanguage());
        assertEquals(13, prefs().getInt("target_language", -1));
        assertEquals("Spanish", ((TextView) main.findViewById(R.id.language_from)).getText().toString());
        assertEquals("English", ((TextView) main.findViewById(R.id.language_to)).getText().toString());
    }
}
