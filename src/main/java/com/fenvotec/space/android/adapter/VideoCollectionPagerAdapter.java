/*
 * Supplies the two pages of the video collection pager, each a VideoCollectionFragment whose
 * categoryId argument equals its page index, 0 for videos and 1 for favorites. Created fragments
 * are cached in an array so getItemAsIs and refreshFragment can reach live pages, and destroyItem
 * empties a slot so the next getItem builds a fresh fragment.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fragment.VideoCollectionFragment;
import com.fenvotec.space.android.utility.SpaceLog;

public class VideoCollectionPagerAdapter extends FragmentStatePagerAdapter {

    private static final String    TAG = VideoCollectionPagerAdapter.class.getSimpleName();

    private Context                mContext;
    private VideoCollectionFragment[] mFragmentArray;

    public VideoCollectionPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        // Sized from getCount, so the cache holds one slot per page.
        mFragmentArray = new VideoCollectionFragment[getCount()];
    }

    @Override
    public Fragment getItem(int i) {
        // Creates lazily; a cached fragment is returned as is, without new arguments.
        if (mFragmentArray[i] == null) {
            SpaceLog.d(TAG, "creating new fragments...");
            mFragmentArray[i] = new VideoCollectionFragment();
            Bundle bundle = new Bundle();

            bundle.putInt("categoryId", i);
            mFragmentArray[i].setArguments(bundle);
        }
        return mFragmentArray[i];
    }

    /**
     * Returns null for a page that was never created or has been destroyed.
     */
    public VideoCollectionFragment getItemAsIs(int i) {
        return mFragmentArray[i];
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;

        switch (position) {
            case 0: {
                title = mContext.getResources().getString(R.string.videos);
                break;
            }
            case 1: {
                title = mContext.getResources().getString(R.string.favorites);
                break;
            }
        }
        return title;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        for (int i = 0; i < getCount(); i++) {
            // Matches by reference, clearing only the slot that holds the destroyed fragment.
            if (mFragmentArray[i] == (VideoCollectionFragment) object) {
                mFragmentArray[i] = null;
                break;
            }
        }
    }

    /**
     * Skips empty slots, so only pages currently cached are reorganized.
     */
    public void refreshFragment(boolean doNotUpdateThumbnails) {
        for (int i = 0; i < getCount(); i++) {
            if (mFragmentArray[i] != null) {
                mFragmentArray[i].organizeVideoMetaData(doNotUpdateThumbnails);
            }
        }
    }
}
