/*
 * Runs the translator's main screen: the user types or dictates a sentence, sends it for
 * translation, and sees the result, which is also saved as a History row. Dictation uses the
 * platform recognizer and falls back to the cloud speech SDK. The translate button copies the
 * input into the static sourceText and calls requestTranslation; TranslateCallback reads
 * sourceText for the body, parses the reply and hands the text to saveTranslation, which stores a
 * row and shows it through showHistory. The history list and its click handler both read
 * historyItems, which reloadHistory replaces. A launch intent carrying a "type" extra can first
 * send the user elsewhere and finish this screen.
 */
package com.calnodor.speech.translator.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;
import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.LitePal.History;
import com.calnodor.speech.translator.LuckyWheel.LuckyWheelActivity;
import com.calnodor.speech.translator.LuckyWheel.LuckyWheelManager;
import com.calnodor.speech.translator.Service.CopyTranslateService;
import com.calnodor.speech.translator.Widget.NestedEditText;
import com.calnodor.speech.translator.Widget.NestedListView;
import com.calnodor.speech.translator.Widget.RateUsDialog;
import com.calnodor.speech.translator.ads.AdManager;
import com.calnodor.speech.translator.ads.BackgroundExecutor;
import com.calnodor.speech.translator.ads.CommonUtils;
import com.calnodor.speech.translator.ads.JsonRequest;
import com.calnodor.speech.translator.analytics.AppEventLogger;
import com.calnodor.speech.translator.analytics.FirebaseEventLogger;
import com.calnodor.speech.translator.manager.LanguageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Lifecycle work comes in pairs: onResume sets the main-screen flag and onPause clears it, and
 * onPause stops speech while onDestroy also releases the speech engine and the recognizer.
 */
public class MainActivity extends BaseActivity {

    /**
     * The translate and speech buttons share one spot; the input's text watcher shows exactly one
     * of them, translate when there is text and speech when the input is empty.
     */
    private FloatingActionButton translateButton;
    private FloatingActionButton speechButton;

    /**
     * Holds the source sentence, which can come from typing, a platform or cloud recognition
     * result, or a history row opened in showHistory.
     */
    private NestedEditText inputEditText;

    /**
     * While this panel is VISIBLE a result is on screen; onResume and onBackPressed use that
     * visibility to decide what to refresh or undo.
     */
    private LinearLayout resultLayout;
    /**
     * Emptied and refilled with one inflated translation view on each showHistory call.
     */
    private LinearLayout translationLayout;
    private ProgressBar progressBar;
    private ImageView clearButton;
    private ImageView copyButton;
    private ImageView speakButton;
    /**
     * collectButton and collectDoneButton act as a two-state star: in every shown code path that
     * changes them, one is made visible and the other invisible.
     */
    private ImageView collectButton;
    private ImageView collectDoneButton;

    private TextView translateTitle;
    private TextView languageFromView;
    private TextView languageToView;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * Assigned by the HistoryAdapter constructor and used only by its getView.
     */
    private LayoutInflater inflater;

    private ImageView swapButton;

    /**
     * Replaced by a new engine on each speak tap; stopped in onPause and shut down in onDestroy.
     */
    private TextToSpeech tts;
    /**
     * Recreated for each listening attempt and destroyed in onDestroy.
     */
    private SpeechRecognizer speechRecognizer;

    private NestedListView historyList;

    private HistoryAdapter historyAdapter;

    /**
     * All stored History rows in reverse of the order findAll returns them. reloadHistory assigns
     * a new list instead of changing this one, and both the adapter and the list click handler
     * index into whichever list is current.
     */
    private List<History> historyItems;

    private CardView historyCard;

    private RateUsDialog rateDialog;

    /**
     * Text of the translation being requested. It is static, so it lives on the class rather than
     * one screen; the translate click sets it before requestTranslation, and getBody and
     * saveTranslation read it later.
     */
    private static String sourceText;

    /**
     * Set just before a request is sent and cleared at the top of onResult; while it is true,
     * requestTranslation returns at once, so repeat taps send nothing.
     */
    private boolean requesting;

    private LottieAnimationView animationView;

    private RelativeLayout adContainer;

