/*
 * Stand-in for the AppsFlyer attribution SDK (no attribution service here): an install that no
 * campaign brought, so tracking reports af_status Organic.
 */
package com.appsflyer;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /**
     * Only the listener is kept and the dev key is ignored, whereas the real SDK uses that key to
     * identify the app to its service.
     */
    public void init(String devKey, AppsFlyerConversionListener listener) {
        this.listener = listener;
    }

    public void startTracking(Application application) {
        if (listener != null) {
            Map<String, String> conversionData = new HashMap<>();
            conversionData.put("af_status", "Organic");
            listener.onInstallConversionDataLoaded(conversionData);
        }
    }
}
