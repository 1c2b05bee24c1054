/*
 * Rating dialog: the user picks stars in a RatingBar, then taps the rate-now text. Five stars log
 * the rating, open the app's store page, mark the app rated through CommonUtils and close the
 * dialog. Any lower rating is logged, and the dialog swaps its rating section for the title and an
 * ok button that only dismisses. The dialog draws without a frame in a transparent style and
 * widens on large screens.
 */
package com.calnodor.speech.translator.Widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.ads.CommonUtils;
import com.calnodor.speech.translator.analytics.AppEventLogger;

public class RateUsDialog extends DialogFragment {

    private RatingBar ratingBar;
    private TextView rateUsNowText;

    private View rootView;
    private View titleView;
    private View okView;
    private View rateUsView;

    /**
     * Share of the screen width the dialog takes on screens wider than 720; see onStart.
     */
    private float widthRatio = 0.9f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded as a plain view rather than shown as a
        // dialog, so the window calls are guarded.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        rootView = inflater.inflate(R.layout.dialog_rate_us, container);
        titleView = rootView.findViewById(R.id.title);

        // ok
        okView = rootView.findViewById(R.id.ok);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // cancel
        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rateUsNowText = (TextView) rootView.findViewById(R.id.rate_us_now);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating);
        // Any rating change, including one made in code, enables the rate-now text.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                rateUsNowText.setEnabled(true);
            }
        });
        rateUsView = rootView.findViewById(R.id.rate_us);

        rateUsNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is logged before the branch, so low ratings are recorded too.
                AppEventLogger.getInstance().logRateUs(ratingBar.getRating());
                // Only exactly five stars count; a rating of 4.5 takes the else branch.
                if (ratingBar.getRating() == 5) {
                    Uri uri = Uri.parse("market://details?id=" +
                            getActivity().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY drops the store screen once the user leaves it. NEW_DOCUMENT with
                    // MULTIPLE_TASK opens it as a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        // start google play
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Used when no app handles the market scheme, so the store page opens in a
                        // browser instead.
                        String url = "https://play.google.com/store/apps/details?id=" +
                                getActivity().getPackageName();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }

                    // mark as rated
                    CommonUtils.markRated();
                    dismiss();
                } else {
                    // A low rating swaps the rating controls for the title and the ok button,
                    // whose click only dismisses.
                    okView.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    rateUsView.setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the style to take effect.
        setStyle(STYLE_NO_FRAME, R.style.DialogStyleTransparent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The dialog window exists only once the dialog starts, so the size is set here. For
        // example, a width of 1080 gives 972. Narrower screens keep the size from the layout.
        if (dialog != null && CommonUtils.getScreenWidth() > 720) {
            dialog.getWindow().setLayout((int)(widthRatio * CommonUtils.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
