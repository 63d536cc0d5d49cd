/*
 * Supplies the thumbnail grid for one category tab: 0 all, 1 photos, 2 videos, 3 favorites.
 * getCount asks the media store or the favorites store for a total on every call. getItem serves
 * metadata from a cache that holds one page of 500 items, keyed by absolute position, and loads
 * and swaps in the page that contains the position when it misses. setSortOption and
 * setNeedToReload mark that cache stale. getView binds overlays and the thumbnail, and its click
 * listeners update the selection and call checkSelectedSet, which enables or disables tabs on the
 * owning activity.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotec.space.android.PhotoCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.Utils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class PhotoCollectionGridViewAdapter extends AbstractSpaceListViewAdapter {

	private PhotoCollectionActivity mContext;
	protected SpaceRecentOpenHelper mRecentOpenHelper;
	
	/**
	 * When true, getItem ignores the cache and loads again. It starts true, so the first getItem
	 * always queries.
	 */
	private boolean mNeedToReload;
	/**
	 * In sync mode the sort is fixed to date new-to-old and mIsForSpace is set to its inverse.
	 */
	private boolean mIsForSync = false;

	/**
	 * Page size for every load. TouchImageViewAdapter pages with the same value, so the grid and
	 * the viewer compute the same page offsets.
	 */
	public static final int DATA_LOADING_LIMIT = 500;
	/**
	 * Holds at most one loaded page, keyed by absolute grid position rather than by index within
	 * the page.
	 */
	private SparseArray<MetaData> mThumbnailDataCache;

	public PhotoCollectionGridViewAdapter(PhotoCollectionActivity context,
			int categoryId, int selectedDirectory) {
		super(context, categoryId, selectedDirectory);
		mContext = context;
		mThumbnailDataCache = new SparseArray<MetaData>();
		mRecentOpenHelper = SpaceRecentOpenHelper.getInstance(mContext);
		mNeedToReload = true;
	}
	
	public PhotoCollectionGridViewAdapter(PhotoCollectionActivity context,
			int categoryId, int selectedDirectory, boolean isForSync) {
		this(context, categoryId, selectedDirectory);
		mIsForSync = isForSync;
		// mIsForSpace is passed to MediaStoreManager and Picasso, so it selects which store is
		// read.
		mIsForSpace = !isForSync;
	}
	
	@Override
	public void checkSelectedSet() {
		// Nothing is selected in either mode. In reverse mode the set lists deselected paths, so a
		// set as large as the count means none remain selected.
		if ((mIsReverseSelection && mSelectedThumbnails.size() == getCount())
				|| (!mIsReverseSelection && mSelectedThumbnails.isEmpty())) {
			mContext.disableActionTabs();
			mContext.disableCameraSyncTabs();
		} else {
			// Outside the favorites tab, a selection that mixes favorites and non-favorites gets
			// enableActionTabs(false, false). Any other non-empty selection gets (true, false).
			if (3 != mCategoryId // Not my favorite
					&& 0 != mSelectedFavoriteCount
					&& 0 != mSelectedNotFavoriteCount) {
				mContext.enableActionTabs(false, false);
			} else {
				mContext.enableActionTabs(true, false);
			}
			mContext.enableCameraSyncTabs();
		}
	}

	public void setSelectionModeParams(boolean isSelectionMode,
			boolean isReverseSelection) {
		mIsSelectionMode = isSelectionMode;
		mIsReverseSelection = isReverseSelection;
		// A new empty set replaces any earlier one, so each mode change drops the previous
		// selection.
		mSelectedThumbnails = new HashSet<String>();

		// Reverse mode starts with every item selected, so the favorite counts are taken over all
		// items. This calls getItem for each position; for 1200 items a page is loaded at
		// positions 0, 500 and 1000.
		if (isReverseSelection) {
			mSelectedFavoriteCount = 0;
			mSelectedNotFavoriteCount = 0;
			int total = getCount();
			MetaData metaData = null;
			for (int i = 0; i < total; i++) {
				metaData = getItem(i);
				if (null != metaData) {
					if (metaData.getIsFavorite()) {
						++mSelectedFavoriteCount;
					} else {
						++mSelectedNotFavoriteCount;
					}
				}
			}
		} else {
			mSelectedFavoriteCount = 0;
			mSelectedNotFavoriteCount = 0;
		}
	}

	@Override
	public void setSortOption(Context context) {
		SpaceApplication.FileSortOption sortOpt = SharedPreferencesUtils.getSortOption(context,
				"photosSortOption");
		
		// Sync mode ignores the saved preference and always marks the cache stale.
		if (mIsForSync) {
			mSortOption = SpaceApplication.FileSortOption.DATE_MODIFIED_NEW_TO_OLD;
			if (null != mThumbnailDataCache) {
				setNeedToReload(true);
			}
		} else {
			// Only a real change of sort option invalidates the cache, so repeated calls with the
			// same option keep the loaded page.
			if (null == mSortOption || mSortOption != sortOpt) {
				mSortOption = sortOpt;
				if (null != mThumbnailDataCache) {
					setNeedToReload(true);
				}
			}
		}
	}
	
	public void setNeedToReload(boolean isNeed) {
		mNeedToReload = isNeed;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Lets the category's fragment recompute its empty state after each refresh.
		mContext.getFragment(mCategoryId).updateEmptyState();
	}
	
	@Override
	public int getCount() {
		int total;
		// No count is cached here, so every getCount call queries the store.
		switch (mCategoryId) {
		// My Favorites
		case 3:
			total = mFavoriteOpenHelper.getPhotoCollectionFavoriteCount(
					mSelectedDirectory, mDeviceId);
			break;

		// All, Photos, Videos
		default:
			total = MediaStoreManager.getTotalCount(mContext,
					mSelectedDirectory, mCategoryId, mIsForSpace);
			break;
		}
		return total;
	}

	@Override
	public MetaData getItem(int position) {
		MetaData data = null;
		SparseArray<MetaData> tempAryData = mThumbnailDataCache;
		
		// While a reload is pending the cache is skipped, so stale entries are never returned.
		if(!mNeedToReload) {
			data = tempAryData.get(position);
		}

		// On a miss the whole page is fetched. For position 1234 the offset is 1234 / 500 * 500 =
		// 1000, and positions 1000 to 1499 are loaded.
		if (null == data) {
			List<MetaData> results = null;

			// Determines the beginning offset of the page of data to load
			int offset = position / DATA_LOADING_LIMIT * DATA_LOADING_LIMIT;

			switch (mCategoryId) {
			// All
			case 0:
				results = MediaStoreManager.loadThumbnailDataArrayImageVideo(
						mContext, mSelectedDirectory, offset,
						DATA_LOADING_LIMIT, mSortOption, mIsForSpace);
				break;
			// Photos
			case 1:
				results = MediaStoreManager.loadThumbnailDataArrayImage(
						mContext, mSelectedDirectory, offset,
						DATA_LOADING_LIMIT, mSortOption, mIsForSpace);
				break;
			// Videos
			case 2:
				results = MediaStoreManager.loadThumbnailDataArrayVideo(
						mContext, mSelectedDirectory, offset,
						DATA_LOADING_LIMIT, mSortOption, mIsForSpace);
				break;
			// My Favorites
			case 3:
				results = mFavoriteOpenHelper.getPhotoCollectionFavorites(
						mSortOption, mSelectedDirectory, offset,
						DATA_LOADING_LIMIT, mDeviceId, false);
				break;
			}
			
			// The new page is built in a fresh array and swapped in before the old one is cleared,
			// so the cache never holds pages mixed under different sort options.
			if (null != results) {
				mNeedToReload = false;
				tempAryData = new SparseArray<MetaData>();
				
				for (MetaData metaData : results) {
					// Every item on the favorites tab is marked favorite. On the other tabs each
					// file path is checked, which costs one lookup per item.
					if (3 == mCategoryId
							|| mFavoriteOpenHelper.checkIsFavoriteByFilepath(
									mDeviceId, metaData.getFilepath())) {
						metaData.setIsFavorite(true);
					}
					// Keys continue from the offset, so they match absolute positions.
					tempAryData.put(offset++, metaData);
				}
				// This can still be null when the position lies past the end of the returned
				// results.
				data = tempAryData.get(position);
				SparseArray<MetaData> arrayTmp = mThumbnailDataCache;
				mThumbnailDataCache = tempAryData;
				if (null != arrayTmp) {
					arrayTmp.clear();
				}
			} else if (mNeedToReload){
				mNeedToReload = false;
				tempAryData = new SparseArray<MetaData>();
				SparseArray<MetaData> arrayTmp = mThumbnailDataCache;
				mThumbnailDataCache = tempAryData;
				if (null != arrayTmp) {
					arrayTmp.clear();
				}
			}
		}
		return data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled views carry their ViewHolder in the tag. Only new views are inflated and have
		// their children looked up.
		ViewHolder holder = convertView == null ? new ViewHolder()
				: (ViewHolder) convertView.getTag();
		boolean isNew = (convertView == null);

		if (isNew) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.gridview_thumbnails_item, parent, false);
			holder.mImageViewThumbnail = (ImageView) convertView
					.findViewById(R.id.gridViewThumbnailItemButton);
			holder.mImageViewCamcorderSymbol = (ImageView) convertView
					.findViewById(R.id.imageViewCamcorderSymbol);
			holder.mTextViewCamcorderDuration = (TextView) convertView
					.findViewById(R.id.textViewCamcorderDuration);
			holder.mImageViewFavoriteCorner = (ImageView) convertView
					.findViewById(R.id.imageViewFavoriteCorner);
			holder.mImageViewSelectionFrame = (ImageView) convertView
					.findViewById(R.id.imageViewSelectionFrame);
			convertView.setTag(holder);
		}

		// Reset UI
		holder.mImageViewCamcorderSymbol.setVisibility(View.GONE);
		holder.mTextViewCamcorderDuration.setVisibility(View.GONE);
		holder.mImageViewFavoriteCorner.setVisibility(View.GONE);
		holder.mImageViewSelectionFrame.setVisibility(View.GONE);

		final MetaData metaData = getItem(position);
		if (null != metaData) {
			final String filepath = metaData.getFilepath();
			int mediaType = metaData.getMediaType();
			// Captured at bind time for the listeners below, so they pass the favorite state as it
			// was when the view was bound.
			final boolean isFavorite = metaData.getIsFavorite();

			if (metaData.getIsFavorite()) {
				holder.mImageViewFavoriteCorner.setVisibility(View.VISIBLE);
				holder.mImageViewFavoriteCorner.setColorFilter(mContext
						.getResources().getColor(R.color.yellow));
			}

			// The frame follows the selection rule: in normal mode the set holds selected paths,
			// and in reverse mode it holds deselected ones.
			if (mIsSelectionMode
					&& ((!mIsReverseSelection && mSelectedThumbnails
							.contains(filepath)) 
					|| (mIsReverseSelection && !mSelectedThumbnails.contains(filepath)))) {
				holder.mImageViewSelectionFrame.setVisibility(View.VISIBLE);
			} else {
				holder.mImageViewSelectionFrame.setVisibility(View.GONE);
			}

			if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == mediaType) {
				holder.mImageViewCamcorderSymbol.setVisibility(View.VISIBLE);
				holder.mTextViewCamcorderDuration.setVisibility(View.VISIBLE);
				holder.mTextViewCamcorderDuration.setText(Utils
						.buildMediaDurationString(metaData.getDuration(), false));
			}

			// *****************************************************************
			// * 
			// * The code below will load the image thumbnail to display it into
			// the corresponding grid view position
			// * 
			// *****************************************************************

			if (!mDoNotUpdateThumbnails || isNew) {
				// Runs only when thumbnail updates are allowed or the view is newly inflated. The
				// image is resized to mThumbnailWidth by mThumbnailHeight, center-cropped, and
				// shows a placeholder until it loads.
				Picasso.with(mContext)
				.load(metaData, mIsForSpace)
				.tag("picassoTagPhotoThumbnail")
				.resize(mThumbnailWidth, mThumbnailHeight)
				.centerCrop()
				.placeholder(R.drawable.photo_thumbnail_placeholder)
				.into(holder.mImageViewThumbnail);
			}

			/****************************
			 * Event Listener
			 ****************************/

			final ViewHolder viewHolder = holder;
			// Tapping the visible frame deselects the item and re-evaluates which tabs are
			// enabled.
			holder.mImageViewSelectionFrame
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewHolder.mImageViewSelectionFrame
									.setVisibility(View.GONE);
							deselectItemAction(filepath, isFavorite);
							checkSelectedSet();
						}
					});

			// In selection mode a tap selects the item. Otherwise the item is recorded in the
			// recent list and the display activity opens at the same category and position.
			holder.mImageViewThumbnail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mIsSelectionMode) {
						viewHolder.mImageViewSelectionFrame
								.setVisibility(View.VISIBLE);
						selectedItemAction(filepath, isFavorite);
						checkSelectedSet();
					} else {
						// Save to the recent list
						mRecentOpenHelper.addToRecentList(
								mContext.getSpaceDeviceId(), metaData, new Date());
						// Go to Display Activity
						Utils.launchPhotoDisplay(mContext, mCategoryId,
								position);
					}

				}
			});
		}

		return convertView;
	}

	/**
	 * Holds the views of a thumbnail grid item
	 */
	private class ViewHolder {

		ImageView mImageViewCamcorderSymbol;
		TextView mTextViewCamcorderDuration;
		ImageView mImageViewFavoriteCorner;
		ImageView mImageViewSelectionFrame;
		ImageView mImageViewThumbnail;
	}
}
