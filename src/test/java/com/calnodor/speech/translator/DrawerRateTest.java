/*
 * Tests the main screen's navigation drawer and the rating dialog. The install time is rewritten
 * in the package manager before each main screen is built, and it decides whether the rating
 * dialog opens on start. Drawer slides are run frame by frame, since no real drawing happens.
 * Results are checked through started intents, the rated flag in CommonUtils, the shown dialog and
 * logged analytics events.
 */
package com.calnodor.speech.translator;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RatingBar;

import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.Activity.SettingActivity;
import com.calnodor.speech.translator.Widget.RateUsDialog;
import com.calnodor.speech.translator.ads.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer and the rating dialog. */
public class DrawerRateTest extends AppTestBase {
    private static final long HOUR = 3600_000L;

    private ActivityController<MainActivity> start(long installedHoursAgo) {
        // Must be set before setup(), because the screen reads the install time as it starts: 1
        // hour ago shows no rating dialog, and 49 hours ago shows it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).firstInstallTime =
                System.currentTimeMillis() - installedHoursAgo * HOUR;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private static RateUsDialog rateDialog(MainActivity main) {
        return shownDialog(main, RateUsDialog.class);
    }

    /** Runs the drawer's slide as the frames of a drawing screen would (Robolectric draws none). */
    private static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms move the clock forward by 960 ms. computeScroll is called after each
        // frame so the drawer's scroller moves as it would on screen.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static void choose(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The home menu item opens the drawer, and picking a menu item must close it again.
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerOpensSettingsRateUsAndTheFeedbackMail() {
        MainActivity main = start(1).get();
        assertNull(rateDialog(main));

        choose(main, R.id.nav_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        choose(main, R.id.nav_feedback);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals(main.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is feedback_text formatted with the version name, device model, API level
        // and upper-cased country code.
        assertEquals(main.getString(R.string.feedback_text, "1.2.0", Build.MODEL, "Android " + Build.VERSION.SDK_INT,
                CommonUtils.getCountryCode().toUpperCase()), mail.getStringExtra(Intent.EXTRA_TEXT));

        choose(main, R.id.nav_rate_us);
        assertTrue(rateDialog(main) != null);
    }

    @Test
    public void fiveStarsOpensTheStoreAndMarksRated() {
        ActivityController<MainActivity> controller = start(49);
        MainActivity main = controller.get();
        RateUsDialog dialog = rateDialog(main);
        View root = dialog.getView();
        // The rate button stays disabled until a rating is chosen.
        assertFalse(root.findViewById(R.id.rate_us_now).isEnabled());
        ((RatingBar) root.findViewById(R.id.rating)).setRating(5);
        assertTrue(root.findViewById(R.id.rate_us_now).isEnabled());
        root.findViewById(R.id.rate_us_now).performClick();
        idle();

        // Five stars open the store page for this package, set the rated flag, close the dialog
        // and log the star count.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), store.getData());
        assertTrue(CommonUtils.hasRated());
        assertNull(rateDialog(main));
        assertTrue(events().contains("RateUs {Star=5.0 stars}"));

        // After a resume the drawer hides Rate us, and a new main screen installed 49 hours ago no
        // longer opens the dialog.
        controller.pause().resume();
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_rate_us).isVisible());
        assertNull(rateDialog(start(49).get()));
    }

    @Test
    public void fewerStarsShowTheThanksAndOkCloses() {
        MainActivity main = start(49).get();
        View root = rateDialog(main).getView();
        ((RatingBar) root.findViewById(R.id.rating)).setRating(4);
        // Four stars keep the dialog open with the thanks title and OK button, hide the rating
        // part and leave the rated flag unset.
        root.findViewById(R.id.rate_us_now).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.title).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ok).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rate_us).getVisibility());
        assertFalse(CommonUtils.hasRated());
        assertTrue(events().contains("RateUs {Star=4.0 stars}"));
        root.findViewById(R.id.ok).performClick();
        idle();
        assertNull(rateDialog(main));

        // Since nothing was rated, a new start shows the dialog again, and its cancel button is
        // then clicked.
        rateDialog(start(49).get()).getView().findViewById(R.id.cancel).performClick();
        idle();
    }
}
