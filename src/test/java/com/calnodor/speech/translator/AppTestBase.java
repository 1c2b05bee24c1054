/*
 * Base class for the app's Robolectric tests. It gives access to the application, the main looper,
 * shown dialogs and logged analytics events, and it can make the HTTP client finish each reply
 * before control returns. After every test it resets a fixed list of static fields by reflection,
 * so no singleton or cached value carries into the next test in the same JVM.
 */
package com.calnodor.speech.translator;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.calnodor.speech.translator.ads.CommonUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts BaseApplication before every test but keeps static fields between tests in one
 * JVM; each test ends by clearing the singletons that a real process start would find empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Each row names a class, then the static fields to reset: int fields become 0, booleans
     * false, and every other field null.
     */
    private static final String[][] SINGLETONS = {
            {"com.calnodor.speech.translator.manager.LanguageManager", "instance"},
            {"com.calnodor.speech.translator.LuckyWheel.LuckyWheelManager", "instance"},
            {"com.calnodor.speech.translator.ads.AdManager", "googleRewardedAd", "facebookRewardedAd", "adIndex", "adLoading", "rewardCallback"},
            {"com.calnodor.speech.translator.ads.CommonUtils", "countryCode", "simCountryCode", "localeTag", "displayMetrics", "mainScreenShown", "defaultClient"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "instance"},
            {"com.google.firebase.FirebaseApp", "instance"},
            {"com.inner.adsdk.c_2", "instance"},
    };

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task that is due now on the main looper without moving its clock; delayed tasks
     * stay queued.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers that arrive on other threads. */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Uses real time, not looper time. The condition is polled every 10 ms for up to 10
        // seconds, with the main looper idled between polls so replies posted from worker threads
        // get handled.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Gives the app's HTTP client replies that come at once: each call runs on its own thread as
     * before, but the request is not handed back to the app until the reply has been handled.
     */
    protected static void repliesAtOnce() throws Exception {
        // execute starts the call on a new thread and joins it, so the OkHttp dispatcher's enqueue
        // returns only after the call, including its callback, has finished.
        ThreadPoolExecutor waiting = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable call) {
                Thread thread = new Thread(call);
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // The copy is built from the current default client, so its other settings are kept. This
        // must run before the screen under test sends its first request.
        Field client = CommonUtils.class.getDeclaredField("defaultClient");
        client.setAccessible(true);
        client.set(null, CommonUtils.getDefaultClient().newBuilder().dispatcher(new Dispatcher(waiting)).build());
    }

    /** The dialog fragment of this type that the activity shows now, or null. */
    protected static <T extends DialogFragment> T shownDialog(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A fragment that is still attached but whose dialog is no longer showing is passed
            // over, so a dismissed dialog reads as null.
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The analytics stand-in's log lines ("Event {key=value, ...}"). */
    protected static List<String> events() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @After
    public void clearSingletons() throws Exception {
        for (String[] entry : SINGLETONS) {
            Class<?> type = Class.forName(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                Field field = type.getDeclaredField(entry[i]);
                field.setAccessible(true);
                Class<?> t = field.getType();
                // Field.set rejects null for other primitive types such as long, so a field of
                // that kind in SINGLETONS would make this throw.
                field.set(null, t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null);
            }
        }
    }
}
