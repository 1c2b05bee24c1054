/*
 * Draws the prize wheel as alternating orange and white sectors, each with an icon and a curved
 * label, and animates a spin that stops on a chosen or random sector. setData turns prizes into
 * icon ids and labels and then calls setupWheel, which sets the angles, paints and bitmaps. onDraw
 * reads those and the shared rotation angle. spinTo animates rotation with a ValueAnimator,
 * redraws each frame, and at the end maps the final angle back to a prize index for the registered
 * PositionCallback.
 */
package com.calnodor.speech.translator.LuckyWheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.calnodor.speech.translator.LuckyWheel.LuckyWheelManager.Prize;
import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.ads.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class RotateView extends View {

    private Context context;
    private int screenWidth;
    private int screenHeight;
    /**
     * Fixed at 8 in this class, so sectorAngle is 45 degrees and sectorOffset is 22 after integer
     * division.
     */
    private int sectorCount = 8;
    private Paint orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint redTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    private Paint yellowTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    /**
     * Current wheel angle in degrees and the start angle of the first arc. onDraw adds sectorAngle
     * per icon and per label, 720 per frame, which leaves the angle unchanged modulo 360; the
     * animator and getCurrentPosition reduce it to 0..359.
     */
    private int rotation = 0;
    private List<Integer> iconIds = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private List<Bitmap> bitmaps = new ArrayList<>();
    private int radius = 0;
    private int sectorAngle;
    private int sectorOffset;
    
    private PositionCallback positionListener;
    
    interface PositionCallback{
        void onPositionSelected(int position);
    }

    public RotateView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RotateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        this.screenHeight = getResources().getDisplayMetrics().heightPixels;
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public void setupWheel(){
        // Needs matching, non-empty label and icon lists, and the loop below reads sectorCount
        // icon ids, so at least eight entries must be present.
        if (labels.size() != iconIds.size() || labels.size() == 0 || iconIds.size() == 0){
                return;
        }
        // Starts the wheel turned by one sector, 45 degrees.
        this.rotation = 360 / sectorCount;
        sectorAngle = 360 / sectorCount;
        sectorOffset = sectorAngle / 2;
        orangePaint.setColor(getResources().getColor(R.color.pizza_color_orange));
        whitePaint.setColor(getResources().getColor(R.color.pizza_color_white));
        redTextPaint.setColor(getResources().getColor(R.color.pizza_text_red));
        yellowTextPaint.setColor(getResources().getColor(R.color.pizza_text_yellow));
        redTextPaint.setTextSize(CommonUtils.dpToPx(16.0f));
        yellowTextPaint.setTextSize(CommonUtils.dpToPx(14.0f));
        setClickable(true);
        for (int i = 0;i <sectorCount;i++){
            // Each call appends decoded bitmaps, and drawIcon reads them by prize index.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconIds.get(i));
            bitmaps.add(bitmap);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is square and sized from the screen rather than from the parent's measure
        // specs: the smaller screen side minus 40 dp on each side. With a 1080×1920 screen where
        // 40 dp is 120 px, both sides are 840 px.
        int size = Math.min(screenWidth, screenHeight) - CommonUtils.dpToPx(40.0f) * 2;
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        //get radius
        radius = (Math.min(contentWidth, contentHeight))/2;

        //get rectF
        RectF r = new RectF(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);

        //set paint color and draw pizza sector
        int sectorPivot = rotation;
        // With eight sectors the else branch applies and the first arc starts at rotation; Canvas
        // angles start at 3 o'clock and grow clockwise.
        if (sectorCount % 4 != 0){
            sectorPivot -= sectorOffset;
        }else{
            sectorPivot = rotation;
        }
        int count = 0;
        for(int j = 0;j<sectorCount;j++){
            // Even arcs are orange and odd arcs are white.
            if (j % 2 == 0){
                canvas.drawArc(r, sectorPivot, sectorAngle, true, orangePaint);
            }else {
                canvas.drawArc(r, sectorPivot, sectorAngle, true, whitePaint);
            }
            sectorPivot += sectorAngle;
        }

        //draw sector icons
        for (count = 0; count < sectorCount; count ++){
            int rotationPivot = rotation;
            if (sectorCount % 4 == 0) {
                rotationPivot += sectorOffset;
            }
            drawIcon(paddingLeft + contentWidth/2, paddingTop + contentHeight/2, radius, rotationPivot, count, canvas);
            rotation += sectorAngle;
        }

        //draw sector text
        for(int k = 0;k<sectorCount;k++){
            if (k % 2 == 0){
                int rotationPivot = rotation;
                if (sectorCount % 4 == 0){
                    rotationPivot += 2 * sectorOffset;
                }else {
                    rotationPivot += sectorOffset;
                }
                drawLabel(rotationPivot, labels.get(k), radius*2, redTextPaint, canvas, r);
            }else {
                int rotationPivot = rotation;
                if (sectorCount % 4 == 0){
                    rotationPivot += 2 * sectorOffset;
                }else {
                    rotationPivot += sectorOffset;
                }
                drawLabel(rotationPivot, labels.get(k), radius*2, yellowTextPaint, canvas, r);
            }
            rotation += sectorAngle;
        }
    }

    private void drawLabel(float rotation, String label, int diameter, Paint textPaint, Canvas canvas, RectF r){
        Path path = new Path();
        path.addArc(r, rotation, sectorAngle);
        float textWidth = textPaint.measureText(label);
        // Centres the text along the arc as half the sector's arc length minus half the text
        // width. Example: diameter 840 with 8 sectors gives 840·π/8/2 ≈ 164.9, so 60-pixel text
        // starts about 134.9 pixels along the path.
        float hOffset = (float) (diameter*Math.PI/sectorCount/2 - textWidth/2);
        // Integer division gives radius/6, e.g. 840/2/6 = 70 pixels in from the rim toward the
        // centre.
        float vOffset = diameter/2/6;
        canvas.drawTextOnPath(label, path, hOffset, vOffset, textPaint);
    }

    private void drawIcon(int initX, int initY, int radius, float rotation, int position, Canvas canvas) {
        // iconSize is radius/5, and the drawn square is 4·iconSize/3 wide with integer division;
        // radius 420 gives 84 and a 112-pixel square.
        int iconSize = radius / 5;
        // The icon centre sits radius/2 + radius/12 from the middle, e.g. 210 + 35 = 245 pixels
        // for radius 420, at angle rotation + sectorAngle.
        float cx = (float) (initX + (radius/2 + radius/12)*Math.cos((float) Math.toRadians(rotation + sectorAngle)));
        float cy = (float) (initY + (radius/2 + radius/12)*Math.sin((float) Math.toRadians(rotation + sectorAngle)));
        //init new rectF
        RectF icon = new RectF(
                cx - 2*iconSize/3,
                cy - 2*iconSize/3,
                cx + 2*iconSize/3,
                cy + 2*iconSize/3);
        canvas.drawBitmap(bitmaps.get(position), null, icon, null);
    }

    /**
     * Spins the wheel for the given number of full turns and stops on the given position;
     * a negative position stops at a random angle.
     */
    public void spinTo(int numLoops, int position){
        int endPoint = 0;
        if (position < 0){
            endPoint = (int) (Math.random()*360);
        }else {
            // getCurrentPosition normalizes rotation and returns the index under the pointer. A
            // target ahead of it is reached the long way round with one loop dropped to
            // compensate; a target behind it takes just the difference.
            int mappedPos = getCurrentPosition();
            if (position > mappedPos){
                endPoint = 360 - (position - mappedPos)*sectorAngle;
                numLoops--;
            }else if (position < mappedPos){
                endPoint = (mappedPos - position)*sectorAngle;
            }else {
                endPoint = 0;
            }
        }

        int sum  = 0;
        sum += 360*numLoops;
        sum += endPoint;
        // endPoint is below 360 on every path, so endPoint/360 is 0 and the spin lasts numLoops
        // seconds, counted after any decrement.
        long duration = (numLoops + endPoint/360)*1000;
        int toPos = (sum + rotation);
        // Snaps the target to a sector boundary and adds half a sector. Example: rotation 90 maps
        // to index 2; target 5 gives endPoint 360 − 3·45 = 225 and numLoops 3→2, so sum is 945 and
        // toPos is 1035. 1035 % 360 = 315 is already on a boundary, so toPos becomes 1057. At the
        // end, 1057 % 360 = 337 and 337/45 = 7, which maps to 8 − 7 + 4 = 5.
        toPos = toPos - (toPos % 360)%sectorAngle + sectorOffset;

        ValueAnimator arrowAnim = ValueAnimator.ofInt(rotation, toPos);
        arrowAnim.setInterpolator(new DecelerateInterpolator());
        arrowAnim.setDuration(duration);
        arrowAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int val = (int) animator.getAnimatedValue();
                // Reduces the animated value to 0..359, so onDraw and the end mapping work within
                // one turn.
                rotation = ((val % 360) + 360) % 360;
                ViewCompat.postInvalidateOnAnimation(RotateView.this);
            }
        });

        arrowAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                int pos = rotation / (360 / sectorCount);

                int mappedPos;
                // Same mapping as mapPosition. The callback is called without a null check, so
                // setOnCallBackPosition must be called before a spin ends.
                if (pos >= 0 && pos <= sectorCount / 2) {
                    mappedPos = sectorCount / 2 - pos;
                } else {
                    mappedPos = sectorCount - pos + sectorCount / 2;
                }
                positionListener.onPositionSelected(mappedPos);
            }
        });
        arrowAnim.start();
    }
    private int getCurrentPosition(){
        // Normalizes rotation in place, so negative or multi-turn angles become 0..359 before the
        // division, and spinTo then animates from this value.
        rotation = ((rotation % 360) + 360) % 360;
        int mappedPos = rotation / sectorAngle;
        // Four-sector wheels shift by one index; with eight sectors this step is skipped.
        if (sectorCount == 4){
            mappedPos += 1;
        }
        return mapPosition(mappedPos);
    }

    private int mapPosition(int mappedPos){
        // Mirrors an index against the pointer: for eight sectors, 0..7 become 4, 3, 2, 1, 0, 7,
        // 6, 5, with 0..n/2 using n/2 − p and the rest using n − p + n/2.
        if (mappedPos >= 0 && mappedPos <= sectorCount / 2) {
            mappedPos = sectorCount / 2 - mappedPos;
        } else {
            mappedPos = sectorCount - mappedPos + sectorCount / 2;
        }
        return mappedPos;
    }
    /**
     * Appends to the existing lists rather than replacing them. The icon comes from getType() and
     * getText(). A type other than coin, cash or mystery adds a label without an icon, so the
     * sizes differ and setupWheel leaves the wheel unset.
     */
    public void setData(List<Prize> prizes) {
        for (Prize p : prizes) {
            // getType() and getText() are dereferenced, so each prize needs both set. Coins pick a
            // large, small or medium icon by label, and cash picks a large icon only for "$10".
            if (p.getType().equals("coin")) {
                if (p.getText().equals("1,000,000")){
                    iconIds.add(R.mipmap.lw_coin_l);
                }else if (p.getText().equals("5") || p.getText().equals("10")){
                    iconIds.add(R.mipmap.lw_coin_s);
                }else {
                    iconIds.add(R.mipmap.lw_coin_m);
                }
            } else if (p.getType().equals("cash")) {
                if (p.getText().equals("$10")) {
                    iconIds.add(R.mipmap.lw_dollar_l);
                } else {
                    iconIds.add(R.mipmap.lw_dollar_s);
                }
            } else if (p.getType().equals("mystery")) {
                iconIds.add(R.mipmap.slw_gift);
            }
            labels.add(p.getText());
        }
        setupWheel();
    }
    /**
     * The callback is invoked once per finished spin with the mapped prize index.
     */
    public void setOnCallBackPosition(PositionCallback listener) {
        this.positionListener = listener;
    }
}
