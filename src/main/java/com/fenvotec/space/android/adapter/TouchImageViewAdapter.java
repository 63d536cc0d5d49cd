/*
 * Supplies items to the full-screen viewer for categories 0 to 3, matching the grid, plus category
 * 4, which reads favorites with the last flag set to true. getCount picks the count source by
 * category. getItem loads the 500-item page that contains a position, using the grid's page size,
 * and refills the cached pages from the results. Results for category 4 are sorted with
 * PinyinComparator and re-keyed from 0. All other categories are keyed by absolute position and
 * checked against favorites.
 */
package com.fenvotec.space.android.adapter;

import com.fenvotec.space.android.PhotoDisplayActivity;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.PinyinComparator;

import java.util.Arrays;
import java.util.List;

public class TouchImageViewAdapter extends AbstractTouchImageViewAdapter {
	private int mSelectedDirectory;
	private int mCategoryId;
	private SpaceApplication.FileSortOption mFileSortOption;
	
	public TouchImageViewAdapter(PhotoDisplayActivity context, int selectedDirectory, SpaceApplication.FileSortOption fileSortOption, int categoryId) {
		super(context);
		
		mSelectedDirectory = selectedDirectory;
		mCategoryId = categoryId;
		mFileSortOption = fileSortOption;
	}

	@Override
	public int getCount() {
		int total;
		switch (mCategoryId) {
		// My Favorites
		case 3:
			total = mFavoriteOpenHelper.getPhotoCollectionFavoriteCount(mSelectedDirectory, mContext.getSpaceDeviceId());
			break;

		// Favorite Friends
		case 4:
			total = mFavoriteOpenHelper.getFavoriteCollectionFavoriteCount(mSelectedDirectory, mContext.getSpaceDeviceId());
			break;

		// All, Photos, Videos
		default:
			total = MediaStoreManager.getTotalCount(mContext, mSelectedDirectory, mCategoryId, mContext.getIsForSpace());
			break;
		}
		return total;
	}

	@Override
	public MetaData getItem(int position) {
		// There is no reload flag here, so a cached entry is returned as long as it exists,
		// whatever the current sort.
		MetaData data = mThumbnailDataCache.get(position);
		if (null == data) {
			List<MetaData> results = null;

			// Determines the beginning offset of the page of data to load
			int offset = position / PhotoCollectionGridViewAdapter.DATA_LOADING_LIMIT * PhotoCollectionGridViewAdapter.DATA_LOADING_LIMIT;

			switch (mCategoryId) {
			// All
			case 0:
				results = MediaStoreManager.loadThumbnailDataArrayImageVideo(mContext, mSelectedDirectory, offset, PhotoCollectionGridViewAdapter.DATA_LOADING_LIMIT, mFileSortOption, mContext.getIsForSpace());
				break;
			// Photos
			case 1:
				results = MediaStoreManager.loadThumbnailDataArrayImage(mContext, mSelectedDirectory, offset, PhotoCollectionGridViewAdapter.DATA_LOADING_LIMIT, mFileSortOption, mContext.getIsForSpace());
				break;
			// Videos
			case 2:
				results = MediaStoreManager.loadThumbnailDataArrayVideo(mContext, mSelectedDirectory, offset, PhotoCollectionGridViewAdapter.DATA_LOADING_LIMIT, mFileSortOption, mContext.getIsForSpace());
				break;
			// My Favorites
			case 3:
				results = mFavoriteOpenHelper.getPhotoCollectionFavorites(mFileSortOption, mSelectedDirectory, offset, PhotoCollectionGridViewAdapter.DATA_LOADING_LIMIT, mContext.getSpaceDeviceId(), false);
				break;
			case 4:
				results = mFavoriteOpenHelper.getPhotoCollectionFavorites(mFileSortOption, mSelectedDirectory, offset, PhotoCollectionGridViewAdapter.DATA_LOADING_LIMIT, mContext.getSpaceDeviceId(), true);
				break;
			}

			if (null != results) {
				// The cache is cleared before each refill, so it holds only the most recent page.
				mThumbnailDataCache.clear();
				
				if (4 != mCategoryId) {
					processDataForPhotoCollection(results, offset);
				} else {
					processDataForFavoriteCollection(results);
				}
				
				data = mThumbnailDataCache.get(position);
			}
		}
		return data;
	}
	
	private void processDataForPhotoCollection(List<MetaData> results, int offset) {
		for (MetaData metaData : results) {
			// Items from category 3 skip the lookup. Items from the other categories are marked
			// favorite when their file path is found in the favorites store.
			if (3 != mCategoryId
					&& mFavoriteOpenHelper.checkIsFavoriteByFilepath(
							mContext.getSpaceDeviceId(),
							metaData.getFilepath())) {
				metaData.setIsFavorite(true);
			}
			mThumbnailDataCache.put(offset++, metaData);
		}
	}
	
	/**
	 * Keys start at 0 whatever the page offset. With ALPHABET_Z_TO_A the sorted order is reversed
	 * by index: for sorted items A, B, C, A goes to 2, B to 1 and C to 0. Any other option keeps
	 * A, B, C at 0, 1, 2.
	 */
	private void processDataForFavoriteCollection(List<MetaData> results) {
		MetaData[] dataArray = results
				.toArray(new MetaData[results.size()]);
		Arrays.sort(dataArray, new PinyinComparator());
		int tmpIndex;

		for (int i = 0; i < dataArray.length; ++i) {
			switch (mFileSortOption) {
			case ALPHABET_Z_TO_A:
				tmpIndex = dataArray.length - 1 - i;
				mThumbnailDataCache.put(tmpIndex, dataArray[i]);
				break;
			default:
				mThumbnailDataCache.put(i, dataArray[i]);
				break;
			}
		}
	}
	
}
