package com.fenvotec.space.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image, zooms it with a pinch (up to MAX_SCALE times the fit) and pans
 * it with one finger. While zoomed it scrolls horizontally until an edge, so an enclosing
 * ViewPager only swipes from the image's edges.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector mScaleDetector;
    // The zoom over the fitted image, 1 when fitted.
    private float mScale = 1f;
    private float mLastX, mLastY;
    private boolean mDragging;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor())) / mScale;
                mScale *= factor;
                Matrix m = new Matrix(getImageMatrix());
                m.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply(m);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Shows the whole image centred in the view, unzoomed.
     */
    private void fit() {
        Matrix m = new Matrix();
        Drawable d = getDrawable();
        if (d != null) {
            m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        mScale = 1f;
        setImageMatrix(m);
    }

    /**
     * The drawable's bounds on screen, or null without a drawable.
     */
    private RectF imageRect(Matrix m) {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(r);
        return r;
    }

    /**
     * Sets the matrix after keeping the image over the view: centred along an axis where it is
     * smaller than the view, edge to edge otherwise.
     */
    private void apply(Matrix m) {
        RectF r = imageRect(m);
        if (r != null) {
            m.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(m);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        return start > 0 ? -start : (end < size ? size - end : 0);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = imageRect(getImageMatrix());
        if (r == null || mScale <= 1f) {
            return false;
        }
        return direction < 0 ? r.left < 0 : r.right > getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        boolean single = event.getPointerCount() == 1 && !mScaleDetector.isInProgress();
        if (action == MotionEvent.ACTION_MOVE && single && mDragging && mScale > 1f) {
            Matrix m = new Matrix(getImageMatrix());
            m.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            apply(m);
        }
        // Pans only from a previous one-finger position, so a lifted second finger causes no jump.
        mDragging = single && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
