/*
 * Robolectric tests for the lucky wheel and the ad code. A temp JSON file set as the remote-config
 * source supplies three rewarded-ad ids. The wheel is spun to fixed slots by moving the main
 * looper's clock, and results are read back from dialogs, the wheel manager's balance, shared
 * preferences and log lines. Ad loads are seen through messages logged under the AdUtils tag, and
 * analytics through events() from AppTestBase. A pending ad result is cut off by clearing the ad's
 * main handler and calling its listener directly, so each test chooses success or failure.
 */
package com.calnodor.speech.translator;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.CopyActivity;
import com.calnodor.speech.translator.Activity.LanguageActivity;
import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.LuckyWheel.LuckyWheelActivity;
import com.calnodor.speech.translator.LuckyWheel.LuckyWheelDialog;
import com.calnodor.speech.translator.LuckyWheel.LuckyWheelManager;
import com.calnodor.speech.translator.LuckyWheel.RotateView;
import com.calnodor.speech.translator.ads.AdManager;
import com.facebook.ads.AdError;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lucky wheel, native ads and rewarded ads, with the remote-config "server" naming three ad ids. */
public class AdsAndWheelTest extends AppTestBase {

    /**
     * Runs once before the class. The JSON goes to a temp file that is deleted at JVM exit, and
     * the system property remoteconfig.server points at it, so every test here sees the same three
     * reward_video_key entries.
     */
    @BeforeClass
    public static void remoteConfigServer() throws Exception {
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), "{\"reward_video_key\": [\"ca-app-pub-1/2\", \"2222_3333\", \"/6499/x\"]}".getBytes());
        System.setProperty("remoteconfig.server", file.getPath());
    }

    /**
     * Clears the property so later test classes in the same JVM do not read this file.
     */
    @AfterClass
    public static void noServer() {
        System.clearProperty("remoteconfig.server");
    }

    /**
     * Reads a declared field by reflection, private or not; pass null as the target for a static
     * field, as the AdManager lookups do.
     */
    static Object field(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span; this
     * is how animations and delayed retries are finished here.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends a single ACTION_DOWN at (0, 0) with no matching UP, so only code that reacts to the
     * down event fires.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * setup() drives create, start and resume; the idle then runs the work the activity posted
     * while starting.
     */
    private LuckyWheelActivity wheel() {
        LuckyWheelActivity activity = Robolectric.buildActivity(LuckyWheelActivity.class).setup().get();
        idle();
        return activity;
    }

    private static LuckyWheelDialog dialog(LuckyWheelActivity activity) {
        return shownDialog(activity, LuckyWheelDialog.class);
    }

    /** Spins to a slot and returns the dialog shown when the wheel stops. */
    private static LuckyWheelDialog spinTo(LuckyWheelActivity activity, int slot) {
        ((RotateView) activity.findViewById(R.id.rotate_view)).spinTo(5, slot);
        // Six seconds of looper time let the spin finish, so the dialog for the stopped slot is
        // showing when it is looked up.
        idleFor(6000);
        return dialog(activity);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the AdUtils log messages that start with "load ", in logged order, for example "load
     * google index = 0".
     */
    private static List<String> adLoads() {
        List<String> loads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdUtils")) {
            if (item.msg.startsWith("load ")) {
                loads.add(item.msg);
            }
        }
        return loads;
    }

    @Test
    public void homeAnimationOpensTheWheelWhichSpinsOnceAtATimeToAPrize() throws Exception {
        // Clicking the home animation only starts an intent. The wheel screen is then built from
        // that intent, so its "from" extra reaches the entry event.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.animation_view).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Home lottie", intent.getStringExtra("from"));
        // A balance of 1234567 is shown with grouping separators. The single colour span must
        // cover exactly " 1,234,567", leading space included.
        LuckyWheelManager.getInstance().addBonusPoint(1234567);
        LuckyWheelActivity activity = Robolectric.buildActivity(LuckyWheelActivity.class, intent).setup().get();
        TextView balance = activity.findViewById(R.id.rule_coin);
        assertEquals("My coins: 1,234,567", balance.getText().toString());
        ForegroundColorSpan[] spans = ((Spanned) balance.getText()).getSpans(0, balance.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(" 1,234,567", balance.getText().subSequence(((Spanned) balance.getText()).getSpanStart(spans[0]),
                ((Spanned) balance.getText()).getSpanEnd(spans[0])).toString());

        // Touching start while the try_luck spin is running must not begin a second spin, so only
        // one LuckyWheel_Click event is logged.
        touch(activity.findViewById(R.id.try_luck));
        touch(activity.findViewById(R.id.start));
        idleFor(6000);
        assertEquals(1, events().stream().filter(e -> e.startsWith("LuckyWheel_Click")).count());
        assertTrue(events().contains("LuckyWheel_Entry {Entry=Home lottie}"));
        // The stopped slot is not fixed here, so the dialog may be either the coin reward or the
        // gift.
        String tag = dialog(activity).getTag();
        assertTrue(tag, tag.equals("tag_get_reward") || tag.equals("tag_get_gift"));

        // With the manager's prize list set to null the wheel cannot spin. try_luck then logs a
        // Play event, and the home animation shows the slow-network toast instead of opening the
        // screen; afterwards the manager reports eight prizes again.
        Field prizes = LuckyWheelManager.class.getDeclaredField("prizes");
        prizes.setAccessible(true);
        prizes.set(LuckyWheelManager.getInstance(), null);
        LuckyWheelActivity noWheel = Robolectric.buildActivity(LuckyWheelActivity.class).setup().get();
        touch(noWheel.findViewById(R.id.try_luck));
        assertEquals(1, events().stream().filter(e -> e.equals("LuckyWheel_Play {Play=Play}")).count());
        main.findViewById(R.id.animation_view).performClick();
        assertEquals(main.getString(R.string.point_lucky_network_slow), ShadowToast.getTextOfLatestToast());
        assertEquals(8, LuckyWheelManager.getInstance().getPrizes().size());
    }

    @Test
    public void eachStoppedSlotGivesItsPrize() {
        LuckyWheelActivity activity = wheel();
        View rotateView = activity.findViewById(R.id.rotate_view);
        // Lays out and draws the wheel once at 600 by 600, so its drawing code runs with a real
        // size before the spins.
        rotateView.layout(0, 0, 600, 600);
        rotateView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(600, 600, android.graphics.Bitmap.Config.ARGB_8888)));
        // Coins per slot: -1 marks the gift slots 3, 5 and 7, while slot 6 gives a reward dialog
        // for 0 coins. The running balance goes 5, 25, 35, 35, 135, 135, 135, 135.
        int[] coins = {5, 20, 10, -1, 100, -1, 0, -1};
        int balance = 0;
        for (int slot = 0; slot < 8; slot++) {
            LuckyWheelDialog dialog = spinTo(activity, slot);
            if (coins[slot] >= 0) {
                assertEquals("tag_get_reward", dialog.getTag());
                assertEquals("You got " + coins[slot] + " coins!", text(dialog.getView(), R.id.title));
                balance += coins[slot];
            } else {
                assertEquals("tag_get_gift", dialog.getTag());
            }
            assertEquals(balance, LuckyWheelManager.getInstance().getBonusPoint());
            // After cancel and an idle, no result dialog may still be showing before the next spin
            // starts.
            dialog.getView().findViewById(R.id.cancel).performClick();
            idle();
            assertNull(dialog(activity));
        }
        // The total of 135 is stored as bonus_point in the preferences file named after the
        // package. It is shown as "My coins: 135", with no separator below 1,000.
        assertEquals(balance, app().getSharedPreferences(app().getPackageName(), 0).getInt("bonus_point", -1));
        assertEquals("My coins: " + balance, text(activity.getWindow().getDecorView(), R.id.rule_coin));
    }

    @Test
    public void wonCoinsAddToTheSavedBalanceEvenWhenTheWheelStopsAfterTheScreen() {
        // addBonusPoint writes through to the stored value: the 100 already saved plus 5 gives
        // 105, not a fresh 5.
        android.content.SharedPreferences prefs = app().getSharedPreferences(app().getPackageName(), 0);
        prefs.edit().putInt("bonus_point", 100).commit();
        LuckyWheelManager.getInstance().addBonusPoint(5);
        assertEquals(105, prefs.getInt("bonus_point", -1));

        org.robolectric.android.controller.ActivityController<LuckyWheelActivity> controller =
                Robolectric.buildActivity(LuckyWheelActivity.class).setup();
        ((RotateView) controller.get().findViewById(R.id.rotate_view)).spinTo(5, 0);
        // The screen is paused and stopped before the spin ends. The 5 coins of slot 0 are still
        // added when the wheel stops, giving 110.
        controller.pause().stop();
        idleFor(6000);
        assertEquals(110, LuckyWheelManager.getInstance().getBonusPoint());
    }

    @Test
    public void aWatchedVideoDoublesCoinsOrGivesAnotherSpin() {
        LuckyWheelActivity activity = wheel();
        // A rewarded ad must already be ready when the screen opens, with no ad setup in this
        // test.
        assertTrue(AdManager.isAdReady());
        LuckyWheelDialog dialog = spinTo(activity, 0);
        // Watching the video on the 5-coin result adds the same 5 again. The balance reaches 10,
        // and a tag_get_double dialog replaces the reward one.
        dialog.getView().findViewById(R.id.watch_video).performClick();
        idle();
        assertEquals(10, LuckyWheelManager.getInstance().getBonusPoint());
        LuckyWheelDialog doubled = dialog(activity);
        assertEquals("tag_get_double", doubled.getTag());
        assertEquals("You got 5 coins, doubled!", text(doubled.getView(), R.id.title));
        // TRY AGAIN on the doubled dialog starts another spin; the dialog that spin ends with is
        // dismissed, so the gift spin below starts with nothing showing.
        doubled.getView().findViewById(R.id.again).performClick();
        idleFor(6000);
        assertTrue(events().contains("LuckyWheel_Click {Click=TRY AGAIN}"));
        dialog(activity).dismiss();
        idle();

        // On a gift slot the video gives no coins. The same dialog changes its title to the
        // again-chance text and shows the again button, and a click on it logs one more TRY AGAIN
        // event.
        LuckyWheelDialog gift = spinTo(activity, 5);
        assertTrue(AdManager.isAdReady());
        gift.getView().findViewById(R.id.watch_video).performClick();
        idle();
        assertEquals(activity.getString(R.string.point_lucky_again_chance), text(gift.getView(), R.id.title));
        assertEquals(View.VISIBLE, gift.getView().findViewById(R.id.again).getVisibility());
        int clicks = (int) events().stream().filter(e -> e.equals("LuckyWheel_Click {Click=TRY AGAIN}")).count();
        gift.getView().findViewById(R.id.again).performClick();
        assertEquals(clicks + 1, events().stream().filter(e -> e.equals("LuckyWheel_Click {Click=TRY AGAIN}")).count());
    }

    @Test
    public void withoutAReadyVideoTheDialogSaysItIsLoading() {
        LuckyWheelActivity activity = wheel();
        LuckyWheelDialog dialog = spinTo(activity, 0);
        // Destroying the ads after the result dialog opens leaves none ready. watch_video then
        // only toasts the loading text, and the 5 coins are not doubled.
        AdManager.destroy();
        dialog.getView().findViewById(R.id.watch_video).performClick();
        assertEquals(activity.getString(R.string.point_reward_video_loading), ShadowToast.getTextOfLatestToast());
        assertEquals(5, LuckyWheelManager.getInstance().getBonusPoint());
    }

    /** The ad network answers "no fill" to the pending load of this stand-in ad. */
    private static void noFill(Object ad) throws Exception {
        ((Handler) field(ad, ad.getClass(), "mainHandler")).removeCallbacksAndMessages(null);
        // With the handler's callbacks removed, the queued load result never arrives. The listener
        // then gets a failure in its own network's form: an AdError for Facebook, error code 3 for
        // Google.
        Object listener = field(ad, ad.getClass(), "listener");
        if (ad instanceof com.facebook.ads.RewardedVideoAd) {
            ((com.facebook.ads.RewardedVideoAdListener) listener).onError((com.facebook.ads.Ad) ad, new AdError("No fill"));
        } else {
            ((com.google.android.gms.ads.reward.RewardedVideoAdListener) listener).onRewardedVideoAdFailedToLoad(3);
        }
    }

    @Test
    public void rewardedAdIdsRotateOnFailureAndWrapAfterFiveSeconds() throws Exception {
        idle();
        // initialize loads id 0 as a Google ad. Each failure posts the next load, which runOneTask
        // runs, so the ids are tried in the order 0, 1, 2, with the network set per id.
        AdManager.initialize(app());
        noFill(field(null, AdManager.class, "googleRewardedAd"));
        shadowOf(Looper.getMainLooper()).runOneTask();
        noFill(field(null, AdManager.class, "facebookRewardedAd"));
        shadowOf(Looper.getMainLooper()).runOneTask();
        noFill(field(null, AdManager.class, "googleRewardedAd"));
        assertEquals(List.of("load google index = 0", "load fb index = 1", "load google index = 2"), adLoads());
        // After the third failure no id is left. Nothing loads for 4,900 ms; within the next 200
        // ms the rotation wraps to index 0 again, and that load is left to succeed.
        idleFor(4900);
        assertEquals(3, adLoads().size());
        idleFor(200);
        assertEquals("load google index = 0", adLoads().get(3));
        assertTrue(AdManager.isAdReady());

        final int[] rewards = {0};
        // Showing a ready ad calls the reward callback at once and starts loading index 0 again,
        // the fifth load.
        AdManager.showRewardedAd(() -> rewards[0]++);
        assertEquals(1, rewards[0]);
        assertEquals("load google index = 0", adLoads().get(4));
        idle();
        assertTrue(AdManager.isAdReady());
        AdManager.destroy();
        assertFalse(AdManager.isAdReady());

        // A failure followed by destroy cancels the pending five-second retry. After 5,000 ms the
        // count stays at six, the sixth being this initialize's load.
        AdManager.initialize(app());
        noFill(field(null, AdManager.class, "googleRewardedAd"));
        AdManager.destroy();
        idleFor(5000);
        assertEquals(6, adLoads().size());
    }

    @Test
    public void nativeCardsFillEachScreensAdContainer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        CopyActivity copy = Robolectric.buildActivity(CopyActivity.class,
                new Intent(app(), CopyActivity.class).putExtra("original", "x")).setup().get();
        // The object returned by c_2.a(app()) holds a map in its loaded field, keyed by new_home,
        // new_pl and new_copy. The loop checks each entry's layout field, and that each screen's
        // ad_container holds one card titled Ad.
        Map<?, ?> loaded = (Map<?, ?>) field(com.inner.adsdk.c_2.a(app()), com.inner.adsdk.c_2.class, "loaded");
        Object[][] screens = {{main, "new_home", R.layout.native_card_small}, {language, "new_pl", R.layout.native_card_small},
                {copy, "new_copy", R.layout.native_card_medium}};
        for (Object[] screen : screens) {
            // The main and language screens use the small card; the copy panel uses the medium
            // one.
            assertEquals(screen[2], field(loaded.get(screen[1]), com.inner.adsdk.a_2.class, "layout"));
            ViewGroup container = ((android.app.Activity) screen[0]).findViewById(R.id.ad_container);
            assertEquals(1, container.getChildCount());
            assertEquals("Ad", text(container, R.id.common_title));
        }
    }
}
