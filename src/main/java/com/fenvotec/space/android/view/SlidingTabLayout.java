package com.fenvotec.space.android.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs titled by a ViewPager's pages, with an underline that follows the pager. A tap
 * on a tab shows its page, except in selection mode or while the layout is not clickable.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final SlidingTabStrip mTabStrip;
    private ViewPager mViewPager;
    private boolean mIsSelectionMode;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Few tabs share the full width.
        setFillViewport(true);
        setClickable(true);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorColors(int color) {
        mTabStrip.setIndicatorColor(color);
    }

    public void setIsSelectionMode(boolean isSelectionMode) {
        mIsSelectionMode = isSelectionMode;
    }

    /**
     * Builds one tab per page of the pager's current adapter and becomes the pager's (only) page
     * change listener.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                mTabStrip.setPosition(position, offset);
                View tab = mTabStrip.getChildAt(position);
                if (tab != null) {
                    // Keeps the selected tab in view when the tabs are wider than the strip.
                    scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, padding, padding, padding);
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsSelectionMode && isClickable()) {
                        mViewPager.setCurrentItem(page);
                    }
                }
            });
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        mTabStrip.setPosition(viewPager.getCurrentItem(), 0);
    }
}
