/*
 * Stand-in for ShareSDK's one-key share panel (the SDK is not served here): show opens the
 * system share sheet with the title, the text and the url. No platform is chosen inside the app,
 * so the callbacks are kept but never called.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
    private String title;
    private String text;
    private String url;

    public void setCallback(PlatformActionListener callback) {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
    }

    public void setSilent(boolean silent) {
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text != null && url != null && !text.contains(url) ? text + " " + url : text);
        context.startActivity(Intent.createChooser(send, title));
    }
}
