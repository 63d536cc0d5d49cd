/*
 * Base list adapter that holds the state shared by list screens: category and directory,
 * selection-mode bookkeeping, the favorite and recent database helpers, the device id and the
 * thumbnail size. Selection uses a set of file paths whose meaning flips with reverse selection:
 * in normal mode it holds the selected paths, in reverse mode the excluded ones, and the title
 * count is derived to match. Subclasses supply the row data and views plus the checkSelectedSet
 * and setSortOption hooks. setSortOption runs at the end of this constructor, before the
 * subclass's own fields are initialized.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.utility.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Base ListView Adapter for each category
 *
 */
public abstract class AbstractSpaceListViewAdapter extends BaseAdapter {

  protected int mCategoryId;
  protected int mSelectedDirectory;

  protected AbstractSpaceActivity mContext;
  protected boolean mIsSelectionMode;
  protected boolean mIsReverseSelection;
  /**
   * Selected paths in normal mode, excluded paths in reverse mode.
   */
  protected Set<String> mSelectedThumbnails;
  protected int mSelectedFavoriteCount;
  /**
   * Adjusted alongside the favorite count for each select or deselect, depending on whether the
   * row is a favorite.
   */
  protected int mSelectedNotFavoriteCount;
  protected boolean mIsForSpace;
  protected String mDeviceId;
  protected SpaceApplication.FileSortOption mSortOption;

  protected SpaceFavoriteOpenHelper mFavoriteOpenHelper;
  protected SpaceRecentOpenHelper mRecentOpenHelper;

  /**
   * Stored through setDoNotUpdateThumbnails; nothing in this class reads it.
   */
  protected boolean mDoNotUpdateThumbnails;
  protected int mThumbnailWidth;
  protected int mThumbnailHeight;

  public AbstractSpaceListViewAdapter(AbstractSpaceActivity context, int categoryId, int selectedDirectory) {
    mContext = context;
    mIsForSpace = SpaceApplication.getApplication(context).isForSpace();
    mCategoryId = categoryId;
    mSelectedDirectory = selectedDirectory;
    mIsSelectionMode = context.isSelectionMode();
    mIsReverseSelection = false;
    mSelectedThumbnails = new HashSet<String>();
    mSelectedFavoriteCount = 0;
    mSelectedNotFavoriteCount = 0;
    mFavoriteOpenHelper = SpaceFavoriteOpenHelper.getInstance(context);
    mRecentOpenHelper = SpaceRecentOpenHelper.getInstance(context);
    mDeviceId = Device.getInstance().getDeviceId();
    mDoNotUpdateThumbnails = false;

    // Both sizes come from 80 dp converted through Utils.dpToPx.
    mThumbnailWidth = Utils.dpToPx(context, 80, true);
    mThumbnailHeight = Utils.dpToPx(context, 80, false);

    // Calls the subclass's override while the subclass constructor has not run yet, so the
    // override must not rely on subclass fields.
    setSortOption(context);
  }

  public void setDoNotUpdateThumbnails(boolean doNotUpdateThumbnails) {
    mDoNotUpdateThumbnails = doNotUpdateThumbnails;
  }

  public abstract void checkSelectedSet();

  public abstract void setSortOption(Context context);

  @Override
  public long getItemId(int position) {
    // The id is just the position, so it changes when rows are added or removed.
    return position;
  }

  public Set<String> getSelectedThumbnails() {
    // Returns the live set, so callers see later changes and can modify it.
    return mSelectedThumbnails;
  }
  
  public int getSelectedFavoriteCount() {
    return mSelectedFavoriteCount;
  }
  
  public int getSelectedNotFavoriteCount() {
    return mSelectedNotFavoriteCount;
  }

  public boolean getIsReverseSelection() {
    return mIsReverseSelection;
  }

  public int getCategoryId() {
    return mCategoryId;
  }

  public boolean getIsForSpace() {
    return mIsForSpace;
  }

  public String getDeviceId() {
    return mDeviceId;
  }

  public SpaceApplication.FileSortOption getSortOption() {
    return mSortOption;
  }

  /**
   * The title shows the set size in normal mode and getCount minus the set size in reverse mode,
   * e.g. 10 rows with 3 excluded show "7"; checkSelectedSet then runs so subclasses can react.
   */
  protected void selectedItemAction(final String filepath, boolean isFavorite) {
    if(!mIsReverseSelection) {
      mSelectedThumbnails.add(filepath);
      if (isFavorite) {
        mSelectedFavoriteCount++;
      }
      else {
        mSelectedNotFavoriteCount++;
      }

      mContext.updateTitleText(Integer.toString(mSelectedThumbnails.size()));
    } else {
      mSelectedThumbnails.remove(filepath);
      if(isFavorite) {
        mSelectedFavoriteCount++;
      }
      else {
        mSelectedNotFavoriteCount++;
      }

      mContext.updateTitleText(Integer.toString(getCount() - mSelectedThumbnails.size()));
    }
    checkSelectedSet();
  }

  /**
   * Reverses selectedItemAction: normal mode removes the path, reverse mode adds it back to the
   * excluded set, and the title and counts are updated the same way.
   */
  protected void deselectItemAction(String filepath, boolean isFavorite) {
    if(!mIsReverseSelection) {
      mSelectedThumbnails.remove(filepath);
      if (isFavorite) {
        mSelectedFavoriteCount--;
      }
      else {
        mSelectedNotFavoriteCount--;
      }

      mContext.updateTitleText(Integer.toString(mSelectedThumbnails.size()));
    } else {
      mSelectedThumbnails.add(filepath);
      if(isFavorite) {
        mSelectedFavoriteCount--;
      }
      else {
        mSelectedNotFavoriteCount--;
      }

      mContext.updateTitleText(Integer.toString(getCount() - mSelectedThumbnails.size()));
    }
    checkSelectedSet();
  }

}
