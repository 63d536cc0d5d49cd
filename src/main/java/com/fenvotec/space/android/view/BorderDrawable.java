/*
 * Draws an optional background drawable, then up to four solid rectangles over its edges. The
 * setters store each edge's width and colour in parallel arrays indexed left, top, right, bottom,
 * then invalidate. Bounds, alpha and colour filter are passed on to the background so both stay in
 * step. Side borders span the full height and top and bottom borders the full width, so corners
 * are painted twice, the later edge on top.
 */
package com.fenvotec.space.android.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an inner background, then a filled border of its own width and colour along each edge.
 */
public class BorderDrawable extends Drawable {
    /**
     * Shared by all edges; fill sets its colour and alpha again for each one.
     */
    private final Paint mPaint = new Paint();
    // left, top, right, bottom
    private final int[] mWidths = new int[4];
    private final int[] mColors = new int[4];
    private Drawable mBackground;
    /**
     * Range 0 to 255, scaled into each edge colour's own alpha.
     */
    private int mAlpha = 255;

    public void setLeftBorder(int width, int color) {
        setBorder(0, width, color);
    }

    public void setTopBorder(int height, int color) {
        setBorder(1, height, color);
    }

    public void setRightBorder(int width, int color) {
        setBorder(2, width, color);
    }

    public void setBottomBorder(int height, int color) {
        setBorder(3, height, color);
    }

    private void setBorder(int edge, int width, int color) {
        mWidths[edge] = width;
        mColors[edge] = color;
        invalidateSelf();
    }

    /**
     * The drawable shown inside the borders, or null for none; this drawable itself is ignored, as
     * drawing it inside itself would never end.
     */
    public void setBackground(Drawable background) {
        if (background == this) {
            return;
        }
        mBackground = background;
        if (background != null) {
            // Gets the current bounds now, since onBoundsChange passes on only later changes.
            background.setBounds(getBounds());
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBackground != null) {
            mBackground.draw(canvas);
        }
        Rect b = getBounds();
        // Left edge: bounds 0,0,100,50 with width 4 fill 0,0,4,50.
        fill(canvas, 0, b.left, b.top, b.left + mWidths[0], b.bottom);
        fill(canvas, 1, b.left, b.top, b.right, b.top + mWidths[1]);
        fill(canvas, 2, b.right - mWidths[2], b.top, b.right, b.bottom);
        fill(canvas, 3, b.left, b.bottom - mWidths[3], b.right, b.bottom);
    }

    private void fill(Canvas canvas, int edge, int left, int top, int right, int bottom) {
        // A width of zero or less skips the edge.
        if (mWidths[edge] > 0) {
            mPaint.setColor(mColors[edge]);
            // setColor reset the alpha to the colour's own, so this scales it: colour alpha 200
            // with mAlpha 128 gives 200*128/255 = 100.
            mPaint.setAlpha(mPaint.getAlpha() * mAlpha / 255);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mBackground != null) {
            mBackground.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
        if (mBackground != null) {
            mBackground.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Stays on the paint across the setColor calls in fill.
        mPaint.setColorFilter(cf);
        if (mBackground != null) {
            mBackground.setColorFilter(cf);
        }
    }

    @Override
    public int getOpacity() {
        // Borders and background may be partly transparent, and no opaque case is checked.
        return PixelFormat.TRANSLUCENT;
    }
}
