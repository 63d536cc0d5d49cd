/*
 * Backs the favorites list screen: each MetaData row shows a thumbnail, a name, a second line and
 * an alphabetical section header, and it supports a fast-scroll index through SectionIndexer.
 * getItem reads the backing array forward for A-to-Z sort and backward otherwise, and every other
 * method (getView, headers, sections, overflow actions) goes through it, so they all see the same
 * order. Tapping a row either toggles it in selection mode or opens it by media type, handing work
 * to the activity's handler and returning to its main handler to update the UI. The overflow popup
 * offers unfavorite, share and delete, each reloading the activity's favorites when data changes.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFile;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenvotec.space.android.FavoritesCollectionActivity;
import com.fenvotec.space.android.PhotoDisplayActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesCollectionListViewAdapter extends AbstractSpaceListViewAdapter implements SectionIndexer {

    /**
     * Backing rows in storage order; may be null, in which case getCount reports 0. Replaced by
     * setMetaDataArray, which does not notify on its own.
     */
    private MetaData[] mFavoriteMetaDataArray;

    private FavoritesCollectionActivity mContext;

    /**
     * The overflow popup currently shown, kept so a second tap can dismiss it before opening
     * another, and so the menu listener can close it.
     */
    private PopupWindow mPopupWindowMenu;

    /**
     * Section labels built by getSections; getPositionForSection and getSectionForPosition index
     * into it, so getSections must have run first.
     */
    private String[] mSectionArray;

    public FavoritesCollectionListViewAdapter(FavoritesCollectionActivity context, MetaData[] favoritesMetaDataArray) {
        super(context, -1, -1);
        mContext = context;
        mFavoriteMetaDataArray = favoritesMetaDataArray;
    }

    @Override
    public void setSortOption(Context context) {
        // Reads the favorites-specific stored sort option; it decides the direction of getItem and
        // the ordering of sections and headers.
        mSortOption = SharedPreferencesUtils.getSortOption(context, "favoritesSortOption");
    }

    @Override
    public void notifyDataSetChanged() {
        // After the base refresh, the activity is told to re-check its empty state, so the empty
        // placeholder follows every data change.
        super.notifyDataSetChanged();
        mContext.updateEmptyState();
    }

    @Override
    public int getCount() {
        return mFavoriteMetaDataArray != null? mFavoriteMetaDataArray.length : 0;
    }

    @Override
    public MetaData getItem(int position) {
        MetaData result;
        // A-to-Z reads the array as stored; any other option reads it from the end, e.g. with 5
        // rows position 0 maps to index 4.
        if (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) {
            result = mFavoriteMetaDataArray[position];
        } else {
            result = mFavoriteMetaDataArray[getCount() - 1 - position];
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isNewView = false;
        ViewHolder viewHolder;
        // A recycled view already carries its ViewHolder as a tag; a new one gets a fresh holder
        // that is filled and tagged just below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (convertView == null) {
            isNewView = true;
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_favorite_collection_item, parent,
                    false);
            viewHolder.mRelativeLayoutContainer = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutContainer);
            viewHolder.mImageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
            viewHolder.mImageViewFavoriteCorner = (ImageView) convertView.findViewById(R.id.imageViewDocumentFavoriteCorner);
            viewHolder.mImageViewOverflow = (ImageView) convertView.findViewById(R.id.imageViewOverflow);
            viewHolder.mTextViewHeader = (TextView) convertView.findViewById(R.id.textViewHeader);
            viewHolder.mTextViewDocumentDisplayName = (TextView) convertView.findViewById(R.id.textViewDocumentFirstLine);
            viewHolder.mTextViewDocumentDateModified = (TextView) convertView.findViewById(R.id.textViewDocumentSecondLine);
            convertView.setTag(viewHolder);
        }

        MetaData prevMetaData;
        // The header for a row depends on the initial of the row above, so the previous item is
        // fetched through getItem to follow the same sort direction.
        if ((position == 0)) {
            prevMetaData = null;
        } else {
            prevMetaData = getItem(position - 1);
        }
        final MetaData metaData = getItem(position);
        if (metaData != null) {
            final String filepath = metaData.getFilepath();
            // Every row here is a favorite, so the flag is forced on before the thumbnail loader
            // reads it.
            metaData.setIsFavorite(true);
            // In reverse selection the set holds the rows the user deselected, so the highlight
            // test is inverted: a row is shown checked when it is absent from the set.
            if (mIsSelectionMode) {
                if ((!mIsReverseSelection && mSelectedThumbnails.contains(filepath))
                        || (mIsReverseSelection && !mSelectedThumbnails.contains(filepath))) {
                    viewHolder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                    viewHolder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                    viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mRelativeLayoutContainer.setBackground(null);
                    viewHolder.mImageViewOverflow.setVisibility(View.INVISIBLE);
                }
            } else {
                // Outside selection mode the recycled row must drop any gray highlight and show
                // the overflow icon again.
                viewHolder.mRelativeLayoutContainer.setBackground(null);
                viewHolder.mImageViewOverflow.setImageResource(R.drawable.overflow_icon_gray);
                viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
            }

            // The section key is the first letter of the capitalized pinyin of the name's first
            // character; this is the same key used by getSections and the indexer methods.
            String titleInitial = PinyinComparator
                    .toCapitalizedPinyin(metaData.getDisplayName().charAt(0)).substring(0, 1);
            String prevInitial;
            if (prevMetaData == null) {
                prevInitial = null;
            } else {
                prevInitial = PinyinComparator.toCapitalizedPinyin(prevMetaData.getDisplayName().charAt(0))
                        .substring(0, 1);
            }
            // A null result means the row continues the previous section, so the header is hidden
            // with GONE to take no space.
            String initial = checkHasHeader(prevInitial, titleInitial);
            if (initial != null) {
                viewHolder.mTextViewHeader.setVisibility(View.VISIBLE);
                viewHolder.mTextViewHeader.setText(initial);
            } else {
                viewHolder.mTextViewHeader.setVisibility(View.GONE);
            }

            final int mediaType = metaData.getMediaType();

            // A final copy of the holder lets the click listeners below update this row's views.
            final ViewHolder holder = viewHolder;

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle decision mirrors the highlight rule above: a currently unchecked
                    // row becomes checked and is passed to selectedItemAction, otherwise it is
                    // cleared and passed to deselectItemAction.
                    if (mIsSelectionMode) {
                        if ((!mIsReverseSelection && !mSelectedThumbnails.contains(filepath))
                            || (mIsReverseSelection && mSelectedThumbnails.contains(filepath))) {
                            holder.mRelativeLayoutContainer.setBackgroundColor(
                                    mContext.getResources().getColor(R.color.gray));
                            holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                            holder.mImageViewOverflow.setVisibility(View.VISIBLE);
                            selectedItemAction(filepath, true);
                        } else {
                            holder.mRelativeLayoutContainer.setBackground(null);
                            holder.mImageViewOverflow.setVisibility(View.INVISIBLE);
                            deselectItemAction(filepath, true);
                        }
                    } else {
                        switch (mediaType) {
                            // Media type 1 opens the photo viewer, 2 builds a play queue, 3 plays
                            // video, and anything else opens the file with its MIME type.
                            case 1:
                                displayPhotoDisplayMode(filepath);
                                break;
                            case 2:
                                // The progress bar stays visible until the queue is built and the
                                // main-handler post hides it and starts the player.
                                mContext.setProgressBarVisible(true);
                                mContext.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The queue holds every type-2 item from the activity's
                                        // full metadata array in that array's order; index is the
                                        // clicked file's place in it and stays 0 if the file is
                                        // not found.
                                        List<MetaData> musicList = new ArrayList<MetaData>();
                                        int index = 0;
                                        MetaData[] metaDataArray = mContext.getMetaDataArray();
                                        if (metaDataArray != null) {
                                            for (int i=0; i < metaDataArray.length; i++) {
                                                if (2 == metaDataArray[i].getMediaType()) {
                                                    musicList.add(metaDataArray[i]);
                                                    if (metaDataArray[i].getFilepath().equals(filepath)) {
                                                        index = musicList.size() - 1;
                                                    }
                                                }
                                            }
                                        }
                                        final int indexFinal = index;
                                        mContext.getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mContext.setProgressBarVisible(false);
                                                Utils.launchMusicPlayerActivity(mContext, musicList, indexFinal);
                                            }
                                        });
                                    }
                                });
                                break;
                            case 3:
                                Utils.launchExoplayer(mContext, filepath);
                                break;
                            default:
                                // Other files are recorded in the recent list before being handed
                                // to an external opener with the MIME type derived from the path.
                                mRecentOpenHelper.addToRecentList(mDeviceId, metaData, new Date());
                                Utils.openFile(mContext, filepath, MediaFile.getMimeTypeForFile(filepath), mIsForSpace);
                                break;
                        }
                    }
                }
            };

            viewHolder.mRelativeLayoutContainer.setOnClickListener(onClickListener);

            viewHolder.mImageViewOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsSelectionMode) {
                        // Dismissing any popup still showing ensures only one overflow menu is
                        // open at a time.
                        if ((mPopupWindowMenu != null) && mPopupWindowMenu.isShowing()) {
                            mPopupWindowMenu.dismiss();
                        }

                        List<String> options = Utils.getFavoriteOverflowOptions(mContext);
                        // The listener captures the row position, not the item, so the item is
                        // looked up again through getItem when a menu entry is chosen.
                        mPopupWindowMenu = Utils.popupWindowMenu(mContext, options,
                                new OverflowOnItemClickListener(position));
                        mPopupWindowMenu.showAsDropDown(v, -5, 0);
                    } else {
                        if ((!mIsReverseSelection && !mSelectedThumbnails.contains(filepath))
                            || (mIsReverseSelection && mSelectedThumbnails.contains(filepath))) {
                            holder.mRelativeLayoutContainer.setBackgroundColor(
                                    mContext.getResources().getColor(R.color.gray));
                            holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                            selectedItemAction(filepath, true);
                        } else {
                            holder.mRelativeLayoutContainer.setBackground(null);
                            holder.mImageViewOverflow.setVisibility(View.INVISIBLE);
                            deselectItemAction(filepath, true);
                        }
                    }
                }
            });

            // Thumbnails are reloaded unless updates are suppressed; a freshly inflated view
            // always loads, since it has no image yet. The favorite corner is hidden first and
            // left for the loader to set.
            if (!mDoNotUpdateThumbnails || isNewView) {
                viewHolder.mImageViewFavoriteCorner.setVisibility(View.GONE);
                viewHolder.mImageViewThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                Utils.allTypesThumbnailLoader(mContext, viewHolder.mImageViewThumbnail, viewHolder.mImageViewFavoriteCorner,
                        metaData, mIsForSpace, "picassoTagFavoriteThumbnail");
            }

            viewHolder.mTextViewDocumentDisplayName.setText(metaData.getDisplayName());

            // Audio rows show the album on the second line; every other type shows the formatted
            // modification date.
            switch (mediaType) {
                case 2:
                    viewHolder.mTextViewDocumentDateModified.setText(metaData.getAlbum());
                    break;
                default:
                    viewHolder.mTextViewDocumentDateModified.setText(metaData.getDateModifiedString(mContext));
                    break;
            }
        }

        return convertView;
    }

    /**
     * Finds the clicked file's index among the image and video entries of the backing array in
     * storage order, then opens the photo viewer at that index with the current sort option so the
     * viewer can apply the same order. Example: entries [image a, doc b, video c, image d] and a
     * click on d give index 2. If the path is absent the index equals the number of images and
     * videos.
     */
    private void displayPhotoDisplayMode(final String filepath) {
        mContext.setProgressBarVisible(true);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int imageIndex = 0;
                for (int i=0; i < mFavoriteMetaDataArray.length; i++) {
                    int mediaType = mFavoriteMetaDataArray[i].getMediaType();
                    if ((1 == mediaType) ||
                            (3 == mediaType)) {
                        String savedFilepath = mFavoriteMetaDataArray[i].getFilepath();
                        if (savedFilepath.equals(filepath)) {
                            break;
                        } else {
                            imageIndex++;
                        }
                    }
                }
                final int currentPosition = imageIndex;
                mContext.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mContext.setProgressBarVisible(false);
                        Intent intent = new Intent(mContext, PhotoDisplayActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("categoryId", 4);
                        intent.putExtra("spaceIndex", currentPosition);
                        intent.putExtra("sortOption", mSortOption.getValue());
                        mContext.startActivity(intent);
                    }
                });
            }
        };
        // The search runs on the activity's handler; the launch is posted back to its main
        // handler, which also hides the progress bar.
        mContext.getHandler().post(runnable);
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindowMenu;
    }

    /**
     * Entering or leaving selection mode always starts with an empty set, whose meaning (selected
     * or deselected) depends on isReverseSelection.
     */
    public void setSelectionModeParams(boolean isSelectionMode, boolean isReverseSelection) {
        mIsSelectionMode = isSelectionMode;
        mIsReverseSelection = isReverseSelection;
        mSelectedThumbnails = new HashSet<String>();
    }

    // Returns the section header to show above this row, or null when the row continues the previous section.
    private String checkHasHeader(String prevInitial, String titleInitial) {
        // First row: "#" for keys below "A", "?" for keys above "Z", otherwise the letter. Later
        // rows get a header only when the key changes: a letter key shows the letter; in A-to-Z
        // order "?" appears at the first step from a key up to "Z" to one past it, and in the
        // other order "#" appears at the first step from a key at or above "A" to one below it.
        // Example, descending: prev "C", title "1" gives "#"; a following "2" gives null.
        String initial = null;
        if (prevInitial == null) {
            if (titleInitial.compareTo("A") < 0) {
                initial = "#";
            } else if (titleInitial.compareTo("Z") > 0) {
                initial = "?";
            } else {
                initial = titleInitial;
            }
        } else {
            if (!prevInitial.equals(titleInitial)) {
                if (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) {
                    if (titleInitial.compareTo("A") >= 0 && titleInitial.compareTo("Z") <= 0) {
                        initial = titleInitial;
                    } else if (prevInitial.compareTo("Z") <= 0 && titleInitial.compareTo("Z") > 0) {
                        initial = "?";
                    }
                } else {
                    if (titleInitial.compareTo("A") >= 0 && titleInitial.compareTo("Z") <= 0) {
                        initial = titleInitial;
                    } else if (prevInitial.compareTo("A") >= 0 && titleInitial.compareTo("A") < 0) {
                        initial = "#";
                    }
                }
            }
        }
        return initial;
    }

    @Override
    public void checkSelectedSet() {
        // Action tabs are disabled when nothing is selected: in normal mode an empty set, in
        // reverse mode a set holding every row, meaning all were deselected.
        if ((!mIsReverseSelection && (mSelectedThumbnails.size() == 0))
                || (mIsReverseSelection && (getCount() == mSelectedThumbnails.size()))) {
            mContext.disableActionTabs();
        } else {
            mContext.enableActionTabs(true, true);
        }
    }

    public void setMetaDataArray(MetaData[] metaDataArray) {
        mFavoriteMetaDataArray = metaDataArray;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An empty section array means no rows, so position 0 is the only answer.
        if (mSectionArray.length == 0) {
            return 0;
        }
        String initial = mSectionArray[sectionIndex];
        // "#" in A-to-Z order and "?" in the other order are the first sections, and their rows
        // start the list, so they map straight to position 0.
        if ((initial.equals("#") && (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption))
                || (initial.equals("?")) && (SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
            return 0;
        } else {
            String title;
            // Scans rows in display order for the first whose key belongs to the section: in
            // A-to-Z "?" matches any key past "Z", in the other order "#" matches any key below
            // "A", and a letter matches itself. With no match it falls through to 0.
            for (int i=0; i<getCount(); i++) {
                title = PinyinComparator.toCapitalizedPinyin(getItem(i).getDisplayName().charAt(0)).substring(0, 1);
                if ((SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption)
                            && (initial.equals("?")) && (title.compareTo("Z") > 0)) {
                    return i;
                } else if (((SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) && (!initial.equals("?"))
                        && (initial.equals(title)))
                        || ((SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption) && (initial.equals("#"))
                        && (title.compareTo("A") < 0))
                        || ((SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption) && (!initial.equals("#"))
                        && (initial.equals(title)))) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        MetaData metaData = getItem(position);
        String initial = PinyinComparator.toCapitalizedPinyin(metaData.getDisplayName().charAt(0))
                .substring(0, 1);
        // Non-letter keys go to the first section when they sort to the top of the current order
        // and to the last section otherwise, matching where getSections and getPositionForSection
        // place "#" and "?".
        if ((initial.compareTo("A") < 0) && (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption)) {
            return 0;
        } else if ((initial.compareTo("Z") > 0) && (SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
            return 0;
        } else if ((initial.compareTo("Z") > 0) && (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption)) {
            return mSectionArray.length - 1;
        } else if ((initial.compareTo("A") < 0) && (SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
            return mSectionArray.length - 1;
        }
        // Letter keys are looked up in the section array; 0 is returned if the letter is missing.
        for (int i=0; i<mSectionArray.length; i++) {
            if (initial.equals(mSectionArray[i])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Collects one label per distinct key, folding keys below "A" into "#" and keys above "Z"
        // into "?", so duplicates collapse.
        Set<String> sectionSet = new HashSet<String>();
        for (int i=0; i<getCount(); i++) {
            String initial = PinyinComparator.toCapitalizedPinyin(getItem(i).getDisplayName().charAt(0)).substring(0, 1);
            if (initial.compareTo("A") < 0) {
                sectionSet.add("#");
            } else if (initial.compareTo("Z") > 0) {
                sectionSet.add("?");
            } else {
                sectionSet.add(initial);
            }
        }

        mSectionArray = new String[sectionSet.size()];
        int count = 0;
        // Labels are placed in the order of Constants.ALPHABET, written from the front for A-to-Z
        // and from the back otherwise. Example: labels {B, D} give [B, D] ascending; descending, B
        // goes to index 1 and D to index 0, giving [D, B].
        for (int i=0; i<Constants.ALPHABET.length; i++) {
            if (sectionSet.contains(Constants.ALPHABET[i])) {
                if (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) {
                    mSectionArray[count++] = Constants.ALPHABET[i];
                } else {
                    mSectionArray[mSectionArray.length - 1 - count] = Constants.ALPHABET[i];
                    count++;
                }
            }
        }

        return mSectionArray;
    }

    /**
     * Handles a choice in a row's overflow menu. Being static, it reaches the activity through the
     * clicked view's context and the adapter through the activity.
     */
    private static class OverflowOnItemClickListener implements AdapterView.OnItemClickListener {

        private int mPosition;

        private OverflowOnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            final FavoritesCollectionActivity context = (FavoritesCollectionActivity) view.getContext();
            final FavoritesCollectionListViewAdapter adapter = context.getAdapter();

            Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            // A 10 ms fade-in on the chosen entry gives brief tap feedback before the popup
            // closes.
            fadeInAnimation.setDuration(10);
            view.startAnimation(fadeInAnimation);

            if ((adapter != null) && (adapter.getPopupWindow() != null)) {
                adapter.getPopupWindow().dismiss();
            }

            final SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(context);
            final SpacePlaylistOpenHelper playlistOpener = SpacePlaylistOpenHelper.getInstance(context);

            // The item is resolved from the stored position now, so it reflects the adapter's
            // current order and data.
            final MetaData metaData = adapter.getItem(mPosition);
            final String filepath = metaData.getFilepath();

            // Menu positions follow the order of the favorite overflow options: 0 unfavorites, 1
            // shares, 2 deletes.
            switch (position) {
                case 0:
                    // Unfavoriting removes the favorite record and the entry from the "Favorites"
                    // playlist, then reloads favorites so the row disappears.
                    favoriteOpener.deleteFavoriteByFilepath(adapter.mDeviceId, filepath);
                    playlistOpener.deleteFromPlaylist(adapter.mDeviceId, "Favorites", filepath);
                    context.loadFavoriteMetaData(false);
                    break;
                case 1:
                    if (adapter.mIsForSpace) {
                        ArrayList<File> files = new ArrayList<File>();
                        files.add(new com.fenvotec.space.android.fs.File(filepath, true));
                        FileHelper.shareFiles(context, files, null);
                    } else {
                        ArrayList<Uri> files = new ArrayList<Uri>();
                        java.io.File file = new java.io.File(filepath);
                        Uri uri = Uri.fromFile(file);
                        files.add(uri);
                        String types = "*/*";
                        switch (metaData.getMediaType()) {
                            case 1:
                                types = "image/*";
                                break;
                            case 2:
                                types = "audio/*";
                                break;
                            case 3:
                                types = "video/*";
                                break;
                        }
                        Utils.shareLocalFiles(context, types, files);
                    }
                    break;
                case 2:
                    FileDeleteDialogFragment deleteDialogFragment = new FileDeleteDialogFragment();
                    // The file is deleted only after the dialog confirms; then its media store
                    // entry and table rows are removed and the list reloads.
                    deleteDialogFragment.setActivityParams(new FileDeleteDialogFragment.DeleteConfirmedListener() {
                        @Override
                        public void actionConfirmed(boolean didDelete) {
                            if (didDelete) {
                                SpaceFile file = new SpaceFile(filepath, adapter.mIsForSpace);
                                file.delete();
                                MediaStoreManager.removeEntryByFilepath(context, filepath, adapter.mIsForSpace);
                                Utils.deleteFromTables(context, adapter.mDeviceId, filepath);
                                context.loadFavoriteMetaData(false);
                            }
                        }
                    });
                    deleteDialogFragment.show(context.getFragmentManager(), "Dialog");
                    break;
            }
        }
    }

    /**
     * Caches a row's child views, stored as the row's tag so recycled rows skip the lookups.
     */
    private class ViewHolder {
        RelativeLayout mRelativeLayoutContainer;
        ImageView mImageViewThumbnail;
        ImageView mImageViewFavoriteCorner;
        ImageView mImageViewOverflow;
        /**
         * Section header shown above the first row of each initial.
         */
        TextView mTextViewHeader;
        TextView mTextViewDocumentDisplayName;
        /**
         * Second text line; holds the album for audio rows and the date otherwise.
         */
        TextView mTextViewDocumentDateModified;
    }
}
