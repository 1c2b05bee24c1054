/*
 * Tests the collection of starred rows. openFromDrawer opens the navigation drawer on
 * MainActivity, chooses the collection item and builds StarActivity from the intent it started.
 * Rows are saved beforehand with HistoryTest.save, list lays out the RecyclerView so its view
 * holders exist, and the assertions read both the list and the stored rows.
 */
package com.calnodor.speech.translator;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.Activity.StarActivity;
import com.calnodor.speech.translator.LitePal.History;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.calnodor.speech.translator.HistoryTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The collection of starred translations. */
public class StarActivityTest extends AppTestBase {

    private StarActivity openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home opens the drawer; the collection action is then performed directly on the
        // NavigationView's menu.
        shadowOf(main).clickMenuItem(android.R.id.home);
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_collect, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Earlier started intents are skipped until one names StarActivity. If none does, started
        // becomes null and the loop throws NullPointerException.
        while (!StarActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        StarActivity star = Robolectric.buildActivity(StarActivity.class, started).setup().get();
        idle();
        return star;
    }

    private static RecyclerView list(StarActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A RecyclerView creates view holders only after measure and layout. A 1000 by 2000 frame
        // leaves room for the few rows these tests save, and calling list again after a change
        // lays out the updated rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String fromText(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // so the list should come fresh from list().
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.from_text)).getText().toString();
    }

    @Test
    public void showsStarredRowsNewestFirstAndARowButtonUnstarsIt() {
        // Only starred rows are shown, newest first: "three" and then "one". The unstarred "two"
        // is left out.
        save(13, 49, "one", "uno", true);
        save(13, 49, "two", "dos", false);
        History newest = save(13, 49, "three", "tres", true);
        StarActivity activity = openFromDrawer();
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("three", fromText(list, 0));
        assertEquals("one", fromText(list, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // The row's delete button unstars the row rather than deleting it: the row stays stored
        // with starred false and drops out of the list.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        assertEquals(activity.getString(R.string.cancel_success), ShadowToast.getTextOfLatestToast());
        assertFalse(DataSupport.find(History.class, newest.getId()).isStarred());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("one", fromText(list(activity), 0));
    }

    @Test
    public void fabAsksThenUnstarsAllAndTheEmptyViewShows() {
        save(13, 49, "one", "uno", true);
        save(13, 49, "two", "dos", true);
        StarActivity activity = openFromDrawer();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming unstars every row, yet both rows stay stored. The empty view then shows and
        // the fab is hidden.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, DataSupport.where("isStarred=?", "1").find(History.class).size());
        assertEquals(2, DataSupport.findAll(History.class).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_collection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void refreshReloadsAndAnEmptyCollectionHidesTheFab() {
        StarActivity activity = openFromDrawer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_collection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        // A row saved after the screen opened appears only after refresh, which also shows a
        // toast, hides the empty view and shows the fab again.
        save(13, 49, "one", "uno", true);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(activity.getString(R.string.refresh_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_collection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }
}
