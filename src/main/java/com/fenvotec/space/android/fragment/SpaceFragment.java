package com.fenvotec.space.android.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

public class SpaceFragment extends Fragment {

    protected ProgressBar mProgressBar;

    /**
     * Affects the current progress bar's visibility
     * @param isVisible boolean that represents whether the progress bar should be visible or not
     */
    public void setProgressBarVisibility(boolean isVisible){
        // Subclasses must assign mProgressBar first; calling this earlier throws a
        // NullPointerException.
        if(isVisible)
            mProgressBar.setVisibility(View.VISIBLE);
        else
            mProgressBar.setVisibility(View.GONE);
    }
}
