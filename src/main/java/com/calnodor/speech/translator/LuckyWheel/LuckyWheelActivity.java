/*
 * Runs a prize wheel screen where each spin picks a weighted random slot. RotateView animates the
 * wheel to that slot and reports it back through a callback. The callback finds the matching
 * prize, credits coin prizes to LuckyWheelManager, and opens LuckyWheelDialog. The dialog can ask
 * for another spin (onPlayAgain) or grant extra points (onRewardGranted). spinEnabled is the
 * shared gate: each spin trigger clears it, and only the wheel callback sets it again, so spins
 * cannot overlap. A Handler on the main thread redraws the coin balance text (message 0) and shows
 * the follow-up reward dialog (message 1).
 */
package com.calnodor.speech.translator.LuckyWheel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.BaseActivity;
import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.ads.AdManager;
import com.calnodor.speech.translator.ads.CommonUtils;
import com.calnodor.speech.translator.analytics.FirebaseEventLogger;

import java.util.List;

public class LuckyWheelActivity extends BaseActivity implements LuckyWheelDialog.LuckyWheelDialogListener {

    /**
     * Created in the constructor, so the no-argument Handler binds to the thread that builds the
     * activity, which on Android is the main thread.
     */
    private Handler handler;
    private RotateView rotateView;
    private TextView ruleCoinText;
    private LuckyWheelDialog rewardDialog;
    private boolean spinEnabled;
    private List<LuckyWheelManager.Prize> prizes;

