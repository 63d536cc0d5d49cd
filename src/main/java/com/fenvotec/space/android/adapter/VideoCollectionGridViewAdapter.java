/*
 * Feeds a grid of video thumbnails for one category page, reading MetaData from an array that the
 * fragment can replace through setMetaDataArray. getItem maps grid positions onto that array
 * according to the stored sort option. getView binds each cell, loads its thumbnail through
 * Picasso and wires clicks that either play the video or, in selection mode, show a selection
 * frame. Selection state lives in inherited fields: setSelectionModeParams resets them, the click
 * handlers pass changes to the inherited select and deselect actions, and checkSelectedSet turns
 * the resulting counts into the activity's action tab states.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.VideoCollectionActivity;
import com.fenvotec.space.android.fragment.VideoCollectionFragment;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.view.SquareImageView;

import java.util.HashSet;

public class VideoCollectionGridViewAdapter extends AbstractSpaceListViewAdapter {

    private VideoCollectionActivity      mContext;
    private VideoCollectionFragment      mParentFragment;
    /**
     * Kept in one fixed order; getItem produces the opposite order by indexing from the other end.
     * May be null, in which case getCount reports an empty grid.
     */
    private MetaData[]                   mVideoMetaDataArray;

    public VideoCollectionGridViewAdapter(VideoCollectionActivity context, VideoCollectionFragment parentFragment, MetaData[] videoMetaDataArray,
                    int categoryId) {
        super(context, categoryId, -1);
        mContext = context;
        mParentFragment = parentFragment;
        mVideoMetaDataArray = videoMetaDataArray;
    }

    /**
     * Enters or leaves selection mode and always starts from a new empty thumbnail set. In reverse
     * selection the set holds the paths that are not selected, as getView shows, so an empty set
     * means every item is selected.
     */
    public void setSelectionModeParams(boolean isSelectionMode, boolean isReverseSelection) {
        mIsSelectionMode = isSelectionMode;
        mIsReverseSelection = isReverseSelection;
        mSelectedThumbnails = new HashSet<String>();

        if (isReverseSelection == false) { // select
            mSelectedFavoriteCount = 0;
            mSelectedNotFavoriteCount = 0;
        } else { // reverse select
            // With every item initially selected, the favorite and non-favorite counts are totals
            // over the whole array, e.g. 3 favorites among 10 videos give 3 and 7.
            mSelectedFavoriteCount = 0;
            mSelectedNotFavoriteCount = 0;
            // Only the videos category (0) counts favorites and non-favorites
            if (mCategoryId == 0) {
                int count = getCount();
                for (int i = 0; i < count; i++) {
                    if (getItem(i).getIsFavorite()) {
                        mSelectedFavoriteCount++;
                    } else {
                        mSelectedNotFavoriteCount++;
                    }
                }
            }
        }
    }

    @Override
    public void setSortOption(Context context) {
        // Reads the stored choice under the videos key, which getItem consults on every call.
        mSortOption = SharedPreferencesUtils.getSortOption(context, "videosSortOption");
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Lets the parent fragment re-evaluate its empty state after each data change, e.g. when
        // the array becomes null or empty.
        mParentFragment.updateEmptyState();
    }

    @Override
    public int getCount() {
        if (mVideoMetaDataArray != null) {
            return mVideoMetaDataArray.length;
        } else {
            return 0;
        }
    }

    @Override
    public MetaData getItem(int position) {
        MetaData result = null;

        // Three options read the array front to back and their opposites read it back to front, so
        // switching direction needs no re-sorting.
        switch (mSortOption) {
            case DATE_MODIFIED_NEW_TO_OLD:
            case ALPHABET_A_TO_Z:
            case SIZE_LARGE_TO_SMALL: {
                result = mVideoMetaDataArray[position];
                break;
            }
            case DATE_MODIFIED_OLD_TO_NEW:
            case SIZE_SMALL_TO_LARGE:
            case ALPHABET_Z_TO_A: {
                // Mirror index: with 5 items, position 0 maps to index 4 and position 4 to index
                // 0.
                result = mVideoMetaDataArray[getCount() - 1 - position];
                break;
            }
            // Any other option yields null, which getView skips, leaving the cell unbound.
            default:
                break;
        }
        return result;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;

        // Recycled cells carry their ViewHolder as a tag; only new cells need inflating and view
        // lookups.
        if (convertView == null) {
            holder = new ViewHolder();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Remembered so a freshly inflated cell still gets a thumbnail while thumbnail updates are
        // suppressed.
        boolean isNewView = false;
        if (convertView == null) {
            isNewView = true;
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_video_item, parent, false);
            holder.mImageViewThumbnail = (SquareImageView) convertView.findViewById(R.id.gridViewThumbnailItemButton);
            holder.mTextViewFirstLine = (TextView) convertView.findViewById(R.id.textViewDisplayName);
            holder.mTextViewSecondLine = (TextView) convertView.findViewById(R.id.textViewDuration);
            holder.mImageViewFavoriteCorner = (ImageView) convertView.findViewById(R.id.imageViewFavoriteCorner);
            holder.mImageViewSelectionFrame = (ImageView) convertView.findViewById(R.id.imageViewSelectionFrame);
            convertView.setTag(holder);
        }

        MetaData metaData = getItem(position);

        if (metaData != null) {
            final ViewHolder finalHolder = holder;
            final String filepath = metaData.getFilepath();
            final boolean isFavorite = metaData.getIsFavorite();

            if (isFavorite == true) {
                holder.mImageViewFavoriteCorner.setVisibility(View.VISIBLE);
            } else {
                holder.mImageViewFavoriteCorner.setVisibility(View.GONE);
            }

            holder.mTextViewFirstLine.setText(metaData.getDisplayName());
            holder.mTextViewSecondLine.setText(Utils.buildMediaDurationString(metaData.getDuration(), false));

            // Checks the activity's selection mode at click time, not the adapter flag seen when
            // binding; outside selection mode it saves the grid position on the fragment before
            // launching the player for this path.
            View.OnClickListener selectModeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mContext.isSelectionMode()) {
                        finalHolder.mImageViewSelectionFrame.setVisibility(View.VISIBLE);
                        selectedItemAction(filepath, isFavorite);
                    } else {
                        mParentFragment.setGridViewPosition();
                        Utils.launchExoplayer(mContext, filepath);
                    }
                }
            };

            holder.mImageViewThumbnail.setOnClickListener(selectModeClickListener);
            // Tapping the visible frame hides it and reports a deselection for the same path and
            // favorite flag.
            holder.mImageViewSelectionFrame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finalHolder.mImageViewSelectionFrame.setVisibility(View.GONE);
                    deselectItemAction(filepath, isFavorite);
                }
            });

            // A frame shows when the path is in the set under normal selection, or absent from it
            // under reverse selection.
            if (mIsSelectionMode == true) {
                if (((mIsReverseSelection == false) && (mSelectedThumbnails.contains(filepath) == true))
                                || ((mIsReverseSelection == true) && (mSelectedThumbnails.contains(filepath) == false))) {
                    holder.mImageViewSelectionFrame.setVisibility(View.VISIBLE);
                } else {
                    holder.mImageViewSelectionFrame.setVisibility(View.GONE);
                }

                holder.mTextViewFirstLine.setOnClickListener(selectModeClickListener);
                holder.mTextViewSecondLine.setOnClickListener(selectModeClickListener);
            } else {
                holder.mImageViewSelectionFrame.setVisibility(View.GONE);
                // Cleared so a recycled cell does not keep the selection listener once selection
                // mode ends.
                holder.mTextViewFirstLine.setOnClickListener(null);
                holder.mTextViewSecondLine.setOnClickListener(null);
            }

            // Picasso requests are skipped for recycled cells while updates are suppressed,
            // keeping whatever thumbnail the cell already shows.
            if ((mDoNotUpdateThumbnails == false) || (isNewView == true)) {
                Picasso.with(mContext).load(metaData, mIsForSpace).tag("picassoTagVideoThumbnail")
                                .resize(mThumbnailWidth, mThumbnailHeight).centerCrop().placeholder(R.drawable.movie_icon_placeholder)
                                .into(holder.mImageViewThumbnail);
            }
        }
        return convertView;
    }

    @Override
    public void checkSelectedSet() {
        boolean enableFavor = false;
        boolean enableRename = false;

        // Favorite toggling is offered unless the videos category has a mix of favorites and
        // non-favorites selected; e.g. counts 2 and 0 enable it, 2 and 1 do not.
        if ((mSelectedFavoriteCount <= 0) || (mSelectedNotFavoriteCount <= 0) || (mCategoryId != 0)) {
            enableFavor = true;
        }

        if (mIsReverseSelection == false) { // select
            if (mSelectedThumbnails.size() == 0) {
                mContext.disableActionTabs();
                return;
            } else if (1 == mSelectedThumbnails.size()) {
                enableRename = true;
            }
        } else { // reverse select
            // In reverse mode the set counts deselected items: with 10 videos, a set of 10 means
            // nothing is selected and a set of 9 means exactly one, which enables rename.
            int total = getCount();
            if (total == mSelectedThumbnails.size()) {
                mContext.disableActionTabs();
                return;
            } else if ((total - 1) == mSelectedThumbnails.size()) {
                enableRename = true;
            }
        }

        mContext.enableActionTabs(enableFavor, enableRename);
    }

    /**
     * Only swaps the reference; the grid and empty state refresh once notifyDataSetChanged is
     * called.
     */
    public void setMetaDataArray(MetaData[] metaDataArray) {
        mVideoMetaDataArray = metaDataArray;
    }

    private class ViewHolder {

        ImageView mImageViewFavoriteCorner;
        ImageView mImageViewSelectionFrame;
        SquareImageView  mImageViewThumbnail;
        TextView mTextViewFirstLine;
        TextView mTextViewSecondLine;
         
    }

}
