/*
 * Tests start-up as AppTestBase runs it: logged analytics events, shared-preference flags, the
 * messaging topic, the loaded prizes and languages, the ad SDK activities and the analytics
 * loggers. Results are read back from Robolectric's ShadowLog, both through events() and through
 * topic(). Some tests null static fields by reflection to make a second start or an uninitialised
 * logger, so the order inside a test matters: reset the field, clear the log, then call again and
 * idle.
 */
package com.calnodor.speech.translator;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calnodor.speech.translator.Activity.CustomActivity;
import com.calnodor.speech.translator.Activity.UserDefinedActivity;
import com.calnodor.speech.translator.LuckyWheel.LuckyWheelManager;
import com.calnodor.speech.translator.ads.AppInitializer;
import com.calnodor.speech.translator.ads.CommonUtils;
import com.calnodor.speech.translator.analytics.AppEventLogger;
import com.calnodor.speech.translator.analytics.FirebaseEventLogger;
import com.calnodor.speech.translator.manager.LanguageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up steps, the ad SDK activities and analytics events. */
public class StartupTest extends AppTestBase {

    /**
     * The preferences file is named after the package and opened in mode 0 (MODE_PRIVATE); the
     * asserted keys are read from it.
     */
    private SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName(), 0);
    }

    /**
     * Takes the newest FirebaseMessaging log line. If nothing was logged under that tag,
     * logs.size() - 1 is -1 and get throws.
     */
    private static String topic() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void applicationStartRunsEveryStepOnceAndALaterStartUsesTheStoredAnswers() throws Exception {
        // Lets start-up work that was posted to the main looper finish before anything is
        // asserted.
        idle();
        assertEquals(1, events().stream().filter(e -> e.equals("RunApp {}")).count());
        assertTrue(events().contains("AFReferrer {Organic=Organic}"));
        assertTrue(CommonUtils.isAfReferrerPosted());
        // The default is true, so reading false proves start-up wrote the key and did not just
        // leave it absent; the same holds for app_install_check below.
        assertFalse(prefs().getBoolean("is_organic", true));
        assertFalse(prefs().getBoolean("app_install_check", true));
        assertEquals("subscribeToTopic new-us", topic());
        assertTrue(events().contains("Messaging_Subscribe {SubscribeToTopic=success}"));
        // Exact sizes of the data loaded at start, so any change to the prize or language data
        // must update these numbers.
        assertEquals(8, LuckyWheelManager.getInstance().getPrizes().size());
        assertEquals(62, LanguageManager.getInstance().getLanguages().size());
        assertTrue(LanguageManager.getInstance().getMsJsonItems().contains("en-US"));
        assertTrue(LanguageManager.getInstance().randomTranslateKey().startsWith("YOUR_TRANSLATE_KEY_"));

        // Clearing installReferrerClient and the log makes the next initialize look like a later
        // start. The client staying null after idle, together with no new AFReferrer event, shows
        // that the stored answers were used instead of a new referrer query, while RunApp is still
        // logged.
        Field referrerClient = AppInitializer.class.getDeclaredField("installReferrerClient");
        referrerClient.setAccessible(true);
        referrerClient.set(null, null);
        ShadowLog.clear();
        AppInitializer.initialize(app());
        idle();
        assertNull(referrerClient.get(null));
        assertTrue(events().contains("RunApp {}"));
        assertFalse(events().contains("AFReferrer {Organic=Organic}"));
    }

    @Test
    public void aReferrerWithASiteIdCutShortIsStoredAsNonOrganic() throws Exception {
        // Fakes the Play Store's referrer service: the store package is installed with a version
        // code, the service is registered under the bind action, and bindService is routed to the
        // Stub, which answers with a fixed referrer.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        shadowOf(app().getPackageManager()).installPackage(store);
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app()).setComponentNameAndServiceForBindService(service,
                new com.google.android.finsky.externalreferrer.IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle getInstallReferrer(Bundle request) {
                        Bundle details = new Bundle();
                        // The referrer says utm_medium=organic but also carries af_siteid, and the
                        // assertion below expects is_organic false, so the site id wins.
                        details.putString("install_referrer", "utm_medium=organic&af_siteid=12");
                        return details;
                    }
                });
        // Emptying the preferences makes this initialize behave like a first start, so it queries
        // the referrer again.
        prefs().edit().clear().commit();
        AppInitializer.initialize(app());
        idle();
        assertFalse(prefs().getBoolean("is_organic", true));
        // A connection from the com.android.installreferrer classes has been unbound, so the
        // client closed its connection after reading.
        assertTrue(shadowOf(app()).getUnboundServiceConnections().stream()
                .anyMatch(c -> c.getClass().getName().startsWith("com.android.installreferrer.")));
    }

    /**
     * With the fr-rFR locale the topic has no country suffix; under the default locale the first
     * test expects "new-us".
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void countriesWithoutUsSubscribeToTheNewTopic() {
        assertEquals("subscribeToTopic new", topic());
    }

    @Test
    public void installedAppsAreCheckedOncePerInstall() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        org.robolectric.Shadows.shadowOf(app().getPackageManager()).installPackage(whatsapp);
        // Without the app_install_check flag nothing is logged, even though com.whatsapp is
        // installed.
        CommonUtils.checkInstalledApps(app());
        assertFalse(events().stream().anyMatch(e -> e.startsWith("InstallApp")));

        prefs().edit().putBoolean("app_install_check", true).apply();
        // Two calls after setting the flag give exactly one InstallApp event, carrying the app,
        // country and language.
        CommonUtils.checkInstalledApps(app());
        CommonUtils.checkInstalledApps(app());
        assertEquals(1, events().stream().filter(e -> e.equals("InstallApp {app=whatsapp, country=us, language=en-US}")).count());
    }

    @Test
    public void adSdkActivitiesAreDeclaredAndStart() throws Exception {
        for (Class<? extends android.app.Activity> type : new Class[]{CustomActivity.class, UserDefinedActivity.class}) {
            // getActivityInfo throws NameNotFoundException for an activity missing from the
            // manifest, so this line is the declaration check.
            app().getPackageManager().getActivityInfo(new ComponentName(app(), type), 0);
            assertFalse(Robolectric.buildActivity(type).setup().get().isFinishing());
        }
    }

    @Test
    public void analyticsEventsCarryTheirParametersOnceInitialised() throws Exception {
        // Builds 150 digits "0123…9012…". The 150-character text is logged cut to its first 99
        // characters, while a text of exactly 100 is logged whole.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            longText.append(i % 10);
        }
        AppEventLogger.getInstance().logTransText(longText.toString(), "English", "Spanish");
        AppEventLogger.getInstance().logTransText(longText.substring(0, 100), "English", "Spanish");
        FirebaseEventLogger.getInstance().logLuckyWheelPlay();
        assertTrue(events().contains("TransText {language=English -> Spanish, text=" + longText.substring(0, 99) + "}"));
        assertTrue(events().contains("TransText {language=English -> Spanish, text=" + longText.substring(0, 100) + "}"));
        assertTrue(events().contains("LuckyWheel_Play {Play=Play}"));

        // Nulling both static analytics fields makes the loggers act uninitialised: the events
        // logged then are dropped, so the list stays empty. After initialize, which itself logs
        // RunApp, the same calls go through, and rating 4 shows as "4.0 stars".
        Field analytics = AppEventLogger.class.getDeclaredField("analytics");
        analytics.setAccessible(true);
        analytics.set(null, null);
        Field wheelAnalytics = FirebaseEventLogger.class.getDeclaredField("analytics");
        wheelAnalytics.setAccessible(true);
        wheelAnalytics.set(null, null);
        ShadowLog.clear();
        AppEventLogger.getInstance().logRateUs(4);
        FirebaseEventLogger.getInstance().logLuckyWheelShow("show");
        assertTrue(events().isEmpty());
        AppEventLogger.getInstance().initialize(app());
        AppEventLogger.getInstance().logRateUs(4);
        FirebaseEventLogger.getInstance().logLuckyWheelShow("show");
        assertEquals(List.of("RunApp {}", "RateUs {Star=4.0 stars}", "LuckyWheel_Show {Show=show}"), events());
    }
}
