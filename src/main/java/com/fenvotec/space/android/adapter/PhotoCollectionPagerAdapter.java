/*
 * Feeds a four-tab pager, positions 0 to 3, whose titles are all, photos, videos and favorites.
 * getItem creates each PhotoCollectionFragment lazily with its position as the categoryId argument
 * and keeps it in an array. destroyItem clears the slot, so the array holds only live fragments,
 * which refreshFragment uses to refresh each one's grid adapter.
 */
package com.fenvotec.space.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.fragment.PhotoCollectionFragment;
import com.fenvotec.space.android.utility.SpaceLog;

public class PhotoCollectionPagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = PhotoCollectionPagerAdapter.class
			.getSimpleName();

	private AbstractSpaceActivity mContext;
	private PhotoCollectionFragment[] mFragmentArray;

	public PhotoCollectionPagerAdapter(FragmentManager fm,
			AbstractSpaceActivity context) {
		super(fm);
		mContext = context;
		// The array is sized from getCount, so getCount must keep returning 4 or the indexing in
		// getItem and destroyItem would go out of range.
		mFragmentArray = new PhotoCollectionFragment[getCount()];
	}

	@Override
	public Fragment getItem(int i) {
		// An existing fragment is reused. A slot emptied by destroyItem gets a new fragment here.
		if (null == mFragmentArray[i]) {
			SpaceLog.d(TAG, "creating new fragment for " + i);
			mFragmentArray[i] = new PhotoCollectionFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("categoryId", i);
			mFragmentArray[i].setArguments(bundle);
		}
		return mFragmentArray[i];
	}

	@Override
	public int getCount() {
		return 4;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence title = null;
        switch (position) {
        case 0:
            title = mContext.getResources().getString(R.string.all);
            break;
        case 1:
        	title = mContext.getResources().getString(R.string.photos);
        	break;
        case 2:
        	title = mContext.getResources().getString(R.string.videos);
        	break;
        case 3:
        	title = mContext.getResources().getString(R.string.favorites);
        	break;
        // Positions outside 0 to 3 get a null title.
        default:
            break;
        }
        return title;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		for (int i = 0; i < getCount(); i++) {
			// Matches by identity, so only the exact fragment instance being destroyed frees its
			// slot.
			if (mFragmentArray[i] == (PhotoCollectionFragment) object) {
				SpaceLog.d(TAG, "fragment destroyed...");
				mFragmentArray[i] = null;
				break;
			}
		}
	}

	public void refreshFragment(boolean isSelectionMode) {
		for (int i = 0; i < getCount(); i++) {
			if (null != mFragmentArray[i]) {
				mFragmentArray[i].refreshGridViewAdapter(isSelectionMode);
			}
		}
	}
	
}
