/*
 * Shows the device's or the space's folder tree one folder at a time, starting at "/", with a new
 * AllFilesFragment built for each folder visited and swapped into the frame layout. In selection
 * mode the chosen items are read from the current fragment's adapter, where reverse selection
 * means the set lists the unchosen items, and are then deleted, shared, favored, renamed, moved or
 * copied, mostly by queuing the work on mHandler and the view changes that follow on mMainHandler.
 * Move and copy switch into a folder action mode, held in mFolderActionType and
 * mFolderBeforeAction, in which the user browses to a folder and confirms with the overflow icon
 * turned into a checkmark. Grid scroll positions are kept per folder path so a folder can reopen
 * where it was left.
 */
package com.fenvotec.space.android;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.AllFilesListAdapter;
import com.fenvotec.space.android.fragment.AllFilesFragment;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fragment.FileRenameDialogFragment;
import com.fenvotec.space.android.fragment.MoveOrCopyFilesDialogFragment;
import com.fenvotec.space.android.fragment.NewFolderDialogFragment;
import com.fenvotec.space.android.fragment.SortMenuDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.policy.CopyMoveAction;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.utility.ViewServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives the delete confirmation through actionConfirmed and new-folder creation through
 * onNewFolderCreated from the dialog fragments it listens to.
 */
