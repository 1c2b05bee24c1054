/*
 * Adds one pixel of space below every RecyclerView item, leaving a thin gap between rows. It does
 * no drawing.
 */
package com.calnodor.speech.translator.Widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 1);
    }

}
