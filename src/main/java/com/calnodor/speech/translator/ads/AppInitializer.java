/*
 * Runs app-start setup from the Application. Every process sets appContext and makes the two
 * com.syncacc.lib calls. Only the main process also registers activity callbacks and starts
 * analytics, ad remote config, attribution and messaging. The main process then works out once
 * whether the install was organic, caches that in SharedPreferences and hands it to c_2.
 * processName is kept so that unregisterLifecycle applies the same main-process test as
 * initialize.
 */
package com.calnodor.speech.translator.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.baidu.crabsdk.CrabSDK;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calnodor.speech.translator.analytics.AppEventLogger;
import com.calnodor.speech.translator.LuckyWheel.LuckyWheelManager;
import com.calnodor.speech.translator.manager.LanguageManager;

import java.util.Map;

public class AppInitializer {
    /**
     * Set first in initialize; checkInstallReferrer reads it later for preferences and the
     * referrer client.
     */
    public static Context appContext;
    /**
     * A null value, from a failed lookup, is treated as the main process by both initialize and
     * unregisterLifecycle.
     */
    private static String processName;
    private static InstallReferrerClient installReferrerClient;

    /**
     * startedCount goes up on every start and down on every stop, so it counts the activities
     * currently started; hasStarted records whether any has started at all.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        private int startedCount = 0;
        private boolean hasStarted = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            hasStarted = true;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


    /**
     * Looks up this pid among the running processes. Returns null when the pid isn't listed, or
     * when any exception occurs, including a null process list.
     */
    private static String getProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void initialize(Application application) {
        appContext = application;

        com.syncacc.lib.b_2.a(false);
        com.syncacc.lib.b_2.a(application, true);

        processName = getProcessName(application);
        // Only the main process runs the full initialization
        if (processName == null || processName.contentEquals(application.getPackageName())) {
            CrabSDK.init(application, "YOUR_CRAB_APP_KEY");
            CrabSDK.setAppVersionName("1.2.0");

            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

            // Runs before the listeners and callbacks below that log through AppEventLogger, whose
            // methods do nothing until analytics is set.
            AppEventLogger.getInstance().initialize(application.getApplicationContext());

            CommonUtils.init(application);

            // Only fills the ad id list; AdManager.initialize is not called from here.
            AdManager.initRemoteConfig();
            LuckyWheelManager.getInstance().init(application);
            LanguageManager.getInstance().init(application);

            FacebookSdk.sdkInitialize(application);
            AppEventsLogger.activateApp(application);
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    // The af_status value is logged only while CommonUtils.isAfReferrerPosted is
                    // false, and the flag is marked right after.
                    if (conversionData.containsKey("af_status")) {
                        String afStatus = conversionData.get("af_status");
                        if (!CommonUtils.isAfReferrerPosted()) {
                            AppEventLogger.getInstance().logAfReferrer(afStatus);
                            CommonUtils.markAfReferrerPosted();
                        }
                    }
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                }
            };
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener);
            AppsFlyerLib.getInstance().startTracking(application);

            com.inner.adsdk.c_2.a(application).b();
            com.inner.basic.a_2.a(application);

            // Needs appContext, which was set at the top of this method.
            checkInstallReferrer();

            CommonUtils.checkInstalledApps(application);

            String topic = "new";
            // Example: a country code of "us" gives the topic "new-us"; codes that don't contain
            // "us" stay on "new".
            if (CommonUtils.getCountryCode().contains("us")) {
                topic = "new" + "-" + CommonUtils.getCountryCode();
            }
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Both outcomes are logged as Messaging_Subscribe, with "success" or
                            // "fail".
                            String msg = "success";
                            if (!task.isSuccessful()) {
                                msg = "fail";
                                Log.d("certain", "subscribeToTopic fail");
                                AppEventLogger.getInstance().logMessagingSubscribe(msg);
                            } else {
                                Log.d("certain", "subscribeToTopic success");
                                AppEventLogger.getInstance().logMessagingSubscribe(msg);
                            }
                        }
                    });
        }
    }

    public static void unregisterLifecycle(Application application) {
        // Uses the same test as initialize, so it unregisters only in a process where the
        // callbacks were registered.
        if (processName == null || processName.contentEquals(application.getPackageName())) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public static void onTrimMemory(Application application, int level) {
    }

    public static void onConfigurationChanged(Application application, Configuration newConfig) {

    }

    public static void onLowMemory(Application application) {

    }

    /**
     * Once "is_organic" is stored in the package-named preferences, the cached result is passed on
     * and the referrer service is not contacted again. Otherwise the client connects
     * asynchronously, and its listener classifies, stores and reports the referrer.
     */
    private static void checkInstallReferrer() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
        if (sharedPreferences.contains("is_organic")) {
            String referrer = sharedPreferences.getBoolean("is_organic", false) ? "Organic" : "Non-organic";
            com.inner.adsdk.c_2.a(appContext).a(referrer, "");
            return;
        }
        installReferrerClient = InstallReferrerClient.newBuilder(appContext).build();
        installReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String referrerType = "Non-organic";
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = installReferrerClient.getInstallReferrer();
                            String referrer = response.getInstallReferrer();

                            // A null or empty referrer, or one starting with campaigntype=, is
                            // Non-organic.
                            if (referrer != null && referrer.length() > 0 && !referrer.startsWith("campaigntype=")) {
                                // An af_siteid after the first character gives Non-organic;
                                // otherwise "utm_medium=organic" anywhere yields Organic.
                                if (referrer.indexOf("af_siteid=") > 0) {
                                    // Each substring takes the five characters after its key; 10
                                    // and 14 are the lengths of "af_siteid=" and "af_sub_siteid=".
                                    String sub1 = referrer.substring(referrer.indexOf("af_siteid=") + 10, referrer.indexOf("af_siteid=") + 15);
                                    String sub2 = referrer.substring(referrer.indexOf("af_sub_siteid=") + 14, referrer.indexOf("af_sub_siteid=") + 19);
                                    String siteId = sub1 + "_" + sub2;
                                    referrerType = "Non-organic";
                                } else if (referrer.indexOf("utm_medium=organic") >= 0) {
                                    referrerType = "Organic";
                                } else {
                                    referrerType = "Non-organic";
                                }
                            } else {
                                referrerType = "Non-organic";
                            }
                        } catch (RemoteException | IndexOutOfBoundsException e) {
                            // On RemoteException, or a site id cut short by the end of the
                            // referrer, referrerType keeps its initial "Non-organic".
                            e.printStackTrace();
                        }

                        // End the connection or unbind the service.
                        installReferrerClient.endConnection();
                        break;
                    default:
                        // Any other response keeps the referrer "Non-organic"
                        break;
                }

                // Every response code reaches this point, so even a service error stores
                // Non-organic, and later launches take the cached branch.
                boolean isOrganic = "Organic".equals(referrerType);
                sharedPreferences.edit().putBoolean("is_organic", isOrganic).apply();
                com.inner.adsdk.c_2.a(appContext).a(referrerType, "");
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
