package com.fenvotec.space.android.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The index bar of IndexableListView: the sections drawn down the right edge, and the touch on
 * them that selects a section's first row while its letter is shown large in the middle.
 */
class IndexScroller {
    private final ListView mListView;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBar = new RectF();
    private int mColor = Color.GRAY;
    private Object[] mSections;
    // The section under the finger, -1 while the bar is not touched.
    private int mCurrentSection = -1;

    IndexScroller(ListView listView) {
        mListView = listView;
        mDensity = listView.getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    void setColor(int color) {
        mColor = color;
    }

    void setSections(Object[] sections) {
        mSections = sections;
        mCurrentSection = -1;
    }

    void setSize(int width, int height) {
        float margin = 4 * mDensity;
        mBar.set(width - margin - 20 * mDensity, margin, width - margin, height - margin);
    }

    /**
     * True on the bar, up to the list's right edge, when there are sections.
     */
    boolean contains(float x, float y) {
        return mSections != null && mSections.length > 0 && x >= mBar.left && y >= mBar.top && y < mBar.bottom;
    }

    boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN ? !contains(ev.getX(), ev.getY()) : mCurrentSection < 0) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int section = (int) ((ev.getY() - mBar.top) / mBar.height() * mSections.length);
            mCurrentSection = Math.max(0, Math.min(mSections.length - 1, section));
            // The adapters fill the array behind getPositionForSection in getSections, which
            // setSections' caller has run.
            mListView.setSelection(((SectionIndexer) mListView.getAdapter()).getPositionForSection(mCurrentSection));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mCurrentSection = -1;
        }
        mListView.invalidate();
        return true;
    }

    void draw(Canvas canvas) {
        if (mSections == null || mSections.length == 0) {
            return;
        }
        float radius = 5 * mDensity;
        if (mCurrentSection >= 0) {
            mPaint.setColor(mColor);
            mPaint.setAlpha(48);
            canvas.drawRoundRect(mBar, radius, radius, mPaint);
        }
        float step = mBar.height() / mSections.length;
        mPaint.setColor(mColor);
        mPaint.setTextSize(Math.min(step, 12 * mDensity));
        for (int i = 0; i < mSections.length; i++) {
            drawCentred(canvas, mSections[i], mBar.centerX(), mBar.top + step * (i + 0.5f));
        }
        if (mCurrentSection >= 0) {
            float half = 32 * mDensity;
            float x = mListView.getWidth() / 2f;
            float y = mListView.getHeight() / 2f;
            mPaint.setAlpha(192);
            canvas.drawRoundRect(new RectF(x - half, y - half, x + half, y + half), radius, radius, mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(half);
            drawCentred(canvas, mSections[mCurrentSection], x, y);
        }
    }

    private void drawCentred(Canvas canvas, Object text, float x, float y) {
        canvas.drawText(String.valueOf(text), x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
