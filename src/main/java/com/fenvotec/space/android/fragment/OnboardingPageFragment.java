/*
 * Renders one of four onboarding pages chosen by the "onboardingPageId" argument, giving it a
 * title, a description and two background layer colors. Once the view exists, the host can recolor
 * the first layer of pages 1 and 2, restore it to blue, or fade that layer's background opacity.
 * An ID outside 0 to 3 leaves the layout's own texts and colors.
 */
package com.fenvotec.space.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvotec.space.android.R;

/**
 * OnboardingPageFragment shows a single onboarding page.
 */
public class OnboardingPageFragment extends SpaceFragment {
    private static final String TAG = OnboardingPageFragment.class.getSimpleName();

    // There will be four onboarding pages.
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;

    private View mLayer1;
    private View mLayer2;

    /**
     * Page index read in onCreateView; the color methods below switch on it.
     */
    private int mPageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing key in the arguments gives 0, the first page.
        mPageId = getArguments().getInt("onboardingPageId");

        View v = inflater.inflate(R.layout.fragment_onboarding_page, container, false);

        mLayer1 = v.findViewById(R.id.layer1);
        mLayer2 = v.findViewById(R.id.layer2);

        mTitleTextView = (TextView) v.findViewById(R.id.titleTextView);
        mDescriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);
        // Page colors as (layer1, layer2): 0 red/blue, 1 blue/red, 2 blue/purple, 3 purple/blue.
        switch(mPageId) {
            case 0:
                mTitleTextView.setText(R.string.onboarding_page0_title);
                mDescriptionTextView.setText(R.string.onboarding_page0_description);
                mLayer1.setBackgroundColor(getResources().getColor(R.color.onboarding_red));
                mLayer2.setBackgroundColor(getResources().getColor(R.color.onboarding_blue));
                break;
            case 1:
                mTitleTextView.setText(R.string.onboarding_page1_title);
                mDescriptionTextView.setText(R.string.onboarding_page1_description);
                mLayer1.setBackgroundColor(getResources().getColor(R.color.onboarding_blue));
                mLayer2.setBackgroundColor(getResources().getColor(R.color.onboarding_red));
                break;
            case 2:
                mTitleTextView.setText(R.string.onboarding_page2_title);
                mDescriptionTextView.setText(R.string.onboarding_page2_description);
                mLayer1.setBackgroundColor(getResources().getColor(R.color.onboarding_blue));
                mLayer2.setBackgroundColor(getResources().getColor(R.color.onboarding_purple));
                break;
            case 3:
                mTitleTextView.setText(R.string.onboarding_page3_title);
                mDescriptionTextView.setText(R.string.onboarding_page3_description);
                mLayer1.setBackgroundColor(getResources().getColor(R.color.onboarding_purple));
                mLayer2.setBackgroundColor(getResources().getColor(R.color.onboarding_blue));
                break;
        }

        return v;
    }

    /**
     * First layer of page 1 changes to purple, and of page 2 to red.
     */
    public void setColorForPage1And2() {
        // Pages 0 and 3 are left unchanged.
        switch(mPageId) {
        case 1:
            mLayer1.setBackgroundColor(getResources().getColor(R.color.onboarding_purple));
            break;
        case 2:
            mLayer1.setBackgroundColor(getResources().getColor(R.color.onboarding_red));
            break;
        }
    }

    /**
     * First layer of pages 1 and 2 goes back to blue.
     */
    public void setColorBackToDefault() {
        // Restores the first-layer color that onCreateView set for pages 1 and 2, which is blue
        // for both.
        switch(mPageId) {
        case 1:
            mLayer1.setBackgroundColor(getResources().getColor(R.color.onboarding_blue));
            break;
        case 2:
            mLayer1.setBackgroundColor(getResources().getColor(R.color.onboarding_blue));
            break;
        }
    }

    /**
     * Fade in/out the transition layer overlaying the current page.
     * Background opacity will be in range [0, 255].
     */
    public void setAlpha(int alpha) {
        // Before onCreateView the layer is null and the call does nothing; the color methods have
        // no such check.
        if (mLayer1 != null) {
            // mutate() gives this view its own drawable state, so the alpha change does not spread
            // to other drawables that share it.
            mLayer1.getBackground().mutate().setAlpha(alpha);
        }
    }

    /**
     * Returns the bottom edge of the description text view.
     */
    public float getDescriptionTextViewHeight() {
        // getY() is the view's top within its parent, so the sum is the bottom edge in the
        // parent's coordinates.
        return mDescriptionTextView.getY() + mDescriptionTextView.getHeight();
    }
}
