/*
 * Process-wide singleton that holds the language list, the translation and speech key lists, and
 * the user's chosen languages. init must run first. It stores the context, sets remote-config
 * defaults for both key lists, then reads and parses language.json and ms.json from assets. It
 * then starts an asynchronous remote-config fetch and loads the keys at once, loading them again
 * when the fetch completes. Chosen language indices are cached in fields, persisted in
 * SharedPreferences named after the package, and count positions in language.json.
 */
package com.calnodor.speech.translator.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {
    /**
     * One entry of language.json; a field absent from the JSON stays null.
     */
    public class LanguageItem {
        private String englishName;
        private String code;
        private String speechCode;

        public void setEnglishName(String name) {
            this.englishName = name;
        }

        public String getEnglishName() {
            return englishName;
        }

        public void setCode(String code){
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public void setSpeechCode(String speechCode) {
            this.speechCode = speechCode;
        }

        public String getSpeechCode() {
            return speechCode;
        }
    }

    private Context context;
    private String languageJson;
    private String msJson;
    private static LanguageManager instance;
    /**
     * parseLanguages appends to both lists and never clears them, so calling init twice lists
     * every entry twice.
     */
    private List<LanguageItem> languages = new ArrayList<>();
    private List<String> msJsonItems = new ArrayList<>();
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Replaced whenever loadTranslateKeys parses a non-empty remote-config string.
     */
    private List<String> translateKeys = new ArrayList<>();
    private List<String> sttKeys = new ArrayList<>();
    /**
     * -1 means not yet read from SharedPreferences; each getter loads the stored value on first
     * use.
     */
    private int sourceLanguageIndex = -1;
    private int targetLanguageIndex = -1;
    private int copyTargetLanguageIndex = -1;

    private static String baseUrl = "https://api.cognitive.microsofttranslator.com";
    private static String translatePath = "/translate?api-version=3.0";
    private static String targetParam = "&to=";

    /**
     * Picks a key uniformly, using a new Random on each call. With one key it returns that key,
     * and with an empty list get(0) throws IndexOutOfBoundsException.
     */
    public String randomTranslateKey() {
        if (translateKeys.size() > 1) {
            Random random = new Random();
            int index = random.nextInt(translateKeys.size());
            return translateKeys.get(index);
        }
        return translateKeys.get(0);
    }

    public String randomSttKey() {
        if (sttKeys.size() > 1) {
            Random random = new Random();
            int index = random.nextInt(sttKeys.size());
            return sttKeys.get(index);
        }
        return sttKeys.get(0);
    }

    /**
     * The result ends with "&to=", so the caller appends a target code, such as the one from
     * getTargetLanguageCode.
     */
    public String getTranslateUrl() {
        // The system property "translator.url" points the app at another server (a local stand-in).
        return System.getProperty("translator.url", baseUrl) + translatePath + targetParam;
    }

    public void init(Context context) {
        this.context = context;
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettings(configSettings);
        Map<String, Object> defaultConfigMap = new HashMap<>();
        // Remote config serves these defaults until a fetched value is activated, so key lists
        // exist even without a network.
        defaultConfigMap.put("ms_translate_key", "[\"YOUR_TRANSLATE_KEY_1\",\"YOUR_TRANSLATE_KEY_2\"]");
        defaultConfigMap.put("ms_stt_key", "[\"YOUR_STT_KEY_1\",\"YOUR_STT_KEY_2\"]");
        remoteConfig.setDefaults(defaultConfigMap);

        languageJson = readAsset(context, "language.json");
        msJson = readAsset(context, "ms.json");
        parseLanguages();
        // The fetch completes later. loadTranslateKeys runs right away so that, in the meantime,
        // the lists hold the default or previously activated values.
        fetchRemoteConfig();
        loadTranslateKeys();
    }

    public static LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    public List<LanguageItem> getLanguages() {
        return languages;
    }

    public List<String> getMsJsonItems() {
        return msJsonItems;
    }

    public void setSourceLanguage(int index) {
        sourceLanguageIndex = index;
        Log.d("LanguageManager", "SourceLanguage is " + languages.get(index).getEnglishName());
        SharedPreferences store = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The index is cached in the field and also stored; commit writes synchronously before
        // returning.
        store.edit().putInt("source_language", index).commit();
    }

    public int getSourceLanguage() {
        SharedPreferences store = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The first call reads the stored index, falling back to 13 when none was saved. Later
        // calls use the cached field.
        if (sourceLanguageIndex == -1) {
            sourceLanguageIndex = store.getInt("source_language", 13);
        }
        return sourceLanguageIndex;
    }

    public String getSourceSpeechCode() {
        // Looks up the index in the parsed list; an index outside the list throws.
        return getLanguages().get(getSourceLanguage()).getSpeechCode();
    }

    public void setTargetLanguage(int index) {
        targetLanguageIndex = index;
        Log.d("LanguageManager", "TargetLanguage is " + languages.get(index).getEnglishName());
        SharedPreferences store = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        store.edit().putInt("target_language", index).commit();
    }

    public int getTargetLanguage() {
        SharedPreferences store = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (targetLanguageIndex == -1) {
            targetLanguageIndex = store.getInt("target_language", 49);
        }
        return targetLanguageIndex;
    }

    public String getTargetLanguageCode() {
        return getLanguages().get(getTargetLanguage()).getCode();
    }

    public void setCopyTargetLanguage(int index) {
        copyTargetLanguageIndex = index;
        Log.d("LanguageManager", "CopyTargetLanguage is " + languages.get(index).getEnglishName());
        SharedPreferences store = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        store.edit().putInt("copy_target_language", index).commit();
    }

    public int getCopyTargetLanguage() {
        SharedPreferences store = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (copyTargetLanguageIndex == -1) {
            // With no stored copy-target index, this falls back to the current target language.
            copyTargetLanguageIndex = store.getInt("copy_target_language", getTargetLanguage());
        }
        return copyTargetLanguageIndex;
    }

    /**
     * If language.json fails to parse, the JSONException ends the try, so ms.json is skipped too
     * and the lists stay empty or only partly filled.
     */
    private void parseLanguages() {
        try{
            JSONArray arr = new JSONArray(languageJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                LanguageItem languageItem = new LanguageItem();
                if (item.has("en_name")) {
                    languageItem.setEnglishName(item.getString("en_name"));
                }
                if (item.has("code")) {
                    languageItem.setCode(item.getString("code"));
                }
                if (item.has("speech_code")) {
                    languageItem.setSpeechCode(item.getString("speech_code"));
                }
                languages.add(languageItem);
            }

            arr = new JSONArray(msJson);
            for (int i = 0; i < arr.length(); i++) {
                msJsonItems.add(arr.getString(i));
            }
        } catch (JSONException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

    }

    private String readAsset(Context context, String filePath) {
        StringBuilder totalStr = new StringBuilder();
        String line;
        AssetManager am = context.getAssets();
        // Lines are joined without newlines, which JSON parsing tolerates. If the asset cannot be
        // opened, the IOException is printed and "" is returned, which the JSON parser then
        // rejects.
        try (InputStream is = am.open(filePath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"))) {
            while ((line = reader.readLine()) != null) {
                totalStr.append(line);
            }
        } catch (IOException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return totalStr.toString();
    }

    private void fetchRemoteConfig() {
        // init turns developer mode off, so the expiration stays at 3600. Cached values younger
        // than an hour are reused without a network call.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // In developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("LanguageManager", "Fetch Succeeded");

                            // Once the config is successfully fetched it must be activated before newly fetched
                            // values are returned.
                            remoteConfig.activateFetched();
                        } else {
                            Log.d("LanguageManager", "Fetch Failed");
                        }
                        // Runs on failure too, reloading whichever values are active.
                        loadTranslateKeys();
                    }
                });
    }

    private void loadTranslateKeys() {
        String transKeys = remoteConfig.getString("ms_translate_key");
        Log.d("LanguageManager", "transKeys loaded");
        // An empty string leaves the previous keys in place.
        if (transKeys != null && !transKeys.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(transKeys);
                // Cleared only after the string parses as a JSON array, so a malformed value keeps
                // the old keys.
                translateKeys.clear();
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    translateKeys.add(arr.getString(i));
                }
            } catch (JSONException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }

        String sttKeys = remoteConfig.getString("ms_stt_key");
        Log.d("LanguageManager", "sttKeys loaded");
        if (sttKeys != null && !sttKeys.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(sttKeys);
                this.sttKeys.clear();
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    this.sttKeys.add(arr.getString(i));
                }
            } catch (JSONException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }
}
