/*
 * Sends lucky-wheel, rewarded-video and share events to Firebase Analytics, one named event per
 * method with string parameters. AppEventLogger.initialize calls initialize here; until that
 * happens, every log method does nothing because analytics is null.
 */
package com.calnodor.speech.translator.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEventLogger {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static FirebaseEventLogger instance;

    /**
     * Static, so it is shared by every instance; null until initialize runs.
     */
    private static FirebaseAnalytics analytics;

    public static FirebaseEventLogger getInstance() {
        if (instance == null) {
            instance = new FirebaseEventLogger();
        }
        return instance;
    }

    /**
     * Calling it again only reassigns analytics from the given context.
     */
    public void initialize(Context context) {
        FirebaseApp.initializeApp(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The lucky-wheel methods differ only in event name and parameter key; each sends its argument
     * as the single parameter.
     */
    public void logLuckyWheelShow(String show) {
        if (analytics != null) {
            //LuckyWheel Show
            Bundle show_lucky_wheel = new Bundle();
            show_lucky_wheel.putString("Show", show);
            analytics.logEvent("LuckyWheel_Show", show_lucky_wheel);
        }
    }

    public void logLuckyWheelResult(String result) {
        if (analytics != null) {
            //LuckyWheel Result
            Bundle result_lucky_wheel = new Bundle();
            result_lucky_wheel.putString("Result", result);
            analytics.logEvent("LuckyWheel_Result", result_lucky_wheel);
        }
    }

    public void logLuckyWheelClick(String click) {
        if (analytics != null) {
            //LuckyWheel Click
            Bundle click_lucky_wheel = new Bundle();
            click_lucky_wheel.putString("Click", click);
            analytics.logEvent("LuckyWheel_Click", click_lucky_wheel);
        }
    }

    public void logLuckyWheelEntry(String entry) {
        if (analytics != null) {
            //LuckyWheel Entry
            Bundle entry_lucky_wheel = new Bundle();
            entry_lucky_wheel.putString("Entry", entry);
            analytics.logEvent("LuckyWheel_Entry", entry_lucky_wheel);
        }
    }

    public void logLuckyWheelPlay() {
        if (analytics != null) {
            //LuckyWheel Play
            Bundle lucky_wheel_play = new Bundle();
            // The value is fixed because this method takes no argument.
            lucky_wheel_play.putString("Play", "Play");
            analytics.logEvent("LuckyWheel_Play", lucky_wheel_play);
        }
    }

    /**
     * The rewarded-video click and play events are sent from here, separately from
     * AppEventLogger.logRewardVideo, which AdManager uses.
     */
    public void logRewardVideoClick(String click) {
        if (analytics != null) {
            // Reward Video Click
            Bundle click_reward_video = new Bundle();
            click_reward_video.putString("Click", click);
            analytics.logEvent("RewardVideo_Click", click_reward_video);
        }
    }

    public void logRewardVideoPlay(String play) {
        if (analytics != null) {
            // Reward Video Play
            Bundle play_reward_video = new Bundle();
            play_reward_video.putString("Play", play);
            analytics.logEvent("RewardVideo_Play", play_reward_video);
        }
    }

    /**
     * url is accepted but never put in the bundle. The event carries only title, platform and
     * result.
     */
    public void logShareResult(String platform, String result, String url, String title) {
        if (analytics != null) {
            // Share Result
            Bundle share_result = new Bundle();
            share_result.putString("title", title);
            share_result.putString("platform", platform);
            share_result.putString("result", result);
            analytics.logEvent("ShareResult", share_result);
        }
    }

    /**
     * As in logShareResult, url is not sent. Only title and platform are logged.
     */
    public void logShareType(String platform, String url, String title) {
        if (analytics != null) {
         // Share Type
            Bundle share_type = new Bundle();
            share_type.putString("title", title);
            share_type.putString("platform", platform);
            analytics.logEvent("ShareType", share_type);
        }
    }
}
