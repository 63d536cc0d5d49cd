/*
 * Feeds four OnboardingPageFragment pages to a pager, and each page gets its index as the
 * "onboardingPageId" argument. Fragments are cached by position and logged when they are created.
 * destroyItem finds the destroyed fragment by reference and clears its slot, so the next getItem
 * for that page builds a new fragment.
 */
package com.fenvotec.space.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fenvotec.space.android.fragment.OnboardingPageFragment;
import com.fenvotec.space.android.utility.SpaceLog;

public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
	
	private final static String TAG = OnboardingPagerAdapter.class.getSimpleName();

	private OnboardingPageFragment[] mFragmentArray;

	public OnboardingPagerAdapter(FragmentManager fm) {
		super(fm);
		// The cache array is sized by getCount(), which is fixed at 4, giving valid positions 0–3.
		mFragmentArray = new OnboardingPageFragment[getCount()];
	}

	@Override
	public Fragment getItem(int position) {
		// A page is created only when its slot is empty, which happens on first request or after
		// destroyItem has cleared it.
		if (mFragmentArray[position] == null) {
			SpaceLog.d(TAG, "creating new fragment for " + position);
			mFragmentArray[position] = new OnboardingPageFragment();
			Bundle args = new Bundle();
			args.putInt("onboardingPageId", position);
			mFragmentArray[position].setArguments(args);
		}
		return mFragmentArray[position];
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// The slot is matched by reference, and the loop stops at the first match.
		for (int i = 0; i < getCount(); i++) {
			if (mFragmentArray[i] == (OnboardingPageFragment) object) {
				SpaceLog.d(TAG, "fragment destroyed...");
				mFragmentArray[i] = null;
				break;
			}
		}
	}
}
