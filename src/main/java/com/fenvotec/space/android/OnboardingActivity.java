/*
 * Sets up the pager with its adapter and wires three behaviours to it. While a page is dragged,
 * the listener passes complementary alphas for the page being left and the page being entered to
 * fadeLayer. That method touches only pages that exist and whose fragment view has been created.
 * On settling, the selected page's indicator is swapped to the big image. The button picks the
 * next screen from the device's mount state, then finishes this activity so Back from that screen
 * does not land here again.
 */
package com.fenvotec.space.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.fenvotec.space.android.adapter.OnboardingPagerAdapter;
import com.fenvotec.space.android.fragment.OnboardingPageFragment;
import com.fenvotec.space.android.setting.DisconnectActivity;

/**
 * The four onboarding pages with their indicators. While paging, each of the two visible pages
 * fades in its transition layer, which holds the other page's colour, so both show the same
 * blend. "Get started" opens the main screen when the storage is mounted, else the disconnect
 * screen.
 */
public class OnboardingActivity extends FragmentActivity {
    private OnboardingPagerAdapter mAdapter;
    private ImageView[] mIndicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // The array index is compared with the selected page position in onPageSelected, so the
        // views must stay listed in page order.
        mIndicators = new ImageView[] { (ImageView) findViewById(R.id.pageIndicater0), (ImageView) findViewById(R.id.pageIndicater1),
                (ImageView) findViewById(R.id.pageIndicater2), (ImageView) findViewById(R.id.pageIndicater3) };
        mAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.imagesView);
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Pages 1 and 2 take their transition colours for the move between them.
                fadeLayer(position, (int) (255 * positionOffset), position == 1);
                // The entered page gets the complement. At position 0 with offset 0.25, page 0's
                // layer gets alpha 63 and page 1's gets 191, since the int cast truncates 191.25,
                // so the two add up to about 255. On the last page, position + 1 equals the page
                // count, and fadeLayer skips it.
                fadeLayer(position + 1, (int) (255 * (1 - positionOffset)), position == 1);
            }

            @Override
            public void onPageSelected(int position) {
                // Every indicator is rewritten, not just the old and new ones, so no earlier state
                // needs to be tracked.
                for (int i = 0; i < mIndicators.length; i++) {
                    mIndicators[i].setImageResource(i == position ? R.drawable.page_indicator_big : R.drawable.page_indicator_small);
                }
            }
        });
        findViewById(R.id.get_started_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Device.getInstance().isFSmounted()) {
                    startActivity(new Intent(OnboardingActivity.this, MainActivity.class));
                } else {
                    startActivity(new Intent(OnboardingActivity.this, DisconnectActivity.class).putExtra("from_welcome", true));
                }
                // Finishing after either branch removes onboarding from the back stack.
                finish();
            }
        });
    }

    /**
     * Sets the colour set first and then the alpha of one page's transition layer, choosing the
     * page 1 and 2 colours or the defaults.
     */
    private void fadeLayer(int position, int alpha, boolean colorsOfPage1And2) {
        // Guards the position + 1 call made while the last page is scrolled.
        if (position < mAdapter.getCount()) {
            OnboardingPageFragment fragment = (OnboardingPageFragment) mAdapter.getItem(position);
            // A fragment whose view has not been created yet is skipped, so its setters never run
            // without a view.
            if (fragment.getView() != null) {
                if (colorsOfPage1And2) {
                    fragment.setColorForPage1And2();
                } else {
                    fragment.setColorBackToDefault();
                }
                fragment.setAlpha(alpha);
            }
        }
    }
}
