/*
 * Watches the system clipboard while the service runs and, when new text is copied, opens
 * CopyActivity with that text in the "original" extra. onCreate registers the listener, onDestroy
 * removes it, and the listener reads through the clipboard manager that onCreate obtained. A copy
 * is skipped while CommonUtils reports the main screen shown, when CommonUtils.isShowCopyOoa() is
 * false, or when the copied text is blank.
 */
package com.calnodor.speech.translator.Service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.calnodor.speech.translator.Activity.CopyActivity;
import com.calnodor.speech.translator.ads.CommonUtils;

public class CopyTranslateService extends Service {
    private ClipboardManager clipboardManager;

    public CopyTranslateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a field so that onDestroy unregisters from the same manager the listener was
        // added to.
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(primaryClipListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(primaryClipListener);
        }

    }

    /**
     * Created with the instance, before onCreate runs, so it already exists when onCreate
     * registers it.
     */
    ClipboardManager.OnPrimaryClipChangedListener primaryClipListener
            = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // While the main screen is shown, clipboard changes are ignored.
            if (CommonUtils.isMainScreenShown()) {
                return;
            }

            if (clipboardManager.hasPrimaryClip() && CommonUtils.isShowCopyOoa()) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                String original = "";
                try {
                    // A clip without text makes getText() return null, and the call throws here.
                    // The toast shows the message and original stays "", which the blank check
                    // below then drops.
                    original = clipData.getItemAt(0).getText().toString();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

                Intent intent = new Intent(CopyTranslateService.this, CopyActivity.class);
                // NEW_TASK is needed because the activity is started from a service context rather
                // than an activity. EXCLUDE_FROM_RECENTS keeps the popup out of the recent-apps
                // list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.setType("text/*");

                // A whitespace-only copy such as "   " trims to empty and opens nothing.
                if (TextUtils.isEmpty(original.trim())) {
                    return;
                } else {
                    intent.putExtra("original", original);
                }

                startActivity(intent);
            }
        }
    };
}
