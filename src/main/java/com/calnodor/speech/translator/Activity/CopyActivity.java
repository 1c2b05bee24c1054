/*
 * Shows text handed over by another app, from the process-text extra or an "original" extra, in a
 * full-screen window and translates it into the copy target language stored in LanguageManager.
 * requestTranslation posts the text through JsonRequest. Its callback, TranslateRequestCallback,
 * builds the URL from languageCode and the JSON body from the static originalText. It then either
 * shows the result on the main thread or signals failure through the handler. The requesting flag
 * lets only one request run at a time. A spinner change updates languageCode and the stored
 * target, and a reply for an outdated language triggers a new request. The speech button creates a
 * TextToSpeech engine on each tap and speaks the last translation once that engine is ready.
 */
package com.calnodor.speech.translator.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;

import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.Service.CopyTranslateService;
import com.calnodor.speech.translator.ads.AdManager;
import com.calnodor.speech.translator.ads.CommonUtils;
import com.calnodor.speech.translator.ads.JsonRequest;
import com.calnodor.speech.translator.manager.LanguageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it; each onCreate overwrites it, and both getBody and the
     * Content-Length header read it.
     */
    private static String originalText;
    private TextView originalTextView;
    private TextView resultView;
    private ImageView speechButton;
    private TextToSpeech textToSpeech;
    /**
     * Last text passed to showTranslation; the speech button speaks this value, so it is null
     * until the first translation arrives.
     */
    private String translatedText;
    /**
     * Code of the target language; getUrl, speakOut and the stale-reply check in onResult all read
     * it, so changing it redirects all three.
     */
    private String languageCode;
    private Spinner languageSpinner;
    private LanguageSpinnerAdapter spinnerAdapter;
    private List<LanguageManager.LanguageItem> languages;
    private LayoutInflater inflater;
    private ProgressBar progressBar;
    private SwitchCompat turnOffSwitch;
    private RelativeLayout adContainer;
    private JsonRequest translateHelper;
    /**
     * True from just before send until onResult runs; while it is set, requestTranslation returns
     * at once.
     */
    private boolean requesting;

    /**
     * Runs before onCreate, so LanguageManager must already hold its language list and a valid
     * copy target index here.
     */
    public CopyActivity() {
        languageCode = LanguageManager.getInstance().getLanguages()
                .get(LanguageManager.getInstance().getCopyTargetLanguage())
                .getCode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_trans);
        configureWindow();
        initViews();
        // extractText returns null when neither extra carries text.
        originalText = extractText(getIntent());
        originalTextView.setText(originalText);
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speaking has to wait for onInit, because the engine cannot speak before it
                // reports SUCCESS. The engine of an earlier tap is released first.
                if (textToSpeech != null) {
                    textToSpeech.shutdown();
                }
                textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            textToSpeech.setPitch(1.0f);
                            textToSpeech.setSpeechRate(1.0f);
                            speakOut(translatedText);
                        } else {
                            Toast.makeText(CopyActivity.this, R.string.tts_init_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        //init spinner
        languages = new ArrayList<>();
        // The list is copied in order, so a spinner position equals the index into
        // LanguageManager.getLanguages() that the selection listener looks up.
        languages.addAll(LanguageManager.getInstance().getLanguages());
        spinnerAdapter = new LanguageSpinnerAdapter(this);
        languageSpinner.setAdapter(spinnerAdapter);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both the code used by this request and the stored index change before the
                // request is made, so getUrl and the constructor of a later instance see the new
                // language.
                languageCode = LanguageManager.getInstance().getLanguages().get(position).getCode();
                LanguageManager.getInstance().setCopyTargetLanguage(position);
                // Dropped while an earlier request is still pending; its reply then asks for this
                // language (see onResult).
                requestTranslation();
                // These run even when the request was dropped; the progress bar then stays until
                // the re-requested reply arrives.
                resultView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Whichever of the listener's call and the call below comes first sends the request; the
        // other is dropped while requesting is true.
        languageSpinner.setSelection(LanguageManager.getInstance().getCopyTargetLanguage());
        requestTranslation();
    }

    @Override
    public void onPause() {
        // Only stops current speech; the engine is released on the next tap or in onDestroy.
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Stretches the window to the full screen width and the parent's height; the flags are
     * assigned, not combined, so they replace any flags the window had.
     */
    private void configureWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawableResource(R.color.dialog_background);
    }

    /**
     * Touches views, so it must run on the main thread, which onResult ensures through
     * runOnUiThread; it also stores the text for the speech button.
     */
    public void showTranslation(String translation) {
        resultView.setVisibility(View.VISIBLE);
        resultView.setText(translation);
        speechButton.setVisibility(View.VISIBLE);
        translatedText = translation;
        progressBar.setVisibility(View.GONE);
    }

    private void speakOut(String translatedText) {
        // Uses the current languageCode, which can differ from the language of translatedText when
        // the spinner changed and the new reply has not arrived yet.
        int status = textToSpeech.setLanguage(new Locale(languageCode));
        Log.e("Inside", "speakOut " + languageCode + " " + status);
        // Missing voice data sends the user to the engine's data installer; an unsupported
        // language only shows a toast.
        if (status == TextToSpeech.LANG_MISSING_DATA) {
            Toast.makeText(getApplicationContext(), getString(R.string.language_pack_missing), Toast.LENGTH_SHORT).show();
            Intent installIntent = new Intent();
            installIntent.setAction(
                    TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
        } else if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(getApplicationContext(), getString(R.string.language_not_supported), Toast.LENGTH_SHORT).show();
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
            // QUEUE_FLUSH drops whatever the engine still had queued before it speaks this text.
            textToSpeech.speak(translatedText, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    public void initViews() {

        languageSpinner = (Spinner) findViewById(R.id.spinner);

        originalTextView = (TextView) findViewById(R.id.copy_trans_original);
        // Lets long texts scroll inside their views.
        originalTextView.setMovementMethod(new ScrollingMovementMethod());

        resultView = (TextView) findViewById(R.id.copy_trans_result);
        resultView.setMovementMethod(new ScrollingMovementMethod());

        speechButton = (ImageView) findViewById(R.id.copy_trans_speech);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        turnOffSwitch = (SwitchCompat) findViewById(R.id.copy_turn_off);
        // This is set before the listener is attached, so the reset neither stops nor starts the
        // service.
        turnOffSwitch.setChecked(false);
        turnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means turned off: the flag is stored inverted and the service is
                // stopped; unchecking stores true and starts the service again.
                CommonUtils.setShowCopyOoa(!isChecked);
                if (isChecked) {
                    stopService(new Intent(CopyActivity.this, CopyTranslateService.class));
                } else {
                    startService(new Intent(CopyActivity.this, CopyTranslateService.class));
                }
            }
        });

        adContainer = (RelativeLayout) findViewById(R.id.ad_container);
        AdManager.loadNativeAd(this, "new_copy", 2, adContainer);
    }

    private String extractText(Intent intent) {
        String text = null;
        // The process-text extra takes precedence, and the "original" extra is read only when it
        // is absent; on an API level below M with process text present, text stays null.
        CharSequence processText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        if (processText != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
            }
        } else {
            String original = intent.getStringExtra("original");
            if (original != null) {
                text = original;
            }
        }
        return text;
    }

    /**
     * Reads the outer languages list, and its constructor sets the outer inflater that getView
     * needs; BaseAdapter also builds the drop-down rows with getView, because getDropDownView is
     * not overridden.
     */
    private class LanguageSpinnerAdapter extends BaseAdapter {

        public LanguageSpinnerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return languages == null ? 0 : languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycles convertView; the root of widget_spinner_item must be a TextView for the
            // cast below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_spinner_item, null);
            }

            ((TextView) convertView).setText(languages.get(position).getEnglishName());
            return convertView;

        }
    }

    /**
     * Drops the call while a request is pending; onResult then requests again if languageCode
     * changed in the meantime.
     */
    public void requestTranslation() {
        if (requesting) {
            return;
        }
        // The JsonRequest and its callback are built once and reused; only the headers are rebuilt
        // on each call.
        if (translateHelper == null) {
            translateHelper = new JsonRequest(this);
            translateHelper.configure(new TranslateRequestCallback(), "CopyTranslateRequestHelper");
        }
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Content-Type", "application/json");
        param.put("Content-Length", originalText.length() + "");
        // A key is drawn from LanguageManager for each request.
        param.put("Ocp-Apim-Subscription-Key", LanguageManager.getInstance().randomTranslateKey());
        param.put("X-ClientTraceId", "3f91e2e9-3b70-463f-85f1-57b4c129fcff");
        translateHelper.setParams(param);
        // Set before send, so any call made while sending is dropped.
        requesting = true;
        translateHelper.send();
    }

    private class TranslateRequestCallback implements JsonRequest.RequestConfig {

        @Override
        public String getUrl() {
            // onResult reads the reply's language from the to query parameter, so the base URL
            // must end with that parameter; for example, a base ending in to= plus the code fr
            // gives to=fr.
            String url = LanguageManager.getInstance().getTranslateUrl()+languageCode;
            Log.d("CopyActivity", "getRequestURL url = " + url);
            return url;
        }

        @Override
        public String getBody() {
            // Builds a one-element array such as [{"Text":"Hello"}]; it returns null if building
            // the JSON fails.
            JSONObject obj = new JSONObject();
            JSONArray arr = new JSONArray();
            try {
                Log.d("CopyActivity", "text = " + originalText);
                obj.put("Text", originalText);
                arr.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return arr.toString();
        }

        @Override
        public HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public boolean shouldCache() {
            return false;
        }

        @Override
        public void onResult(Response response, String responseData, boolean isSuccess, String errorMsg) {
            // Cleared first, so that the retry below and later spinner changes can send again.
            requesting = false;
            // A reply for a language that was replaced while it was pending is not shown; the
            // current language is requested instead.
            if (response != null && !languageCode.equals(response.request().url().queryParameter("to"))) {
                requestTranslation();
                return;
            }
            // A null response skips the language check; with no success, message 1 hides the
            // progress bar and shows an error toast.
            if (!isSuccess) {
                handler.sendEmptyMessage(1);
                return;
            }
            try {
                Log.d("CopyActivity", "body = " + responseData);
                // Expects a reply such as [{"translations":[{"text":"Bonjour"}]}]; only the first
                // item's first translation is used, and any other shape, including an empty array,
                // ends in message 1.
                JSONArray array = new JSONArray(responseData);
                JSONObject obj = array.getJSONObject(0);
                if (obj.has("translations")) {
                    final JSONArray translations = obj.getJSONArray("translations");
                    JSONObject first = translations.getJSONObject(0);
                    if (first.has("text")) {
                        final String translated = first.getString("text");
                        // runOnUiThread makes showTranslation run on the main thread, whichever
                        // thread delivers this callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTranslation(translated);
                            }
                        });
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    handler.sendEmptyMessage(1);
                }

            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so messages are handled there; what 1 signals a failed translation.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The result view is not restored, so after a failed change of language only
                    // the toast is left.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(CopyActivity.this, R.string.stt_error, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.dispatchMessage(msg);
            }
        }
    };
}
