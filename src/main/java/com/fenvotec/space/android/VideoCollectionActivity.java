/*
 * Screen that lists the device's videos on tabbed grid pages and lets the user select videos to
 * delete, share, rename or mark as favorites. Video metadata is read from the media store into a
 * static array, sorted by the saved sort option, and a favorites subset is built from the same
 * objects; the pages read both through getters. Slow work is posted to mHandler, and view updates
 * are posted back through mMainHandler. Each action looks up the current page's fragment and
 * adapter, resolves the selection (plain or reversed), acts on each path and then refreshes the
 * pager adapter.
 */
package com.fenvotec.space.android;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.VideoCollectionGridViewAdapter;
import com.fenvotec.space.android.adapter.VideoCollectionPagerAdapter;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fragment.FileRenameDialogFragment;
import com.fenvotec.space.android.fragment.SortMenuDialogFragment;
import com.fenvotec.space.android.fragment.VideoCollectionFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.DateComparator;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SizeComparator;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.utility.ViewServer;
import com.fenvotec.space.android.view.SlidingTabLayout;
import com.fenvotec.space.android.view.StoppableViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Acts as the delete dialog's listener: onClickDeleteAction hands this activity to the dialog, and
 * actionConfirmed does the deletion once the user answers.
 */
public class VideoCollectionActivity extends AbstractSpaceActivity implements FileDeleteDialogFragment.DeleteConfirmedListener {

    /**
     * Serves both as the log tag and as the name of the timed analytics event that opens in
     * onCreate and ends in onDestroy.
     */
    private static final String TAG = VideoCollectionActivity.class.getSimpleName();

    /**
     * Kept in a field so the static menu listener can dismiss the same popup after an item is
     * tapped.
     */
    private PopupWindow mPopupWindowMenu;
    /**
     * Maps a category (page) id to a saved grid position, with x holding the first visible item
     * index and y its top offset, as written by setGridViewPosition.
     */
    private SparseArray<Point> mCategoryLocationRecorder;
    /**
     * Static, so it is shared by every instance of this activity; onCreate nulls it so that each
     * new screen reloads from the media store.
     */
    private static MetaData[] mMetaDataArray;
    /**
     * Holds the same MetaData objects as mMetaDataArray, so a change made through one array is
     * seen in the other.
     */
    private static MetaData[] mFavoriteMetaDataArray;
    private VideoCollectionPagerAdapter mViewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(8);
        setContentView(R.layout.activity_video_collection);

        // Paired with removeWindow in onDestroy.
        ViewServer.get(this).addWindow(this);
        // The true argument starts a timed event; endTimedEvent in onDestroy closes it.
        FlurryAgent.logEvent(TAG, true);

        // Forces loadVideoMetaData to query the media store again instead of reusing an array left
        // over from a previous instance.
        mMetaDataArray = null;
        // The theme color is set before any of the views below are tinted with it.
        mThemeColor = getResources().getColor(R.color.green);

        mImageViewMainIcon = (ImageView) findViewById(R.id.imageViewMainIcon);
        mImageViewVerticalBar = (ImageView) findViewById(R.id.imageViewVerticalBar);
        mImageViewDropdownIndicator = (ImageView) findViewById(R.id.imageViewDropdownIndicator);
        mTextViewMainTitle = (TextView) findViewById(R.id.textViewMainTitle);
        updateTitleText(getResources().getString(R.string.videos));
        mImageViewOverflow = (ImageView) findViewById(R.id.imageViewOverflow);
        mImageViewOverflow.setColorFilter(mThemeColor);
        mImageViewDeleteIcon = (ImageView) findViewById(R.id.imageViewDeleteIcon);
        mImageViewFavorIcon = (ImageView) findViewById(R.id.imageViewFavorIcon);
        mImageViewRenameIcon = (ImageView) findViewById(R.id.imageViewRenameIcon);
        mImageViewShareIcon = (ImageView) findViewById(R.id.imageViewShareIcon);

