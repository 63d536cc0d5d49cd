/*
 * A LinearLayout holding the tab views that also paints an underline below the tab at mPosition,
 * slid toward the next tab by mOffset. SlidingTabLayout calls setPosition from the pager's scroll
 * callback, and each call invalidates for a redraw.
 */
package com.fenvotec.space.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout; draws the selected-tab underline at the pager's scroll
 * position.
 */
class SlidingTabStrip extends LinearLayout {
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private int mPosition;
    private float mOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // Without this a LinearLayout with no background skips onDraw and the underline never
        // shows.
        setWillNotDraw(false);
        // 3dp in pixels, e.g. 6 at density 2.
        mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
    }

    void setIndicatorColor(int color) {
        mIndicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * The pager shows page position, and the fraction offset of the next one.
     */
    void setPosition(int position, float offset) {
        mPosition = position;
        mOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        View tab = getChildAt(mPosition);
        if (tab == null) {
            // No tab at the position, such as before tabs are added, draws nothing.
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = getChildAt(mPosition + 1);
        if (mOffset > 0 && next != null) {
            // Interpolates both ends: tab 0 to 100, next tab 100 to 250 and offset 0.5 give an
            // underline from 50 to 175.
            left += mOffset * (next.getLeft() - left);
            right += mOffset * (next.getRight() - right);
        }
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
