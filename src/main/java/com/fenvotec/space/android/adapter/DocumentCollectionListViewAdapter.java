/*
 * Backs a list of documents taken from a MetaData array. The array is read forward for
 * ALPHABET_A_TO_Z and backward for any other sort option, and letter headers are drawn where the
 * first letter of the name changes. It also implements SectionIndexer for fast scrolling:
 * getSections builds mSectionArray, which getPositionForSection and getSectionForPosition then
 * read, so it must run before them. In selection mode a tap on a row or on its overflow icon
 * toggles the row in the selection state shared with AbstractSpaceListViewAdapter. Otherwise a tap
 * opens the file, and the overflow icon opens a popup menu that a static listener handles by
 * looking the adapter up through the hosting activity.
 */
package com.fenvotec.space.android.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.widget.Toast;

import com.fenvotec.space.android.DocumentCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.fragment.DocumentCollectionFragment;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fragment.FileRenameDialogFragment;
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

public class DocumentCollectionListViewAdapter extends AbstractSpaceListViewAdapter 
    implements SectionIndexer {
    /**
     * The hosting Activity
     */
    private DocumentCollectionActivity mContext;

    /**
     * An array of all of the meta data of documents
     */
    private MetaData[] mDocumentMetaDataArray;

    /**
     * An array of all of the available header
     */
    private String[] mSectionArray;

    /**
     * The Fragment holding this list adapter
     */
    private DocumentCollectionFragment mParentFragment;

    /**
     * The overflow popup menu
     */
    private PopupWindow mPopupWindowMenu;

    /**
     * Caches the child views of a list item
     */
    private class ViewHolder {
        RelativeLayout mRelativeLayoutContainer;
        ImageView mImageViewThumbnail;
        ImageView mImageViewOverflow;
        TextView mTextViewHeader;
        TextView mTextViewDocumentDisplayName;
        TextView mTextViewDocumentDateModified;
    }

    public DocumentCollectionListViewAdapter(DocumentCollectionActivity context, DocumentCollectionFragment parentFragment,
            MetaData[] documentMetaDataArray, int categoryId) {
        super(context, categoryId, -1);
        mContext = context;
        mParentFragment = parentFragment;
        mDocumentMetaDataArray = documentMetaDataArray;
    }

    @Override
    public void setSortOption(Context context) {
        // The option is read under the key "documentsSortOption". getItem, the row headers and
        // every section method branch on it, so the list must be redrawn after it changes.
        mSortOption = SharedPreferencesUtils.getSortOption(context, "documentsSortOption");
    }

    @Override
    public void notifyDataSetChanged() {
        // The fragment refreshes its empty state after every redraw, so a new array followed by
        // notifyDataSetChanged also shows or hides the empty view.
        super.notifyDataSetChanged();
        mParentFragment.updateEmptyState();
    }

    @Override
    public int getCount() {
        // A null array counts as an empty list, so getView is never asked for a row.
        return mDocumentMetaDataArray != null ? mDocumentMetaDataArray.length : 0;
    }
    
    @Override
    public MetaData getItem(int position) {
        // For any option other than ALPHABET_A_TO_Z the position is mirrored. With 5 items,
        // position 0 reads index 4 and position 4 reads index 0.
        return (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) 
            ? mDocumentMetaDataArray[position] 
            : mDocumentMetaDataArray[getCount() - 1 - position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // For a recycled row the holder comes from its tag. For a new row the holder's view fields
        // are only filled in the next block, after inflation.
        if (convertView == null) {
            viewHolder = new ViewHolder(); 
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.listview_document_collection_item, parent, false);
            viewHolder.mRelativeLayoutContainer = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutContainer);
            viewHolder.mImageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
            viewHolder.mImageViewOverflow = (ImageView) convertView.findViewById(R.id.imageViewOverflow);
            viewHolder.mTextViewHeader = (TextView) convertView.findViewById(R.id.textViewHeader);
            viewHolder.mTextViewDocumentDisplayName = (TextView) convertView.findViewById(R.id.textViewDocumentFirstLine);
            viewHolder.mTextViewDocumentDateModified = (TextView) convertView.findViewById(R.id.textViewDocumentSecondLine);
            convertView.setTag(viewHolder);
        }
        // The previous row is needed to tell whether this row starts a new letter group. The first
        // row has no previous row, which forces a header.
        MetaData prevMetaData = (position != 0) ? getItem(position - 1) : null;
        final MetaData metaData = getItem(position);
        // A null entry leaves the row's views exactly as the recycled view had them.
        if (metaData != null) {
            final String filepath = metaData.getFilepath();
            final boolean isFavorite = metaData.getIsFavorite();
            final int iconResourceId = Utils.getImageResourceIdByFileType(filepath, isFavorite);
            final ViewHolder holder = viewHolder;
            
            viewHolder.mImageViewThumbnail.setImageResource(iconResourceId);

            if (mIsSelectionMode) {
                // In reverse selection mSelectedThumbnails holds the paths that are left out, so a
                // row is drawn as selected when its path is absent. For example, with the set {a}
                // in reverse mode, row b is shaded and row a is not.
                if ((!mIsReverseSelection && mSelectedThumbnails.contains(filepath)) || (mIsReverseSelection && !mSelectedThumbnails.contains(filepath))) {
                    viewHolder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                    viewHolder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                    viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mRelativeLayoutContainer.setBackground(null);
                    viewHolder.mImageViewOverflow.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.mRelativeLayoutContainer.setBackground(null);
                viewHolder.mImageViewOverflow.setImageResource(R.drawable.overflow_icon_gray);
                viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
            }
            // The header letter is the first character of the capitalized pinyin of the name's
            // first character, so the display name must not be empty.
            final String titleInitial = PinyinComparator.toCapitalizedPinyin(metaData
                    .getDisplayName().charAt(0)).substring(0, 1);
            final String prevInitial = (prevMetaData == null) ? null
                    : PinyinComparator.toCapitalizedPinyin(prevMetaData.getDisplayName().charAt(
                            0)).substring(0, 1);
            // A null result means no header for this row.
            final String initial = checkHasHeader(prevInitial, titleInitial);

            if (initial != null) {
                viewHolder.mTextViewHeader.setVisibility(View.VISIBLE);
                viewHolder.mTextViewHeader.setText(initial);
            } else {
                viewHolder.mTextViewHeader.setVisibility(View.GONE);
            }

            viewHolder.mTextViewDocumentDisplayName.setText(metaData.getDisplayName());
            viewHolder.mTextViewDocumentDateModified.setText(metaData.getDateModifiedString(
                    mContext));

            // The listeners are created anew on every bind, so they capture this row's filepath,
            // favorite flag and holder rather than those of an earlier row that used the same
            // view.
            viewHolder.mRelativeLayoutContainer.setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsSelectionMode) {
                        // This is the reverse of the drawing test above. It is true when the row
                        // is currently unselected, so the tap selects it; otherwise the tap
                        // deselects it.
                        if ((!mIsReverseSelection && !mSelectedThumbnails.contains(filepath)) || (mIsReverseSelection && mSelectedThumbnails.contains(filepath))) {
                            holder.mRelativeLayoutContainer.setBackgroundColor(mContext
                                    .getResources().getColor(R.color.gray));
                            holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                            holder.mImageViewOverflow.setVisibility(View.VISIBLE);

                            selectedItemAction(filepath, isFavorite);
                        } else {
                            holder.mRelativeLayoutContainer.setBackground(null);
                            holder.mImageViewOverflow.setVisibility(View.INVISIBLE);

                            deselectItemAction(filepath, isFavorite);
                        }
                    } else {
                        // The recent-list entry is written before the file is opened, so it is
                        // recorded even when no app can open the file and the toast is shown.
                        mParentFragment.setGridViewPosition();
                        try {
                            mRecentOpenHelper.addToRecentList(mDeviceId, metaData, new Date());
                            Utils.openFile(mContext, filepath, 
                                MediaFile.getMimeTypeForFile(filepath), mIsForSpace);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mContext, mContext.getString(
                                    R.string.file_type_not_supported), 
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            viewHolder.mImageViewOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside selection mode the overflow icon opens a menu. Any menu already
                    // showing is dismissed first, so only one popup is open at a time.
                    if (!mIsSelectionMode) {
                        if (mPopupWindowMenu != null && mPopupWindowMenu.isShowing()) {
                            mPopupWindowMenu.dismiss();
                        }
                        List<String> optionLabelList = Utils.getDocumentOverflowOptions(mContext, !isFavorite);
                        // The listener is given the row position, not the array index. It resolves
                        // the row through getItem, so the current sort order applies.
                        mPopupWindowMenu = Utils.popupWindowMenu(mContext, optionLabelList, 
                                new OverflowOnItemClickListener(position));
                        mPopupWindowMenu.showAsDropDown(v, -5, 0);
                    } else if ((!mIsReverseSelection && !mSelectedThumbnails.contains(filepath)) || (mIsReverseSelection && mSelectedThumbnails.contains(filepath))) {
                        holder.mRelativeLayoutContainer.setBackgroundColor(mContext
                                .getResources().getColor(R.color.gray));
                        holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);

                        selectedItemAction(filepath, isFavorite);
                    } else {
                        holder.mRelativeLayoutContainer.setBackground(null);
                        holder.mImageViewOverflow.setVisibility(View.INVISIBLE);

                        deselectItemAction(filepath, isFavorite);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Every call starts a new, empty selection set. In reverse mode an empty set means every row
     * is selected, so when mCategoryId is 0 the favorite and non-favorite counts are set to the
     * split over all rows. In any other case both counts start at 0.
     */
    public void setSelectionModeParams(boolean isSelectionMode, boolean isReverseSelection) {
        mIsSelectionMode = isSelectionMode;
        mIsReverseSelection = isReverseSelection;
        mSelectedThumbnails = new HashSet<>();
        if (isReverseSelection) {
            mSelectedFavoriteCount = 0;
            mSelectedNotFavoriteCount = 0;
            if (mCategoryId == 0) {
                final int itemCount = getCount();
                for (int i = 0; i < itemCount; i++) {
                    final boolean isFavorite = getItem(i).getIsFavorite();
                    if (isFavorite) {
                        mSelectedFavoriteCount++;
                    } else {
                        mSelectedNotFavoriteCount++;
                    }
                }
            }
        } else {
            mSelectedFavoriteCount = 0;
            mSelectedNotFavoriteCount = 0;
        }
    }

    /**
     * Returns the header text for a row, or null for no header. For the first row, an initial
     * below "A" gives "#", one above "Z" gives "?", and a letter gives itself. Later rows only get
     * a header when the initial changes: a new letter always gets one, while "?" (A to Z) or "#"
     * (other order) is only emitted when crossing from the letters into the non-letters. Example:
     * prev "B" and title "C" gives "C", while two different initials that are both below "A" give
     * null, so "#" is not repeated.
     */
    private String checkHasHeader(String prevInitial, String titleInitial) {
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
                    if (titleInitial.compareTo("A") >= 0 && 
                            titleInitial.compareTo("Z") <= 0) {
                        initial = titleInitial;
                    } else if (prevInitial.compareTo("Z") <= 0 && 
                            titleInitial.compareTo("Z") > 0) {
                        initial = "?";
                    }
                } else {
                    if (titleInitial.compareTo("A") >= 0 && 
                            titleInitial.compareTo("Z") <= 0) {
                        initial = titleInitial;
                    } else if (prevInitial.compareTo("A") >= 0 && 
                            titleInitial.compareTo("A") < 0) {
                        initial = "#";
                    }
                }
            }
        }
        return initial;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An empty index maps to position 0. mSectionArray is built by getSections, which must
        // have run first.
        if (mSectionArray.length == 0) {
            return 0;
        }
        String initial = mSectionArray[sectionIndex];
        // In A to Z order "#" is the first group, and in the other order "?" is, so both start at
        // the top.
        if ((initial.equals("#") && SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) || 
                (initial.equals("?") && SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
            return 0;
        }
        // Scans the rows in display order for the first one in the requested section. "?" in A to
        // Z order matches the first initial above "Z", and "#" in the other order matches the
        // first initial below "A". If nothing matches, the result is 0.
        for (int i = 0; i < getCount(); i++) {
            String title = PinyinComparator.toCapitalizedPinyin(getItem(i).getDisplayName().
                    charAt(0)).substring(0, 1);
            if ((SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption && initial.equals("?") && 
                    title.compareTo("Z") > 0) || 
                    (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption && !initial.equals("?") && 
                    initial.equals(title)) 
                || (SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption && initial.equals("#") && 
                    title.compareTo("A") < 0) || 
                    (SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption && !initial.equals("#") && 
                    initial.equals(title))) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        MetaData metaData = getItem(position);
        String initial = PinyinComparator.toCapitalizedPinyin(metaData.getDisplayName().charAt(0))
            .substring(0, 1);
        if ((initial.compareTo("A") < 0 && SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) || 
                (initial.compareTo("Z") > 0 && SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
            return 0;
        } else if ((initial.compareTo("Z") > 0 && SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) || 
                (initial.compareTo("A") < 0 && SpaceApplication.FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
            return mSectionArray.length - 1;
        }
        for (int i = 0; i < mSectionArray.length; i++) {
            if (initial.equals(mSectionArray[i])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        // The set removes duplicates, so the array size below is the number of distinct header
        // keys.
        Set<String> sectionSet = new HashSet<>();
        for (int i = 0; i < getCount(); i++) {
            String initial = PinyinComparator.toCapitalizedPinyin(getItem(i).getDisplayName()
                .charAt(0)).substring(0, 1);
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
        // The keys are ordered by walking Constants.ALPHABET. In A to Z order slots fill from the
        // front; otherwise they fill from the back, which reverses the order. For example, if
        // ALPHABET lists "A" before "C", the result is [A, C] in A to Z order and [C, A]
        // otherwise.
        for (int i = 0; i < Constants.ALPHABET.length; i++) {
            if (sectionSet.contains(Constants.ALPHABET[i])) {
                if (SpaceApplication.FileSortOption.ALPHABET_A_TO_Z == mSortOption) {
                    mSectionArray[count++] = Constants.ALPHABET[i];
                } else {
                    mSectionArray[mSectionArray.length - 1 - count++] = Constants.ALPHABET[i];
                }
            }
        }
        return mSectionArray;
    }

    @Override
    public void checkSelectedSet() {
        boolean enableFavor = true;
        boolean enableRename = false;

        if (mSelectedFavoriteCount > 0 && mSelectedNotFavoriteCount > 0 && mCategoryId == 0) {
            enableFavor = false;
        }
        if (!mIsReverseSelection) {
            if (0 == mSelectedThumbnails.size()) {
                mContext.disableActionTabs();
                return;
            } else if (1 == mSelectedThumbnails.size()) {
                enableRename = true;
            }
        } else {
            // In reverse mode the set holds the rows left out. If all rows are left out, nothing
            // is selected; if total - 1 are left out, exactly one is. For example, with 10 rows
            // and 9 excluded, rename is turned on.
            final int total = getCount();
            if (total == mSelectedThumbnails.size()) {
                mContext.disableActionTabs();
                return;
            } else if (total - 1 == mSelectedThumbnails.size()) {
                enableRename = true;
            }
        }
        mContext.enableActionTabs(enableFavor, enableRename);
    }

    /**
     * Only swaps the array. Callers must call notifyDataSetChanged for the list and the empty
     * state to update.
     */
    public void setMetaDataArray(MetaData[] metaDataArray) {
        mDocumentMetaDataArray = metaDataArray;
    }

    /**
     * Lets the static menu listener dismiss the popup, since it holds no reference to this
     * adapter.
     */
    public PopupWindow getPopupWindow() {
        return mPopupWindowMenu;
    }

    /**
     * Static handler for overflow menu clicks. It reaches the adapter through the hosting activity
     * and takes the row at mPosition from it.
     */
    private static class OverflowOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * This is the adapter row position captured when the menu was opened. The position
         * argument of onItemClick instead picks the menu option.
         */
        private int mPosition;

        private OverflowOnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // The cast requires the clicked menu view's context to be the
            // DocumentCollectionActivity. The adapter is then fetched from that activity.
            DocumentCollectionActivity context = 
                (DocumentCollectionActivity) v.getContext();
            DocumentCollectionListViewAdapter adapter = 
                context.getCurrentAdapter();
            Animation fadeInAnimation = AnimationUtils.loadAnimation(
                    v.getContext(), android.R.anim.fade_in);
            // A 10 ms fade-in gives brief feedback on the tapped menu entry.
            fadeInAnimation.setDuration(10);
            v.startAnimation(fadeInAnimation);
            
            if (adapter != null && adapter.getPopupWindow() != null) {
                adapter.getPopupWindow().dismiss();
            }
            
            final SpaceFavoriteOpenHelper favoriteOpener = 
                SpaceFavoriteOpenHelper.getInstance(context);
            // The original filepath is captured here, so the rename callback can still find the
            // favorite entry stored under the old path.
            final MetaData metaData = adapter.getItem(mPosition);
            final String filepath = metaData.getFilepath();

            // The cases match the menu order by their actions: 0 renames, 1 toggles favorite, 2
            // shares, 3 deletes. Any other index does nothing.
            switch(position) {
                default:
                    break;
                case 0:
                    FileRenameDialogFragment fileRenameDialogFragment = 
                        new FileRenameDialogFragment();
                    fileRenameDialogFragment.setActivityParams(
                        new File(filepath, adapter.mIsForSpace), new FileRenameDialogFragment.FileChangeListener() {
                            @Override
                            public void onFileChanged(String newFilepath, String displayName) {
                                // The MetaData object is updated in place, so the row shows the
                                // new name and path the next time it is bound.
                                metaData.setFilepath(newFilepath);
                                metaData.setDisplayName(displayName);
                                // Move the favorite entry to the new path
                                if (favoriteOpener.checkIsFavoriteByFilepath(
                                        adapter.mDeviceId, filepath)) {
                                    favoriteOpener.deleteFavoriteByFilepath(
                                            adapter.mDeviceId, filepath);
                                    favoriteOpener.insertOrReplaceFavoriteByFilepath(
                                            adapter.mDeviceId, newFilepath);
                                }
                            }
                        }
                    );
                    fileRenameDialogFragment.show(
                            context.getFragmentManager(), 
                            "Dialog");
                    break;
                case 1:
                    // Toggles the favorite entry for this device and path. It then clears the
                    // activity's cached metadata and refreshes the pager, so the lists are rebuilt
                    // with the new favorite state.
                    if (!favoriteOpener.checkIsFavoriteByFilepath(
                            adapter.mDeviceId, filepath)) {
                        favoriteOpener.insertOrReplaceFavoriteByFilepath(
                                adapter.mDeviceId, filepath);
                    } else {
                        favoriteOpener.deleteFavoriteByFilepath(
                                adapter.mDeviceId, filepath);
                    }
                    context.setMetaDataArray(null);
                    context.refreshViewPagerAdapter();
                    break;
                case 2:
                    if (adapter.mIsForSpace) {
                        final ArrayList<com.fenvotec.space.android.fs.File> shareList = 
                            new ArrayList<>();
                        shareList.add(new com.fenvotec.space.android.fs.File(filepath, true));
                        FileHelper.shareFiles(context, shareList, null);
                    } else {
                        final ArrayList<android.net.Uri> localShareList = 
                            new ArrayList<>();

                        final Uri uri = Uri.fromFile(
                                new java.io.File(filepath)
                        );
                        localShareList.add(uri);

                        Utils.shareLocalFiles(context, "*/*", localShareList);
                    }
                    break;
                case 3:
                    FileDeleteDialogFragment deleteDialogFragment = 
                        new FileDeleteDialogFragment();
                    deleteDialogFragment.setActivityParams(
                            new FileDeleteDialogFragment.DeleteConfirmedListener() {
                        @Override
                        public void actionConfirmed(boolean confirmed) {
                            // Only on confirmation: the file, its media store entry and its
                            // favorite entry are removed, then the activity's data is reloaded as
                            // in the favorite case.
                            if (confirmed) {
                                SpaceFile file = new SpaceFile(filepath, adapter.mIsForSpace);
                                file.delete();
                                MediaStoreManager.removeEntryByFilepath(context, 
                                        filepath, adapter.mIsForSpace);
                                favoriteOpener.deleteFavoriteByFilepath(
                                    adapter.mDeviceId, filepath);
                                context.setMetaDataArray(null);
                                context.refreshViewPagerAdapter();
                            }
                        }
                    });
                    deleteDialogFragment.show(context.getFragmentManager(), 
                            "Dialog");
                    break;
                }
            }
    }
}