    /**
     * Maps a platform SpeechRecognizer error constant to a message resource, so the listener can
     * log and toast the same text; any code not listed, including new platform codes, gets the
     * generic stt_error message.
     */
    private String getSttErrorText(int error) {
        String errorMsg;

        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMsg = getString(R.string.stt_error_audio);
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMsg = getString(R.string.stt_error_client);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMsg = getString(R.string.stt_error_insufficient_permissions);
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMsg = getString(R.string.stt_error_network_error);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMsg = getString(R.string.stt_error_network_timeout);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMsg = getString(R.string.stt_error_no_match);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMsg = getString(R.string.stt_error_recognizer_busy);
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMsg = getString(R.string.stt_error_server);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMsg = getString(R.string.stt_error_speech_timeout);
                break;
            default:
                errorMsg = getString(R.string.stt_error);
        }
        return errorMsg;
    }

    /**
     * Folds cloud recognition cancel codes into the same messages the platform path uses: request,
     * authentication and permission failures read as language unavailable, too many requests and
     * service timeouts read as a network timeout, and codes not listed fall back to stt_error.
     */
    private String getSpeechErrorText(CancellationErrorCode error) {
        String errorMsg;

        switch (error) {
            case BadRequest:
            case AuthenticationFailure:
            case Forbidden:
                errorMsg = getString(R.string.stt_language_unavailable);
                break;
            case TooManyRequests:
            case ServiceTimeout:
                errorMsg = getString(R.string.stt_error_network_timeout);
                break;
            case ServiceUnavailable:
            case ServiceError:
                errorMsg = getString(R.string.stt_error_server);
                break;
            case ConnectionFailure:
            case RuntimeError:
                errorMsg = getString(R.string.stt_error_network_error);
                break;
            default:
                errorMsg = getString(R.string.stt_error);
                break;
        }
        return errorMsg;
    }

    /**
     * The launch intent is checked before the views are built. finish() only marks the activity to
     * close and does not return from this method, so after a redirect branch initViews, the
     * service start and the event log still run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // 处理 Intent 中携带的跳转参数
        Intent intent = getIntent();
        // Redirect handling needs an intent action and a "type" extra; a type other than "gp",
        // "html" or "lw", or a "gp" or "html" intent without its required extra, falls through to
        // the normal screen.
        if (intent != null && intent.getAction() != null && intent.hasExtra("type")) {
            if (intent.getStringExtra("type").equals("gp") && intent.hasExtra("pkg")) {
                String pkgName = intent.getStringExtra("pkg");
                // Only the part of "pkg" before its first '&' is used as the package name for the
                // install check and the component; the whole "pkg" string goes into the store URLs
                // and the logs. For example, "a.b.c&ref=x" gives the package "a.b.c".
                String packageName = pkgName.substring(0, pkgName.indexOf("&"));
                // An installed app with an "ac" class name is opened directly, with "sc" passed on
                // as "shortCode"; any other case opens the store page, including an installed app
                // when "ac" is missing.
                if (CommonUtils.isAppInstalled(this, packageName) && intent.hasExtra("ac")) {
                    try {
                        Intent openIntent = new Intent(Intent.ACTION_MAIN);
                        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        openIntent.setComponent(new ComponentName(packageName, intent.getStringExtra("ac")));
                        if (intent.hasExtra("sc")) {
                            openIntent.putExtra("shortCode", intent.getStringExtra("sc"));
                        }
                        // The target is resolved first and started only if it exists and is
                        // exported, since starting a non-exported component of another app throws
                        // SecurityException; the catch covers that exception if it is raised
                        // anyway.
                        ResolveInfo resolveInfo = getPackageManager().resolveActivity(openIntent, 0);
                        if (resolveInfo != null && resolveInfo.activityInfo != null
                                && resolveInfo.activityInfo.exported) {
                            AppEventLogger.getInstance().logMessagingOpenApp(pkgName);
                            startActivity(openIntent);
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Opens the store's details page through the market: scheme; NO_HISTORY keeps
                    // that page off the back stack, and the document flags open it as its own
                    // task.
                    Uri uri = Uri.parse("market://details?id=" + pkgName);
                    Intent openGoogleStore = new Intent(Intent.ACTION_VIEW, uri);
                    openGoogleStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(openGoogleStore);
                    } catch (ActivityNotFoundException e) { // if GP not installed
                        // With no app to handle market: links, the same details page is opened as
                        // a web URL in a browser instead.
                        String url = "https://play.google.com/store/apps/details?id=" + pkgName;
                        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(openIntent);
                    }
                }
                // The open is logged even when neither the app nor the store page was started.
                AppEventLogger.getInstance().logMessagingOpen("gp", pkgName);
                this.finish();
            } else if (intent.getStringExtra("type").equals("html") && intent.hasExtra("url")) {
                AppEventLogger.getInstance().logMessagingOpen("html", intent.getStringExtra("url"));
                Intent openIntent = new Intent(this, MessageActivity.class);
                openIntent.putExtra("url", intent.getStringExtra("url"));
                if (intent.hasExtra("title") && intent.hasExtra("content")) {
                    openIntent.putExtra("title", intent.getStringExtra("title"));
                    openIntent.putExtra("content", intent.getStringExtra("content"));
                }
                startActivity(openIntent);
                this.finish();
            } else if (intent.getStringExtra("type").equals("lw")) {
                AppEventLogger.getInstance().logMessagingOpen("lw", "lw");
                if (LuckyWheelManager.getInstance().getPrizes() == null) {
                    LuckyWheelManager.getInstance().init(this);
                }
                startActivity(new Intent(this, LuckyWheelActivity.class));
                this.finish();
            }
        }

        initViews();

        // Runs on every creation of this screen, not just the first launch.
        startService(new Intent(this, CopyTranslateService.class));

        FirebaseEventLogger.getInstance().logLuckyWheelShow("show");
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view in the window
     * has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        AdManager.pauseAds(this);

        // The labels are refreshed here because the language picker and history rows change the
        // selection while this screen is away. The size check avoids get() on an empty list, which
        // would throw.
        if (LanguageManager.getInstance().getLanguages().size() > 0) {
            languageFromView.setText(LanguageManager.getInstance().getLanguages().get(LanguageManager.getInstance().getSourceLanguage()).getEnglishName());
            languageToView.setText(LanguageManager.getInstance().getLanguages().get(LanguageManager.getInstance().getTargetLanguage()).getEnglishName());
        }

        // Re-reads rows only while the list is on screen, so star changes made elsewhere show up
        // when returning.
        if (historyList.getVisibility() == View.VISIBLE)
            reloadHistory();

        // A result panel that is still open re-reads its row by id, so the star icons match what
        // is stored.
        if (resultLayout.getVisibility() == View.VISIBLE && selectedHistoryId != -1)
            refreshStarState();

        // The rate item stays hidden for good once a rating has been recorded.
        if (CommonUtils.hasRated()) {
            navigationView.getMenu().findItem(R.id.nav_rate_us).setVisible(false);
        }

        navigationView.setCheckedItem(R.id.nav_collect);

        // Paired with setMainScreenShown(false) in onPause, so the flag is only true while this
        // screen is in the foreground.
        CommonUtils.setMainScreenShown(true);
    }

    @Override
    public void onPause() {
        // Speech is cut off as soon as the screen leaves the foreground.
        if (tts != null)
            tts.stop();

        CommonUtils.setMainScreenShown(false);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Both engines are released before super.onDestroy; only the one in use is non-null.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every item, including ids it does not handle.
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            // Every History row is deleted only after the user confirms, then the list is reloaded
            // so it shows as empty.
            case R.id.clear_history:
                showConfirmDialog(getString(R.string.delete_all_history_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataSupport.deleteAll(History.class);
                        reloadHistory();
                    }
                });
                break;
        }

        return true;
    }

    /**
     * Id of the row shown in the result panel, or -1 when none is shown; set by showHistory, reset
     * by onBackPressed and read by onResume.
     */
    private int selectedHistoryId = -1;

    /**
     * Shows a stored row in the result panel and rebinds the copy, speak and star buttons to that
     * row. It also makes the row's languages the current selection, so the next translation uses
     * them. Both a history click and saveTranslation end here.
     */
    private void showHistory(final History history) {
        selectedHistoryId = history.getId();
        LanguageManager.getInstance().setSourceLanguage(history.getSourceLang());
        LanguageManager.getInstance().setTargetLanguage(history.getTargetLang());

        languageFromView.setText(LanguageManager.getInstance().getLanguages().get(history.getSourceLang()).getEnglishName());
        languageToView.setText(LanguageManager.getInstance().getLanguages().get(history.getTargetLang()).getEnglishName());
        inputEditText.setText(history.getFromText());

        // Without this, each result shown would be added below the earlier ones.
        translationLayout.removeAllViews();
        collectDoneButton.setVisibility(View.INVISIBLE);

        translateTitle.setText(history.getTargetLangName());

        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        View translationView = layoutInflater.inflate(R.layout.widget_translation_text, translationLayout, false);
        TextView translationText = (TextView) translationView.findViewById(R.id.translation_text);
        translationText.setText(history.getToText());
        translationText.setTextColor(getResources().getColor(R.color.setting_balance));
        translationText.setTextSize(25);
        translationLayout.addView(translationView);

        progressBar.setVisibility(View.GONE);

        // Copies the translated text, not the source, as plain text to the clipboard.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", history.getToText());
                clipboard.setPrimaryClip(clip);
                Snackbar.make(translateButton, R.string.copy_success, Snackbar.LENGTH_SHORT).show();
            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new engine is created on each tap, after the previous one is released.
                // Speaking waits for onInit, because the engine cannot be used before it reports
                // SUCCESS.
                if (tts != null) {
                    tts.shutdown();
                }
                tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

                    @Override
                    public void onInit(int status) {

                        // Pitch and rate are set to 1, the normal values, before speaking, since
                        // each tap makes a new engine.
                        if (status == TextToSpeech.SUCCESS) {
                            tts.setPitch(1f);
                            tts.setSpeechRate(1f);

                            speakOut(history);

                        } else
                            Toast.makeText(MainActivity.this, R.string.tts_init_fail, Toast.LENGTH_SHORT).show();
                    }

                });
            }
        });

        // The star flag is written to the stored row by id, then the icons are swapped.
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                history.setStarred(true);
                history.update(history.getId());

                Toast.makeText(MainActivity.this, R.string.collect_success, Toast.LENGTH_SHORT).show();

                collectDoneButton.setVisibility(View.VISIBLE);
                collectButton.setVisibility(View.INVISIBLE);
                AdManager.resumeAds(getApplicationContext());
            }
        });

        collectDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // LitePal does not write a field that holds its default value on update, so
                // setting the flag to false would be ignored; setToDefault marks the column to be
                // reset explicitly.
                history.setToDefault("isStarred");
                history.update(history.getId());

                Toast.makeText(MainActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();

                collectDoneButton.setVisibility(View.INVISIBLE);
                collectButton.setVisibility(View.VISIBLE);
            }
        });

        // The result panel takes the place of the history card until onBackPressed brings the card
        // back.
        copyButton.setVisibility(View.VISIBLE);
        speakButton.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        // 根据收藏状态切换图标
        if (history.isStarred()) {
            collectDoneButton.setVisibility(View.VISIBLE);
            collectButton.setVisibility(View.INVISIBLE);
        } else {
            collectDoneButton.setVisibility(View.INVISIBLE);
            collectButton.setVisibility(View.VISIBLE);
        }

        historyCard.setVisibility(View.GONE);
    }

    /**
     * Chooses a voice from the row's target language code and handles the three results of
     * setLanguage: missing voice data opens the platform's data installer, an unsupported language
     * only shows a toast, and anything else speaks. It relies on the engine having reported
     * SUCCESS first.
     */
    @SuppressWarnings("deprecation")
    private void speakOut(History history) {
        int result = tts.setLanguage(new Locale(history.getTargetLangCode()));
        Log.d("MainActivity", "speakOut " + history.getTargetLangName() + " " + result);

        if (result == TextToSpeech.LANG_MISSING_DATA) {
            Toast.makeText(getApplicationContext(), getString(R.string.language_pack_missing), Toast.LENGTH_SHORT).show();
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
        } else if (result == TextToSpeech.LANG_NOT_SUPPORTED)
            Toast.makeText(getApplicationContext(), getString(R.string.language_not_supported), Toast.LENGTH_SHORT).show();
        else {
            HashMap<String, String> hash = new HashMap<>();
            // The older speak overload takes its options as a HashMap, which is why deprecation
            // warnings are suppressed; every utterance carries the same id, and QUEUE_FLUSH drops
            // anything still queued.
            hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
            tts.speak(history.getToText(), TextToSpeech.QUEUE_FLUSH, hash);
        }
    }

    /**
     * Binds every view and listener once per creation; the starting state is an empty input with
     * the speech button shown and the result panel hidden.
     */
    private void initViews() {
        // actionbar
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_menu);
            actionBar.setHomeButtonEnabled(true);
        }

        // Plays the wheel animation in a loop from bundled assets; the images folder must sit next
        // to lw.json in the assets.
        animationView = (LottieAnimationView) findViewById(R.id.animation_view);
        animationView.setImageAssetsFolder("images");
        animationView.setAnimation("lw.json");
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.playAnimation();
        animationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before the prizes are loaded starts loading them and asks the user to wait
                // instead of opening the wheel.
                if (LuckyWheelManager.getInstance().getPrizes() == null) {
                    LuckyWheelManager.getInstance().init(MainActivity.this);
                    Toast.makeText(MainActivity.this, getText(R.string.point_lucky_network_slow), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MainActivity.this, LuckyWheelActivity.class);
                    intent.putExtra("from", "Home lottie");
                    startActivity(intent);
                }
            }
        });

        translateButton = (FloatingActionButton) findViewById(R.id.translate_btn);
        translateButton.setVisibility(View.INVISIBLE);
        speechButton = (FloatingActionButton) findViewById(R.id.speech_btn);
        speechButton.setVisibility(View.VISIBLE);

        resultLayout = (LinearLayout) findViewById(R.id.mixLayout);
        resultLayout.setVisibility(View.INVISIBLE);
        translationLayout = (LinearLayout) findViewById(R.id.translation_layout);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        clearButton = (ImageView) findViewById(R.id.iv_clear);
        clearButton.setVisibility(View.INVISIBLE);
        copyButton = (ImageView) findViewById(R.id.copy);
        copyButton.setVisibility(View.INVISIBLE);
        swapButton = (ImageView) findViewById(R.id.transfer);
        speakButton = (ImageView) findViewById(R.id.speech);
        speakButton.setVisibility(View.INVISIBLE);
        collectButton = (ImageView) findViewById(R.id.collect);
        collectButton.setVisibility(View.INVISIBLE);
        collectDoneButton = (ImageView) findViewById(R.id.collect_done);
        collectDoneButton.setVisibility(View.INVISIBLE);

        translateTitle = (TextView) findViewById(R.id.translate_title);

        languageFromView = (TextView) findViewById(R.id.language_from);
        languageToView = (TextView) findViewById(R.id.language_to);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        historyList = (NestedListView) findViewById(R.id.history);
        inputEditText = (NestedEditText) findViewById(R.id.word_input);
        historyCard = (CardView) findViewById(R.id.card_history);
        adContainer = (RelativeLayout) findViewById(R.id.ad_container);

        // Passing null for both colors lets the menu items keep the colors from their own
        // resources instead of the view's tint.
        navigationView.setItemTextColor(null);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_collect:
                        startActivity(new Intent(MainActivity.this, StarActivity.class));
                        break;
                    case R.id.nav_rate_us:
                        // The rate item posts message 2, the same message used for the automatic
                        // rating prompt, so the dialog is built in one place.
                        handler.sendEmptyMessage(2);
                        break;
                    case R.id.nav_setting:
                        startActivity(new Intent(MainActivity.this, SettingActivity.class));
                        break;
                    case R.id.nav_feedback:
                        try {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                            // The feedback body is filled from a format string with a version
                            // label, the device model, the SDK level and the country code in upper
                            // case; any exception is printed and the drawer still closes.
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    getString(R.string.feedback_text,
                                            "1.2.0",
                                            Build.MODEL, "Android " + Build.VERSION.SDK_INT,
                                            CommonUtils.getCountryCode().toUpperCase()));
                            startActivity(Intent.createChooser(intent, getString(R.string.feedback_chooser_title)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }

                drawerLayout.closeDrawers();

                return true;
            }

        });

        languageFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both language labels open the same picker; the pick-type extra is 601 for this
                // label and 602 for the target label, so the picker can tell them apart.
                startActivity(new Intent(MainActivity.this, LanguageActivity.class).putExtra("KEY_LANGUAGE_PICK_TYPE", 601));
            }
        });

        languageToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LanguageActivity.class).putExtra("KEY_LANGUAGE_PICK_TYPE", 602));
            }
        });

        // swap language
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exchanges the stored indexes, then relabels; a translation already on screen is
                // not redone.
                int src = LanguageManager.getInstance().getSourceLanguage();
                int tar = LanguageManager.getInstance().getTargetLanguage();
                LanguageManager.getInstance().setSourceLanguage(tar);
                LanguageManager.getInstance().setTargetLanguage(src);

                if (LanguageManager.getInstance().getLanguages().size() > 0) {
                    languageFromView.setText(LanguageManager.getInstance().getLanguages().get(LanguageManager.getInstance().getSourceLanguage()).getEnglishName());
                    languageToView.setText(LanguageManager.getInstance().getLanguages().get(LanguageManager.getInstance().getTargetLanguage()).getEnglishName());
                }

                AdManager.resumeAds(getApplicationContext());
            }
        });

        // Emptying the input fires the text watcher, which swaps the translate button back to the
        // speech button.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEditText.setText("");
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the button pair in step with whether the input holds any text; for
                // example, deleting the last character hides clearButton and translateButton and
                // shows speechButton.
                if (inputEditText.getEditableText().toString().length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    translateButton.setVisibility(View.VISIBLE);
                    speechButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                    translateButton.setVisibility(View.INVISIBLE);
                    speechButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden while the input is empty, but this check still stops an
                // empty request.
                if (inputEditText.getText().toString().isEmpty()) {
                    Toast.makeText(MainActivity.this, R.string.input_empty, Toast.LENGTH_SHORT).show();

                    return;
                }

                progressBar.setVisibility(View.VISIBLE);

                hideKeyboard();

                // sourceText has to be set before the request, because getBody and saveTranslation
                // read it rather than the input field.
                sourceText = inputEditText.getText().toString();
                requestTranslation();
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

                // On Android 6 and later, a missing microphone grant asks first;
                // onRequestPermissionsResult starts recognition again once it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasRecordAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                    if (hasRecordAudio != PackageManager.PERMISSION_GRANTED) {
                        requestMicPermission();
                        return;
                    }
                }

                startVoiceRecognition();
            }
        });

        // Loads all rows and reverses them, so the rows returned last by findAll are listed first.
        historyItems = DataSupport.findAll(History.class);
        Collections.reverse(historyItems);
        historyAdapter = new HistoryAdapter(this);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 点击隐藏键盘
                hideKeyboard();
                // The position indexes historyItems, the same field the adapter reads. Both stay in
                // step because reloadHistory replaces it before notifying.
                showHistory(historyItems.get(position));
                AdManager.resumeAds(getApplicationContext());
            }
        });

        // Loads a native ad into the container at the bottom of the screen under the "new_home"
        // placement.
        AdManager.loadNativeAd(this, "new_home", 3, adContainer);

        // The rating dialog can appear on its own at start, when CommonUtils says it is time to
        // ask.
        if (CommonUtils.shouldPromptRating()) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Created while the activity is built on the main thread, so messages posted from the
     * request's callback run on the UI thread. Message 1 ends a failed translation by hiding the
     * progress bar and showing an error; message 2 shows the rating dialog, and an exception while
     * showing it is only printed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, R.string.stt_error, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    try {
                        rateDialog = new RateUsDialog();
                        rateDialog.show(getSupportFragmentManager(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.dispatchMessage(msg);
            }
        }
    };

    /**
     * Prefers the platform recognizer when the device has one; if starting it throws
     * SecurityException or no recognizer exists, the cloud recognizer is used, but only when the
     * source speech code is in LanguageManager's list of cloud codes, and otherwise the user is
     * told the language is unavailable.
     */
    private void startVoiceRecognition() {
        if (SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
            // Free-form dictation in the source language with one best result; partial results are
            // turned on so the input fills in while the user speaks.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, LanguageManager.getInstance().getSourceSpeechCode());
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra("calling_package", this.getPackageName());
            try {
                // The listener is built before the recognizer, and its constructor makes two
                // snackbars anchored to speakButton.
                RecognitionListener listener = new VoiceRecognitionListener();
                // A fresh recognizer is created per attempt, using the application context; the
                // previous one is destroyed first.
                if (speechRecognizer != null) {
                    speechRecognizer.destroy();
                }
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
                speechRecognizer.setRecognitionListener(listener);
                speechRecognizer.startListening(intent);
            } catch (SecurityException e) {
                if (LanguageManager.getInstance().getMsJsonItems().contains(LanguageManager.getInstance().getSourceSpeechCode())) {
                    startCloudRecognition();
                } else {
                    Toast.makeText(this, R.string.stt_language_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (LanguageManager.getInstance().getMsJsonItems().contains(LanguageManager.getInstance().getSourceSpeechCode())) {
                startCloudRecognition();
            } else {
                Toast.makeText(this, R.string.stt_language_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs cloud recognition once on a background thread: it builds a config from a randomly
     * chosen key, waits for one result, then reports the result on the UI thread. reco.close()
     * runs after every branch, including a caught Exception.
     */
    private void startCloudRecognition() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("MainActivity", "msSTT - " + LanguageManager.getInstance().getSourceSpeechCode());
                SpeechConfig cfg;
                try {
                    cfg = SpeechConfig.fromSubscription(LanguageManager.getInstance().randomSttKey(),
                            "westus");
                    cfg.setSpeechRecognitionLanguage(LanguageManager.getInstance().getSourceSpeechCode());
                } catch (UnsatisfiedLinkError e) {
                    // UnsatisfiedLinkError is caught while building the config, and the user is
                    // told the language is unavailable.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.stt_language_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                final com.microsoft.cognitiveservices.speech.SpeechRecognizer reco =
                        new com.microsoft.cognitiveservices.speech.SpeechRecognizer(cfg);

                Log.d("MainActivity", "Say something...");

                // Stays up until it is dismissed or another snackbar replaces it.
                final Snackbar snackbar = Snackbar.make(speakButton, R.string.stt_recording_and_processing, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();

                try {
                    final Future<SpeechRecognitionResult> task = reco.recognizeOnceAsync();
                    // 在后台线程中阻塞等待识别结果
                    final SpeechRecognitionResult result = task.get();

                    // A recognized phrase replaces the input, which makes the text watcher show
                    // the translate button; no match shows a toast; a cancel for an error shows
                    // the mapped error message, while a cancel for any other reason only clears
                    // the snackbar.
                    if (result.getReason() == ResultReason.RecognizedSpeech) {

                        Log.d("MainActivity", "RECOGNIZED: Text=" + result.getText());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                inputEditText.setText(result.getText());
                            }
                        });
                        // Only one snackbar shows at a time, so showing this short one takes down
                        // the recording snackbar.
                        Snackbar.make(speakButton, R.string.stt_success, Snackbar.LENGTH_SHORT).show();
                    } else if (result.getReason() == ResultReason.NoMatch) {
                        Log.d("MainActivity", "NOMATCH: Speech could not be recognized.");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.stt_error_no_match, Toast.LENGTH_SHORT).show();
                            }
                        });
                        snackbar.dismiss();
                    } else if (result.getReason() == ResultReason.Canceled) {
                        final CancellationDetails cancellation = CancellationDetails.fromResult(result);
                        Log.d("MainActivity", "CANCELED: Reason=" + cancellation.getReason());
                        snackbar.dismiss();
                        if (cancellation.getReason() == CancellationReason.Error) {
                            Log.d("MainActivity", "CANCELED: ErrorCode=" + cancellation.getErrorCode());
                            Log.d("MainActivity", "CANCELED: ErrorDetails=" + cancellation.getErrorDetails());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, getSpeechErrorText(cancellation.getErrorCode()), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    snackbar.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.stt_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                reco.close();
            }
        });
    }

    /**
     * The adapter reads the field on every call, so assigning the new list and then notifying is
     * enough for the list to redraw.
     */
    private void reloadHistory() {
        historyItems = DataSupport.findAll(History.class);
        Collections.reverse(historyItems);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the row again by id and sets the star icons from the stored flag; if the row is gone,
     * for example after clearing history, nothing changes.
     */
    private void refreshStarState() {
        History history = DataSupport.find(History.class, selectedHistoryId);
        if (history == null)
            return;

        if (history.isStarred()) {
            collectDoneButton.setVisibility(View.VISIBLE);
            collectButton.setVisibility(View.INVISIBLE);
        } else {
            collectDoneButton.setVisibility(View.INVISIBLE);
            collectButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a result on screen, back returns to the history list, clears the input, reloads the
     * rows and forgets the selected id instead of leaving the screen; otherwise the default back
     * behavior runs.
     */
    @Override
    public void onBackPressed() {
        if (resultLayout.getVisibility() == View.VISIBLE) {
            resultLayout.setVisibility(View.GONE);
            historyCard.setVisibility(View.VISIBLE);
            inputEditText.getText().clear();

            reloadHistory();

            selectedHistoryId = -1;
            return;
        }

        super.onBackPressed();
    }

    /**
     * Sends sourceText for translation unless a request is already in flight. The JSON client is
     * made on the first call and reused, while the headers are rebuilt each time with a freshly
     * chosen subscription key. requesting is set before send() so that a tap during the request is
     * ignored.
     */
    public void requestTranslation() {
        if (requesting)
            return;

        if (requestClient == null) {
            requestClient = new JsonRequest(this);
            requestClient.configure(new TranslateCallback(), "TranslateRequestHelper");
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Content-Length", "" + sourceText.length());
        headers.put("Ocp-Apim-Subscription-Key", LanguageManager.getInstance().randomTranslateKey());
        headers.put("X-ClientTraceId", "00000000-0000-0000-0000-000000000000");

        requestClient.setParams(headers);
        requesting = true;
        requestClient.send();
    }

    /**
     * Made on the first request and kept for the life of the screen.
     */
    private JsonRequest requestClient;

    /**
     * Supplies the URL, method and body for JsonRequest and handles its reply.
     */
    private class TranslateCallback implements JsonRequest.RequestConfig {

        @Override
        public String getUrl() {
            // The target language code is appended straight onto the base URL with nothing in
            // between, so the base URL has to end where that code belongs.
            String url = LanguageManager.getInstance().getTranslateUrl() + LanguageManager.getInstance().getTargetLanguageCode();
            Log.d("MainActivity", "getRequestURL url = " + url);
            return url;
        }

        @Override
        public JsonRequest.RequestConfig.HttpMethod getHttpMethod() {
            return HttpMethod.POST;
        }

        @Override
        public String getBody() {
            // Builds a one-element array such as [{"Text":"hello"}]; the translation event is
            // logged with the two language labels as a side effect, and null is returned if the
            // JSON cannot be built.
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            try {
                Log.d("MainActivity", "text = " + sourceText);

                AppEventLogger.getInstance().logTransText(sourceText, languageFromView.getText().toString(),
                        languageToView.getText().toString());

                jsonObject.put("Text", sourceText);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return jsonArray.toString();
        }

        @Override
        public void onResult(Response response, String result, boolean success, String error) {
            // Clearing the flag first lets a new request start even when this reply fails to
            // parse.
            requesting = false;
            if (success) {
                try {
                    Log.d("MainActivity", "body = " + result);
                    // Only the first item and its first translation are used; for example,
                    // [{"translations":[{"text":"Bonjour"}]}] yields "Bonjour". A missing key, bad
                    // JSON or a failed request each send message 1.
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.has("translations")) {
                        JSONArray translations = jsonObject.getJSONArray("translations");
                        JSONObject translation = translations.getJSONObject(0);
                        if (translation.has("text")) {
                            final String text = translation.getString("text");
                            // saveTranslation touches views, so it is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveTranslation(text);
                                }
                            });
                        } else
                            handler.sendEmptyMessage(1);
                    } else
                        handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            } else
                handler.sendEmptyMessage(1);
        }

        @Override
        public boolean shouldCache() {
            return false;
        }

    }

    /**
     * Stores the current language indexes, sourceText and the translated text as a new row, then
     * shows it. save() assigns the row id, so showHistory records the new id for the star buttons
     * and onResume.
     */
    private void saveTranslation(String text) {
        History history = new History();
        history.setSourceLang(LanguageManager.getInstance().getSourceLanguage());
        history.setTargetLang(LanguageManager.getInstance().getTargetLanguage());

        history.setFromText(sourceText);
        history.setToText(text);
        history.save();
        showHistory(history);
        AdManager.resumeAds(this);
    }

    /**
     * Shows an explanation first and requests the microphone only if the user taps OK; Cancel
     * closes the dialog and does nothing else.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMicPermission() {
        final List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        showConfirmDialog(getString(R.string.notice_permission), new DialogInterface.OnClickListener() {

            @SuppressLint("InlinedApi")
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // 777 is the request code that onRequestPermissionsResult checks for.
                requestPermissions(permissions.toArray(new String[permissions.size()]), 777);
            }
        });
    }

    /**
     * Puts the message in the dialog title; OK runs the given listener and Cancel has an empty
     * one, so it only closes the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                onClickListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code go to the base class.
        if (requestCode != 777) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The map starts with the microphone marked as granted and is then overwritten by the real
        // results; if the result arrays come back empty, the entry stays granted and recognition
        // starts.
        Map<String, Integer> grantMap = new HashMap<>();
        grantMap.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        for (int i = 0; i < permissions.length; i++)
            grantMap.put(permissions[i], grantResults[i]);

        if (grantMap.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(MainActivity.this, R.string.mic_permission_deny, Toast.LENGTH_SHORT).show();
            return;
        }

        startVoiceRecognition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Takes the first text from a recognizer result returned for request code 101 with
        // RESULT_OK and non-null data.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            inputEditText.setText(texts.get(0));
        }
    }

    /**
     * Draws the rows of historyItems, each with its source text, its translation and a star
     * toggle. It reads the outer field on every call instead of keeping its own copy.
     */
    private class HistoryAdapter extends BaseAdapter {

        /**
         * Sets the outer activity's inflater field, which getView uses.
         */
        public HistoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reports zero rows while the list is null.
            return historyItems == null ? 0 : historyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return historyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position, since rows move when the list is reloaded.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given and inflates a new one otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_history_item, null);
            }

            TextView fromText = (TextView) convertView.findViewById(R.id.from_text);
            fromText.setText(historyItems.get(position).getFromText());
            TextView toText = (TextView) convertView.findViewById(R.id.to_text);
            toText.setText(historyItems.get(position).getToText());

            ImageView starOn = (ImageView) convertView.findViewById(R.id.star_on);
            ImageView starOff = (ImageView) convertView.findViewById(R.id.star_off);

            if (historyItems.get(position).isStarred()) {
                starOn.setVisibility(View.VISIBLE);
                starOff.setVisibility(View.INVISIBLE);
            } else {
                starOn.setVisibility(View.INVISIBLE);
                starOff.setVisibility(View.VISIBLE);
            }

            RelativeLayout star = (RelativeLayout) convertView.findViewById(R.id.star);
            // Toggles the star of the row at this position: starring shows a toast and resumes
            // ads, while unstarring uses setToDefault so LitePal writes false. After updating by
            // id, the list is reloaded to redraw the icons.
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    History history = historyItems.get(position);
                    if (history.isStarred()) {
                        history.setToDefault("isStarred");
                    } else {
                        history.setStarred(true);
                        Toast.makeText(MainActivity.this, R.string.collect_success, Toast.LENGTH_SHORT).show();
                        AdManager.resumeAds(getApplicationContext());
                    }
                    history.update(history.getId());
                    reloadHistory();
                }
            });

            return convertView;
        }
    }

    /**
     * Shows the platform recognizer's progress with two indefinite snackbars, recording when it is
     * ready and processing after speech ends, and writes the text it hears into the input. An
     * error dismisses both snackbars and shows the mapped message.
     */
    private class VoiceRecognitionListener implements RecognitionListener {

        /**
         * Made when the listener is built in startVoiceRecognition, so each attempt has its own
         * pair.
         */
        Snackbar processingSnackbar = Snackbar.make(speakButton, R.string.stt_processing, Snackbar.LENGTH_INDEFINITE);
        Snackbar recordingSnackbar = Snackbar.make(speakButton, R.string.stt_recording, Snackbar.LENGTH_INDEFINITE);

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("RecognitionListener", "onReadyForSpeech");
            recordingSnackbar.show();
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d("RecognitionListener", "onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d("RecognitionListener", "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d("RecognitionListener", "onEndOfSpeech");
            // Showing this snackbar takes down the recording one, since only one shows at a time.
            processingSnackbar.show();
        }

        @Override
        public void onError(int error) {
            Log.d("RecognitionListener", "error :" + getSttErrorText(error));

            processingSnackbar.dismiss();
            recordingSnackbar.dismiss();

            Toast.makeText(MainActivity.this, getSttErrorText(error), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResults(Bundle results) {
            Log.d("RecognitionListener", "onResults " + results);
            // The final best result replaces any partial text already in the input.
            inputEditText.setText(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0));

            processingSnackbar.dismiss();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("RecognitionListener", "onPartialResults");
            // A null or empty partial list is skipped, so the input keeps its last partial text.
            ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches == null || matches.size() <= 0)
                return;
            inputEditText.setText(matches.get(0));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("RecognitionListener", "onEvent " + eventType);
        }
    }
}
