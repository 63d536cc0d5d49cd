/*
 * Shows the music library as a tabbed pager of grid or list pages and turns the current page's
 * selection into file paths for sharing, deleting and adding to playlists. The pages are
 * categories: 0 matches tracks by artist, 1 by album, 2 holds single tracks by file path, and 3
 * holds playlists read from SpacePlaylistOpenHelper. Track metadata is kept in one static array
 * that loadMusicMetaData fills through mHandler and sorts with PinyinComparator;
 * processFilepathList scans that array. Long work is posted to mHandler, and view updates are
 * posted back through mMainHandler. A broadcast receiver marks the data stale on mount and
 * media-scanner events and refreshes the pages when the activity is visible.
 */
package com.fenvotec.space.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.MusicCollectionGridViewAdapter;
import com.fenvotec.space.android.adapter.MusicCollectionPagerAdapter;
import com.fenvotec.space.android.datastore.MediaStoreMusicManager;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fragment.AddToPlaylistDialogFragment;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fragment.MusicCollectionFragment;
import com.fenvotec.space.android.fragment.SortMenuDialogFragment;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.utility.ViewServer;
import com.fenvotec.space.android.view.SlidingTabLayout;
import com.fenvotec.space.android.view.StoppableViewPager;

import de.umass.lastfm.Caller;
import de.umass.lastfm.cache.FileSystemCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Music collection activity
 */
