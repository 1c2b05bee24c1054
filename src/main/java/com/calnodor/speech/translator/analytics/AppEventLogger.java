/*
 * Wraps Firebase Analytics: each log method builds a Bundle of string parameters and sends one
 * named event. initialize must run first; until it sets analytics, every log method returns
 * without doing anything. initialize also sets up FirebaseEventLogger with the same context and
 * records a RunApp event right away.
 */
package com.calnodor.speech.translator.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnodor.speech.translator.ads.CommonUtils;

/**
 * Firebase analytics
 */

public class AppEventLogger {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static AppEventLogger instance = new AppEventLogger();
    /**
     * Static and null until initialize, which makes the null checks below the only guard against
     * early calls.
     */
    private static FirebaseAnalytics analytics;

    public static AppEventLogger getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        FirebaseApp.initializeApp(context);
        analytics = FirebaseAnalytics.getInstance(context);
        FirebaseEventLogger.getInstance().initialize(context);
        logRunApp();
    }

    public void logRunApp() {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            analytics.logEvent("RunApp", bundle);
        }
    }

    public void logAfReferrer(String afReferrer) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            // The status string is both key and value: a status of x gives the parameter x=x.
            bundle.putString(afReferrer, afReferrer);
            analytics.logEvent("AFReferrer", bundle);
        }
    }

    public void logRewardVideo(String action) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Action", action);
            analytics.logEvent("RewardVideo", bundle);
        }
    }

    public void logRateUs(float stars) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            // Example: 4.5f is sent as "4.5 stars".
            bundle.putString("Star", stars + " stars");
            analytics.logEvent("RateUs", bundle);
        }
    }

    public void logInstallApp(String app, String language, String country) {
        if (analytics != null) {
            Bundle installApp = new Bundle();
            installApp.putString("app", app);
            installApp.putString("language", language);
            installApp.putString("country", country);
            analytics.logEvent("InstallApp", installApp);
        }
    }

    public void logTransText(String text, String fromLanguage, String toLanguage) {
        if (analytics != null) {
            // Trans Text
            Bundle transText = new Bundle();
            // A text longer than 100 characters is sent as its first 99: 150 characters become 99,
            // and exactly 100 go whole. A null text throws.
            transText.putString("text", text.length() > 100 ? text.substring(0, 99) : text);
            // Example: "en" and "fr" give "en -> fr".
            transText.putString("language", fromLanguage + " -> " + toLanguage);
            analytics.logEvent("TransText", transText);
        }
    }

    /**
     * Firebase message analytics
     */

    public void logMessagingOpen(String type, String open) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Type", type);
            bundle.putString("Open", open);
            // The language comes from CommonUtils, not from the caller.
            bundle.putString("Language", CommonUtils.getLanguageTag());
            analytics.logEvent("Messaging_Open", bundle);
        }
    }

    public void logMessagingOpenApp(String open) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Open", open);
            analytics.logEvent("Messaging_OpenApp", bundle);
        }
    }

    public void logMessagingStayAndBrowseTime(String stayTime, String browseTime) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("StayTime", stayTime);
            bundle.putString("BrowseTime", browseTime);
            analytics.logEvent("Messaging_StayAndBrowseTime", bundle);
        }
    }

    public void logMessagingLoadTime(String loadTime) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("LoadTime", loadTime);
            analytics.logEvent("Messaging_LoadTime", bundle);
        }
    }

    public void logMessagingHtmlLoad(String loadResult, String loadUrl) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("LoadResult", loadResult);
            bundle.putString("LoadUrl", loadUrl);
            analytics.logEvent("Messaging_HtmlLoad", bundle);
        }
    }

    public void logMessagingReceiveWhenActive(String body) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            // Same 99-character cut as logTransText; a null body throws.
            bundle.putString("Body", body.length() > 100 ? body.substring(0, 99) : body);
            analytics.logEvent("Messaging_ReceiveWhenActive", bundle);
        }
    }

    public void logMessagingSubscribe(String subscribeToTopicResult) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("SubscribeToTopic", subscribeToTopicResult);
            analytics.logEvent("Messaging_Subscribe", bundle);
        }
    }
}
