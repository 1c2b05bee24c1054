/* Stand-in for the Baidu crash-report SDK (no report service here); its calls do nothing. */
package com.baidu.crabsdk;

import android.app.Activity;
import android.app.Application;

public class CrabSDK {
    public static void init(Application application, String appKey) {
    }

    public static void setAppVersionName(String versionName) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