    public LuckyWheelActivity() {
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 only redraws the balance. Message 1 carries the granted points in obj,
                // shows a second dialog for them, and then queues message 0 so the new balance
                // appears.
                switch (msg.what) {
                    case 0:
                        if (ruleCoinText != null) {
                            ruleCoinText.setText(CommonUtils.highlightNumbers(LuckyWheelActivity.this.getResources().getColor(R.color.pizza_text_yellow),
                                    String.format(LuckyWheelActivity.this.getString(R.string.point_lucky_coin), CommonUtils.formatNumber(LuckyWheelManager.getInstance().getBonusPoint()))));
                            return;
                        }
                        return;
                    case 1:
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "coin");
                        // The points arrive as the Integer from onRewardGranted and are stored
                        // here as a string, while the wheel callback stores "point" with putInt.
                        bundle.putString("point", msg.obj.toString());
                        try {
                            rewardDialog = new LuckyWheelDialog();
                            rewardDialog.setListener(LuckyWheelActivity.this);
                            rewardDialog.setArguments(bundle);
                            rewardDialog.show(getSupportFragmentManager(), "tag_get_double");
                        } catch (IllegalStateException e) {
                        }
                        handler.sendEmptyMessage(0);
                        return;
                    default:
                        super.handleMessage(msg);
                        return;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_superluckywheel);
        spinEnabled = true;
        Intent intent = getIntent();
        AdManager.initialize(this);
        if (intent != null && intent.hasExtra("from")) {
            FirebaseEventLogger.getInstance().logLuckyWheelEntry(intent.getStringExtra("from"));
        }
        // Without a prize list, initWheel is skipped, rotateView stays null and the start button
        // gets no listener. Only the try_luck null check keeps a spin from being attempted.
        if (LuckyWheelManager.getInstance().getPrizes() != null) {
            initWheel();
        }
        findViewById(R.id.try_luck).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A spin starts on press (ACTION_DOWN). spinEnabled blocks a second
                // spin until onPositionSelected resets it. Without prizes there is no wheel to
                // spin. Returning false leaves the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && spinEnabled && rotateView != null) {
                    spinEnabled = false;
                    rotateView.spinTo(5, randomPrizeIndex());
                    FirebaseEventLogger.getInstance().logLuckyWheelClick("TRY YOUR LUCK");
                    FirebaseEventLogger.getInstance().logLuckyWheelPlay();
                    return false;
                }
                return false;
            }
        });
        // Uses the same highlight and format as message 0, so the first draw matches later
        // refreshes.
        ruleCoinText = (TextView) findViewById(R.id.rule_coin);
        ruleCoinText.setText(CommonUtils.highlightNumbers(getResources().getColor(R.color.pizza_text_yellow),
                String.format(getString(R.string.point_lucky_coin),
                        CommonUtils.formatNumber(LuckyWheelManager.getInstance().getBonusPoint()))));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWheel() {
        rotateView = (RotateView) findViewById(R.id.rotate_view);
        prizes = LuckyWheelManager.getInstance().getPrizes();
        rotateView.setData(prizes);
        findViewById(R.id.start).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // No null check is needed here because initWheel has just set rotateView. It
                // shares spinEnabled with try_luck and onPlayAgain.
                if (event.getAction() == MotionEvent.ACTION_DOWN && spinEnabled) {
                    spinEnabled = false;
                    rotateView.spinTo(5, randomPrizeIndex());
                    FirebaseEventLogger.getInstance().logLuckyWheelClick("GO");
                    FirebaseEventLogger.getInstance().logLuckyWheelPlay();
                    return false;
                }
                return false;
            }
        });
        rotateView.setOnCallBackPosition(new RotateView.PositionCallback() {
            @Override
            public void onPositionSelected(int index) {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                // The gate reopens before the dialog is shown, so onPlayAgain from that dialog can
                // start the next spin.
                spinEnabled = true;
                // This fallback is used when no prize has the reported index. Any exception from
                // reading it or showing the dialog is caught and printed below.
                LuckyWheelManager.Prize prize = new LuckyWheelManager.Prize();
                for (LuckyWheelManager.Prize p : prizes) {
                    if (p.getIndex() == index) {
                        prize = p;
                        break;
                    }
                }
                Bundle bundle = new Bundle();
                try {
                    if (prize.getType().equals("coin")) {
                        bundle.putString("type", "coin");
                        int points = prize.getPoints();
                        bundle.putInt("point", points);
                        FirebaseEventLogger.getInstance().logLuckyWheelResult(points + " coin");
                        // Coin prizes are credited before the dialog is shown, so a show that
                        // throws loses no coins; gift prizes credit nothing here.
                        LuckyWheelManager.getInstance().addBonusPoint(prize.getPoints());
                        rewardDialog = new LuckyWheelDialog();
                        rewardDialog.setListener(LuckyWheelActivity.this);
                        rewardDialog.setArguments(bundle);
                        rewardDialog.show(getSupportFragmentManager(), "tag_get_reward");
                        return;
                    }
                    // Any prize whose type is not "coin" is handled as a mystery gift. It gets a
                    // dialog with no arguments and no points credited here.
                    FirebaseEventLogger.getInstance().logLuckyWheelResult("MysteryGift");
                    rewardDialog = new LuckyWheelDialog();
                    rewardDialog.setListener(LuckyWheelActivity.this);
                    rewardDialog.show(getSupportFragmentManager(), "tag_get_gift");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Calls resumeAds and then destroy on AdManager before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        AdManager.resumeAds(this);
        AdManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPlayAgain() {
        // rotateView is not null-checked here. This callback comes from LuckyWheelDialog, which
        // this class opens only from the wheel callback or message 1, and both follow a spin.
        if (spinEnabled) {
            spinEnabled = false;
            rotateView.spinTo(5, randomPrizeIndex());
            FirebaseEventLogger.getInstance().logLuckyWheelClick("TRY AGAIN");
            FirebaseEventLogger.getInstance().logLuckyWheelPlay();
        }
    }

    @Override
    public void onRewardGranted(int point) {
        // Points are credited first. Message 1 then shows a dialog for them and refreshes the
        // balance on the main thread.
        LuckyWheelManager.getInstance().addBonusPoint(point);
        handler.sendMessage(Message.obtain(handler, 1, point));
    }

    // Weighted random choice of the wheel slot the spin stops on
    private int randomPrizeIndex() {
        // Math.random returns a value in [0, 1), so each range below covers its share of outcomes:
        // [0, 0.2) gives 0 (20%), [0.2, 0.25) gives 1 (5%), and [0.25, 0.64) gives 2 (39%).
        double r = Math.random();
        if (r >= 0.0d && r < 0.2d) {
            return 0;
        }
        if (r >= 0.2d && r < 0.25d) {
            return 1;
        }
        if (r >= 0.25d && r < 0.64d) {
            return 2;
        }
        // Only values of r from 0.64 up reach this line. For r = 0.645 the condition is false and
        // 4 is returned (1%). For r = 0.7 the condition is true and the inner test gives 5, which
        // covers [0.65, 1) (35%).
        if (r < 0.64d || r >= 0.65d) {
            return (r < 0.65d || r >= 1.0d) ? 0 : 5;
        } else {
            return 4;
        }
    }
}
