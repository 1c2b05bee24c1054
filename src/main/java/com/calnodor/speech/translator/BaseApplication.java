/*
 * Application entry point that, once the process starts, initializes AppInitializer and then
 * LitePal. It passes low-memory, configuration-change and trim-memory events to AppInitializer
 * before MultiDexApplication handles them, and calls AppInitializer.unregisterLifecycle on
 * terminate. Extending MultiDexApplication lets the app load classes from more than one dex file.
 */
package com.calnodor.speech.translator;

import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.calnodor.speech.translator.ads.AppInitializer;

import org.litepal.LitePal;

public class BaseApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.initialize(this);
        LitePal.initialize(this);
    }

    @Override
    public void onLowMemory() {
        AppInitializer.onLowMemory(this);
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppInitializer.onConfigurationChanged(this, newConfig);
        super.onConfigurationChanged(newConfig);
       
    }

    @Override
    public void onTrimMemory(int level) {
        AppInitializer.onTrimMemory(this, level);
        super.onTrimMemory(level);

    }

    @Override
    public void onTerminate() {
        AppInitializer.unregisterLifecycle(this);
        super.onTerminate();
    }

}
