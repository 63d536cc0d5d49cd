package com.fenvotec.space.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView with an index bar of its adapter's sections along the right edge, shown while fast
 * scroll is enabled and the index is not turned off; touching a section selects its first row. The
 * platform's own fast scroller stays off.
 */
public class IndexableListView extends ListView {
    private final IndexScroller mScroller;
    // Set by the super constructor too, so it has no initializer.
    private boolean mIsFastScrollEnabled;
    private boolean mWithoutIndex;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new IndexScroller(this);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        mIsFastScrollEnabled = enabled;
        invalidate();
    }

    public void setWithoutIndex(boolean withoutIndex) {
        mWithoutIndex = withoutIndex;
        updateScroller();
    }

    public void setColors(int color) {
        mScroller.setColor(color);
        invalidate();
    }

    /**
     * Reads the adapter's sections again; none while the index is off (the playlists adapter has none).
     */
    public void updateScroller() {
        ListAdapter adapter = getAdapter();
        mScroller.setSections(!mWithoutIndex && adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null);
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        updateScroller();
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        updateScroller();
    }

    private boolean isIndexShown() {
        return mIsFastScrollEnabled && !mWithoutIndex;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScroller.setSize(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (isIndexShown()) {
            mScroller.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (isIndexShown() && mScroller.contains(ev.getX(), ev.getY())) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return (isIndexShown() && mScroller.onTouchEvent(ev)) || super.onTouchEvent(ev);
    }
}
