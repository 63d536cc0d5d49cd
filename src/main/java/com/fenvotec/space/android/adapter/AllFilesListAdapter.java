/*
 * Binds an array of files to the rows of a folder browser inside AllFilesCollectionActivity, and
 * works as a SectionIndexer for fast scrolling by initial letter. Callers pass the folder contents
 * to setFileArray and then call notifyDataSetChanged. getView draws each row: an initial-letter
 * header, an icon, the date and size, and the selection or favorite state. Selection has a normal
 * mode and a reverse mode; in reverse mode mSelectedThumbnails holds the paths left out, not the
 * ones chosen. getSections fills mSectionArray, and getPositionForSection and
 * getSectionForPosition then read it, so getSections must run first. Overflow menu picks go to
 * OverflowOnItemClickListener, which posts work to the activity's handler and posts the UI refresh
 * to its main handler.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.media.MediaFile;
import android.net.Uri;
import android.text.TextUtils;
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

import com.fenvotec.space.android.AllFilesCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.MediaStoreMusicManager;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fragment.FileRenameDialogFragment;
import com.fenvotec.space.android.fragment.NewFolderDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AllFilesListAdapter extends AbstractSpaceListViewAdapter implements SectionIndexer {

    /**
     * Log tag passed to SpaceLog in getView.
     */
    private static final String TAG = AllFilesListAdapter.class.getSimpleName();
    /**
     * Compact holder for each item
     */
    private class ViewHolder {
        /**
         * Row views are looked up once and stored as the row's tag, so a recycled row skips
         * findViewById.
         */
        ImageView mImageViewOverflow;
        ImageView mImageViewThumbnail;
        RelativeLayout mRelativeLayoutContainer;
        TextView mTextViewFirstLine;
        TextView mTextViewHeader;
        TextView mTextViewSecondLine;
        View mViewLastItemPad;
    }

    /**
     * The owning activity supplies the folder action type, the selected paths, the current
     * fragment, both handlers and the action-tab controls.
     */
    private AllFilesCollectionActivity mContext;
    /**
     * The overflow popup currently showing, if any; it is replaced each time the overflow icon is
     * tapped, and the listener dismisses it through getPopupWindow.
     */
    private PopupWindow mPopupWindowMenu;
    /**
     * Section labels from the last getSections call; both index-mapping methods read this array
     * without rebuilding it.
     */
    private String[] mSectionArray;
    /**
     * Scratch icon resource id, overwritten for every row that getView binds.
     */
    private int mFileIconType;
    /**
     * Read from the activity. A value of 1 makes a tap on a file choose it and makes
     * checkSelectedSet return at once; a value of -1 lets taps choose only in selection mode.
     */
    private int mFolderActionType;
    /**
     * Backing data; null is treated as an empty list. Row headers compare each item with the one
     * before it, so the array order should match mSortOption.
     */
    private File[] mFileArray;
    /**
     * Set to true when fast scroll asks getPositionForSection for a position, cleared by
     * refreshViews, and readable or writable from outside.
     */
    private boolean mScrollHappened;
    /**
     * Favorites for music files are kept in this helper's "Favorites" playlist, not in the general
     * favorites store.
     */
    private SpacePlaylistOpenHelper mPlaylistOpenHelper;

    /**
     * Constructor
     *
     * @param context the Context which creates the Adapter
     */
    public AllFilesListAdapter(AllFilesCollectionActivity context) {
        super(context, -1, -1);
        mContext = context;
        mScrollHappened = false;
        mFolderActionType = mContext.getFolderActionType();
        // Starting from the activity's selected paths lets an existing selection survive when the
        // adapter is rebuilt.
        mSelectedThumbnails = mContext.getSelectedFilepaths();
        mPlaylistOpenHelper = SpacePlaylistOpenHelper.getInstance(mContext);
    }

    /**
     * Every call clears the path set. In reverse mode an empty set means every item is selected,
     * so both counters are seeded by checking each item in the favorites store; for example, 5
     * items with 2 favorites give 2 and 3.
     */
    public void setSelectionModeParams(boolean isSelectionMode, boolean isReverseSelection) {
        mIsSelectionMode = isSelectionMode;
        mIsReverseSelection = isReverseSelection;
        mFolderActionType = mContext.getFolderActionType();
        mSelectedThumbnails = new HashSet<String>();
        if(!isReverseSelection) {
            mSelectedFavoriteCount = 0;
            mSelectedNotFavoriteCount = 0;
        } else {
            mSelectedFavoriteCount = 0;
            mSelectedNotFavoriteCount = 0;
            int count = getCount();
            for(int i=0;i<count;i++) {
                String filepath = getItem(i).getAbsolutePath();
                if(mFavoriteOpenHelper.checkIsFavoriteByFilepath(mDeviceId, filepath)) {
                    mSelectedFavoriteCount++;
                } else {
                    mSelectedNotFavoriteCount++;
                }
            }
        }
    }

    @Override
    public void setSortOption(Context context) {
        // The option is read from the shared preference "allFilesSortOption"; headers and sections
        // appear only for the two alphabetical options.
        mSortOption = SharedPreferencesUtils.getSortOption(context, "allFilesSortOption");
    }

    @Override
    public void notifyDataSetChanged() {
        // After the rows are rebound, the current fragment refreshes its empty-state view, so this
        // method needs a current fragment to exist.
        super.notifyDataSetChanged();
        mContext.getCurrentFragment().updateEmptyState();
    }

    /**
     * Leaves selection with an empty set, clears the scroll flag and redraws every row.
     */
    public void refreshViews(boolean isSelectionMode) {
        mIsSelectionMode = isSelectionMode;
        mScrollHappened = false;
        mSelectedThumbnails = new HashSet<String>();
        notifyDataSetChanged();
    }

    /**
     * No redraw happens here; callers follow this with notifyDataSetChanged.
     */
    public void setFileArray(File[] fileArray) {
        mFileArray = fileArray;
    }

    @Override
    public int getCount() {
        return mFileArray != null ? mFileArray.length : 0;
    }

    @Override
    public File getItem(int position) {
        // Returns null only when no array is set; a position outside the array throws.
        return mFileArray != null ? mFileArray[position] : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) { // if it's not recycled, initialize from scratch
            viewHolder = new ViewHolder();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (convertView == null) { // if it's not recycled, initialize from scratch
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_allfiles_item, parent, false);
            viewHolder.mRelativeLayoutContainer = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutContainer);
            viewHolder.mImageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
            viewHolder.mImageViewOverflow = (ImageView) convertView.findViewById(R.id.imageViewOverflow);
            viewHolder.mTextViewHeader = (TextView) convertView.findViewById(R.id.textViewHeader);
            viewHolder.mTextViewFirstLine = (TextView) convertView.findViewById(R.id.textViewFirstLine);
            viewHolder.mTextViewSecondLine = (TextView) convertView.findViewById(R.id.textViewSecondLine);
            viewHolder.mViewLastItemPad = convertView.findViewById(R.id.viewLastItemPad);
            convertView.setTag(viewHolder);
        }
        // Only the last row shows the bottom pad. A recycled row keeps its old visibility, so it
        // is switched in both directions, and only when it differs.
        if (position == getCount() - 1 && viewHolder.mViewLastItemPad.getVisibility() == View.GONE) {
            viewHolder.mViewLastItemPad.setVisibility(View.VISIBLE);
        } else if (position < getCount() - 1 && viewHolder.mViewLastItemPad.getVisibility() == View.VISIBLE) {
            viewHolder.mViewLastItemPad.setVisibility(View.GONE);
        }

        // The previous item's initial decides whether this row starts a new letter header; row 0
        // has no previous item.
        File prevMetaData = null;
        if (position != 0) {
            prevMetaData = getItem(position - 1);
        }
        final File metaData = getItem(position);
        if (metaData != null) {
            final String filepath = metaData.getAbsolutePath();
            // One music metadata lookup per row picks which store holds this file's favorite
            // state.
            final MetaData musicMetaData = MediaStoreMusicManager.loadSingleMetaDataByFilepath(mContext, filepath, mIsForSpace);
            boolean isFavoriteTmp;
            // media type 2 is music; music favorites are kept in the "Favorites" playlist
            if(musicMetaData != null && 2 == musicMetaData.getMediaType()) {
                isFavoriteTmp = mPlaylistOpenHelper.checkAlreadyExists(mDeviceId, "Favorites", filepath);
            } else {
                isFavoriteTmp = mFavoriteOpenHelper.checkIsFavoriteByFilepath(mDeviceId, filepath);
            }
            final boolean isFavorite = isFavoriteTmp;
            // A row shows as checked when its membership in the set differs from the reverse flag.
            // For example, in reverse mode a path missing from the set is checked.
            if (mIsSelectionMode) {
                if ((!mIsReverseSelection && mSelectedThumbnails.contains(filepath))
                        || (mIsReverseSelection && !mSelectedThumbnails.contains(filepath))) { // checked
                    viewHolder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                    viewHolder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                    viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
                } else { // not checked
                    viewHolder.mRelativeLayoutContainer.setBackground(null);
                    viewHolder.mImageViewOverflow.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.mRelativeLayoutContainer.setBackground(null);
                viewHolder.mImageViewOverflow.setImageResource(R.drawable.overflow_icon_gray);
                viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
            }

            // The initial is the first letter of the name's first character after PinyinComparator
            // capitalizes it, so Chinese names group by their pinyin letter.
            String titleInitial = PinyinComparator.toCapitalizedPinyin(metaData.getName().charAt(0)).substring(0, 1);
            String prevInitial = prevMetaData == null ? null
                    : PinyinComparator.toCapitalizedPinyin(prevMetaData.getName().charAt(0)).substring(0, 1);
            String initial = checkHasHeader(prevInitial, titleInitial);
            if (initial != null) {
                viewHolder.mTextViewHeader.setVisibility(View.VISIBLE);
                viewHolder.mTextViewHeader.setText(initial);
            } else {
                viewHolder.mTextViewHeader.setVisibility(View.GONE);
            }

            // The listeners below update this holder directly, so a tap changes the row without a
            // full rebind.
            final ViewHolder holder = viewHolder;
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps choose the item in selection mode when the folder action is -1, and
                    // choose files (not folders) when the folder action is 1. Otherwise a tap
                    // opens the folder in a new fragment or opens the file.
                    if ((mIsSelectionMode && mFolderActionType == -1)
                            || (mFolderActionType == 1 && !metaData.isDirectory())) { // choose
                        // The checked test is the inverse of the one used for drawing.
                        // selectedItemAction and deselectItemAction update the path set and the
                        // favorite counters.
                        if ((!mIsReverseSelection && !mSelectedThumbnails.contains(filepath))
                                || (mIsReverseSelection && mSelectedThumbnails.contains(filepath))) { // not checked
                            holder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                            holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                            holder.mImageViewOverflow.setVisibility(View.VISIBLE);
                            AllFilesListAdapter.this.selectedItemAction(filepath, isFavorite);
                        } else { // checked, need to remove it from the set
                            holder.mRelativeLayoutContainer.setBackground(null);
                            holder.mImageViewOverflow.setVisibility(View.INVISIBLE);
                            AllFilesListAdapter.this.deselectItemAction(filepath, isFavorite);
                        }
                    } else {
                        if (metaData.isDirectory()) {
                            mContext.updateFrameLayoutWithNewFragment(metaData);
                        } else {
                            // The MIME type comes from the lowercased path. Files whose type is
                            // empty or not video are added to the recent list before opening.
                            String mimetype = MediaFile.getMimeTypeForFile(filepath.toLowerCase(Locale.US));
                            if (TextUtils.isEmpty(mimetype) || !mimetype.toLowerCase(Locale.US).startsWith("video")) {
                                mRecentOpenHelper.addToRecentList(mDeviceId, MediaStoreManager.getMetaDataByFilepath(mContext, filepath, mIsForSpace), new Date());
                            }
                            Utils.openFile(mContext, metaData.getAbsolutePath(), mimetype, mIsForSpace);
                        }
                    }
                }
            };
            viewHolder.mRelativeLayoutContainer.setOnClickListener(onClickListener);
            viewHolder.mImageViewOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside selection mode this builds a new popup and dismisses any earlier
                    // one, so only one menu shows. The listener acts on the tapped position, so
                    // the option order must match its cases 0–4.
                    if (!mIsSelectionMode) {
                        if (mPopupWindowMenu != null && mPopupWindowMenu.isShowing()) {
                            mPopupWindowMenu.dismiss();
                        }
                        List<String> options = Utils.getDocumentOverflowOptions(mContext, !isFavorite);
                        if (metaData.isDirectory()) {
                            // Only folders get the extra New Folder entry, appended last, which
                            // the listener handles as position 4.
                            options.add(mContext.getString(R.string.action_new_folder));
                        }
                        mPopupWindowMenu = Utils.popupWindowMenu(mContext, options, new AllFilesListAdapter.OverflowOnItemClickListener(metaData));
                        mPopupWindowMenu.showAsDropDown(v, -5, 0);
                    } else { // selection mode
                        if ((!mIsReverseSelection && !mSelectedThumbnails.contains(filepath))
                                || (mIsReverseSelection && mSelectedThumbnails.contains(filepath))) { // not checked
                            holder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                            holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                            AllFilesListAdapter.this.selectedItemAction(filepath, isFavorite);
                        } else { // checked, get rid of it from the set
                            holder.mRelativeLayoutContainer.setBackground(null);
                            holder.mImageViewOverflow.setVisibility(View.INVISIBLE);
                            AllFilesListAdapter.this.deselectItemAction(filepath, isFavorite);
                        }
                    }
                }
            });

            // Folders always get the folder icon; for files the icon depends on the file type and
            // on whether it is a favorite.
            mFileIconType = 0;
            if (metaData.isDirectory()) {
                mFileIconType = R.drawable.folder_icon;
            } else {
                mFileIconType = Utils.getImageResourceIdByFileType(filepath, isFavorite);
            }
            viewHolder.mImageViewThumbnail.setImageResource(mFileIconType);

            viewHolder.mTextViewFirstLine.setText(metaData.getName());
            SpaceLog.d(TAG, "last modified: " + metaData.lastModified());
            StringBuilder sb = new StringBuilder();
            // The second line is the formatted modification date; files also get "; Size: " and
            // their size, while folders show the date alone.
            sb.append(Utils.getDateFormat(mContext).format(new Date(metaData.lastModified())));
            if (!metaData.isDirectory()) {
                sb.append("; Size: ").append(Utils.getFileSizeString(mContext, metaData));
            }
            viewHolder.mTextViewSecondLine.setText(sb.toString());
        }

        return convertView;
    }

    // Returns null if not qualified to have header
    private String checkHasHeader(String prevInitial, String titleInitial) {
        // Only the alphabetical sorts get headers. The first row always gets one: "#" below A, "?"
        // above Z, otherwise its letter. Later rows get a header only when the initial changes. A
        // letter always gets its own header; "?" appears once in A→Z when crossing from Z or lower
        // to above Z, and "#" appears once in Z→A when crossing from A or higher to below A. For
        // example, A→Z with prev "B" and current "C" gives "C"; two different initials both above
        // Z give null.
        String initial = null;
        if (mSortOption == SpaceApplication.FileSortOption.ALPHABET_A_TO_Z
                || mSortOption == SpaceApplication.FileSortOption.ALPHABET_Z_TO_A) {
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
                        if (titleInitial.compareTo("A") >= 0
                                && titleInitial.compareTo("Z") <= 0) {
                            initial = titleInitial;
                        } else if (prevInitial.compareTo("Z") <= 0
                                && titleInitial.compareTo("Z") > 0) {
                            initial = "?";
                        }
                    } else {
                        if (titleInitial.compareTo("A") >= 0
                                && titleInitial.compareTo("Z") <= 0) {
                            initial = titleInitial;
                        } else if (prevInitial.compareTo("A") >= 0
                                && titleInitial.compareTo("A") < 0) {
                            initial = "#";
                        }
                    }
                }
            }
        }
        return initial;
    }

    @Override
    public Object[] getSections() {
        if (mFileArray == null) {
            mSectionArray = null;
            return mSectionArray;
        }
        // Each item is bucketed into its letter, "#" or "?", and the set removes duplicates. The
        // result is sized to the set and filled in Constants.ALPHABET order, or in reverse order
        // for Z→A. For example, initials A, B and 1 give the set {A, B, #}.
        switch (mSortOption) {
            case ALPHABET_A_TO_Z:
                Set<String> sectionSet = new HashSet<String>();
                for (int i = 0; i < mFileArray.length; i++) {
                    String title = PinyinComparator.toCapitalizedPinyin(mFileArray[i].getName().charAt(0)).substring(0, 1);
                    if (title.compareTo("A") < 0) {
                        sectionSet.add("#");
                    } else if (title.compareTo("Z") > 0) {
                        sectionSet.add("?");
                    } else {
                        sectionSet.add(title);
                    }
                }
                mSectionArray = new String[sectionSet.size()];

                int count = 0;
                for (int i = 0; i < Constants.ALPHABET.length; i++) {
                    if (sectionSet.contains(Constants.ALPHABET[i])) {
                        mSectionArray[count++] = Constants.ALPHABET[i];
                    }
                }
                break;
            case ALPHABET_Z_TO_A:
                sectionSet = new HashSet<String>();
                for (int i = 0; i < mFileArray.length; i++) {
                    String title = PinyinComparator.toCapitalizedPinyin(mFileArray[i].getName().charAt(0)).substring(0, 1);
                    if (title.compareTo("Z") > 0) {
                        sectionSet.add("?");
                    } else if (title.compareTo("A") < 0) {
                        sectionSet.add("#");
                    } else {
                        sectionSet.add(title);
                    }
                }
                mSectionArray = new String[sectionSet.size()];

                count = 0;
                for (int i = Constants.ALPHABET.length - 1; i > -1; i--) {
                    if (sectionSet.contains(Constants.ALPHABET[i])) {
                        mSectionArray[count++] = Constants.ALPHABET[i];
                    }
                }
                break;
            // Sorts that are not alphabetical have no sections, so fast scroll gets null.
            default:
                mSectionArray = null;
        }
        return mSectionArray;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int position = 0;
        // Raising the flag here records that the user moved by fast scroll.
        mScrollHappened = true;

        // With no sections, every index maps to the top of the list.
        if (mSectionArray == null || mSectionArray.length == 0) return position;

        String initial = mSectionArray[sectionIndex];

        switch (mSortOption) {
            case ALPHABET_A_TO_Z:
                // In A→Z, "#" maps to position 0, the top, without scanning.
                if (initial.equals("#")) return 0;
                // This is a linear scan for the first item whose bucket matches; if none matches,
                // the position stays 0. For example, sections ["A", "C"] with index 1 return the
                // first item starting with C.
                for (int i = 0; i < mFileArray.length; i++) {
                    String title = PinyinComparator.toCapitalizedPinyin(mFileArray[i].getName().charAt(0)).substring(0, 1);
                    if (initial.equals("?") && title.compareTo("Z") > 0
                            || !initial.equals("?") && initial.equals(title)) {
                        position = i;
                        break;
                    }
                }
                break;
            case ALPHABET_Z_TO_A:
                // In Z→A the roles swap: "?" maps to the top, and "#" matches the first initial
                // below A.
                if (initial.equals("?")) return 0;
                for (int i = 0; i < mFileArray.length; i++) {
                    String title = PinyinComparator.toCapitalizedPinyin(mFileArray[i].getName().charAt(0)).substring(0, 1);
                    if (initial.equals("#") && title.compareTo("A") < 0
                            || !initial.equals("#") && initial.equals(title)) {
                        position = i;
                        break;
                    }
                }
                break;
            default:
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The item's initial is mapped back to an index in mSectionArray from the last getSections
        // call. In A→Z, initials below A map to 0 and initials above Z map to the last index; Z→A
        // reverses this. Letters are found by linear search, so with sections ["A", "C"] an
        // initial C gives 1, and any other case gives 0.
        int sectionId = 0;
        String initial = PinyinComparator.toCapitalizedPinyin(mFileArray[position].getName().charAt(0)).substring(0, 1);
        switch (mSortOption) {
            case ALPHABET_A_TO_Z:
                if (initial.compareTo("A") < 0) {
                    sectionId = 0;
                } else if (initial.compareTo("Z") > 0) {
                    sectionId = mSectionArray.length - 1;
                } else {
                    for (int i = 0; i < mSectionArray.length; i++) {
                        if (initial.equals(mSectionArray[i])) {
                            sectionId = i;
                            break;
                        }
                    }
                }
                break;
            case ALPHABET_Z_TO_A:
                if (initial.compareTo("Z") > 0) {
                    sectionId = 0;
                } else if (initial.compareTo("A") < 0) {
                    sectionId = mSectionArray.length - 1;
                } else {
                    for (int i = 0; i < mSectionArray.length; i++) {
                        if (initial.equals(mSectionArray[i])) {
                            sectionId = i;
                            break;
                        }
                    }
                }
                break;
            default:
        }
        return sectionId;
    }

    public void setScrollHappened(boolean scrollHappened) {
        mScrollHappened = scrollHappened;
    }

    /**
     * OverflowOnItemClickListener uses this to dismiss the menu after a pick.
     */
    public PopupWindow getPopupWindow() {
        return mPopupWindowMenu;
    }

    public boolean getScrollHappened() {
        return mScrollHappened;
    }

    /**
     * Returns the owning activity with its specific type, not a plain Context.
     */
    public AllFilesCollectionActivity getContext() {
        return mContext;
    }

    @Override
    public void checkSelectedSet() {
        // Picking files for a folder action (type 1) does not drive the action tabs.
        if(mFolderActionType == 1) return;
        // In reverse mode, the effective selection is every current item whose path is not in the
        // set.
        Set<String> selectedThumbnails = mSelectedThumbnails;
        boolean enableFavor = true;
        boolean enableRename = false;
        if(mIsReverseSelection) {
            selectedThumbnails = new HashSet<String>();
            int total = getCount();
            String filepath;
            for(int i=0;i<total;i++) {
                filepath = getItem(i).getAbsolutePath();
                if(!mSelectedThumbnails.contains(filepath)) {
                    selectedThumbnails.add(filepath);
                }
            }
        }
        // Favorite is disabled when the selection mixes favorites with non-favorites, or when
        // Utils finds a folder in it.
        if((mSelectedFavoriteCount > 0 && (mSelectedNotFavoriteCount > 0))
                || Utils.checkIfContainsFolder(mIsForSpace, mDeviceId, selectedThumbnails)) {
            enableFavor = false;
        }
        // Rename needs exactly one selected item. In reverse mode this is counted from what is
        // left out: with 10 items, 10 left out means none is selected, and 9 left out means one is
        // selected.
        if(!mIsReverseSelection) {
            if (mSelectedThumbnails.size() == 0) {
                mContext.disableActionTabs();
                return;
            } else if (1 == mSelectedThumbnails.size()) {
                enableRename = true;
            }
        } else {
            int total = getCount();
            if(total == mSelectedThumbnails.size()) { // none selected
                mContext.disableActionTabs();
                return;
            } else if(total-1 == mSelectedThumbnails.size()) {
                enableRename = true;
            }
        }
        mContext.enableActionTabs(enableFavor, enableRename);
    }

    /**
     * Class to handle items click action from the overflow popup menu
     */
    private static class OverflowOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The file the overflow menu was opened for. The listener is static and finds the activity
         * and adapter through the clicked view, so it holds no adapter reference.
         */
        private File mFile;
        private OverflowOnItemClickListener(File file) {
            mFile = file;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The cast requires the popup's list rows to be created with the activity as their
            // context.
            final AllFilesCollectionActivity context = (AllFilesCollectionActivity) view.getContext();
            final AllFilesListAdapter adapter = context.getCurrentFragment().getAllFilesListAdapter();
            // A 10 ms fade on the tapped entry gives touch feedback before the popup is dismissed.
            Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            fadeInAnimation.setDuration(10);
            view.startAnimation(fadeInAnimation);
            if(adapter != null && adapter.getPopupWindow() != null) {
                adapter.getPopupWindow().dismiss();
            }
            final String filepath = mFile.getAbsolutePath();
            // Positions follow the order of the options list that getView built.
            switch (position) {
                case 0: { // rename
                    FileRenameDialogFragment fragment = new FileRenameDialogFragment();
                    FileRenameDialogFragment.FileChangeListener fileChangeListener  = new FileRenameDialogFragment.FileChangeListener() {
                        @Override
                        public void onFileChanged(String newFilepath, String newDisplayName) {
                            // After a rename, the overhead bar is reset and the current folder is
                            // reloaded, so the row shows the new name.
                            context.setOverheadControlBar(false, context.getString(R.string.all_files));
                            File currentFolder = context.getCurrentFragment().getCurrentFolder();
                            context.updateFrameLayoutWithNewFragment(currentFolder);
                        }
                    };
                    fragment.setActivityParams(mFile, fileChangeListener);
                    fragment.show(context.getFragmentManager(), "Dialog");
                    break;
                }
                case 1: { // Favorite
                    // The progress bar is shown at once. The toggle runs on the activity's
                    // handler, and the hide-and-rebind step is posted to the main handler after
                    // it.
                    context.setProgressBarVisible(true);
                    context.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            SpaceFile file = new SpaceFile(filepath, adapter.mIsForSpace);
                            if(file.isDirectory()) {
                                // Folders go through Utils.favorFile. Music files toggle their
                                // entry in the "Favorites" playlist, and other files toggle in the
                                // general favorites store, matching the store that getView reads.
                                Utils.favorFile(context, adapter.mIsForSpace, adapter.mDeviceId, filepath);
                            } else {
                                MetaData musicMetaData = MediaStoreMusicManager.loadSingleMetaDataByFilepath(context, filepath, adapter.mIsForSpace);
                                if(musicMetaData != null && 2 == musicMetaData.getMediaType()) {
                                    SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(context);
                                    playlistOpenHelper.toggleExistenceInPlaylist(
                                            adapter.mDeviceId,
                                            "Favorites",
                                            filepath);
                                } else {
                                    Utils.toggleFavoriteFile(context, adapter.mIsForSpace, adapter.mDeviceId, filepath);
                                }
                            }
                            context.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    context.setProgressBarVisible(false);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    break;
                }
                case 2: { // Share
                    context.setProgressBarVisible(true);
                    context.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(adapter.mIsForSpace) {
                                final ArrayList<File> files = new ArrayList<File>();
                                Utils.getAllFilesInFolder(mFile, files);
                                context.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        context.setProgressBarVisible(false);
                                        FileHelper.shareFiles(context, files, null);
                                    }
                                });
                            } else {
                                final ArrayList<Uri> files = new ArrayList<Uri>();
                                Utils.getAllUrisInFolder(mFile, files);
                                context.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        context.setProgressBarVisible(false);
                                        Utils.shareLocalFiles(context, "*/*", files);
                                    }
                                });
                            }
                        }
                    });
                    break;
                }
                case 3: { // Delete
                    FileDeleteDialogFragment deleteDialogFragment = new FileDeleteDialogFragment();
                    deleteDialogFragment.setActivityParams(new FileDeleteDialogFragment.DeleteConfirmedListener() {
                        @Override
                        public void actionConfirmed(boolean confirmed) {
                            // Nothing happens unless the dialog reports confirmation. The folder
                            // is reloaded only after deleteFile returns, because the refresh is
                            // posted from inside the delete runnable.
                            if(confirmed) {
                                context.setProgressBarVisible(true);

                                context.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.deleteFile(context, adapter.mIsForSpace, adapter.mDeviceId, filepath);
                                        context.getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                context.setProgressBarVisible(false);
                                                File currentFolder = context.getCurrentFragment().getCurrentFolder();
                                                context.updateFrameLayoutWithNewFragment(currentFolder);
                                                context.setOverheadControlBar(false, context.getString(R.string.all_files));
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                    deleteDialogFragment.show(context.getFragmentManager(), "Dialog");
                    break;
                }
                case 4: { // New Folder
                    NewFolderDialogFragment newFolderFragment = new NewFolderDialogFragment();
                    newFolderFragment.setActivityParams(mFile, new NewFolderDialogFragment.NewFolderCreatedListener() {
                        @Override
                        public void onNewFolderCreated(String newFolderPath) {
                            // The listing for mFile, the folder the menu was opened on, is shown
                            // again, so the new subfolder appears.
                            context.updateFrameLayoutWithNewFragment(mFile);
                        }
                    });
                    newFolderFragment.show(context.getFragmentManager(), "Dialog");
                    break;
                }
            }
        }
    }
}
