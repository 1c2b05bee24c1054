/*
 * Rotates through a list of rewarded-video ad unit ids taken from Firebase Remote Config. It loads
 * one id at a time from either Google Mobile Ads or Facebook Audience Network, depending on the
 * id's form, and shows whichever ad is ready. All state is static and shared: adIds and adIndex
 * track the place in the rotation, and adLoading keeps loads from overlapping. The two listener
 * classes move the index forward on a failed load and reset it after an ad closes, and failures
 * trigger retries through the handler. initRemoteConfig fills adIds, and initialize creates the
 * Google ad and starts the first load. loadNativeAd separately sets up native-ad placements for
 * three card sizes.
 */
package com.calnodor.speech.translator.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.analytics.AppEventLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AdManager {
    /**
     * Stored by showRewardedAd and called by either network's listener when the reward is earned.
     * Only one callback is held, so the latest caller's replaces any earlier one.
     */
    public interface RewardCallback {
        void onRewarded();
    }

    /**
     * Ordered ad unit ids parsed from the reward_video_key config value. parseAdIds refills the
     * same list in place.
     */
    private static List<String> adIds = new ArrayList<>();
    /**
     * Index of the next id to try. Each failed load moves it forward, it wraps to 0 past the end,
     * and it resets to 0 when a shown ad closes, so the first id is tried first again.
     */
    private static int adIndex = 0;
    /**
     * True from the start of a load until the loaded or failed callback clears it. While true,
     * loadNextAd starts nothing; destroy also clears it.
     */
    private static boolean adLoading = false;
    /**
     * Context from initialize, used to build Facebook ads and to destroy the Google ad.
     */
    private static Context appContext;
    private static RewardedVideoAd googleRewardedAd;
    private static com.facebook.ads.RewardedVideoAd facebookRewardedAd;
    private static FirebaseRemoteConfig remoteConfig;
    private static RewardCallback rewardCallback;
    /**
     * A message with what == 1 means "try the next id". Failure listeners post it at once while
     * ids remain, or with a 5000 ms delay once the index has wrapped to 0.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Drops any other queued retry before loading, so an immediate and a delayed retry
                // never both run a load.
                handler.removeCallbacksAndMessages(null);
                loadNextAd();
            }
        }
    };

    /**
     * Developer mode is off, so fetchRemoteConfig uses a one-hour cache. parseAdIds runs right
     * away on whatever values are already active, then again when the asynchronous fetch
     * completes, so adIds can change after startup.
     */
    public static void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(settings);
        fetchRemoteConfig();
        parseAdIds();
    }

    /**
     * The Google instance and its listener are created only on the first call; later calls keep
     * them and just replace appContext and try a load. The load does nothing while adIds is still
     * empty.
     */
    public static void initialize(Context context) {
        if (googleRewardedAd == null) {
            googleRewardedAd = MobileAds.getRewardedVideoAdInstance(context);
            googleRewardedAd.setRewardedVideoAdListener(new GoogleRewardListener());
        }

        appContext = context;
        loadNextAd();
    }

    /**
     * Resets the rotation, drops a pending retry and releases both ad objects. After this,
     * initialize must run again before loadNextAd or showRewardedAd, since both dereference
     * googleRewardedAd.
     */
    public static void destroy() {
        adIndex = 0;
        adLoading = false;
        handler.removeCallbacksAndMessages(null);

        if (facebookRewardedAd != null) {
            facebookRewardedAd.destroy();
            facebookRewardedAd = null;
        }
        if (googleRewardedAd != null) {
            googleRewardedAd.destroy(appContext);
            googleRewardedAd = null;
        }
    }

    public static void pauseAds(Context context) {
    }

    public static void resumeAds(Context context) {
    }

    private static void loadNextAd() {
        // Starts a load only when no ad of either network is ready, none is in flight and adIndex
        // is inside adIds. For example, with 3 ids and adIndex 3 nothing happens. The failure
        // listeners keep the index below the size by wrapping it to 0.
        if (!googleRewardedAd.isLoaded() && !adLoading && (facebookRewardedAd == null || !facebookRewardedAd.isAdLoaded() || facebookRewardedAd.isAdInvalidated()) && adIds.size() > adIndex) {
            adLoading = true;
            String adId = adIds.get(adIndex);
            if (isGoogleAdId(adId)) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                googleRewardedAd.loadAd(adId, adRequest);
                Log.d("AdUtils", "load google index = " + adIndex);
            } else {
                // A Facebook ad object is constructed with its id, so the previous one is
                // destroyed and a new one is built for this id.
                if (facebookRewardedAd != null) {
                    facebookRewardedAd.destroy();
                    facebookRewardedAd = null;
                }
                facebookRewardedAd = new com.facebook.ads.RewardedVideoAd(appContext, adId);
                facebookRewardedAd.setAdListener(new FacebookRewardListener());
                facebookRewardedAd.loadAd();
                Log.d("AdUtils", "load fb index = " + adIndex);
            }
        }
    }

    /**
     * Google wins when both networks are ready. If neither is ready, nothing is shown and a load
     * is attempted instead, so a later call can succeed; the stored callback then waits for a
     * future ad.
     */
    public static void showRewardedAd(RewardCallback callback) {
        rewardCallback = callback;
        if (googleRewardedAd.isLoaded()) {
            googleRewardedAd.show();
        } else if (facebookRewardedAd != null && facebookRewardedAd.isAdLoaded() && !facebookRewardedAd.isAdInvalidated()) {
            facebookRewardedAd.show();
        } else {
            loadNextAd();
        }
    }

    /**
     * Uses the same readiness test as showRewardedAd, but null-checks the Google ad, so it can be
     * called before initialize or after destroy.
     */
    public static boolean isAdReady() {
        return (googleRewardedAd != null && googleRewardedAd.isLoaded())
                || (facebookRewardedAd != null && facebookRewardedAd.isAdLoaded() && !facebookRewardedAd.isAdInvalidated());
    }

    /**
     * size 1, 2 or 3 picks the large, medium or small card layout, with a matching number passed
     * for admob, dfp and fb. When the listener's callback fires, it passes placementId and
     * viewGroup on through c_2.
     */
    public static void loadNativeAd(final Context context, String id, int size, final ViewGroup viewGroup) {
        com.inner.adsdk.e.c_2 placementListener = new com.inner.adsdk.e.c_2() {
            @Override
            public void a(String placementId, String adKey, String rawAdData) {
                Log.d("AdUtils", "onLoaded");
                com.inner.adsdk.c_2.a(context).a(placementId, viewGroup);
            }
        };
        com.inner.adsdk.a_2.a_3 builder = new com.inner.adsdk.a_2.a_3();
        int layoutResId = 0;
        if (size == 1) {
            layoutResId = R.layout.native_card_large;
            builder.b("admob", 1002);
            builder.b("dfp", 1002);
            builder.b("fb", 1002);
        } else if (size == 2) {
            layoutResId = R.layout.native_card_medium;
            builder.b("admob", 1004);
            builder.b("dfp", 1004);
            builder.b("fb", 1004);
        } else if (size == 3) {
            layoutResId = R.layout.native_card_small;
            builder.b("admob", 1000);
            builder.b("dfp", 1000);
            builder.b("fb", 1000);
        }

        // Any size other than 1 to 3 leaves layoutResId at 0, and inflate throws
        // Resources.NotFoundException for that id.
        LayoutInflater.from(context).inflate(layoutResId, null);
        // The same layout and common_* view ids are passed under the key "common" whatever the
        // size.
        builder.c("common", layoutResId);
        builder.d("common", R.id.common_title);
        builder.i("common", R.id.common_detail);
        builder.e("common", R.id.common_sub_title);
        builder.f("common", R.id.common_icon);
        builder.j("common", R.id.common_action_btn);
        builder.g("common", R.id.common_image_cover);
        builder.k("common", R.id.common_ad_choices_container);
        builder.h("common", R.id.common_media_cover);
        com.inner.adsdk.a_2 p = builder.a();

        com.inner.adsdk.c_2.a(context).a(id, p, placementListener);
    }

    /**
     * Ids starting with "ca-app" or "/" are loaded through Google; every other id is treated as a
     * Facebook placement.
     */
    private static boolean isGoogleAdId(String adId) {
        return adId.startsWith("ca-app") || adId.startsWith("/");
    }


    private static class FacebookRewardListener implements RewardedVideoAdListener {
        @Override
        public void onError(Ad ad, AdError adError) {
            adLoading = false;

            // Example with 3 ids: a failure at index 1 makes it 2 and retries at once. A failure
            // at index 2 makes it 3, so the index wraps to 0 and the retry waits 5 seconds, giving
            // at most one full pass per 5 seconds when every id fails.
            adIndex++;
            if (adIndex < adIds.size()) {
                handler.sendEmptyMessage(1);
            } else {
                adIndex = 0;
                handler.sendEmptyMessageDelayed(1, 5000);
            }

            Log.e("AdUtils", "Rewarded video ad failed to load: " + adError.getErrorMessage());
            Log.e("AdUtils", "fb sCurAdIndex = " + adIndex);
            AppEventLogger.getInstance().logRewardVideo("fb onError " + adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Only clears adLoading; the ad stays loaded until showRewardedAd shows it.
            adLoading = false;

            Log.d("AdUtils", "Rewarded video ad is loaded and ready to be displayed!");
            AppEventLogger.getInstance().logRewardVideo("fb onAdLoaded");
        }

        @Override
        public void onAdClicked(Ad ad) {
            Log.d("AdUtils", "Rewarded video ad clicked!");
            AppEventLogger.getInstance().logRewardVideo("fb onAdClicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Log.d("AdUtils", "Rewarded video ad impression logged!");
            AppEventLogger.getInstance().logRewardVideo("fb onLoggingImpression");
        }

        @Override
        public void onRewardedVideoCompleted() {
            Log.d("AdUtils", "Rewarded video completed!");
            AppEventLogger.getInstance().logRewardVideo("fb onRewardedVideoCompleted");
            // Facebook reports the reward through video completion, so the callback fires here.
            if (rewardCallback != null) {
                rewardCallback.onRewarded();
            }
        }

        @Override
        public void onRewardedVideoClosed() {
            Log.d("AdUtils", "Rewarded video ad closed!");
            // After a close, the rotation restarts at the first id and the next ad is preloaded at
            // once.
            adIndex = 0;
            loadNextAd();
            AppEventLogger.getInstance().logRewardVideo("fb onRewardedVideoClosed");
        }
    }

    private static class GoogleRewardListener implements com.google.android.gms.ads.reward.RewardedVideoAdListener {
        @Override
        public void onRewarded(RewardItem rewardItem) {
            Log.d("AdUtils", "google onRewarded " + rewardItem.getType() + ", " + rewardItem.getAmount());
            AppEventLogger.getInstance().logRewardVideo("google onRewarded " + rewardItem.getType() + ", " + rewardItem.getAmount());
            // Google reports the reward here rather than on completion.
            if (rewardCallback != null) {
                rewardCallback.onRewarded();
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Log.d("AdUtils", "google onRewardedVideoAdLeftApplication");
            AppEventLogger.getInstance().logRewardVideo("google onRewardedVideoAdLeftApplication");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.d("AdUtils", "google onRewardedVideoAdClosed");
            adIndex = 0;
            loadNextAd();
            AppEventLogger.getInstance().logRewardVideo("google onRewardedVideoAdClosed");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            adLoading = false;

            // Same rotation and retry timing as FacebookRewardListener.onError.
            adIndex++;
            if (adIndex < adIds.size()) {
                handler.sendEmptyMessage(1);
            } else {
                adIndex = 0;
                handler.sendEmptyMessageDelayed(1, 5000);
            }

            Log.e("AdUtils", "google onRewardedVideoAdFailedToLoad " + errorCode);
            Log.e("AdUtils", "ad sCurAdIndex = " + adIndex);
            AppEventLogger.getInstance().logRewardVideo("google onRewardedVideoAdFailedToLoad " + errorCode);
        }

        @Override
        public void onRewardedVideoCompleted() {
            // The Google reward is delivered in onRewarded, so completion is only logged.
            Log.d("AdUtils", "google onRewardedVideoCompleted");
            AppEventLogger.getInstance().logRewardVideo("google onRewardedVideoCompleted");
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            adLoading = false;

            Log.d("AdUtils", "google onRewardedVideoAdLoaded");
            AppEventLogger.getInstance().logRewardVideo("google onRewardedVideoAdLoaded");
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Log.d("AdUtils", "google onRewardedVideoAdOpened");
            AppEventLogger.getInstance().logRewardVideo("google onRewardedVideoAdOpened");
        }

        @Override
        public void onRewardedVideoStarted() {
            Log.d("AdUtils", "google onRewardedVideoStarted");
            AppEventLogger.getInstance().logRewardVideo("google onRewardedVideoStarted");
        }
    }

    /**
     * The cache lasts 3600 seconds, or 0 when developer mode is on, so every fetch goes to the
     * server. Whether the fetch succeeds or fails, parseAdIds runs afterwards and reads the newly
     * activated values or the earlier ones.
     */
    private static void fetchRemoteConfig() {
        long cacheExpiration = 3600;
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            Log.d("AdUtils", "Fetch Succeeded");
                            remoteConfig.activateFetched();
                        } else {
                            Log.d("AdUtils", "Fetch Failed");
                        }
                        parseAdIds();
                    }
                });
    }

    /**
     * adIds is replaced only when the value is non-empty and parses as a JSON array; text that
     * isn't a JSON array leaves the current list as it is. Example: ["a","b"] gives two ids, and
     * an adIndex of 3 drops to 0.
     */
    private static void parseAdIds() {
        String adIdsJsonArray = remoteConfig.getString("reward_video_key");
        if (adIdsJsonArray != null && !adIdsJsonArray.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(adIdsJsonArray);
                adIds.clear();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    adIds.add(jsonArray.getString(i));
                }
                // A shorter list starts the rotation again from its first id.
                if (adIndex >= adIds.size()) {
                    adIndex = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
