/*
 * Shows the result popup of a lucky-wheel spin in one of three modes chosen by the fragment tag: a
 * coin reward that a rewarded video can double, a gift that a video unlocks, or a doubled-coin
 * summary with a play-again button. onCreateView reads the tag and arguments once, fills the
 * shared view fields and wires the clicks. The ad callback and the Handler later change those same
 * views. Outcomes go to the registered listener, which must be set before the user acts to receive
 * them, and each final action dismisses the fragment.
 */
package com.calnodor.speech.translator.LuckyWheel;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.ads.AdManager;
import com.calnodor.speech.translator.ads.CommonUtils;
import com.calnodor.speech.translator.analytics.FirebaseEventLogger;

public class LuckyWheelDialog extends DialogFragment {
    private View rootView;

    private TextView titleView;
    private TextView noticeView;
    private RelativeLayout watchVideoLayout;
    private TextView againView;

    /**
     * Fraction of the screen width the dialog takes in onStart; 0.9 of a 1080-pixel screen gives
     * 972 pixels.
     */
    private float widthRatio = 0.9f;

    /**
     * May stay null; every call through it is guarded, so the dialog then only dismisses itself.
     */
    private LuckyWheelDialogListener listener;
    /**
     * Copied from getTag() in onCreateView and read again by the click and reward callbacks to
     * choose between the gift and the double paths.
     */
    private String tag;
    /**
     * Coin amount from the reward arguments; it is what onRewardGranted receives after the
     * doubling video, and it stays 0 in the other modes.
     */
    private int point = 0;
    
    public interface LuckyWheelDialogListener {
        void onRewardGranted(int points);

        void onPlayAgain();
    }

    public void setListener(LuckyWheelDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus a transparent style lets the inflated layout supply the whole visible
        // card.
        setStyle(DialogFragment.STYLE_NO_FRAME,R.style.DialogStyleTransparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Taps outside the window leave it open; the cancel view and the action buttons are
            // what call dismiss().
            getDialog().setCanceledOnTouchOutside(false);
        }
        // The tag given when the fragment was shown selects the mode below; a tag matching none of
        // the cases keeps the layout's default texts and visibility.
        tag = getTag();
        rootView = inflater.inflate(R.layout.dialog_lukcy_wheel, container);

        titleView = rootView.findViewById(R.id.title);
        noticeView = rootView.findViewById(R.id.notice);
        againView = rootView.findViewById(R.id.again);
        watchVideoLayout = rootView.findViewById(R.id.watch_video);

        switch (tag) {
            case "tag_get_reward":
                Bundle args = getArguments();
                if (args != null) {
                    String type = args.getString("type");
                    if (type != null) {
                        if (type.equals("coin")) {
                            // Bundle.getInt returns 0 when the key is missing, so a reward without
                            // a point value shows and later grants 0.
                            point = args.getInt("point");
                            // The plain count fills the format pattern, e.g. 20 becomes "20",
                            // while the double mode formats its number through CommonUtils.
                            titleView.setText(String.format(getString(R.string.point_get_coins), String.valueOf(point)));
                            titleView.setVisibility(View.VISIBLE);
                            noticeView.setText(R.string.point_lucky_watch_double);
                            noticeView.setVisibility(View.VISIBLE);
                            watchVideoLayout.setVisibility(View.VISIBLE);
                            againView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case "tag_get_gift":
                // Gift mode hides the title and offers a video for another spin; point is not used
                // here.
                titleView.setVisibility(View.GONE);
                noticeView.setText(R.string.point_lucky_watch_again);
                watchVideoLayout.setVisibility(View.VISIBLE);
                againView.setVisibility(View.GONE);
                break;
            case "tag_get_double":
                Bundle arguments = getArguments();
                if (arguments != null) {
                    String type = arguments.getString("type");
                    if (type != null) {
                        if (type.equals("coin")) {
                            // Here the amount is read as a String, unlike the int in reward mode.
                            // Integer.parseInt throws NumberFormatException for null or
                            // non-numeric text, so a missing or bad value is logged, the title
                            // keeps its layout text, and the visibility changes below still run.
                            String str = arguments.getString("point");
                            try{
                                int p = Integer.parseInt(str);
                                titleView.setText(String.format(getString(R.string.point_get_coins_double), CommonUtils.formatNumber(p)));
                            }catch (NumberFormatException e){
                                ThrowableExtension.printStackTrace(e);
                            }
                            titleView.setVisibility(View.VISIBLE);
                            noticeView.setVisibility(View.GONE);
                            watchVideoLayout.setVisibility(View.GONE);
                            againView.setText(R.string.point_lucky_again);
                            againView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // The video button is visible only in reward and gift modes. A click logs which offer was
        // tapped ("Again" for gift, "Double" otherwise), then plays the ad, or logs "Not ready"
        // and shows a long toast when no ad is loaded.
        watchVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tag.equals("tag_get_gift")){
                    FirebaseEventLogger.getInstance().logRewardVideoClick("Again");
                }else {
                    FirebaseEventLogger.getInstance().logRewardVideoClick("Double");
                }
                if (AdManager.isAdReady()) {
                    FirebaseEventLogger.getInstance().logRewardVideoClick("Ready");
                    FirebaseEventLogger.getInstance().logRewardVideoPlay("StartPlay");
                    AdManager.showRewardedAd(new AdManager.RewardCallback() {
                        @Override
                        public void onRewarded() {
                            FirebaseEventLogger.getInstance().logRewardVideoPlay("Rewarded");
                            // In gift mode the dialog stays open and switches to the play-again
                            // view through the handler. In reward mode the listener receives
                            // point, the amount shown in the title, and the dialog closes.
                            if (tag.equals("tag_get_gift")) {
                                handler.sendEmptyMessage(1);
                            }else{
                                if (listener != null) {
                                    listener.onRewardGranted(point);
                                }
                                dismiss();
                            }
                        }
                    });
                } else {
                    FirebaseEventLogger.getInstance().logRewardVideoClick("Not ready");
                    Toast.makeText(getActivity(), R.string.point_reward_video_loading, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Play again notifies the listener, if any, before dismissing; after a gift video the
        // handler installs a listener with the same behaviour.
        againView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onPlayAgain();
                }
                dismiss();
            }
        });
        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
    
    // Message 1: the gift video was watched, offer another spin
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler is bound to the looper of the thread that constructs this
            // fragment, so these view changes run on that thread whichever thread delivered the
            // reward callback.
            switch (msg.what){
                case 1:
                    // Turns the gift layout into the same shape as the double mode: the title
                    // shows the extra-chance text, the notice and video button are hidden, and
                    // play again is shown.
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(R.string.point_lucky_again_chance);
                    noticeView.setVisibility(View.GONE);
                    watchVideoLayout.setVisibility(View.GONE);
                    againView.setText(R.string.point_lucky_again);
                    againView.setVisibility(View.VISIBLE);
                    // Replaces the click listener set in onCreateView.
                    againView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null){
                                listener.onPlayAgain();
                            }
                            dismiss();
                        }
                    });
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        // The dialog is resized only on screens wider than 720 pixels; otherwise the window keeps
        // the size from its style and layout. Example: 1080 wide gives (int)(0.9 × 1080) = 972
        // pixels, with the height wrapping the content.
        if (d != null && CommonUtils.getScreenWidth() > 720) {
            int width = (int) (widthRatio * CommonUtils.getScreenWidth());
            d.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
