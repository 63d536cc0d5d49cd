/*
 * Shows photos in tabbed grids of PhotoCollectionFragment pages, lets the user delete, favorite or
 * share a selection, and drives camera sync with a progress bar. Each selection action locks the
 * UI, gathers the chosen paths in work posted to mHandler, then posts view updates through
 * mMainHandler, usually via mEnableButtonsRefreshAdapterRunnable. Camera sync starts on its own
 * when the saved preference is on, or by hand from a picker fragment pushed onto the back stack.
 * Progress and completion arrive as broadcasts that feed setSyncProgress and mUICameraSynEnd.
 * Receivers are registered in onResume and must be unregistered in onPause, and SpaceApplication
 * holds the syncing flag and counters that onResume uses to rebuild the bar.
 */
package com.fenvotec.space.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.PhotoCollectionGridViewAdapter;
import com.fenvotec.space.android.adapter.PhotoCollectionPagerAdapter;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fragment.ManualSyncEnabledDialogFragment;
import com.fenvotec.space.android.fragment.PhotoCollectionFragment;
import com.fenvotec.space.android.fragment.SortMenuDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.service.SyncService;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.utility.ViewServer;
import com.fenvotec.space.android.view.SlidingTabLayout;
import com.fenvotec.space.android.view.StoppableViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PhotoCollectionActivity extends AbstractSpaceActivity implements FileDeleteDialogFragment.DeleteConfirmedListener, ManualSyncEnabledDialogFragment.DisableAutoCameraSyncListener {
    private static final String TAG = PhotoCollectionActivity.class.getSimpleName();
    /**
     * Shared finish step for delete, favorite and a successful share. It leaves selection mode
     * with the plain photos title, reloads the pages outside selection mode, makes the grid
     * clickable again and hides the spinner. Every use posts it to mMainHandler because it touches
     * views.
     */
    private Runnable mEnableButtonsRefreshAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            setOverheadControlBar(false, getString(R.string.photos));
            refreshViewPagerAdapter(false);
            setClickabilitySelectionMode(true);
            mProgressBar.setVisibility(View.GONE);
        }
    };

    private PopupWindow mPopupWindowMenu;
    private PhotoCollectionPagerAdapter mViewPagerAdapter;
    private PhotoCollectionFragment mSyncFragment;
    private Switch mCameraSyncSwitch;
    private View mCameraSyncContainerView;
    private View mProgressSyncContainerView;
    private ProgressBar mCameraSyncProgressBar;
    private TextView mCameraSyncTextView;
    /**
     * cameraSyncStart posts this before posting the first counters, so the bar is greyed and shown
     * before "0/n" is drawn.
     */
    private Runnable mUICameraSynStart = new Runnable() {
        @Override
        public void run() {
            initUICameraSync();
        }
    };
    /**
     * Returns the sync area to idle: it hides the progress row, zeroes and clears the counters,
     * re-enables the switch that initUICameraSync may have locked, and clears the application-wide
     * syncing flag. The overhead bar is reset only when the user is not choosing files for a
     * manual sync, so an open picker keeps its own bar.
     */
    private Runnable mUICameraSynEnd = new Runnable() {
        @Override
        public void run() {
            if(!mIsSelectionSyncMode) {
                setOverheadControlBar(mIsSelectionMode, null);
            }
            mProgressSyncContainerView.setVisibility(View.GONE);
            mCameraSyncProgressBar.setProgress(0);
            mCameraSyncTextView.setText("");
            mCameraSyncSwitch.setEnabled(true);
            SpaceApplication.getApplication(PhotoCollectionActivity.this).setIsSyncing(false);
        }
    };
    private Runnable mAutoCameraSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // Times the media store query for images and videos that still need syncing and logs
            // the duration.
            long start = System.currentTimeMillis();
            ArrayList<String> filePaths = MediaStoreManager.loadStringImageVideoToSync(PhotoCollectionActivity.this);
            SpaceLog.d(TAG, "Auto Camera Sync Runnable time: " + (System.currentTimeMillis() - start));
            // Starts only when there is something to sync, the switch is still on (it can change
            // while the query runs) and the shared flag shows no sync already running.
            if(!filePaths.isEmpty() && mCameraSyncSwitch.isChecked() && !SpaceApplication.getApplication(PhotoCollectionActivity.this).isSyncing()) {
                cameraSyncStart(filePaths);
            }
        }
    };

    /**
     * Matches the mount actions plus MEDIA_SCANNER_FINISHED. It closes the sync UI and reloads the
     * pages while keeping the current selection mode.
     */
    private final BroadcastReceiver mCameraSyncFinishedReceiever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent it) {
            SpaceLog.d(TAG, "Sync Finished");
            cameraSyncEnds();
            refreshViewPagerAdapter(mIsSelectionMode);
        }
    };

    private final BroadcastReceiver mCameraSyncProgressReceiever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent it) {
            final Bundle extra = it.getExtras();
            // A null bundle is ignored. Missing extras fall back to 0, 0 and no max reset, so
            // setSyncProgress sees progress >= max and shows a blue "0/0" while the bar keeps its
            // earlier maximum.
            if(extra != null) {
                int totalFilesToSync = extra.getInt("totalFilesToSync", 0);
                int progressCount = extra.getInt("progressCountSync", 0);
                boolean resetMax = extra.getBoolean("resetMaxSync", false);
                SpaceLog.d(TAG, "Sync Progress: " + progressCount + "/" + totalFilesToSync);
                setSyncProgress(totalFilesToSync, progressCount, resetMax);
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener mCameraSyncSwitchOnCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean boo) {
            // The preference is saved before starting or stopping, so later reads of it, in
            // initUICameraSync and onResume, agree with the switch. CompoundButton calls this only
            // on a real change, so disableConfirmed's setChecked(false) runs the stop path before
            // the picker opens.
            SettingPrefHelper.saveAutoCameraSync(PhotoCollectionActivity.this, boo);
            if(!boo) {
                cameraAutoSyncStop();
            }
            else {
                cameraAutoSyncStart();
            }
        }
    };

    /**
     * Also matches MEDIA_SCANNER_FINISHED, so a finish broadcast reaches both this receiver and
     * mCameraSyncFinishedReceiever. This one reloads the pages outside selection mode, posted
     * through mMainHandler.
     */
    private final BroadcastReceiver mMountEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent it) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshViewPagerAdapter(false);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar feature must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_photo_collection);
        ViewServer.get(this).addWindow(this);
        // Starts a timed analytics event that onDestroy ends.
        FlurryAgent.logEvent(TAG, true);
        mImageViewOverflow = (ImageView) findViewById(R.id.imageViewOverflow);
        mImageViewDeleteIcon = (ImageView) findViewById(R.id.imageViewDeleteIcon);
        mImageViewFavorIcon = (ImageView) findViewById(R.id.imageViewFavorIcon);
        mImageViewShareIcon = (ImageView) findViewById(R.id.imageViewShareIcon);
        mImageViewSyncIcon = (ImageView) findViewById(R.id.imageViewSync);
        mTextView = (TextView) findViewById(R.id.textView);
        mFrameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        mCameraSyncContainerView = findViewById(R.id.container_camera_sync);
        mProgressSyncContainerView = findViewById(R.id.container_sync_progress);
        mCameraSyncSwitch = (Switch) findViewById(R.id.switch_camera_sync);
        mCameraSyncProgressBar = (ProgressBar) findViewById(R.id.progressBar_sync);
        mCameraSyncTextView = (TextView) findViewById(R.id.textView_progress);
        // The saved state is applied before the listener is attached, so restoring it neither
        // rewrites the preference nor starts or stops a sync.
        mCameraSyncSwitch.setChecked(SettingPrefHelper.getAutoCameraSync(this));
        mCameraSyncSwitch.setOnCheckedChangeListener(mCameraSyncSwitchOnCheckChangeListener);
        // The order matters: OverflowMenuOnItemClickListener maps positions 0, 1 and 2 to select,
        // manual sync and sort.
        List<String> optionList = new ArrayList<String>();
        optionList.add(getResources().getString(R.string.select));
        optionList.add(getResources().getString(R.string.sync_camera_manually));
        optionList.add(getResources().getString(R.string.sort));
        mPopupWindowMenu = Utils.popupWindowMenu(this, optionList, new OverflowMenuOnItemClickListener());
        mThemeColor = getResources().getColor(R.color.bright_blue);
        mImageViewMainIcon = (ImageView)findViewById(R.id.imageViewMainIcon);
        mImageViewVerticalBar = (ImageView)findViewById(R.id.imageViewVerticalBar);
        mImageViewDropdownIndicator = (ImageView)findViewById(R.id.imageViewDropdownIndicator);
        mTextViewMainTitle = (TextView)findViewById(R.id.textViewMainTitle);
        mViewPager = (StoppableViewPager) findViewById(R.id.viewpager);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        updateTitleText(getResources().getString(R.string.photos));
    }

    @Override
    public void onStart() {
        super.onStart();
        mProgressBar.setVisibility(View.VISIBLE);
        // The pager adapter and tabs are built once per activity instance. Later starts only
        // refresh the pages in the current selection mode.
        if(mViewPagerAdapter == null) {
            mViewPagerAdapter = new PhotoCollectionPagerAdapter(getSupportFragmentManager(), this);
            mViewPager.setAdapter(mViewPagerAdapter);
            mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            mSlidingTabLayout.setViewPager(mViewPager);
            mSlidingTabLayout.setSelectedIndicatorColors(mThemeColor);
            mSlidingTabLayout.setIsSelectionMode(mIsSelectionMode);
        }
        else {
            refreshViewPagerAdapter(isSelectionMode());
        }
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);

        // Each receiver gets its own filter built by Utils.buildMountIntentFilter plus one scanner
        // action.
        IntentFilter finishedSyncFilter = Utils.buildMountIntentFilter();
        finishedSyncFilter.addAction("fenvotec.action.MEDIA_SCANNER_FINISHED");
        registerReceiver(mCameraSyncFinishedReceiever, finishedSyncFilter);

        IntentFilter progressSyncFilter = Utils.buildMountIntentFilter();
        progressSyncFilter.addAction("fenvotec.action.MEDIA_SCANNER_PROGRESS_SCAN");

        registerReceiver(mCameraSyncProgressReceiever, progressSyncFilter);
        IntentFilter filter = Utils.buildMountIntentFilter();
        filter.addAction("fenvotec.action.MEDIA_SCANNER_FINISHED");
        registerReceiver(mMountEventReceiver, filter);
        SpaceApplication spaceApplication = SpaceApplication.getApplication(this);
        // Rebuilds a sync that outlived this screen. Equal counters with no scan running mean it
        // ended while no receiver was registered, so only the flag is cleared. For example, 12 of
        // 12 clears the flag, while 7 of 12 redraws the bar at "7/12" with its max reset.
        if(spaceApplication.isSyncing()) {
            if(spaceApplication.getTotalFilesToSync() == spaceApplication.getProgressCount() && !SettingPrefHelper.isScanning(this)) {
                spaceApplication.setIsSyncing(false);
            }
            else {
                initUICameraSync();
                setSyncProgress(spaceApplication.getTotalFilesToSync(), spaceApplication.getProgressCount(), true);
            }
        }
        else if(SettingPrefHelper.getAutoCameraSync(this)) {
            cameraAutoSyncStart();
        }
        else {
            mMainHandler.post(mUICameraSynEnd);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These calls must pair with the registrations in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(mCameraSyncFinishedReceiever);
        unregisterReceiver(mCameraSyncProgressReceiever);
        unregisterReceiver(mMountEventReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending Picasso loads carrying the thumbnail tag once the screen is no longer
        // visible.
        Picasso.with(this).cancelTag("picassoTagPhotoThumbnail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
        FlurryAgent.endTimedEvent(TAG);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode or the sync picker, and finishes the activity only when
        // neither is active.
        onClickBackToMain(null);
    }

    public void onClickOverflowMenu(View v) {
        // The menu opens only once the visible tab's fragment returns a grid adapter. The -5
        // shifts the dropdown five pixels left of the anchor.
        if(((PhotoCollectionFragment)mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).getGridViewAdapter() != null) {
            mPopupWindowMenu.showAsDropDown(v, -5, 0);
        }
    }

    public void onClickBackToMain(View v) {
        if(mIsSelectionMode) {

            // In the manual sync picker this restores the sync bar, shows the switch row again,
            // pops the fragment added by goToManualCameraSync and drops the reference to it.
            if(mIsSelectionSyncMode) {
                setOverheadSyncControlBar(false, getString(R.string.photos), null);
                mCameraSyncContainerView.setVisibility(View.VISIBLE);
                getSupportFragmentManager().popBackStack();
                SpaceLog.d(TAG, "fragment destroyed...");
                mSyncFragment = null;
            }
            else {
                setOverheadControlBar(false, getString(R.string.photos));
            }

            // The visible tab's grid is cleared of its selection and redrawn without reloading
            // thumbnails, after the activity is passed to setSortOption.
            PhotoCollectionGridViewAdapter currentGridViewAdapter = ((PhotoCollectionFragment)mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).getGridViewAdapter();
            currentGridViewAdapter.setSelectionModeParams(mIsSelectionMode, false);
            currentGridViewAdapter.setDoNotUpdateThumbnails(true);
            currentGridViewAdapter.setSortOption(this);
            currentGridViewAdapter.notifyDataSetChanged();
        }
        else {
            finish();
        }
    }

    @Override
    public void disableConfirmed(boolean confirm) {
        // Callback from ManualSyncEnabledDialogFragment. Turning the switch off fires its
        // listener, which saves the preference and stops auto sync, and only then is the picker
        // opened.
        if(confirm) {
            mCameraSyncSwitch.setChecked(false);
            goToManualCameraSync();
        }
    }

    @Override
    public void actionConfirmed(boolean confirm) {
        // Callback from the delete dialog. The spinner is shown and the grid and action tabs are
        // locked before the work is queued, so no second action can start on the same selection
        // while files are removed.
        if(confirm) {
            mProgressBar.setVisibility(View.VISIBLE);
            final PhotoCollectionGridViewAdapter currentGridViewAdapter = ((PhotoCollectionFragment)mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).getGridViewAdapter();
            setClickabilitySelectionMode(false);
            disableActionTabs();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String deviceId = Device.getInstance().getDeviceId();
                    // A missing or empty device id is replaced by a fixed one, so deleteFromTables
                    // always gets a non-empty id.
                    if(deviceId == null || deviceId.isEmpty()) {
                        deviceId = "defaultDeviceId";
                    }

                    Set<String> selectedThumbnails = currentGridViewAdapter.getSelectedThumbnails();
                    // A normal selection deletes exactly the selected paths. With reverse
                    // selection the set holds the excluded paths instead: with 50 items and 3 in
                    // the set, the other 47 are deleted. Null items are skipped.
                    if(!currentGridViewAdapter.getIsReverseSelection()) {
                        for(String filepath: selectedThumbnails) {
                            SpaceFile file = new SpaceFile(filepath, mIsForSpace);
                            // Each path is removed in three places: the file itself, its media
                            // store entry and its rows in the app's tables.
                            file.delete();
                            MediaStoreManager.removeEntryByFilepath(getApplicationContext(), filepath, mIsForSpace);
                            Utils.deleteFromTables(getApplicationContext(), deviceId, filepath);
                        }
                    }
                    else {
                        int total = currentGridViewAdapter.getCount();
                        for(int i = 0; i < total; i++) {
                            MetaData item = currentGridViewAdapter.getItem(i);
                            if (item != null) {
                                String filepath = item.getFilepath();
                                if(!selectedThumbnails.contains(filepath)) {
                                    SpaceFile file = new SpaceFile(filepath, mIsForSpace);
                                    file.delete();
                                    MediaStoreManager.removeEntryByFilepath(getApplicationContext(), filepath, mIsForSpace);
                                    Utils.deleteFromTables(getApplicationContext(), deviceId, filepath);
                                }
                            }
                        }
                    }

                    // The views are updated back on the main handler once every path has been
                    // handled.
                    mMainHandler.post(mEnableButtonsRefreshAdapterRunnable);
                }
            };

            mHandler.post(runnable);
        }
    }

    public void onClickDeleteAction(View v) {
        // The dialog reports the user's answer through actionConfirmed.
        FileDeleteDialogFragment fragment = new FileDeleteDialogFragment();
        fragment.setActivityParams(this);
        fragment.show(mFragmentManager, "Dialog");
    }

    public void onClickFavorAction(View v) {
        // As with delete, the UI is locked first and the favorite writes are queued on mHandler.
        mProgressBar.setVisibility(View.VISIBLE);
        final PhotoCollectionGridViewAdapter currentGridViewAdapter = ((PhotoCollectionFragment)mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).getGridViewAdapter();
        setClickabilitySelectionMode(false);
        disableActionTabs();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(getApplicationContext());
                String deviceId = Device.getInstance().getDeviceId();
                Set<String> selectedThumbnails = currentGridViewAdapter.getSelectedThumbnails();
                if(!currentGridViewAdapter.getIsReverseSelection()) {
                    for(String filepath: selectedThumbnails) {
                        // The direction comes from the adapter's counts for the selection. If all
                        // are favorites they are unfavorited; if none are, all are favorited; a
                        // mix changes nothing. For example, 4 favorites and 0 others unfavorites
                        // all 4, while 2 and 3 changes none.
                        if(currentGridViewAdapter.getSelectedFavoriteCount() > 0 && currentGridViewAdapter.getSelectedNotFavoriteCount() == 0) {
                            favoriteOpener.deleteFavoriteByFilepath(deviceId, filepath);
                        }
                        else if(currentGridViewAdapter.getSelectedFavoriteCount() == 0 && currentGridViewAdapter.getSelectedNotFavoriteCount() > 0) {
                            favoriteOpener.insertOrReplaceFavoriteByFilepath(deviceId, filepath);
                        }
                    }
                }
                else {
                    int total = currentGridViewAdapter.getCount();
                    // i is advanced right after the item is read, so a non-null item moves the
                    // scan on, while a null item sends it back to the start.
                    for(int i = 0; total - 1 >= i; ) {
                        MetaData item = currentGridViewAdapter.getItem(i);
                        i++;
                        if (item != null) {
                            String filepath = item.getFilepath();
                            if(!selectedThumbnails.contains(filepath)) {
                                if(currentGridViewAdapter.getSelectedFavoriteCount() > 0 && currentGridViewAdapter.getSelectedNotFavoriteCount() == 0) {
                                    favoriteOpener.deleteFavoriteByFilepath(deviceId, filepath);
                                }
                                else if(currentGridViewAdapter.getSelectedFavoriteCount() == 0 && currentGridViewAdapter.getSelectedNotFavoriteCount() > 0) {
                                    favoriteOpener.insertOrReplaceFavoriteByFilepath(deviceId, filepath);
                                }
                            }
                        }
                        else {
                            // restart from the first item with a fresh count
                            total = currentGridViewAdapter.getCount();
                            i = 0;
                        }
                    }
                }

                mMainHandler.post(mEnableButtonsRefreshAdapterRunnable);
            }
        };

        mHandler.post(runnable);
    }

    public void onClickShareAction(View v) {
        mProgressBar.setVisibility(View.VISIBLE);
        setClickabilitySelectionMode(false);
        // The favor icon's clickability is read before disableActionTabs clears it, so a refused
        // or failed share can restore it.
        boolean enableFavor = mImageViewFavorIcon.isClickable();
        disableActionTabs();
        PhotoCollectionGridViewAdapter currentGridViewAdapter = ((PhotoCollectionFragment)mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).getGridViewAdapter();

        // mIsForSpace chooses between sharing stored files and sharing local file Uris.
        if(mIsForSpace) {
            sharingSpace(currentGridViewAdapter, enableFavor);
        }
        else { // this is local
            sharingLocally(currentGridViewAdapter);
        }
    }

    public void onClickSync(View v) {
        // Acts only while the manual sync picker is open. With no sync running it starts one;
        // otherwise the selected files are added to the running sync.
        if(mSyncFragment != null) {
            if(!SpaceApplication.getApplication(this).isSyncing()) {
                cameraManualSyncStart();
            }
            else {
                cameraSyncAddMoreFilesToSync();
            }
        }
    }

    private void cameraAutoSyncStart() {
        SpaceLog.d(TAG, "Camera Auto Sync Starts...");
        // The actual check runs in mAutoCameraSyncRunnable on mHandler.
        mHandler.post(mAutoCameraSyncRunnable);
    }

    private void cameraManualSyncStart() {
        SpaceLog.d(TAG, "Camera Manual Sync Starts...");
        PhotoCollectionGridViewAdapter currentGridViewAdapter = mSyncFragment.getGridViewAdapter();
        // The fragment reference is dropped before onClickBackToMain, which pops the picker from
        // the back stack.
        mSyncFragment = null;
        Set<String> selectedThumbnails = currentGridViewAdapter.getSelectedThumbnails();
        ArrayList<String> arrayThumbnails = new ArrayList<String>();
        // A normal selection sends the chosen paths. Reverse selection sends every listed path not
        // in the set, so 30 items with 5 excluded send 25.
        if(!currentGridViewAdapter.getIsReverseSelection()) {
            arrayThumbnails = new ArrayList<String>(selectedThumbnails);
        }
        else { //check thumbnails not in selection
            int total = currentGridViewAdapter.getCount();
            for(int i = 0; i < total; i++) {
                String filepath = currentGridViewAdapter.getItem(i).getFilepath();
                if(!selectedThumbnails.contains(filepath)) {
                    arrayThumbnails.add(filepath);
                }
            }
        }

        cameraSyncStart(arrayThumbnails);
        // Leaves the picker after the sync has been handed off.
        onClickBackToMain(null);
    }

    private void cameraSyncStart(ArrayList<String> filePaths) {
        SpaceLog.d(TAG, "Camera Sync Starts...");
        // The UI setup and the counters are posted in that order. For example, 25 paths show "0/25".
        // An empty list shows "0/0" in blue at once.
        mMainHandler.post(mUICameraSynStart);
        final int total = filePaths.size();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                setSyncProgress(total, 0, true);
            }
        });
        FileHelper.syncFilesToSpaceCameraSync(this, filePaths, null);
    }

    /**
     * Gathers paths the same way as cameraManualSyncStart, but skips null items and hands the list
     * to syncMoreFilesToSpace instead of starting a new run.
     */
    private void cameraSyncAddMoreFilesToSync() {
        SpaceLog.d(TAG, "Adding more files to sync...");
        PhotoCollectionGridViewAdapter currentGridViewAdapter = mSyncFragment.getGridViewAdapter();
        mSyncFragment = null;
        Set<String> selectedThumbnails = currentGridViewAdapter.getSelectedThumbnails();
        ArrayList<String> arrayThumbnails = new ArrayList<String>();
        if(!currentGridViewAdapter.getIsReverseSelection()) {
            arrayThumbnails = new ArrayList<String>(selectedThumbnails);
        }
        else { //check thumbnails not in selection
            int total = currentGridViewAdapter.getCount();
            for(int i = 0; i < total; i++) {
                MetaData item = currentGridViewAdapter.getItem(i);
                if(item != null) {
                    String filepath = item.getFilepath();
                    if(!selectedThumbnails.contains(filepath)) {
                        arrayThumbnails.add(filepath);
                    }
                }
            }
        }

        FileHelper.syncMoreFilesToSpace(this, arrayThumbnails);
        onClickBackToMain(null);
    }

    private void cameraAutoSyncStop() {
        SpaceLog.d(TAG, "Camera Auto Sync Stop...");
        // Asks SyncService to stop by delivering a stop action through startService, then resets
        // the UI without waiting for the service.
        Intent it = new Intent(this, SyncService.class);
        it.setAction("com.fenvotec.space.android.action.sync_file_stop");
        startService(it);
        cameraSyncEnds();
    }

    private void cameraSyncEnds() {
        SpaceLog.d(TAG, "Camera Sync Ends...");
        mMainHandler.post(mUICameraSynEnd);
    }

    private void initUICameraSync() {
        // Greys the bar for a new run; setSyncProgress turns it blue once progress reaches the
        // max. The casts assume the progress drawable is a LayerDrawable whose progress layer is a
        // ScaleDrawable around a GradientDrawable, and any other drawable throws
        // ClassCastException.
        mCameraSyncProgressBar.setBackgroundResource(R.drawable.progress_bar_back_grey);
        ScaleDrawable sd = (ScaleDrawable) ((LayerDrawable) mCameraSyncProgressBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
        GradientDrawable gd = (GradientDrawable) sd.getDrawable();
        gd.setColor(getResources().getColor(R.color.valiable_grey));
        mProgressSyncContainerView.setVisibility(View.VISIBLE);

        // When auto sync is off, as in a manual run, the switch is held off and disabled so it
        // cannot be toggled until mUICameraSynEnd re-enables it.
        if(!SettingPrefHelper.getAutoCameraSync(this)) {
            mCameraSyncSwitch.setChecked(false);
            mCameraSyncSwitch.setEnabled(false);
        }
        else {
            mCameraSyncSwitch.setChecked(true);
            mCameraSyncSwitch.setEnabled(true);
        }
    }

    /**
     * Synchronized; the broadcast receivers and cameraSyncStart's posted runnable both call it
     * on the main thread.
     */
    private synchronized void setSyncProgress(int max, int progress, boolean resetMax) {
        // The max is set only on a reset, so routine progress broadcasts keep the total given at
        // the start.
        if(resetMax) {
            mCameraSyncProgressBar.setMax(max);
        }

        // Sets the completion colors. For example, max 8 and progress 8 turn the bar blue and show
        // "8/8", while progress 5 keeps the current colors and shows "5/8". Nothing here turns the
        // bar back to grey.
        if(progress >= max) {
            SpaceLog.d(TAG, "To Change bar");
            mCameraSyncProgressBar.setBackgroundResource(R.drawable.progress_bar_back_blue);
            ScaleDrawable sd = (ScaleDrawable) ((LayerDrawable) mCameraSyncProgressBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
            GradientDrawable gd = (GradientDrawable) sd.getDrawable();
            gd.setColor(getResources().getColor(R.color.bright_blue));
        }

        mCameraSyncProgressBar.setProgress(progress);
        mCameraSyncTextView.setText(String.format("%d/%d", progress, max));
    }

    /**
     * Caps a share at 100 files. Over the cap it posts a toast, restores the grid, action tabs and
     * spinner, and returns false so the caller stops. For example, reverse selection of 140 items
     * with 20 excluded gives 120 and is refused.
     */
    private boolean checkShareCount(int total, final boolean enableFavor) {
        boolean continueScanning = true;
        if(total > 100) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotoCollectionActivity.this, getString(R.string.msgs_share_too_many, 100), Toast.LENGTH_SHORT).show();
                    setClickabilitySelectionMode(true);
                    enableActionTabs(enableFavor, false);
                    mProgressBar.setVisibility(View.GONE);
                }
            });
            continueScanning = false;
        }

        return continueScanning;
    }

    /**
     * Builds the File list on mHandler, then calls shareFiles on the main handler. On success the
     * usual finish step is posted; on failure the grid and tabs are unlocked but selection mode
     * stays.
     */
    private void sharingSpace(final PhotoCollectionGridViewAdapter currentGridViewAdapter, final boolean enableFavor) {
        final ArrayList<File> files = new ArrayList<File>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<String> selectedThumbnails = currentGridViewAdapter.getSelectedThumbnails();
                if (!currentGridViewAdapter.getIsReverseSelection()) {
                    if(!checkShareCount(selectedThumbnails.size(), enableFavor)) {
                        return;
                    }
                    for (String filepath : selectedThumbnails) {
                        final File file = new File(filepath, true);
                        files.add(file);
                    }
                }
                else {
                    int total = currentGridViewAdapter.getCount();
                    // With reverse selection the count checked is the number of items not in the
                    // set, taken before the loop.
                    if(!checkShareCount(total - selectedThumbnails.size(), enableFavor)) {
                        return;
                    }
                    for (int i = 0; i < total; i++) {
                        MetaData item = currentGridViewAdapter.getItem(i);
                        if (item != null) {
                            String filepath = item.getFilepath();
                            if(!selectedThumbnails.contains(filepath)) {
                                final File file = new File(filepath, true);
                                files.add(file);
                            }
                        }
                    }
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileHelper.shareFiles(PhotoCollectionActivity.this, files, new OnActionListener() {
                            @Override
                            public void onActionSuccess(Object o) {
                                mMainHandler.post(mEnableButtonsRefreshAdapterRunnable);
                            }

                            @Override
                            public void onActionFail(Exception e) {
                                setClickabilitySelectionMode(true);
                                enableActionTabs(enableFavor, false);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };

        mHandler.post(runnable);
    }

    /**
     * No size cap applies here. Paths become file Uris, and the share call and the finish step are
     * both posted to mMainHandler, so they run in that order.
     */
    private void sharingLocally(final PhotoCollectionGridViewAdapter currentGridViewAdapter) {
        final ArrayList<Uri> files = new ArrayList<Uri>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<String> selectedThumbnails = currentGridViewAdapter.getSelectedThumbnails();
                if(!currentGridViewAdapter.getIsReverseSelection()) {
                    for (String filepath : selectedThumbnails) {
                        final java.io.File file = new java.io.File(filepath);
                        Uri uri = Uri.fromFile(file);
                        files.add(uri);
                    }
                }
                else {
                    int total = currentGridViewAdapter.getCount();
                    for (int i = 0; i < total; i++) {
                        MetaData item = currentGridViewAdapter.getItem(i);
                        if (item != null) {
                            String filepath = item.getFilepath();
                            if(!selectedThumbnails.contains(filepath)) {
                                final java.io.File file = new java.io.File(filepath);
                                Uri uri = Uri.fromFile(file);
                                files.add(uri);
                            }
                        }
                    }
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        Utils.shareLocalFiles(PhotoCollectionActivity.this, "image/*,video/*", files);
                    }
                });

                mMainHandler.post(mEnableButtonsRefreshAdapterRunnable);
            }
        };

        mHandler.post(runnable);
    }

    public void refreshViewPagerAdapter(boolean isSelectionMode) {
        // Delegates to the pager adapter and passes isSelectionMode through to the refresh.
        mViewPagerAdapter.refreshFragment(isSelectionMode);
    }

    public PhotoCollectionFragment getFragment(int categoryId) {
        // categoryId is used directly as the pager position.
        return (PhotoCollectionFragment) mViewPagerAdapter.getItem(categoryId);
    }

    /**
     * Static, so it holds no activity reference. It reaches the activity through the clicked row's
     * context, which must be a PhotoCollectionActivity.
     */
    private static class OverflowMenuOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            PhotoCollectionActivity context = (PhotoCollectionActivity) view.getContext();
            final Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            // A 10 ms fade gives the tapped row brief feedback before the popup is dismissed.
            fadeInAnimation.setDuration(10);
            view.startAnimation(fadeInAnimation);
            context.mPopupWindowMenu.dismiss();
            switch(position) {
                case 0: {
                    // Enters selection mode and redraws the visible grid without reloading
                    // thumbnails; a tab whose adapter is null is skipped.
                    context.setOverheadControlBar(true, null);
                    PhotoCollectionGridViewAdapter currentGridViewAdapter = ((PhotoCollectionFragment)context.mViewPagerAdapter.getItem(context.mViewPager.getCurrentItem())).getGridViewAdapter();
                    if(currentGridViewAdapter != null) {
                        currentGridViewAdapter.setSelectionModeParams(context.mIsSelectionMode, false);
                        currentGridViewAdapter.setDoNotUpdateThumbnails(true);
                        currentGridViewAdapter.notifyDataSetChanged();
                    }

                    break;
                }

                case 1: {
                    // With auto sync on, the user must first agree to turn it off, answered in
                    // disableConfirmed; otherwise the picker opens directly.
                    if(SettingPrefHelper.getAutoCameraSync(context)) {
                        ManualSyncEnabledDialogFragment fragment = new ManualSyncEnabledDialogFragment();
                        fragment.setActivityParams(context);
                        fragment.show(context.mFragmentManager, "Dialog");
                    }
                    else {
                        context.goToManualCameraSync();
                    }

                    break;
                }

                case 2: {
                    // Offers the sort options without alphabetical order, preselected from the
                    // saved "photosSortOption" value.
                    SortMenuDialogFragment fragment = SortMenuDialogFragment.newInstance(context.mThemeColor);
                    fragment.setSortOptions(Constants.SORT_MENU_WITHOUT_ALPHABET, SharedPreferencesUtils.getSortOption(context, "photosSortOption"));
                    fragment.show(context.mFragmentManager, "Dialog");
                    break;
                }
            }
        }
    }

    @Override
    public void selectAllThumbnails() {
        mProgressBar.setVisibility(View.VISIBLE);
        PhotoCollectionGridViewAdapter currentGridViewAdapter;
        // In the picker the sync fragment's grid is used, otherwise the visible tab's grid.
        // Marking every item runs on mHandler; the redraw, the selection check and a title showing
        // the item count follow on mMainHandler. With no adapter the spinner is simply hidden.
        if (mIsSelectionSyncMode) {
            currentGridViewAdapter = mSyncFragment.getGridViewAdapter();
        }
        else {
            currentGridViewAdapter = ((PhotoCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).getGridViewAdapter();
        }

        if(currentGridViewAdapter != null) {
            final PhotoCollectionGridViewAdapter adapter = currentGridViewAdapter;
            Runnable selectAllRunnable = new Runnable() {
                @Override
                public void run() {
                    adapter.setSelectionModeParams(mIsSelectionMode, true);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setDoNotUpdateThumbnails(true);
                            adapter.notifyDataSetChanged();
                            adapter.checkSelectedSet();
                            updateTitleText(Integer.toString(adapter.getCount()));
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });

                }
            };

            mHandler.post(selectAllRunnable);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void deselectAllThumbnails() {
        PhotoCollectionGridViewAdapter currentGridViewAdapter;
        // Uses the same adapter choice as selectAllThumbnails, but clears the selection on the
        // calling thread, disables the action tabs and resets the title to "0".
        if (mIsSelectionSyncMode) {
            currentGridViewAdapter = mSyncFragment.getGridViewAdapter();
        }
        else {
            currentGridViewAdapter = ((PhotoCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).getGridViewAdapter();
        }

        if(currentGridViewAdapter != null) {
            currentGridViewAdapter.setSelectionModeParams(mIsSelectionMode, false);
            currentGridViewAdapter.setDoNotUpdateThumbnails(true);
            currentGridViewAdapter.notifyDataSetChanged();
            disableActionTabs();
            updateTitleText("0");
        }
    }

    private void goToManualCameraSync() {
        // Switches the bar to sync selection, hides the switch row and adds a sync-mode fragment
        // for category 0 into frameLayout. The fragment goes on the back stack so that
        // onClickBackToMain's popBackStack removes it, and mSyncFragment stays set until then,
        // which onClickSync relies on.
        setOverheadSyncControlBar(true, null, getString(R.string.photo_gallery));
        mCameraSyncContainerView.setVisibility(View.GONE);
        mSyncFragment = new PhotoCollectionFragment();
        Bundle args = new Bundle();
        args.putInt("categoryId", 0);
        args.putBoolean("isSync", true);
        mSyncFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.frameLayout, mSyncFragment);
        ft.addToBackStack(null);
        ft.commit();
    }
}
