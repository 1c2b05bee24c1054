/*
 * Holds process-wide static state and helpers: a Context set by init, two lazily built OkHttp
 * clients, cached locale and country strings, cached display metrics, and flags kept in a private
 * SharedPreferences file named after the package. Call init before the clients, screen width,
 * country lookup, rating check and install report, because they read the stored context. The
 * preference helpers skip writes and return fixed defaults while it is null. Country detection
 * tries the SIM, then the network, then the locale, and caches the result. The language tag and
 * country code go into a one-time report of installed apps sent through AppEventLogger.
 */
package com.calnodor.speech.translator.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import com.calnodor.speech.translator.analytics.AppEventLogger;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CommonUtils {

    private static String TAG = "CommonUtils";
    /**
     * Lives only as long as the process and starts false after each restart; this class only
     * stores and returns it.
     */
    private static boolean mainScreenShown;
    /**
     * Assigned by init and never cleared. Methods that dereference it without a null check throw
     * if init has not run.
     */
    private static Context context;
    private static Toast toast;
    /**
     * countryCode is what getCountryCode returns, including its fallback literal. simCountryCode
     * holds only a code that was actually detected, and detectCountry returns it early once set.
     */
    private static String countryCode;
    private static String simCountryCode;
    private static DisplayMetrics displayMetrics;
    private static OkHttpClient defaultClient;
    private static OkHttpClient cacheClient;
    /**
     * Holds the first non-empty tag built by getLanguageTag, so a later locale change in the same
     * process is not picked up.
     */
    private static String localeTag;
    private static String cachedString;
    private static Handler handler;

    public static void stub() {}

    /**
     * Built on first call and then reused. It reads the cache directory from the stored context,
     * so init must come first. OkHttp follows redirects by default, so callers never see a 3xx
     * from this client.
     */
    public static OkHttpClient getCachedClient() {
        if (cacheClient == null) {
            // 2 * 1024 * 1024 is 2,097,152 bytes of HTTP disk cache, kept in the app's cache
            // directory.
            cacheClient = new OkHttpClient()
                    .newBuilder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .cache(new Cache(context.getCacheDir(), 2 * 1024 * 1024))
                    .build();
        }
        return cacheClient;
    }

    /**
     * Built on first call and then reused. Redirects are turned off, so a 3xx reaches the caller
     * with its Location header; JsonRequest relies on this when it accepts 302.
     */
    public static OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient()
                    .newBuilder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
        }
        return defaultClient;
    }

    /**
     * Keeps the context for later static calls. The Handler is created on the calling thread, so
     * init must run on a thread with a Looper, normally the main thread.
     */
    public static void init(Context context) {
        CommonUtils.context = context;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (null != toast)
                        toast.show();
                }
            }
        };

        if (cachedString == null || cachedString.isEmpty()) stub();
    }

    public static void setMainScreenShown(boolean mainScreenShown) {
        CommonUtils.mainScreenShown = mainScreenShown;
    }

    public static boolean isMainScreenShown() {
        return mainScreenShown;
    }

    /**
     * Measured once and cached, so a rotation or resize afterwards still returns the first width.
     */
    public static int getScreenWidth() {
        if(displayMetrics == null){
            displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics.widthPixels;
    }

    /**
     * Groups digits in threes using the default locale's separator, so 1234567 gives "1,234,567"
     * and -1234 gives "-1,234".
     */
    public static String formatNumber(int number) {
        BigDecimal bigDecimal = new BigDecimal(number);
        DecimalFormat format = new DecimalFormat(",###");
        return format.format(bigDecimal);
    }

    public static SpannableString highlightNumbers(int foregroundColor, String text) {
        SpannableString spannableString = new SpannableString(text);
        try {
            // The class [.,-/] is a range from ',' to '/', so it matches ',', '-', '.' and '/'.
            // Matches therefore include "Rp 10.000", "1/2" and "50%".
            String REGEX = "(Rp)?\\s?\\d*([.,-/]*\\d+)+%*";
            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(spannableString);
            int start;
            int end;

            ForegroundColorSpan foregroundColorSpan;
            while(matcher.find()) {
                start = matcher.start();
                end = matcher.end();
                // A fresh span is needed for each match, because setting the same span object
                // again moves it instead of adding a second range.
                foregroundColorSpan = new ForegroundColorSpan(foregroundColor);
                spannableString.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (PatternSyntaxException ignored) {
        }
        return spannableString;
    }

    /**
     * Returns 0 when there is no context or the display density cannot be read.
     */
    public static int dpToPx(float dp) {
        if (context == null) return 0;
        float density;
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            return 0;
        }
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 is 27.5, plus 0.5 gives 28. For negative input the cast truncates toward
        // zero, so -27.5 gives -27.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns "" on any exception, and that "" is not cached, so the next call tries again.
     */
    public static String getLanguageTag() {
        try {
            if (localeTag != null && !localeTag.isEmpty()) {
                return localeTag;
            }

            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = AppInitializer.appContext.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = AppInitializer.appContext.getResources().getConfiguration().locale;
            }

            // Joins language and country with '-', for example "en-US". A locale without a country
            // gives "en-".
            return (localeTag = locale.getLanguage() + "-" + locale.getCountry());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The result is cached in countryCode, so detection runs at most once while it keeps yielding
     * a non-empty value.
     */
    public static String getCountryCode() {
        if (countryCode != null && !countryCode.isEmpty()) {
            return countryCode;
        }

        // Both fields get the detected value. Only a non-empty result is treated as found.
        countryCode = CommonUtils.simCountryCode = detectCountry();
        if (CommonUtils.simCountryCode != null && !CommonUtils.simCountryCode.isEmpty()) {
            return CommonUtils.simCountryCode;
        }

        // The literal is stored as well, so later calls return it without trying detection again.
        return (countryCode = "unknow");
    }


    /**
     * The SIM country is preferred. The network country is tried only on non-CDMA phones. Any
     * exception, such as a missing context or telephony service, falls through to the locale
     * country, which may itself be null.
     */
    public static String detectCountry() {
        if (simCountryCode != null && !simCountryCode.isEmpty()) {
            return simCountryCode;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String simCountry = tm.getSimCountryIso();
            // Only a two-letter code is accepted. It is lower-cased with Locale.US so the result
            // does not depend on the device's locale rules.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }

        // fall back to the country of the configuration locale
        return getLocaleCountry();
    }

    /**
     * Returns the lower-case country of the configuration locale.
     *
     * @return the current country, or null if it can't be read
     */
    public static String getLocaleCountry() {
        // Unlike getLanguageTag, this reads the single configuration locale on every API level and
        // uses the stored context. A locale without a country yields "".
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            return locale.getCountry().toLowerCase(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every flag below lives in the same package-named preferences file. apply() writes
     * asynchronously, so the value can be read back at once but may not be on disk yet.
     */
    public static void setShowCopyOoa(boolean shouldShow) {
        if (context == null) return;
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("show_copy_ooa", shouldShow).apply();
    }

    public static boolean isShowCopyOoa() {
        // Without a context the answer is true, matching the stored default.
        if (context == null) return true;
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("show_copy_ooa", true);
    }

    /**
     * Uses the stored context without a null check, so init must have run. Only a missing package
     * is caught.
     */
    public static boolean shouldPromptRating() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            long now = System.currentTimeMillis();
            long diffFromInstall = now - firstInstallTime;
            // 172800000 ms is 2 × 24 × 60 × 60 × 1000, i.e. 48 hours since first install. The
            // prompt stays suppressed for good once markRated has stored its flag.
            if (diffFromInstall > 172800000 && !hasRated()) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    public static void markRated() {
        if (context == null) return;
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("has_rated_us", true).apply();
    }

    public static boolean hasRated() {
        if (context == null) return false;
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("has_rated_us", false);
    }

    public static void markAfReferrerPosted() {
        if (context == null) return;
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("af_referrer_posted", true).apply();
    }

    public static boolean isAfReferrerPosted() {
        if (context == null) return false;
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("af_referrer_posted", false);
    }

    /**
     * Counts an app as installed only when its package exists and its enabled setting is anything
     * other than DISABLED, so DEFAULT and ENABLED both count.
     */
    public static boolean isAppInstalled(Context context, final String packageName) {
        if (context == null) return false;
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // app not installed
        }
        if (info != null) {
            return packageManager.getApplicationEnabledSetting(packageName) !=
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } else {
            return false;
        }
    }

    /**
     * Runs the check only while the app_install_check flag is true, its default, and clears the
     * flag afterwards, so the report is sent once until app data is cleared.
     */
    public static void checkInstalledApps(Context context) {
        // Preferences come from the stored context while the package lookups use the argument, so
        // both must be valid.
        final SharedPreferences prefs = CommonUtils.context.getSharedPreferences(CommonUtils.context.getPackageName(), Context.MODE_PRIVATE);

        if (prefs.getBoolean("app_install_check", true)) {
            boolean hasWhatsapp = CommonUtils.isAppInstalled(context, "com.whatsapp");
            boolean hasMessenger = CommonUtils.isAppInstalled(context, "com.facebook.orca");
            boolean hasTwitter = CommonUtils.isAppInstalled(context, "com.twitter.android");
            boolean hasInstagram = CommonUtils.isAppInstalled(context, "com.instagram.android");
            boolean hasSnapchat = CommonUtils.isAppInstalled(context, "com.snapchat.android");
            boolean hasFacebook = CommonUtils.isAppInstalled(context, "com.facebook.katana");
            String locale = CommonUtils.getLanguageTag();
            // May be the fallback literal when no country could be detected, and each event
            // carries it as it is.
            String country = CommonUtils.getCountryCode();
            if (hasWhatsapp) AppEventLogger.getInstance().logInstallApp("whatsapp", locale, country);
            if (hasMessenger)
                AppEventLogger.getInstance().logInstallApp("messenger", locale, country);
            if (hasTwitter) AppEventLogger.getInstance().logInstallApp("twitter", locale, country);
            if (hasInstagram)
                AppEventLogger.getInstance().logInstallApp("instagram", locale, country);
            if (hasSnapchat)
                AppEventLogger.getInstance().logInstallApp("snapchat", locale, country);
            if (hasFacebook) AppEventLogger.getInstance().logInstallApp("facebook", locale, country);

            prefs.edit().putBoolean("app_install_check", false).apply();
        }
    }

}
