/*
 * Supplies four MusicCollectionFragment tabs (artists, albums, songs and playlists) to a pager,
 * and each fragment gets its index as the "categoryId" argument. Fragments created in getItem are
 * cached in mFragmentArray, so toggleFragmentListView and refreshFragment can reach the live ones.
 * destroyItem clears a fragment's slot, so a null slot means the fragment is not currently held.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fragment.MusicCollectionFragment;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;

public class MusicCollectionPagerAdapter extends FragmentStatePagerAdapter {

	private Context mContext;
	private MusicCollectionFragment[] mFragmentArray;

	public MusicCollectionPagerAdapter(FragmentManager fm,
			Context context) {
		super(fm);
		mContext = context;
		// The array is sized by getCount(), which is fixed at 4, so only indices 0–3 are valid.
		mFragmentArray = new MusicCollectionFragment[getCount()];
	}

	@Override
	public Fragment getItem(int position) {
		if (mFragmentArray[position] == null) {
			mFragmentArray[position] = new MusicCollectionFragment();
			Bundle args = new Bundle();
			args.putInt("categoryId", position);
			mFragmentArray[position].setArguments(args);
		}
		return mFragmentArray[position];
	}

	/**
	 * Unlike getItem, this never creates a fragment and returns null when the slot is empty or was
	 * cleared by destroyItem.
	 */
	public MusicCollectionFragment getItemAsIs(int position) {
		return mFragmentArray[position];
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {

		// Any position outside 0–3 returns a null title.
		CharSequence ret = null;
		switch (position) {
		case 0:
			ret = mContext.getResources().getString(R.string.music_artists);
			break;
		case 1:
			ret = mContext.getResources().getString(R.string.music_albums);
			break;
		case 2:
			ret = mContext.getResources().getString(R.string.music_songs);
			break;
		case 3:
			ret = mContext.getResources().getString(R.string.music_playlists);
			break;
		}

		return ret;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// The slot is found by comparing references rather than by trusting the position argument.
		for (int i = 0; i < getCount(); i++) {
			if (mFragmentArray[i] == (MusicCollectionFragment) object) {
				mFragmentArray[i] = null;
				break;
			}
		}
	}

	/**
	 * Image view/list view toggle
	 */
	public void toggleFragmentListView() {
		boolean displayListView = SharedPreferencesUtils.getDisplayListView(mContext);

		// Only show grid-view for artists and albums
		for (int i = 0; i < 2; i++) {
			if (mFragmentArray[i] != null) {
				mFragmentArray[i].toggleLisViewVisibility(displayListView);
			}
		}
	}

	/**
	 * Every fragment that is currently cached reorganizes its data with the same thumbnail flag.
	 */
	public void refreshFragment(boolean doNotUpdateThumbnails) {
		for (int i = 0; i < getCount(); i++) {
			if (mFragmentArray[i] != null) {
				mFragmentArray[i].organizeMusicMetaData(doNotUpdateThumbnails);
			}
		}
	}
}