public class MusicCollectionActivity extends AbstractSpaceActivity implements
        AddToPlaylistDialogFragment.AddedToPlaylistListener, FileDeleteDialogFragment.DeleteConfirmedListener {

    /**
     * Used both as the log tag and as the Flurry timed-event key, so the event started in onCreate
     * and ended in onDestroy share one name.
     */
    private static final String TAG = MusicCollectionActivity.class.getSimpleName();
    /**
     * Scroll position per category key, stored as Point(x = first visible position, y = top
     * offset); onCreate seeds keys 0 to 5 with the origin.
     */
    private SparseArray<Point> mCategoryLocationRecorder;
    /**
     * Every page it returns for the current pager index is cast to MusicCollectionFragment
     * throughout this class.
     */
    private MusicCollectionPagerAdapter mViewPagerAdapter;
    /**
     * Kept so the static item-click listener can dismiss the popup; it is replaced each time the
     * overflow menu opens.
     */
    private PopupWindow mPopupWindowMenu;
    /**
     * True between onStart and onStop; the mount receiver refreshes at once only while this is
     * set.
     */
    private boolean mIsTopShowing;
    /**
     * Static, so it is shared by every instance of this activity; onCreate resets it to null,
     * which forces the next loadMusicMetaData call to load again.
     */
    private static MetaData mMusicMetaDataArray[];
    /**
     * Null after onCreate; only the setter below changes it.
     */
    private String mCurrentArtist;
    private String mCurrentAlbum;
    /**
     * Stale-data flag: set by the mount receiver and cleared by the load runnable just before it
     * reloads.
     */
    private boolean mNeedToReload;

    // Listens for mount and media scanner events
    private final BroadcastReceiver mMountEventReceiver = new BroadcastReceiver() {
        // Marks the data stale on every event, but refreshes the pages only while visible; when
        // stopped, only the flag records the change, for needToReload() callers.
        @Override
        public void onReceive(Context context, Intent intent) {
            mNeedToReload = true;
            if (mIsTopShowing) {
                // The refresh is posted to mMainHandler rather than run inside onReceive, so it
                // runs through the main handler's queue.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshViewPagerAdapter(false);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an exception;
        // this order is required.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_music_collection);

        // Register with the view server
        ViewServer.get(this).addWindow(this);

        // Time event
        FlurryAgent.logEvent(TAG, true);

        // Init View
        mImageViewMainIcon = (ImageView) findViewById(R.id.imageViewMainIcon);
        mImageViewVerticalBar = (ImageView) findViewById(R.id.imageViewVerticalBar);
        mImageViewDropdownIndicator = (ImageView) findViewById(R.id.imageViewDropdownIndicator);
        mTextViewMainTitle = (TextView) findViewById(R.id.textViewMainTitle);

        // Drops metadata left by an earlier instance in the static field, so this instance loads
        // fresh data.
        mMusicMetaDataArray = null;
        mNeedToReload = false;
        // Both the mount actions from Utils and the app's scanner-finished action lead to the same
        // onReceive.
        IntentFilter storageFilter = Utils.buildMountIntentFilter();
        storageFilter.addAction("fenvotec.action.MEDIA_SCANNER_FINISHED");
        registerReceiver(mMountEventReceiver, storageFilter);

        // Reused for the overflow tint, the tab indicator and the sort dialog.
        mThemeColor = getResources().getColor(R.color.pink_red);

        // Init overflow
        updateTitleText(getResources().getString(R.string.music));
        mImageViewOverflow = (ImageView) findViewById(R.id.imageViewOverflow);
        mImageViewOverflow.setColorFilter(mThemeColor);

        // Paint view
        mImageViewDeleteIcon = (ImageView) findViewById(R.id.imageViewDeleteIcon);
        mImageViewFavorIcon = (ImageView) findViewById(R.id.imageViewFavorIcon);
        mImageViewShareIcon = (ImageView) findViewById(R.id.imageViewShareIcon);

        mViewPager = (StoppableViewPager) findViewById(R.id.viewpager);
        mViewPagerAdapter = new MusicCollectionPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mViewPagerAdapter);

        // To remember by swiping the page and the location while scrolling the
        // gridview
        mCategoryLocationRecorder = new SparseArray<Point>(mViewPagerAdapter.getCount());
        // Seeding keys 0 to 5 makes getGridViewPosition return (0, 0) instead of null for them;
        // the put order does not matter because SparseArray keeps keys sorted.
        mCategoryLocationRecorder.put(0, new Point(0, 0));
        mCategoryLocationRecorder.put(4, new Point(0, 0));
        mCategoryLocationRecorder.put(1, new Point(0, 0));
        mCategoryLocationRecorder.put(5, new Point(0, 0));
        mCategoryLocationRecorder.put(2, new Point(0, 0));
        mCategoryLocationRecorder.put(3, new Point(0, 0));

        // Sliding tab
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(mThemeColor);
        mSlidingTabLayout.setViewPager(mViewPager);
        // Gives the tabs the inherited selection flag as it stands at creation.
        mSlidingTabLayout.setIsSelectionMode(mIsSelectionMode);

        mCurrentArtist = null;
        mCurrentAlbum = null;

        // LastFM Settings
        Caller.getInstance().setUserAgent(new WebView(this).getSettings().getUserAgentString());
        // Caller is a process-wide singleton, so this cache directory (".lastfm" under external
        // storage) applies to every Last.fm call in the app.
        Caller.getInstance().setCache(
                new FileSystemCache(new java.io.File(Environment.getExternalStorageDirectory() + "/.lastfm")));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lets the mount receiver refresh immediately from now on.
        mIsTopShowing = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set again on every resume; each call replaces the previous listener.
        mImageViewMainIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickBackToMain(v);
            }
        });
        // One listener shared by the title text and the dropdown arrow, so either opens the select
        // menu.
        View.OnClickListener onClickTopView = new View.OnClickListener() {
            public void onClick(View v) {
                onClickSelectMenu(v);
            }
        };
        mTextViewMainTitle.setOnClickListener(onClickTopView);
        mImageViewDropdownIndicator.setOnClickListener(onClickTopView);
        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop so later mount events only set the stale flag.
        mIsTopShowing = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver lives for the whole
        // create-to-destroy span.
        unregisterReceiver(mMountEventReceiver);
        super.onDestroy();

        // Unregister from the view server
        ViewServer.get(this).removeWindow(this);

        // Time event
        FlurryAgent.endTimedEvent(TAG);
    }

    /**
     * Checks whether the music data needs to be reloaded
     *
     * @return whether a reload is needed
     */
    public boolean needToReload() {
        // Read by code outside this class to decide whether to reload.
        return mNeedToReload;
    }

    /**
     * Set if need to reload
     *
     * @param isNeed true to need
     */
    public void setNeedToReload(boolean isNeed) {
        // Lets the pages clear or force the stale flag from outside.
        mNeedToReload = isNeed;
    }

    /**
     * Loads the music metadata in the background if not loaded yet or a reload is needed
     */
    public void loadMusicMetaData() {
        // The null-or-stale check runs inside the runnable, so it sees the flag as it is when the
        // queued work runs. The flag is cleared before loading, so an event that arrives mid-load
        // sets it again and triggers another reload later.
        Runnable runnable = new Runnable() {
            public void run() {
                if (mMusicMetaDataArray == null || mNeedToReload) {
                    mNeedToReload = false;
                    // The stored directory choice and mIsForSpace choose which tracks
                    // MediaStoreMusicManager returns.
                    int directory = SharedPreferencesUtils.getSelectedDirectory(MusicCollectionActivity.this);
                    mMusicMetaDataArray = MediaStoreMusicManager.loadAllMetaData(MusicCollectionActivity.this, directory, mIsForSpace);
                    // Sorts in place, and the category matching in processFilepathList relies on
                    // this sorted array.
                    Arrays.sort(mMusicMetaDataArray, new PinyinComparator());
                }
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Check if the music is Favorites
     */
    public void checkIfFavorite() {
        // Needs mMusicMetaDataArray filled; because both this and loadMusicMetaData post to
        // mHandler, calling load first keeps them in order, since handler posts run first-in,
        // first-out.
        Runnable runnable = new Runnable() {
            public void run() {
                SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(MusicCollectionActivity.this);
                for (int i = 0; i < mMusicMetaDataArray.length; i++) {
                    // Makes one database lookup per track against the "Favorites" playlist for
                    // this device.
                    mMusicMetaDataArray[i].setIsFavorite(playlistOpenHelper.checkAlreadyExists(
                            mDeviceId, "Favorites", mMusicMetaDataArray[i].getFilepath()));
                }
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Customized button to disable paint view
     */
    @Override
    public void disableActionTabs() {
        // Each icon is null-checked, so a layout without one of them is skipped rather than
        // failing.
        if (mImageViewDeleteIcon != null) {
            mImageViewDeleteIcon.setClickable(false);
            mImageViewDeleteIcon.setImageResource(R.drawable.recycle_bin_icon_disabled);
        }
        if (mImageViewFavorIcon != null) {
            mImageViewFavorIcon.setClickable(false);
            mImageViewFavorIcon.setImageResource(R.drawable.playlist_icon_disabled);
        }
        if (mImageViewShareIcon != null) {
            mImageViewShareIcon.setClickable(false);
            mImageViewShareIcon.setImageResource(R.drawable.share_icon_disabled);
        }
        if (mImageViewRenameIcon != null) {
            mImageViewRenameIcon.setClickable(false);
            mImageViewRenameIcon.setImageResource(R.drawable.rename_icon_disabled);
        }
    }

    /**
     * Customized button to enable paint view
     *
     * @param enableFavorAction whether enable favor action or not
     * @param enableRenameAction whether enable rename action or not
     */
    @Override
    public void enableActionTabs(boolean enableFavorAction, boolean enableRenameAction) {
        // Delete and share are always enabled here; favor and rename follow the two flags.
        if (mImageViewDeleteIcon != null) {
            mImageViewDeleteIcon.setClickable(true);
            mImageViewDeleteIcon.setImageResource(R.drawable.recycle_bin_icon);
        }
        if (mImageViewFavorIcon != null) {
            if (enableFavorAction) {
                mImageViewFavorIcon.setClickable(true);
                mImageViewFavorIcon.setImageResource(R.drawable.playlist_icon);
            }
            else {
                mImageViewFavorIcon.setClickable(false);
                mImageViewFavorIcon.setImageResource(R.drawable.playlist_icon_disabled);
            }
        }
        if (mImageViewShareIcon != null) {
            mImageViewShareIcon.setClickable(true);
            mImageViewShareIcon.setImageResource(R.drawable.share_icon);
        }
        if (mImageViewRenameIcon != null) {
            if (enableRenameAction) {
                mImageViewRenameIcon.setClickable(true);
                mImageViewRenameIcon.setImageResource(R.drawable.rename_icon);
            }
            else {
                mImageViewRenameIcon.setClickable(false);
                mImageViewRenameIcon.setImageResource(R.drawable.rename_icon_disabled);
            }
        }
    }

    /**
     * Handles events when clicking menu
     */
    public void onClickOverflowMenu(View view) {
        // Shows the menu only when the current page's adapter exists, so an unloaded page gets no
        // menu.
        MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager
                .getCurrentItem());
        if (musicCollectionFragment.getAdapter() != null) {
            int categoryId = mViewPager.getCurrentItem();
            List<String> optionList = new ArrayList<String>();
            optionList.add(getResources().getString(R.string.select));
            // Options are appended in a fixed order: Select, then Sort unless on playlists (3),
            // then List and Grid only for categories 0 and 1. Category 1 gets 4 items (positions 0
            // to 3), category 2 gets 2, and category 3 only Select.
            if (3 != categoryId) {
                optionList.add(getResources().getString(R.string.sort));
            }
            if (1 == categoryId || categoryId == 0) {
                optionList.add(getResources().getString(R.string.list_view));
                optionList.add(getResources().getString(R.string.grid_view));
            }

            mPopupWindowMenu = Utils.popupWindowMenu(this, optionList, new OverflowMenuOnItemClickListener());
            // Anchors the popup below the tapped view, shifted 5 pixels left.
            mPopupWindowMenu.showAsDropDown(view, -5, 0);
        }
    }

    /**
     * Listener for item click in OverflowMenu
     */
    private static class OverflowMenuOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Static, so it holds no activity reference; it gets the activity by casting the row
         * view's context, which must be this activity as passed to Utils.popupWindowMenu.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MusicCollectionActivity context = (MusicCollectionActivity) view.getContext();
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            // A 10 ms fade gives brief click feedback before the popup is dismissed.
            animation.setDuration(10);
            view.startAnimation(animation);
            context.mPopupWindowMenu.dismiss();

            // Positions match the option order built in onClickOverflowMenu, since options are
            // only ever dropped from the end of the list.
            switch (position) {
                case 0:
                    // Select: switches the top bar, then passes the activity's current selection
                    // flag to the adapter with nothing preselected and redraws without reloading
                    // thumbnails.
                    context.setOverheadControlBar(true, context.getString(R.string.music));
                    MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) context.mViewPagerAdapter
                            .getItem(context.mViewPager.getCurrentItem());
                    MusicCollectionGridViewAdapter adapter = musicCollectionFragment.getAdapter();
                    if (adapter != null) {
                        adapter.setDoNotUpdateThumbnails(true);
                        adapter.setSelectionModeParams(context.mIsSelectionMode, false);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    // The sort dialog offers only alphabetical options, preselecting the saved
                    // "musicsSortOption" choice.
                    SortMenuDialogFragment dialog = SortMenuDialogFragment.newInstance(context.mThemeColor);
                    dialog.setSortOptions(Constants.SORT_MENU_ONLY_ALPHABET,
                            SharedPreferencesUtils.getSortOption(context, "musicsSortOption"));
                    dialog.show(context.getFragmentManager(), "Dialog");
                    break;
                case 2:
                    // toggleFragmentListView flips the layout, so it runs only when the saved
                    // preference differs; choosing List while already in list view does nothing.
                    if (!SharedPreferencesUtils.getDisplayListView(context)) {
                        SharedPreferencesUtils.saveDisplayListView(context, true);
                        context.mViewPagerAdapter.toggleFragmentListView();
                    }
                    break;
                case 3:
                    if (SharedPreferencesUtils.getDisplayListView(context)) {
                        SharedPreferencesUtils.saveDisplayListView(context, false);
                        context.mViewPagerAdapter.toggleFragmentListView();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Customized button to go back to previous activity
     *
     * @param view the view that triggers the function
     */
    public void onClickBackToMain(View view) {
        // In selection mode, back leaves selection mode and clears the page's selection instead of
        // closing the activity.
        if (mIsSelectionMode) {
            setOverheadControlBar(false, getString(R.string.music));
            MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager
                    .getCurrentItem());
            MusicCollectionGridViewAdapter adapter = musicCollectionFragment.getAdapter();
            if (adapter != null) {
                adapter.setDoNotUpdateThumbnails(true);
                adapter.setSelectionModeParams(mIsSelectionMode, false);
                adapter.notifyDataSetChanged();
            }
        }
        else {
            finish();
        }
    }

    /**
     * Listener to Share the Music
     *
     */
    public void onClickShareAction(View view) {
        int categoryId = mViewPager.getCurrentItem();
        final MusicCollectionFragment currentFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(categoryId);
        // The progress bar is hidden again by the share path once its file list is ready.
        currentFragment.setProgressBarVisibility(true);
        if (mIsForSpace) {
            sharingSpace(currentFragment);
        }
        else {
            sharingLocally(currentFragment);
        }
    }

    /**
     * Share to space
     */
    private void sharingSpace(final MusicCollectionFragment currentFragment) {
        // The selected paths are resolved on the calling thread, before posting, while the
        // adapter's selection is still current; only the wrapping into fs.File objects runs on
        // mHandler.
        final ArrayList<com.fenvotec.space.android.fs.File> files = new ArrayList<com.fenvotec.space.android.fs.File>();
        final List<String> filepathList = processFilepathList();
        Runnable runnable = new Runnable() {
            public void run() {
                for (String filepath : filepathList) {
                    com.fenvotec.space.android.fs.File newFile = new com.fenvotec.space.android.fs.File(filepath, true);
                    files.add(newFile);
                }
                mMainHandler.post(new Runnable() {
                    public void run() {
                        currentFragment.setProgressBarVisibility(false);
                        FileHelper.shareFiles(MusicCollectionActivity.this, files, new OnActionListener() {
                            @Override
                            public void onActionSuccess(Object result) {
                                // The pages are refreshed only when sharing succeeds; a failure is
                                // just logged.
                                refreshViewPagerAdapter(true);
                            }

                            @Override
                            public void onActionFail(Exception e) {
                                SpaceLog.w(TAG, e.getMessage());
                            }
                        });
                    }
                });
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Share locally
     */
    private void sharingLocally(final MusicCollectionFragment currentFragment) {
        final ArrayList<Uri> files = new ArrayList<Uri>();
        final List<String> filepathList = processFilepathList();
        Runnable runnable = new Runnable() {
            public void run() {
                for (String filepath : filepathList) {
                    java.io.File file = new java.io.File(filepath);
                    Uri uri = Uri.fromFile(file);
                    files.add(uri);
                }
                mMainHandler.post(new Runnable() {
                    public void run() {
                        currentFragment.setProgressBarVisibility(false);
                        Utils.shareLocalFiles(MusicCollectionActivity.this, "audio/*", files);
                        refreshViewPagerAdapter(true);
                    }
                });
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Listener to know whether user want to delete the file or not *
     *
     * @param confirmedDelete whether to delete the file or not
     */
    @Override
    public void actionConfirmed(boolean confirmedDelete) {
        // A false answer from the dialog does nothing.
        if (confirmedDelete) {
            ((MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).setProgressBarVisibility(true);
            Runnable runnable = new Runnable() {
                public void run() {
                    MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager
                            .getCurrentItem());
                    MusicCollectionGridViewAdapter musicCollectionGridViewAdapter = musicCollectionFragment.getAdapter();
                    // The category comes from the adapter, not from the pager index, so the
                    // adapter decides whether playlists or files are deleted.
                    int categoryId = musicCollectionGridViewAdapter.getCategoryId();
                    switch (categoryId) {
                        // Playlists: each chosen playlist is emptied, and all but "Favorites" are
                        // also removed, so Favorites always survives as an empty list.
                        case 3:
                            Set<String> selectedThumbnails = musicCollectionGridViewAdapter.getSelectedThumbnails();
                            if (!musicCollectionGridViewAdapter.getIsReverseSelection()) {
                                for (String selectedThumbnailIdentifier : selectedThumbnails) {
                                    Utils.clearPlaylist(MusicCollectionActivity.this, selectedThumbnailIdentifier, mDeviceId);
                                    if (!selectedThumbnailIdentifier.equals("Favorites")) {
                                        Utils.removePlaylist(MusicCollectionActivity.this, selectedThumbnailIdentifier, mDeviceId);
                                    }
                                }
                            }
                            else {
                                // In reverse selection the set holds the items left out, so every
                                // adapter item not in it is processed; with 5 playlists and 1 in
                                // the set, 4 are cleared.
                                int count = musicCollectionGridViewAdapter.getCount();
                                for (int i = 0; i < count; ++i) {
                                    String selectedThumbnailIdentifier = (String) musicCollectionGridViewAdapter.getItem(i);
                                    if (!selectedThumbnails.contains(selectedThumbnailIdentifier)) {
                                        Utils.clearPlaylist(MusicCollectionActivity.this, selectedThumbnailIdentifier, mDeviceId);
                                        if (!selectedThumbnailIdentifier.equals("Favorites")) {
                                            Utils.removePlaylist(MusicCollectionActivity.this, selectedThumbnailIdentifier, mDeviceId);
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            // Other categories: each resolved path is dropped from the music
                            // service's list before the files themselves are deleted.
                            List<String> filepathList = processFilepathList();
                            for (String filepath : filepathList) {
                                getMusicService().removeMetaDataFromList(filepath);
                            }
                            Utils.deleteFiles(MusicCollectionActivity.this, mIsForSpace, mDeviceId, filepathList);
                            break;
                    }

                    // The refresh passes false, so thumbnails are reloaded after the deletion.
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            mViewPagerAdapter.refreshFragment(false);
                        }
                    });
                }
            };
            mHandler.post(runnable);
        }
    }

    /**
     * Listener to delete the file *
     *
     * @param view
     *            the view that triggers the function
     */
    public void onClickDeleteAction(View view) {
        // The dialog answers through actionConfirmed, since this activity implements
        // DeleteConfirmedListener.
        FileDeleteDialogFragment dialog = new FileDeleteDialogFragment();
        dialog.setActivityParams(this);
        dialog.show(mFragmentManager, "Dialog");
    }

    /**
     * Listener to Favourite the file *
     *
     * @param view
     *            the view that triggers the function
     */
    public void onClickFavorAction(View view) {
        ((MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).setProgressBarVisibility(true);
        // Paths are resolved on mHandler, then the dialog is shown through mMainHandler; an
        // IllegalStateException while showing it is logged rather than crashing.
        Runnable runnable = new Runnable() {
            public void run() {
                final List<String> filepathList = processFilepathList();
                mMainHandler.post(new Runnable() {
                    public void run() {
                        try {
                            ((MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem()))
                                    .setProgressBarVisibility(false);
                            AddToPlaylistDialogFragment.showAddToPlaylistDialog(MusicCollectionActivity.this, filepathList,
                                    MusicCollectionActivity.this);
                        }
                        catch (IllegalStateException ex) {
                            SpaceLog.w(TAG, ex);
                        }
                    }
                });
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Process the filepath back to input to delete file/Favourite file *
     *
     * @return the filepathList
     */
    private List<String> processFilepathList() {
        // Turns the current adapter's selection into file paths; the result is not deduplicated,
        // so a track in two chosen playlists appears twice.
        MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager
                    .getCurrentItem());
        MusicCollectionGridViewAdapter musicCollectionGridViewAdapter = musicCollectionFragment.getAdapter();
        int categoryId = musicCollectionGridViewAdapter.getCategoryId();

        Set<String> selectedThumbnails = musicCollectionGridViewAdapter.getSelectedThumbnails();
        SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(getApplicationContext());
        List<String> filepathList = new ArrayList<String>();

        // Normal selection: the set holds the chosen items. Artist and album names are matched
        // against every track, so choosing one artist with 3 tracks yields 3 paths; category 2
        // items are already paths, and playlist names are expanded through the database.
        if (!musicCollectionGridViewAdapter.getIsReverseSelection()) {
            for (String selectedThumbnailIdentifier : selectedThumbnails) {
                switch (categoryId) {
                    case 0:
                        for (int i = 0; i < mMusicMetaDataArray.length; i++) {
                            if (selectedThumbnailIdentifier.equals(mMusicMetaDataArray[i].getArtist())) {
                                filepathList.add(mMusicMetaDataArray[i].getFilepath());
                            }
                        }
                        break;
                    case 1:
                        for (int i = 0; i < mMusicMetaDataArray.length; i++) {
                            if (selectedThumbnailIdentifier.equals(mMusicMetaDataArray[i].getAlbum())) {
                                filepathList.add(mMusicMetaDataArray[i].getFilepath());
                            }
                        }
                        break;
                    case 2:
                        filepathList.add(selectedThumbnailIdentifier);
                        break;
                    case 3:
                        filepathList.addAll(playlistOpenHelper.getFilepathListByPlaylist(mDeviceId, selectedThumbnailIdentifier));
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
        }
        else {
            // Reverse selection: the set holds the excluded items, so each adapter item not in it
            // is expanded. For category 2 the adapter items are MetaData and are compared by file
            // path; the other categories hold strings.
            int count = musicCollectionGridViewAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                switch (categoryId) {
                    case 0:
                        String selectedThumbnailIdentifier = (String) musicCollectionGridViewAdapter.getItem(i);
                        if (!selectedThumbnails.contains(selectedThumbnailIdentifier)) {
                            // Scans the whole track array for each artist, so the cost grows with
                            // selected items times tracks.
                            for (int j = 0; j < mMusicMetaDataArray.length; j++) {
                                if (selectedThumbnailIdentifier.equals(mMusicMetaDataArray[j].getArtist())) {
                                    filepathList.add(mMusicMetaDataArray[j].getFilepath());
                                }
                            }
                        }
                        break;
                    case 1:
                        selectedThumbnailIdentifier = (String) musicCollectionGridViewAdapter.getItem(i);
                        if (!selectedThumbnails.contains(selectedThumbnailIdentifier)) {
                            for (int j = 0; j < mMusicMetaDataArray.length; j++) {
                                if (selectedThumbnailIdentifier.equals(mMusicMetaDataArray[j].getAlbum())) {
                                    filepathList.add(mMusicMetaDataArray[j].getFilepath());
                                }
                            }
                        }
                        break;
                    case 2:
                        selectedThumbnailIdentifier = ((MetaData) musicCollectionGridViewAdapter.getItem(i)).getFilepath();
                        if (!selectedThumbnails.contains(selectedThumbnailIdentifier)) {
                            filepathList.add(selectedThumbnailIdentifier);
                        }
                        break;
                    case 3:
                        selectedThumbnailIdentifier = (String) musicCollectionGridViewAdapter.getItem(i);
                        if (!selectedThumbnails.contains(selectedThumbnailIdentifier)) {
                            filepathList.addAll(playlistOpenHelper.getFilepathListByPlaylist(mDeviceId, selectedThumbnailIdentifier));
                        }
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
        }
        // An empty list results when nothing matches or the category is not 0 to 3.
        return filepathList;
    }

    /**
     * Refresh View category information *
     *
     * @param doNotUpdateThumbnails true to skip updating thumbnails
     */
    public void refreshViewPagerAdapter(boolean doNotUpdateThumbnails) {
        // Delegates to the pager adapter; true skips reloading thumbnails.
        mViewPagerAdapter.refreshFragment(doNotUpdateThumbnails);
    }

    /**
     * Get View Pager Adapter *
     *
     * @return mViewPagerAdapter view pager adapter
     */
    public MusicCollectionPagerAdapter getViewPagerAdapter() {
        return mViewPagerAdapter;
    }

    /**
     * Sets the location of the grid view position according to the category ID
     *
     * @param categoryId the categoryId to be remembered.
     * @param lastViewedPosition last saved top view grid position
     * @param topOffset last saved top view offset
     */
    public void setGridViewPosition(int categoryId, int lastViewedPosition, int topOffset) {
        // Overwrites any earlier entry for the category; x holds the position and y the offset.
        mCategoryLocationRecorder.put(categoryId, new Point(lastViewedPosition, topOffset));
    }

    /**
     * Gets the location of the grid view position according to the category ID
     *
     * @param categoryId the categoryId to be remembered.
     */
    public Point getGridViewPosition(int categoryId) {
        // Returns null for any category key that was never put.
        return mCategoryLocationRecorder.get(categoryId);
    }

    /**
     * Set MusicMetaData to App
     * @param metaDataArray metadata array
     */
    public void setMusicMetaData(MetaData[] metaDataArray) {
        // Writes the static field, so every instance of this activity sees the new array.
        mMusicMetaDataArray = metaDataArray;
    }

    /**
     * Get MusicMetaData from App
     * @return mMusicMetaDataArray metadata
     */
    public MetaData[] getMusicMetaData() {
        return mMusicMetaDataArray;
    }

    /**
     * Sets current artist
     * @param currentArtist current artist
     */
    public void setCurrentArtist(String currentArtist) {
        mCurrentArtist = currentArtist;
    }

    /**
     * Get current artist
     * @return mCurrentArtist current artist
     */
    public String getCurrentArtist() {
        return mCurrentArtist;
    }

    /**
     * Sets current album
     * @param currentAlbum current album
     */
    public void setCurrentAlbum(String currentAlbum) {
        mCurrentAlbum = currentAlbum;
    }

    /**
     * Get current album
     * @return mCurrentAlbum current album
     */
    public String getCurrentAlbum() {
        return mCurrentAlbum;
    }

    /**
     * Selects all thumbnails of the current category
     */
    @Override
    public void selectAllThumbnails() {
        // The progress bar appears at once, but the update below is queued behind any earlier work
        // on mHandler, such as a pending metadata load.
        MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager
                .getCurrentItem());
        musicCollectionFragment.setProgressBarVisibility(true);
        final MusicCollectionGridViewAdapter musicCollectionGridViewAdapter = musicCollectionFragment.getAdapter();
        final MusicCollectionFragment currentFragment = musicCollectionFragment;
        Runnable selectAllRunnable = new Runnable() {
            public void run() {
                // The selection changes and the adapter is redrawn on the main thread, where the
                // list reads it. With everything selected, the title shows the adapter's item
                // count.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        musicCollectionGridViewAdapter.setSelectionModeParams(mIsSelectionMode, true);
                        musicCollectionGridViewAdapter.setDoNotUpdateThumbnails(true);
                        musicCollectionGridViewAdapter.notifyDataSetChanged();
                        // Checked after the redraw so the adapter's selected set matches the
                        // select-all state.
                        musicCollectionGridViewAdapter.checkSelectedSet();
                        updateTitleText(Integer.toString(musicCollectionGridViewAdapter.getCount()));
                        currentFragment.setProgressBarVisibility(false);
                    }
                });
            }
        };
        mHandler.post(selectAllRunnable);
    }

    @Override
    public void deselectAllThumbnails() {
        // Interface method
        MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager
                .getCurrentItem());
        MusicCollectionGridViewAdapter musicCollectionGridViewAdapter = musicCollectionFragment.getAdapter();
        musicCollectionGridViewAdapter.setSelectionModeParams(mIsSelectionMode, false);
        musicCollectionGridViewAdapter.setDoNotUpdateThumbnails(true);
        musicCollectionGridViewAdapter.notifyDataSetChanged();
        disableActionTabs();
        updateTitleText("0");
    }

    /**
     * Get current GridView Adapter *
     *
     * @return musicCollectionGridViewAdapter the gridview adapter
     */
    public MusicCollectionGridViewAdapter getCurrentGridViewAdapter() {
        MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager
                .getCurrentItem());
        // Can be null, as the null checks elsewhere in this class allow.
        return musicCollectionFragment.getAdapter();
    }

    @Override
    public void addedToPlaylist(int amount, String playlistIdentifier) {
        // Interface method
        setOverheadControlBar(false, getString(R.string.music));
        MusicCollectionFragment musicCollectionFragment = (MusicCollectionFragment) mViewPagerAdapter.getItem(mViewPager
                .getCurrentItem());
        musicCollectionFragment.organizeMusicMetaData(false);
        MusicCollectionFragment playlistFragment = (MusicCollectionFragment) mViewPagerAdapter
                .getItem(3);
        // The playlist page is skipped when the pager returns no fragment for index 3.
        if (playlistFragment != null) {
            playlistFragment.organizeMusicMetaData(false);
        }
    }
}
