/*
 * ListView that measures itself at its full content height, for use inside another scrolling view.
 */
package com.calnodor.speech.translator.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NestedListView extends ListView {
    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A measure spec stores the size in 30 bits, so MAX_VALUE >> 2 is the largest size that
        // fits. AT_MOST lets ListView measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