public class AllFilesCollectionActivity extends AbstractSpaceActivity
        implements FileDeleteDialogFragment.DeleteConfirmedListener,
        NewFolderDialogFragment.NewFolderCreatedListener {

    /**
     * Path of the top folder; a folder whose getParentFile() is null is treated as this root for
     * the title and for back navigation.
     */
    public static final String ROOT_PATH = "/";
    /**
     * No move or copy is under way; this is the state onCreate starts in and the one every refresh
     * returns to.
     */
    public static final int FOLDER_ACTION_TYPE_NONE = -1;
    /**
     * The values 0 and 1 are the switch cases in onClickOverflowMenu; any other value, including
     * the none value, falls to the default branch and opens the overflow popup.
     */
    public static final int FOLDER_ACTION_TYPE_MOVE = 0;
    public static final int FOLDER_ACTION_TYPE_COPY = 1;

    private static final String TAG = AllFilesCollectionActivity.class.getSimpleName();

    /**
     * Maps a folder's absolute path to its last grid position, with x holding the first visible
     * item and y the top offset.
     */
    private Map<String, Point> mFragmentLocationRecorder;

    private ImageView mImageViewAddFiles;

    /**
     * The fragment now shown in the frame layout; nearly every action reads the current folder and
     * adapter from it, so it must be replaced together with the fragment transaction.
     */
    private AllFilesFragment mCurrentFragment;

    /**
     * Kept so the static item-click listener can dismiss the popup after a choice.
     */
    private PopupWindow mPopupWindowMenu;

    /**
     * Paths used by the copy flow; the set is handed out live by getSelectedFilepaths and turned
     * into mSelectedFiles when the copy is confirmed.
     */
    private Set<String> mSelectedFilepaths;
    /**
     * Files acted on by move or copy; rebuilt by gatherSelectedFiles or from mSelectedFilepaths
     * just before use.
     */
    private List<File> mSelectedFiles;

    /**
     * One of the FOLDER_ACTION_TYPE values; it decides what the overflow icon does and whether
     * navigation updates the title.
     */
    private int mFolderActionType;
    /**
     * The folder shown when a move or copy began: the source folder for move metadata, the target
     * of a copy, and where cancelling returns to.
     */
    private File mFolderBeforeAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The folders are built anew from the root below, so the fragments and back stack that
        // the system kept, which come back without their folders, are not restored.
        super.onCreate(null);
        // Window features must be requested before setContentView, so this call stays ahead of the
        // layout inflation.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_allfiles_collection);
        // Registers the window with ViewServer; onDestroy removes it again, so the two calls must
        // stay paired.
        ViewServer.get(this).addWindow(this);
        // Starts a timed event keyed by TAG, which onDestroy ends with the same key.
        FlurryAgent.logEvent(TAG, true);

        mFolderActionType = FOLDER_ACTION_TYPE_NONE;
        mSelectedFiles = new ArrayList<>();
        mSelectedFilepaths = new HashSet<>();
        // Used to tint the overflow icon here and passed to the sort dialog later.
        mThemeColor = getResources().getColor(R.color.bright_blue);
        mFragmentLocationRecorder = new HashMap<>();
        mImageViewMainIcon = (ImageView) findViewById(R.id.imageViewMainIcon);
        mImageViewVerticalBar = (ImageView) findViewById(R.id.imageViewVerticalBar);
        mImageViewDropdownIndicator = (ImageView) findViewById(R.id.imageViewDropdownIndicator);
        mTextViewMainTitle = (TextView) findViewById(R.id.textViewMainTitle);
        mImageViewAddFiles = (ImageView) findViewById(R.id.imageViewAddFiles);
        updateTitleText(getResources().getString(R.string.all_files));
        mImageViewOverflow = (ImageView) findViewById(R.id.imageViewOverflow);
        mImageViewOverflow.setColorFilter(mThemeColor);
        mImageViewDeleteIcon = (ImageView) findViewById(R.id.imageViewDeleteIcon);
        mImageViewFavorIcon = (ImageView) findViewById(R.id.imageViewFavorIcon);
        mImageViewShareIcon = (ImageView) findViewById(R.id.imageViewShareIcon);
        mImageViewRenameIcon = (ImageView) findViewById(R.id.imageViewRenameIcon);
        mImageViewMoveIcon = (ImageView) findViewById(R.id.imageViewMoveIcon);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The first fragment shows the root, so the screen always opens at "/" regardless of any
        // saved state.
        mCurrentFragment = new AllFilesFragment();
        mCurrentFragment.setCurrentFolder(new SpaceFile(ROOT_PATH, mIsForSpace));
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.add(R.id.frameLayoutAllFiles, mCurrentFragment);

        ft.addToBackStack(null);
        ft.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
        FlurryAgent.endTimedEvent(TAG);
    }

    /**
     * Every folder change, refresh and return goes through here: the old fragment is removed and a
     * fresh one for the folder is added, rather than reusing fragments. Each transaction is put on
     * the back stack, but onBackPressed never pops it; it builds a parent fragment instead.
     */
    public void updateFrameLayoutWithNewFragment(File folder) {
        // During a move or copy the title keeps its folder-action state, so only normal browsing
        // updates the icon and text and shows the add-files icon.
        if (FOLDER_ACTION_TYPE_NONE == mFolderActionType) {
            updateMainIconAndText(folder);
            mImageViewAddFiles.setVisibility(View.VISIBLE);
        } else {
            mImageViewAddFiles.setVisibility(View.GONE);
        }
        AllFilesFragment newFragment = new AllFilesFragment();
        newFragment.setCurrentFolder(folder);

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // The outgoing fragment is asked to record its grid position before removal, so returning
        // to that path can restore the scroll.
        mCurrentFragment.setGridViewPosition();
        ft.remove(mCurrentFragment);
        ft.add(R.id.frameLayoutAllFiles, newFragment);

        ft.addToBackStack(null);
        ft.commit();

        // Must change only after the transaction is set up, because the remove above targets the
        // old fragment.
        mCurrentFragment = newFragment;
    }

    /**
     * Enters move or copy mode: the current folder is saved as mFolderBeforeAction before
     * navigating, since after the swap getCurrentFolder() would return the chosen folder instead.
     */
    public void setFolderActionMode(int folderActionType, File chosenFolder) {
        mFolderActionType = folderActionType;
        mFolderBeforeAction = mCurrentFragment.getCurrentFolder();
        prepareOverheadBarForFolderAction();
        updateFrameLayoutWithNewFragment(chosenFolder);
    }

    /**
     * Hides and disables the per-item action icons and turns the overflow icon into a checkmark;
     * tapping it then runs the move or copy branch of onClickOverflowMenu. The title and dropdown
     * stop responding so the mode can't be changed midway.
     */
    private void prepareOverheadBarForFolderAction() {
        mImageViewDeleteIcon.setVisibility(View.GONE);
        mImageViewDeleteIcon.setClickable(false);
        mImageViewFavorIcon.setVisibility(View.GONE);
        mImageViewFavorIcon.setClickable(false);
        mImageViewShareIcon.setVisibility(View.GONE);
        mImageViewShareIcon.setClickable(false);
        mImageViewRenameIcon.setVisibility(View.GONE);
        mImageViewRenameIcon.setClickable(false);
        mImageViewMoveIcon.setVisibility(View.GONE);
        mImageViewMoveIcon.setClickable(false);
        mImageViewOverflow.setVisibility(View.VISIBLE);
        mImageViewOverflow.setImageResource(R.drawable.checkmark_icon);
        mTextViewMainTitle.setClickable(false);
        mImageViewDropdownIndicator.setClickable(false);
        mImageViewDropdownIndicator.setVisibility(View.GONE);
    }

    /**
     * Stores the position under the path, replacing any earlier entry for the same folder.
     */
    public void setGridViewPosition(String currentPath, int lastViewedPosition, int topOffset) {
        mFragmentLocationRecorder.put(currentPath, new Point(lastViewedPosition, topOffset));
    }

    /**
     * Returns null for a path that was never recorded.
     */
    public Point getGridViewPosition(String currentPath) {
        return mFragmentLocationRecorder.get(currentPath);
    }

    public int getFolderActionType() {
        return mFolderActionType;
    }

    /**
     * Going back opens the parent folder as a new fragment, so from "/a/b" the screen shows "/a";
     * at the root, whose parent is null, the activity finishes instead.
     */
    @Override
    public void onBackPressed() {
        File currentFolder = mCurrentFragment.getCurrentFolder();
        File parentFolder = currentFolder.getParentFile();
        if (parentFolder != null) {
            // In folder action mode the overhead bar stays as prepared for the action, so only
            // normal browsing resets it.
            if (FOLDER_ACTION_TYPE_NONE == mFolderActionType) {
                setOverheadControlBar(false, getString(R.string.all_files));
            }
            updateFrameLayoutWithNewFragment(parentFolder);
        } else {
            finish();
        }
    }

    /**
     * At the root the app icon and the all-files title are shown; elsewhere a return icon and the
     * folder's absolute path, for example "/a/b".
     */
    private void updateMainIconAndText(File currentFolder) {
        if (currentFolder.getParentFile() == null) {
            mImageViewMainIcon.setImageResource(R.drawable.space_icon_with_padding);
            mTextViewMainTitle.setText(R.string.all_files);
        } else {
            mImageViewMainIcon.setImageResource(R.drawable.return_icon_gray);
            mTextViewMainTitle.setText(currentFolder.getAbsolutePath());
        }
    }

    /**
     * In selection mode this leaves the mode: with no folder action it clears the adapter's
     * selection in place, and during a move or copy it cancels the action and rebuilds the folder
     * that was open when the action began. Outside selection mode it acts as the back key.
     */
    public void onClickBackToMain(View v) {
        if (mIsSelectionMode) {
            setOverheadControlBar(false, getString(R.string.all_files));
            updateMainIconAndText(mCurrentFragment.getCurrentFolder());

            if (FOLDER_ACTION_TYPE_NONE == mFolderActionType) {
                AllFilesListAdapter currentAdapter = mCurrentFragment.getAllFilesListAdapter();
                if (currentAdapter != null) {
                    // The adapter is told to skip thumbnail reloads so the redraw only changes
                    // selection state.
                    currentAdapter.setDoNotUpdateThumbnails(true);
                    currentAdapter.setSelectionModeParams(mIsSelectionMode, false);
                    currentAdapter.notifyDataSetChanged();
                }
            } else {
                mFolderActionType = FOLDER_ACTION_TYPE_NONE;
                mSelectedFilepaths.clear();
                setOverheadControlBar(false, getString(R.string.all_files));
                updateFrameLayoutWithNewFragment(mFolderBeforeAction);
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * The exception message is matched as an exact string; only that permission case resets the
     * action mode by reloading the given folder and shows a long toast with its path. Any other
     * failure hides the progress bar and shows a short toast naming the operation, leaving the
     * mode as it is.
     */
    private void onMoveOrCopyFailed(Exception e, File folder, String operationName) {
        SpaceLog.e(TAG, e.toString());
        mProgressBar.setVisibility(View.GONE);
        if ("open failed: EACCES (Permission denied)".equals(e.getMessage())) {
            refreshCurrentFragment(folder);
            Toast.makeText(this, getString(R.string.folder_permission_denied, folder.getAbsolutePath()),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.operation_failed, operationName),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The overflow icon's click handler: during a move it moves mSelectedFiles into the folder
     * being viewed, during a copy it copies the chosen paths into mFolderBeforeAction, and
     * otherwise it opens the select, sort and new-folder popup.
     */
    public void onClickOverflowMenu(View v) {
        switch (mFolderActionType) {
            case FOLDER_ACTION_TYPE_MOVE:
                CopyMoveAction.moveFiles(this, mSelectedFiles, mCurrentFragment.getCurrentFolder(),
                        new OnActionListener() {
                    @Override
                    public void onActionSuccess(Object obj) {
                        // The refresh replaces the fragment with one for the same folder, so the
                        // destination read again in the posted runnable is still the move's
                        // target.
                        refreshCurrentFragment(mCurrentFragment.getCurrentFolder());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Utils.updateMetaDataTablesAfterMove(AllFilesCollectionActivity.this,
                                        mSelectedFiles, mFolderBeforeAction, mCurrentFragment.getCurrentFolder());
                            }
                        });
                    }

                    @Override
                    public void onActionFail(Exception e) {
                        onMoveOrCopyFailed(e, mCurrentFragment.getCurrentFolder(), getString(R.string.action_move));
                    }
                });
                break;
            case FOLDER_ACTION_TYPE_COPY:
                // The copy list is rebuilt from mSelectedFilepaths off the view queue, and the
                // copy itself is started from mMainHandler once the list is complete.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSelectedFiles.clear();
                        for (String filepath : mSelectedFilepaths) {
                            mSelectedFiles.add(new File(filepath, mIsForSpace));
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CopyMoveAction.copyFiles(AllFilesCollectionActivity.this, mSelectedFiles,
                                        mFolderBeforeAction, new OnActionListener() {
                                    @Override
                                    public void onActionSuccess(Object obj) {
                                        refreshCurrentFragment(mFolderBeforeAction);
                                        Utils.updateMetaDataTablesAfterCopy(AllFilesCollectionActivity.this,
                                                mSelectedFiles, mFolderBeforeAction);
                                    }

                                    @Override
                                    public void onActionFail(Exception e) {
                                        // Failures are reported with the add-files label, since
                                        // this flow copies the chosen files into the folder where
                                        // the action began.
                                        onMoveOrCopyFailed(e, mFolderBeforeAction, getString(R.string.add_files));
                                    }
                                });
                            }
                        });
                    }
                });
                break;

            default:
                // The order of these entries must match the positions 0, 1 and 2 handled by
                // OverflowMenuOnItemClickListener.
                List<String> optionList = new ArrayList<>();
                optionList.add(getResources().getString(R.string.select));
                optionList.add(getResources().getString(R.string.sort));
                optionList.add(getResources().getString(R.string.action_new_folder));

                mPopupWindowMenu = Utils.popupWindowMenu(this, optionList, new OverflowMenuOnItemClickListener());
                mPopupWindowMenu.showAsDropDown(v, -5, 0);
        }
    }

    /**
     * Public form used from outside: ends any folder action, clears the chosen paths and rebuilds
     * the current folder.
     */
    public void refreshCurrentFragment() {
        mFolderActionType = FOLDER_ACTION_TYPE_NONE;
        mSelectedFilepaths.clear();
        setOverheadControlBar(false, getString(R.string.all_files));
        updateFrameLayoutWithNewFragment(mCurrentFragment.getCurrentFolder());
    }

    /**
     * Same reset, but rebuilds the given folder, which lets a copy refresh mFolderBeforeAction
     * rather than the folder being viewed.
     */
    private void refreshCurrentFragment(File folder) {
        mFolderActionType = FOLDER_ACTION_TYPE_NONE;
        mSelectedFilepaths.clear();
        setOverheadControlBar(false, getString(R.string.all_files));
        updateFrameLayoutWithNewFragment(folder);
    }

    @Override
    public void setOverheadControlBar(boolean isSelectionMode, String titleText) {
        super.setOverheadControlBar(isSelectionMode, titleText);
        mTextViewMainTitle.setClickable(mIsSelectionMode);
        mImageViewDropdownIndicator.setClickable(mIsSelectionMode);
        mImageViewAddFiles.setVisibility(mIsSelectionMode ? View.GONE : View.VISIBLE);
    }

    @Override
    public void selectAllThumbnails() {
        mProgressBar.setVisibility(View.VISIBLE);
        Runnable selectAllRunnable = new Runnable() {
            @Override
            public void run() {
                final AllFilesListAdapter currentAdapter = mCurrentFragment.getAllFilesListAdapter();
                currentAdapter.setSelectionModeParams(mIsSelectionMode, true);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentAdapter.setDoNotUpdateThumbnails(true);
                        currentAdapter.notifyDataSetChanged();
                        // Runs after the redraw so the adapter's check reflects the new
                        // all-selected state.
                        currentAdapter.checkSelectedSet();

                        updateTitleText(Integer.toString(currentAdapter.getCount()));

                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        };
        mHandler.post(selectAllRunnable);
    }

    @Override
    public void deselectAllThumbnails() {
        AllFilesListAdapter currentAdapter = mCurrentFragment.getAllFilesListAdapter();
        currentAdapter.setDoNotUpdateThumbnails(true);
        currentAdapter.setSelectionModeParams(mIsSelectionMode, false);
        currentAdapter.notifyDataSetChanged();
        disableActionTabs();
        updateTitleText("0");
    }

    public AllFilesFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Starts playback of one file as a one-item list at position 0, using a stream URL built from
     * its path; the "sameMusic" extra is false so the player treats it as a new track.
     */
    public void launchMusicPlayerActivity(String filepath) {
        List<MetaData> metaDataList = new ArrayList<>();
        MetaData musicMetaData = new MetaData.Builder()
                .setFilepath(Utils.buildStreamUrl(filepath))
                .build();
        metaDataList.add(musicMetaData);
        mMusicService.setMusicMetaData(metaDataList);
        mMusicService.setPosition(0);

        Intent i = new Intent(this, MusicPlaybackActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("sameMusic", false);
        startActivity(i);
    }

    @Override
    public void onNewFolderCreated(String newFolderPath) {
        File currentFolder = mCurrentFragment.getCurrentFolder();
        updateFrameLayoutWithNewFragment(currentFolder);
    }

    public Set<String> getSelectedFilepaths() {
        return mSelectedFilepaths;
    }

    /**
     * Fills mSelectedFiles from the adapter's selection. For example, with 5 items in a reverse
     * selection whose set holds 2 paths, the other 3 items become files here.
     */
    private void gatherSelectedFiles() {
        mSelectedFiles.clear();
        AllFilesListAdapter adapter = mCurrentFragment.getAllFilesListAdapter();
        Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
        if (!adapter.getIsReverseSelection()) {
            for (String filepath : selectedThumbnails) {
                mSelectedFiles.add(new File(filepath, mIsForSpace));
            }
        } else {
            // In reverse selection the set holds the items left out
            int total = adapter.getCount();
            for (int i = 0; i < total; ++i) {
                String filepath = adapter.getItem(i).getAbsolutePath();
                if (!selectedThumbnails.contains(filepath)) {
                    mSelectedFiles.add(new File(filepath, mIsForSpace));
                }
            }
        }
    }

    @Override
    public void actionConfirmed(boolean confirmed) {
        if (!confirmed) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AllFilesListAdapter adapter = mCurrentFragment.getAllFilesListAdapter();
                Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
                if (!adapter.getIsReverseSelection()) {
                    for (String filepath : selectedThumbnails) {
                        Utils.deleteFile(getApplicationContext(), mIsForSpace, mDeviceId, filepath);
                    }
                } else {
                    int total = adapter.getCount();
                    for (int i = 0; i < total; ++i) {
                        String filepath = adapter.getItem(i).getAbsolutePath();
                        if (!selectedThumbnails.contains(filepath)) {
                            Utils.deleteFile(getApplicationContext(), mIsForSpace, mDeviceId, filepath);
                        }
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        refreshCurrentFragment(mCurrentFragment.getCurrentFolder());
                    }
                });
            }
        };
        mHandler.post(runnable);
    }

    public void onClickDeleteAction(View v) {
        // The dialog calls back actionConfirmed on this activity with the user's answer.
        FileDeleteDialogFragment fragment = new FileDeleteDialogFragment();
        fragment.setActivityParams(this);
        fragment.show(mFragmentManager, "Dialog");
    }

    /**
     * Space files and local files are shared by different paths: the first builds File objects,
     * the second content Uris.
     */
    public void onClickShareAction(View v) {
        mProgressBar.setVisibility(View.VISIBLE);
        final AllFilesListAdapter adapter = mCurrentFragment.getAllFilesListAdapter();
        if (mIsForSpace) {
            sharingSpace(adapter);
        } else {
            sharingLocally(adapter);
        }
    }

    /**
     * Each selected entry is expanded with Utils.getAllFilesInFolder into the shared list, and the
     * list is passed to FileHelper.shareFiles. The folder reloads only when that share reports
     * success; a failure is just logged.
     */
    private void sharingSpace(final AllFilesListAdapter adapter) {
        final ArrayList<File> files = new ArrayList<>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
                if (!adapter.getIsReverseSelection()) {
                    for (String filepath : selectedThumbnails) {
                        // The true argument builds space-side File objects regardless of
                        // mIsForSpace, which is already known to be true on this path.
                        Utils.getAllFilesInFolder(new File(filepath, true), files);
                    }
                } else {
                    int total = adapter.getCount();
                    for (int i = 0; i < total; ++i) {
                        String filepath = adapter.getItem(i).getAbsolutePath();
                        if (!selectedThumbnails.contains(filepath)) {
                            Utils.getAllFilesInFolder(new File(filepath, true), files);
                        }
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        FileHelper.shareFiles(AllFilesCollectionActivity.this, files, new OnActionListener() {
                            @Override
                            public void onActionSuccess(Object obj) {
                                refreshCurrentFragment(mCurrentFragment.getCurrentFolder());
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

    private void sharingLocally(final AllFilesListAdapter adapter) {
        final ArrayList<Uri> files = new ArrayList<>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
                if (!adapter.getIsReverseSelection()) {
                    for (String filepath : selectedThumbnails) {
                        Utils.getAllUrisInFolder(new File(filepath, false), files);
                    }
                } else {
                    int total = adapter.getCount();
                    for (int i = 0; i < total; ++i) {
                        String filepath = adapter.getItem(i).getAbsolutePath();
                        if (!selectedThumbnails.contains(filepath)) {
                            Utils.getAllUrisInFolder(new File(filepath, false), files);
                        }
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        Utils.shareLocalFiles(AllFilesCollectionActivity.this, "*/*", files);
                        refreshCurrentFragment(mCurrentFragment.getCurrentFolder());
                    }
                });
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Toggles the favorite state of each selected path through the helper that also handles
     * folders; selection mode then ends and the adapter is redrawn in place, without a new
     * fragment.
     */
    public void onClickFavorAction(View v) {
        mProgressBar.setVisibility(View.VISIBLE);
        final AllFilesListAdapter adapter = mCurrentFragment.getAllFilesListAdapter();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
                if (!adapter.getIsReverseSelection()) {
                    for (String filepath : selectedThumbnails) {
                        Utils.toggleFavoriteFileDealingWithDirectories(AllFilesCollectionActivity.this,
                                mIsForSpace, mDeviceId, filepath);
                    }
                } else {
                    int total = adapter.getCount();
                    for (int i = 0; i < total; ++i) {
                        String filepath = adapter.getItem(i).getAbsolutePath();
                        if (!selectedThumbnails.contains(filepath)) {
                            Utils.toggleFavoriteFileDealingWithDirectories(AllFilesCollectionActivity.this,
                                    mIsForSpace, mDeviceId, filepath);
                        }
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        setOverheadControlBar(false, getString(R.string.all_files));
                        adapter.setSelectionModeParams(false, false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Renames one item: the first path the selection set yields, or in reverse selection the first
     * listed item not in the set. After the dialog reports a change, selection mode ends and the
     * current folder is rebuilt.
     */
    public void onClickRenameAction(View v) {
        mProgressBar.setVisibility(View.VISIBLE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AllFilesListAdapter adapter = mCurrentFragment.getAllFilesListAdapter();
                Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
                String origFilepath = null;
                if (adapter.getIsReverseSelection()) {
                    int total = adapter.getCount();
                    for (int i = 0; i < total; ++i) {
                        String filepath = adapter.getItem(i).getAbsolutePath();
                        if (!selectedThumbnails.contains(filepath)) {
                            origFilepath = filepath;
                            break;
                        }
                    }
                } else {
                    for (String filepath : selectedThumbnails) {
                        origFilepath = filepath;
                        break;
                    }
                }
                final File origFile = new File(origFilepath, mIsForSpace);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);

                        FileRenameDialogFragment fragment = new FileRenameDialogFragment();
                        FileRenameDialogFragment.FileChangeListener fileChangeListener = new
                                FileRenameDialogFragment.FileChangeListener() {
                            @Override
                            public void onFileChanged(String newFilepath, String newDisplayName) {
                                setOverheadControlBar(false, getString(R.string.all_files));
                                updateFrameLayoutWithNewFragment(mCurrentFragment.getCurrentFolder());
                            }
                        };
                        fragment.setActivityParams(origFile, fileChangeListener);
                        fragment.show(mFragmentManager, "Dialog");
                    }
                });
            }
        });
    }

    /**
     * Move opens the folder dialog from the current selection; the overhead bar is left to
     * setFolderActionMode once a folder is chosen.
     */
    public void onClickMoveAction(View v) {
        showMoveOrCopyDialog(FOLDER_ACTION_TYPE_MOVE);
    }

    /**
     * Copy switches the bar to selection mode and the folder-action layout before the dialog
     * opens.
     */
    public void onClickCopyAction(View v) {
        mSelectedFiles.clear();
        setOverheadControlBar(true, null);
        prepareOverheadBarForFolderAction();
        showMoveOrCopyDialog(FOLDER_ACTION_TYPE_COPY);
    }

    /**
     * Offers the root plus its direct subfolders only, one level deep; a root holding folders a
     * and b and a file c.txt yields "/", a and b. The selection is gathered on the same queued run
     * so mSelectedFiles is ready before the dialog appears.
     */
    private void showMoveOrCopyDialog(final int dialogType) {
        mProgressBar.setVisibility(View.VISIBLE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<File> folders = new ArrayList<>();
                File root = new File(ROOT_PATH, mIsForSpace);
                folders.add(root);
                for (File file : root.listFiles()) {
                    if (file.isDirectory()) {
                        folders.add(file);
                    }
                }
                gatherSelectedFiles();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        MoveOrCopyFilesDialogFragment.showDialog(AllFilesCollectionActivity.this, folders, dialogType);
                    }
                });
            }
        });
    }

    /**
     * Static so it holds no reference to the activity; the activity is taken from the clicked
     * view's context on each click, which assumes the popup was built with this activity.
     */
    private static class OverflowMenuOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AllFilesCollectionActivity context = (AllFilesCollectionActivity) view.getContext();
            Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            // A 10 ms fade gives brief feedback on the tapped row before the popup closes.
            fadeInAnimation.setDuration(10);
            view.startAnimation(fadeInAnimation);
            context.mPopupWindowMenu.dismiss();
            switch (position) {
                // Select: enters selection mode with nothing marked; the adapter may be null
                // before the fragment has built it.
                case 0:
                    AllFilesListAdapter currentAdapter = context.mCurrentFragment.getAllFilesListAdapter();
                    context.setOverheadControlBar(true, null);
                    if (currentAdapter != null) {
                        currentAdapter.setSelectionModeParams(context.mIsSelectionMode, false);
                        currentAdapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    SortMenuDialogFragment fragment = SortMenuDialogFragment.newInstance(context.mThemeColor);
                    // The dialog is preset with the stored choice under the "allFilesSortOption"
                    // key.
                    fragment.setSortOptions(Constants.SORT_MENU,
                            SharedPreferencesUtils.getSortOption(context, "allFilesSortOption"));
                    fragment.show(context.getFragmentManager(), "Dialog");
                    break;
                case 2:
                    NewFolderDialogFragment newFolderFragment = new NewFolderDialogFragment();
                    // The new folder is created under the current folder, and the activity
                    // receives onNewFolderCreated when done.
                    newFolderFragment.setActivityParams(context.getCurrentFragment().getCurrentFolder(), context);
                    newFolderFragment.show(context.getFragmentManager(), "Dialog");
                    break;
            }
        }

    }

}
