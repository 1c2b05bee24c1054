/*
 * EditText meant to sit inside a scrolling parent. While the user touches it, it asks the parent
 * not to intercept touches, so its own text can scroll. onMeasure records the text layout height,
 * the total top and bottom padding and the measured height. onScrollChanged uses those values to
 * detect the bottom of the text and hand touches back to the parent.
 */
package com.calnodor.speech.translator.Widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class NestedEditText extends EditText {

    public NestedEditText(Context context) {
        super(context);
        init();
    }

    public NestedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    public Layout layout;
    public int viewHeight;
    public int layoutHeight;
    public int bottomPadding;
    public int topPadding;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            layout = getLayout();
            layoutHeight = layout.getHeight();
            topPadding = getTotalPaddingTop();
            bottomPadding = getTotalPaddingBottom();
            viewHeight = getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Called on every touch event after the EditText has handled it, so the parent cannot take
        // over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return handled;
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

        // scrolled to the bottom: let the parent take over touch events again
        if (vert == layoutHeight + topPadding + bottomPadding - viewHeight) {
            // The maximum vertical scroll is content height plus both paddings minus view height.
            // For example, a layout of 500 with paddings of 10 and 10 and a view of 200 gives 320.
            // Only an exact match reaches this line.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }
}