        mViewPager = (StoppableViewPager) findViewById(R.id.viewpager);
        // The pager adapter gets this activity, so its pages can call back into the getters and
        // load methods here.
        mViewPagerAdapter = new VideoCollectionPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mViewPagerAdapter);

        // Initial scroll position for each category
        mCategoryLocationRecorder = new SparseArray<Point>(mViewPagerAdapter.getCount());
        // The keys are put out of numeric order, which does no harm because SparseArray keeps its
        // keys sorted; the initial capacity comes from the adapter's page count.
        mCategoryLocationRecorder.put(0, new Point(0, 0));
        mCategoryLocationRecorder.put(4, new Point(0, 0));
        mCategoryLocationRecorder.put(1, new Point(0, 0));
        mCategoryLocationRecorder.put(5, new Point(0, 0));
        mCategoryLocationRecorder.put(2, new Point(0, 0));
        mCategoryLocationRecorder.put(3, new Point(0, 0));

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(mThemeColor);
        // The tab strip is bound to the pager only after the pager has its adapter, so the tabs
        // can be built from the adapter's pages.
        mSlidingTabLayout.setViewPager(mViewPager);
        // Passes the inherited selection flag as it stands when the screen is created.
        mSlidingTabLayout.setIsSelectionMode(mIsSelectionMode);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending thumbnail loads under this tag, so that images are not delivered to
        // grids the user no longer sees.
        Picasso.with(this).cancelTag("picassoTagVideoThumbnail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addWindow call made in onCreate.
        ViewServer.get(this).removeWindow(this);
        FlurryAgent.endTimedEvent(TAG);
    }

    /**
     * Work runs on mHandler, so callers get no result directly and must read getMetaDataArray
     * afterward. The media store is queried at most once while the static array stays non-null;
     * after that, later calls only re-sort it when the saved option changes.
     */
    public void loadVideoMetaData() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mMetaDataArray == null) {
                    // The query is scoped by the saved directory choice, the device id and the
                    // space flag.
                    int directory = SharedPreferencesUtils.getSelectedDirectory(VideoCollectionActivity.this);
                    mMetaDataArray = MediaStoreManager.processMovieMetaData(VideoCollectionActivity.this, directory, mDeviceId, mIsForSpace);
                    // Clearing the applied option here is what makes the comparison below differ
                    // after a reload.
                    mFileSortOption = null;
                }

                SpaceApplication.FileSortOption fileSortOption = SharedPreferencesUtils.getSortOption(
                                                                 VideoCollectionActivity.this, "videosSortOption");
                // Sorting happens only when the saved option differs from the one last applied; a
                // reload clears the applied option, so a freshly reloaded array is always sorted.
                if ((mMetaDataArray != null) && (fileSortOption != mFileSortOption)) {
                    mFileSortOption = fileSortOption;
                    // Both size options share one comparator, as do both date options; any other
                    // option, including name order, falls back to the pinyin comparator.
                    switch (mFileSortOption) {
                        case SIZE_LARGE_TO_SMALL:
                        case SIZE_SMALL_TO_LARGE:
                            Arrays.sort(mMetaDataArray, new SizeComparator());
                            break;
                        case DATE_MODIFIED_NEW_TO_OLD:
                        case DATE_MODIFIED_OLD_TO_NEW:
                            Arrays.sort(mMetaDataArray, new DateComparator());
                            break;
                        default:
                            Arrays.sort(mMetaDataArray, new PinyinComparator());
                            break;
                    }
                }
            }
        };
        // The caller is not told when the sort finishes; this only queues the work.
        mHandler.post(runnable);
    }

    /**
     * Marks each loaded entry as favorite or not and rebuilds the favorites array from those same
     * objects. It runs on mHandler and reads mMetaDataArray directly, so it relies on
     * loadVideoMetaData having filled the array first.
     */
    public void checkIfFavorite() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SpaceFavoriteOpenHelper spaceFavoriteOpenHelper = SpaceFavoriteOpenHelper.getInstance(VideoCollectionActivity.this);
                List<MetaData> favoriteList = new ArrayList<MetaData>();

                // Each entry costs one favorites lookup keyed by device id and file path, so 200
                // videos mean 200 lookups.
                for (int i = 0; i < mMetaDataArray.length; i++) {
                    if (spaceFavoriteOpenHelper.checkIsFavoriteByFilepath(mDeviceId, mMetaDataArray[i].getFilepath())) {
                        mMetaDataArray[i].setIsFavorite(true);
                        favoriteList.add(mMetaDataArray[i]);
                    } else
                        mMetaDataArray[i].setIsFavorite(false);
                }
                // The favorites array is replaced as a whole, so readers see either the old array
                // or the new one.
                mFavoriteMetaDataArray = favoriteList.toArray(new MetaData[favoriteList.size()]);
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Called by a page as it scrolls; a later call for the same category overwrites the earlier
     * point.
     */
    public void setGridViewPosition(int categoryID, int firstVisibleItemPosition, int top) {
        mCategoryLocationRecorder.put(categoryID, new Point(firstVisibleItemPosition, top));
    }

    /**
     * Can return null before the first load, and again after a delete has cleared the array.
     */
    public MetaData[] getMetaDataArray() {
        return mMetaDataArray;
    }

    public MetaData[] getFavoriteMetaDataArray() {
        return mFavoriteMetaDataArray;
    }

    /**
     * Selects every item on the current page. The progress bar shows at once, and the adapter
     * changes wait until the work posted to mHandler reposts them.
     */
    @Override
    public void selectAllThumbnails() {
        final VideoCollectionFragment currentFragment = (VideoCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        currentFragment.setProgressBarVisibility(true);
        final VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
        Runnable selectAllRunnable = new Runnable() {
            @Override
            public void run() {
                // Selection state, adapter refresh and views are touched on the main thread, as
                // the list reads them while it draws, hence the second post.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setSelectionModeParams(mIsSelectionMode, true);
                        adapter.setDoNotUpdateThumbnails(true);
                        adapter.notifyDataSetChanged();
                        adapter.checkSelectedSet();
                        // With every item selected, the adapter count is the selection count, so
                        // for 37 videos the title reads 37.
                        updateTitleText(Integer.toString(adapter.getCount()));
                        currentFragment.setProgressBarVisibility(false);
                    }
                });
            }
        };
        mHandler.post(selectAllRunnable);
    }

    /**
     * Runs synchronously on the calling thread, unlike selectAllThumbnails, and resets the title
     * count to zero.
     */
    @Override
    public void deselectAllThumbnails() {
        VideoCollectionFragment currentFragment = (VideoCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
        adapter.setSelectionModeParams(mIsSelectionMode, false);
        // Each selection change in this class sets this adapter flag before calling
        // notifyDataSetChanged.
        adapter.setDoNotUpdateThumbnails(true);
        adapter.notifyDataSetChanged();
        // The action tabs are switched off because no item remains selected for them to act on.
        disableActionTabs();
        updateTitleText("0");
    }

    /**
     * Nothing is shown while the current page has no adapter yet. The option order here fixes the
     * positions the menu listener switches on: 0 for select, 1 for sort.
     */
    public void onClickOverflowMenu(View anchor) {
        VideoCollectionFragment currentFragment = (VideoCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
        if (adapter != null) {
            List<String> optionList = new ArrayList<String>();
            optionList.add(getResources().getString(R.string.select));
            optionList.add(getResources().getString(R.string.sort));
            mPopupWindowMenu = Utils.popupWindowMenu(this, optionList, new OverflowMenuOnItemClickListener());
            // The x offset of -5 shifts the popup slightly left of the anchor.
            mPopupWindowMenu.showAsDropDown(anchor, -5, 0);
        }
    }

    /**
     * Back first leaves selection mode if it is on, and only closes the screen when selection mode
     * is already off.
     */
    public void onClickBackToMain(View v) {
        if (mIsSelectionMode) {
            setOverheadControlBar(false, getString(R.string.videos));
            VideoCollectionFragment currentFragment = (VideoCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
            VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
            if (adapter != null) {
                adapter.setDoNotUpdateThumbnails(true);
                // Called after setOverheadControlBar, so the adapter gets whatever selection flag
                // that call left behind.
                adapter.setSelectionModeParams(mIsSelectionMode, false);
                adapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    /**
     * Deletes the resolved selection from storage, from the media store, from favorites and from
     * recents. An unsuccessful answer does nothing.
     */
    @Override
    public void actionConfirmed(boolean isSuccessful) {
        if (isSuccessful) {
            final int categoryId = mViewPager.getCurrentItem();
            VideoCollectionFragment currentFragment = (VideoCollectionFragment) mViewPagerAdapter
                    .getItem(categoryId);
            final VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
            currentFragment.setProgressBarVisibility(true);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    SpaceFavoriteOpenHelper spaceFavoriteOpenHelper =
                            SpaceFavoriteOpenHelper.getInstance(getApplicationContext());
                    SpaceRecentOpenHelper spaceRecentOpenHelper =
                            SpaceRecentOpenHelper.getInstance(getApplicationContext());

                    // With reverse selection the set holds the items left out, so the loop below
                    // deletes every adapter item whose path is not in it. For example, 10 items
                    // with 3 in the set means 7 deletions.
                    Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
                    if (!adapter.getIsReverseSelection()) {
                        for (String filepath : selectedThumbnails) {
                            // The space flag picks which storage the SpaceFile deletes from, the
                            // same flag used for the media store removal just below.
                            SpaceFile deleteFile = new SpaceFile(filepath, mIsForSpace);
                            deleteFile.delete();
                            MediaStoreManager.removeEntryByFilepath(getApplicationContext(), filepath, mIsForSpace);
                            spaceFavoriteOpenHelper.deleteFavoriteByFilepath(mDeviceId, filepath);
                            spaceRecentOpenHelper.deleteWithPath(mDeviceId, filepath);
                        }
                    } else {
                        int numOfPics = adapter.getCount();
                        for (int i = 0; i < numOfPics; i++) {
                            String filepath = adapter.getItem(i).getFilepath();
                            if (!selectedThumbnails.contains(filepath)) {
                                SpaceFile deleteFile = new SpaceFile(filepath, mIsForSpace);
                                deleteFile.delete();
                                MediaStoreManager.removeEntryByFilepath(getApplicationContext(), filepath, mIsForSpace);
                                spaceFavoriteOpenHelper.deleteFavoriteByFilepath(mDeviceId, filepath);
                                spaceRecentOpenHelper.deleteWithPath(mDeviceId, filepath);
                            }
                        }
                    }
                    // Clearing the shared array makes the next loadVideoMetaData query the media
                    // store again, so deleted videos drop out.
                    mMetaDataArray = null;
                }
            };
            mHandler.post(runnable);
            // The refresh is requested right after posting and does not wait for the posted
            // deletion to run.
            mViewPagerAdapter.refreshFragment(false);
        }
    }

    /**
     * The dialog reports back through actionConfirmed, because this activity is passed to it as
     * listener.
     */
    public void onClickDeleteAction(View v) {
        FileDeleteDialogFragment deleteFileDialog = new FileDeleteDialogFragment();
        deleteFileDialog.setActivityParams(this);
        deleteFileDialog.show(mFragmentManager, "Dialog");
    }

    public void onClickShareAction(View v) {
        final int categoryId = mViewPager.getCurrentItem();
        final VideoCollectionFragment currentFragment = (VideoCollectionFragment) mViewPagerAdapter
                .getItem(categoryId);
        currentFragment.setProgressBarVisibility(true);
        // Space files are shared as File objects with a success callback, and local files as file
        // URIs.
        if (mIsForSpace)
            sharingSpace(currentFragment);
        else
            sharingLocally(currentFragment);
    }

    /**
     * Collects the selected paths on mHandler, then shares them from the main handler. The pager
     * is reset only when the share reports success; a failure is only logged.
     */
    private void sharingSpace(final VideoCollectionFragment currentFragment) {
        final VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
        final ArrayList<File> files = new ArrayList<File>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<String> selectedThumbnails = adapter.getSelectedThumbnails();

                if (!adapter.getIsReverseSelection()) {
                    for (String filepath : selectedThumbnails) {
                        // The second argument is always true here, whatever mIsForSpace holds.
                        File file = new File(filepath, true);
                        files.add(file);
                    }
                } else {
                    int numOfPics = adapter.getCount();
                    for (int i = 0; i < numOfPics; i++) {
                        String filepath = adapter.getItem(i).getFilepath();
                        if (!selectedThumbnails.contains(filepath)) {
                            File file = new File(filepath, true);
                            files.add(file);
                        }
                    }
                }

                // Building the list runs on mHandler, and the share call plus the progress bar
                // change are sent back through mMainHandler.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentFragment.setProgressBarVisibility(false);
                        FileHelper.shareFiles(VideoCollectionActivity.this, files, new OnActionListener() {
                            @Override
                            public void onActionSuccess(Object result) {
                                refreshViewPagerAdapter(true);
                            }

                            @Override
                            public void onActionFail(Exception exception) {
                                SpaceLog.w(TAG, exception.getMessage());
                            }
                        });
                    }
                });
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Same selection resolution as sharingSpace, but each path becomes a file URI shared with the
     * video MIME type. The pager is reset right after the share call, with no success check.
     */
    private void sharingLocally(final VideoCollectionFragment currentFragment) {
        final VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
        final ArrayList<Uri> files = new ArrayList<Uri>();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<String> selectedThumbnails = adapter.getSelectedThumbnails();

                if (!adapter.getIsReverseSelection()) {
                    for (String filepath : selectedThumbnails) {
                        // Uri.fromFile yields a file-scheme URI of the absolute path.
                        java.io.File file = new java.io.File(filepath);
                        Uri uri = Uri.fromFile(file);
                        files.add(uri);
                    }
                } else {
                    int numOfPics = adapter.getCount();
                    for (int i = 0; i < numOfPics; i++) {
                        String filepath = adapter.getItem(i).getFilepath();
                        if (!selectedThumbnails.contains(filepath)) {
                            java.io.File file = new java.io.File(filepath);
                            Uri uri = Uri.fromFile(file);
                            files.add(uri);
                        }
                    }
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentFragment.setProgressBarVisibility(false);
                        Utils.shareLocalFiles(VideoCollectionActivity.this, "video/*", files);
                        refreshViewPagerAdapter(true);
                    }
                });
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Renames one video: the first path the selection yields in either mode. After the dialog
     * reports the new path, the cached metadata and the favorite record are updated to match.
     */
    public void onClickRenameAction(View v) {
        final int categoryId = mViewPager.getCurrentItem();
        final VideoCollectionFragment currentFragment = (VideoCollectionFragment) mViewPagerAdapter
                .getItem(categoryId);
        final VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
        Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
        File renameFile = null;
        // In reverse mode this takes the first adapter item not in the excluded set; otherwise it
        // takes whichever path the set's iterator returns first.
        if (adapter.getIsReverseSelection()) {
            int numOfPics = adapter.getCount();
            for (int i = 0; i < numOfPics; i++) {
                String filepath = adapter.getItem(i).getFilepath();
                if (!selectedThumbnails.contains(filepath)) {
                    renameFile = new File(filepath, mIsForSpace);
                    break;
                }
            }
        } else {
            for (String filepath : selectedThumbnails) {
                renameFile = new File(filepath, mIsForSpace);
                break;
            }
        }
        // The old path is captured now so the listener can find the matching entry after the file
        // has been renamed.
        final String filepath = renameFile.getAbsolutePath();
        FileRenameDialogFragment renameFileDialog = new FileRenameDialogFragment();
        FileRenameDialogFragment.FileChangeListener fileChangeListener = new FileRenameDialogFragment.FileChangeListener() {
            @Override
            public void onFileChanged(final String newFilepath, final String newDisplayName) {
                currentFragment.setProgressBarVisibility(true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MetaData[] metaDataArray = null;
                        // Page 0 edits the full array, and page 1 edits the favorites array.
                        // Because both arrays share the same objects, an edit on page 1 also
                        // changes the entry in the full array.
                        switch (categoryId) {
                            case 0:
                                metaDataArray = mMetaDataArray;
                                break;
                            case 1:
                                metaDataArray = mFavoriteMetaDataArray;
                                break;
                            default:
                                break;
                        }

                        // Only the first entry whose path matches is updated, and the loop breaks
                        // after it.
                        for (int i = 0; i < metaDataArray.length; i++) {
                            if (metaDataArray[i].getFilepath().equals(filepath)) {
                                metaDataArray[i].setFilepath(newFilepath);
                                metaDataArray[i].setDisplayName(newDisplayName);
                                SpaceFavoriteOpenHelper spaceFavoriteOpenHelper =
                                        SpaceFavoriteOpenHelper.getInstance(getApplicationContext());
                                // The favorite record is moved to the new path only if the old
                                // path was a favorite, so favorite status survives the rename.
                                if (spaceFavoriteOpenHelper.checkIsFavoriteByFilepath(mDeviceId, filepath)) {
                                    spaceFavoriteOpenHelper.deleteFavoriteByFilepath(mDeviceId, filepath);
                                    spaceFavoriteOpenHelper.insertOrReplaceFavoriteByFilepath(mDeviceId, newFilepath);
                                }
                                break;
                            }
                        }
                        // Re-sorts the full array by name unless sorting by size or date, because
                        // the renamed entry may now belong elsewhere; size and date orders stay.
                        if (mFileSortOption != SpaceApplication.FileSortOption.SIZE_LARGE_TO_SMALL
                                && mFileSortOption != SpaceApplication.FileSortOption.SIZE_SMALL_TO_LARGE
                                && mFileSortOption != SpaceApplication.FileSortOption.DATE_MODIFIED_NEW_TO_OLD
                                && mFileSortOption != SpaceApplication.FileSortOption.DATE_MODIFIED_OLD_TO_NEW)
                            Arrays.sort(mMetaDataArray, new PinyinComparator());
                        // The pager reset runs on the main handler, and only after the update and
                        // any re-sort have finished.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mViewPagerAdapter.refreshFragment(true);
                            }
                        });
                    }
                });
            }
        };
        renameFileDialog.setActivityParams(renameFile, fileChangeListener);
        renameFileDialog.show(mFragmentManager, "Dialog");
    }

    /**
     * On every page except 1, each resolved path toggles its favorite state; on page 1 each
     * resolved path is removed from favorites. Resolution follows the same plain-or-reversed
     * selection rule as the other actions.
     */
    public void onClickFavorAction(View v) {
        final int categoryId = mViewPager.getCurrentItem();
        VideoCollectionFragment currentFragment = (VideoCollectionFragment) mViewPagerAdapter
                .getItem(categoryId);
        final VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
        currentFragment.setProgressBarVisibility(true);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SpaceFavoriteOpenHelper spaceFavoriteOpenHelper =
                        SpaceFavoriteOpenHelper.getInstance(getApplicationContext());

                Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
                if (!adapter.getIsReverseSelection()) {
                    for (String filepath : selectedThumbnails) {
                        // For example, selecting two videos where one is already a favorite
                        // removes that one and adds the other.
                        if (1 != categoryId) {
                            if (spaceFavoriteOpenHelper.checkIsFavoriteByFilepath(mDeviceId, filepath))
                                spaceFavoriteOpenHelper.deleteFavoriteByFilepath(mDeviceId, filepath);
                            else
                                spaceFavoriteOpenHelper.insertOrReplaceFavoriteByFilepath(mDeviceId, filepath);
                        } else
                            spaceFavoriteOpenHelper.deleteFavoriteByFilepath(mDeviceId, filepath);
                    }
                } else {
                    int numOfPics = adapter.getCount();
                    for (int i = 0; i < numOfPics; i++) {
                        MetaData m = adapter.getItem(i);
                        String filepath = m.getFilepath();
                        if (!selectedThumbnails.contains(filepath)) {
                            if (1 != categoryId) {
                                if (spaceFavoriteOpenHelper.checkIsFavoriteByFilepath(mDeviceId, filepath))
                                    spaceFavoriteOpenHelper.deleteFavoriteByFilepath(mDeviceId, filepath);
                                else
                                    spaceFavoriteOpenHelper.insertOrReplaceFavoriteByFilepath(mDeviceId, filepath);
                            } else
                                spaceFavoriteOpenHelper.deleteFavoriteByFilepath(mDeviceId, filepath);
                        }
                    }
                }
            }
        };
        mHandler.post(runnable);
        // As in actionConfirmed, the refresh is requested at once and does not wait for the posted
        // favorite changes.
        mViewPagerAdapter.refreshFragment(false);
    }

    /**
     * Gives the fragments and the share callbacks one place to reset or refresh the pager's pages.
     */
    public void refreshViewPagerAdapter(boolean isReset) {
        mViewPagerAdapter.refreshFragment(isReset);
    }

    /**
     * Static, so it keeps no reference to the activity; it finds the activity from the clicked
     * view's context each time and reaches the activity's private fields as a nested class.
     */
    private static class OverflowMenuOnItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            VideoCollectionActivity mainActivity = (VideoCollectionActivity) view.getContext();
            Animation fadeInAnim = AnimationUtils.loadAnimation(view.getContext(), (android.R.anim.fade_in));
            // The 10 ms fade gives only brief feedback before the popup is dismissed below.
            fadeInAnim.setDuration(10L);
            view.startAnimation(fadeInAnim);

            // Dismisses the popup held in the field from onClickOverflowMenu, so this relies on
            // that method having created it.
            mainActivity.mPopupWindowMenu.dismiss();

            switch (position) {
                case 0:
                    // Enters selection mode first, so the adapter below gets the updated selection
                    // flag with nothing selected.
                    mainActivity.setOverheadControlBar(true, null);
                    VideoCollectionFragment currentFragment = (VideoCollectionFragment) mainActivity.mViewPagerAdapter
                            .getItem(mainActivity.mViewPager.getCurrentItem());
                    VideoCollectionGridViewAdapter adapter = currentFragment.getAdapter();
                    if (adapter != null) {
                        adapter.setDoNotUpdateThumbnails(true);
                        adapter.setSelectionModeParams(mainActivity.mIsSelectionMode, false);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    // The sort dialog is tinted with the theme color and preselects the saved
                    // video sort option read from preferences.
                    SortMenuDialogFragment sortDialog = SortMenuDialogFragment.newInstance(mainActivity.mThemeColor);
                    sortDialog.setSortOptions(Constants.SORT_MENU,
                            SharedPreferencesUtils.getSortOption(mainActivity, "videosSortOption"));
                    sortDialog.show(mainActivity.getFragmentManager(), "Dialog");
                    break;
            }
        }
    }
}
