/*
 * Shows the web page named by the "url" intent extra, keeping it behind a progress bar until it
 * finishes loading, and logs load, error and timing events through AppEventLogger. Each intent,
 * whether from onCreate or onNewIntent, runs loadUrlFromIntent, which destroys the previous
 * SafeWebView and builds a fresh one in webContainer. When a page finishes, onPageFinished posts
 * message 1 to the handler, which swaps the progress bar for the page. startTime and endTime are
 * shared between loading and onPause, which turns them into stay and browse durations. When url,
 * title and content are all present, the share button opens OnekeyShare and reports each
 * platform's result through FirebaseEventLogger.
 */
package com.calnodor.speech.translator.Activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.Widget.SafeWebView;
import com.calnodor.speech.translator.analytics.AppEventLogger;
import com.calnodor.speech.translator.analytics.FirebaseEventLogger;

import java.util.HashMap;

public class MessageActivity extends BaseActivity {
    private SafeWebView webView;
    private ViewGroup webContainer;
    private ProgressBar progressBar;
    private RelativeLayout shareButton;
    private String shareTitle;
    private String shareUrl;
    private String shareContent;
    /**
     * Set at the start of each load, while endTime is set when a page finishes; onPause derives
     * both durations from the pair.
     */
    private long startTime;
    private long endTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        webContainer = (ViewGroup) findViewById(R.id.viewContainer);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        shareButton = (RelativeLayout) findViewById(R.id.share);
        loadUrlFromIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which loadUrlFromIntent reads.
        setIntent(intent);
        Log.d("MessageActivity","onNewIntent");
        // Restores the loading state: the progress bar shows, the share button shows until
        // loadUrlFromIntent hides it for missing extras, and the page stays hidden until it
        // finishes.
        if(progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
        if(shareButton != null){
            shareButton.setVisibility(View.VISIBLE);
        }
        if(webContainer != null){
            webContainer.setVisibility(View.INVISIBLE);
        }

        loadUrlFromIntent();
    }

    private void loadUrlFromIntent(){
        // Reset on every call, even one without a url, so onPause measures from the latest intent.
        startTime = System.currentTimeMillis();
        Intent intent = getIntent();
        if(intent!=null){
            if(intent.hasExtra("url")){
                String url = intent.getStringExtra("url");
                // The previous view is destroyed first and the container set to GONE; the handler
                // makes it visible again when the new page finishes.
                clearWebView();
                webView = new SafeWebView(MessageActivity.this, new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Message 1 reveals the page; the load time is in whole seconds, so 2500
                        // ms logs 2 seconds.
                        if(handler!=null){
                            handler.sendEmptyMessage(1);
                        }
                        endTime = System.currentTimeMillis();
                        long totalSecond = (endTime - startTime)/1000;
                        AppEventLogger.getInstance().logMessagingLoadTime(totalSecond+" seconds");
                        AppEventLogger.getInstance().logMessagingHtmlLoad("Finished",url);
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // Here url is the intent's address, since these error callbacks have no
                        // url parameter, so a failing request is logged under the page that was
                        // opened.
                        AppEventLogger.getInstance().logMessagingHtmlLoad("Error",url);

                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        AppEventLogger.getInstance().logMessagingHtmlLoad("HttpError",url);

                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // super keeps WebViewClient's default handling of the certificate error;
                        // only the log event is added.
                        super.onReceivedSslError(view, handler, error);
                        AppEventLogger.getInstance().logMessagingHtmlLoad("SslError",url);
                    }
                });
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                webContainer.addView(webView, params);
                webView.loadUrl(url);
            }

            // Sharing needs all three extras; otherwise the button is hidden, which includes the
            // case where no url was loaded.
            if(intent.hasExtra("url") && intent.hasExtra("title")&& intent.hasExtra("content")){
                 shareUrl = intent.getStringExtra("url");
                shareTitle = intent.getStringExtra("title");
                shareContent = intent.getStringExtra("content");
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageActivity.this.share(shareUrl, shareTitle,shareContent);
                    }
                });
            }else{
                shareButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        long currentTime = System.currentTimeMillis();
        // Stay time counts from the load start and browse time from the page finishing, both in
        // whole seconds; a page that has not finished yet has been browsed for 0 seconds.
        long stayTime = (currentTime - startTime)/1000;
        // endTime still holds the previous page's finish time until the new page finishes, and the
        // comparison detects this; for example, start at 0, finish at 3000 ms and pause at 10500
        // ms log 10 and 7 seconds.
        long browseTime = endTime < startTime ? 0 : (currentTime - endTime) / 1000;
        AppEventLogger.getInstance().logMessagingStayAndBrowseTime(stayTime+" seconds",browseTime+" seconds");
    }

    @Override
    public void onDestroy() {
        clearWebView();
        super.onDestroy();
    }

    /**
     * Does nothing without the container; the WebView is removed from it before being destroyed,
     * and webView is set to null so a second call skips it.
     */
    private void clearWebView(){
        if(webContainer != null){
            webContainer.removeAllViews();
            webContainer.setVisibility(View.GONE);
            if(webView!=null){
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        }
    }

    /**
     * Built along with the activity on the main thread, so page-finished messages update the views
     * there; only what 1 is handled.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (webContainer != null) {
                    webContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * The shared text is content, a space and then the url, so content Hi and url U give Hi U; the
     * title and url are also set on their own.
     */
    public void share( final String url, final String title, String content) {
        String shareText = content + " " + url;
        Log.d("certain", "share url = " + url);
        Log.d("certain", "share content = " + shareText);
        final OnekeyShare oks = new OnekeyShare();
        // Each callback logs only when a platform is given; an error logs Error: followed by the
        // throwable's text, or Error:null when there is no throwable.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                if (platform != null) {
                    FirebaseEventLogger.getInstance().logShareResult(platform.getName(), "Complete",
                            url, title);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                if (platform != null) {
                    FirebaseEventLogger.getInstance().logShareResult(platform.getName(),
                            "Error:" +
                                    (throwable == null ? null : throwable.toString()), url, title);
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                if (platform != null) {
                    FirebaseEventLogger.getInstance().logShareResult(platform.getName(), "Cancel",
                            url, title);
                }
            }
        });
        // Logs which platform was chosen; the share parameters pass through unchanged.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams shareParams) {
                if (platform != null) {
                    FirebaseEventLogger.getInstance().logShareType(platform.getName(), url, title);
                }
            }
        });
        oks.setSilent(true);
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        oks.setText(shareText);
        oks.setUrl(url);
        oks.show(this);
    }
}
