package com.fenvotec.space.android.fragment;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotec.space.android.AllFilesCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.adapter.AllFilesListAdapter;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.utility.DateComparator;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SizeComparator;
import com.fenvotec.space.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the contents of mCurrentFolder in the chosen sort order. setCurrentFolder must be called
 * before the view is created, because setupListView reads the folder's path.
 */
public class AllFilesFragment extends Fragment implements FileRenameDialogFragment.FileChangeListener {
    private IndexableListView mAllFilesListView;
    private ImageView mImageViewEmptyState;
    private TextView mTextViewEmptyState;
    private File mCurrentFolder;
    private AllFilesListAdapter mAllFilesListAdapter;
    /**
     * The host must be an AllFilesCollectionActivity, or the cast in onCreateView throws.
     */
    private AllFilesCollectionActivity mContext;
    private SpaceApplication.FileSortOption mSortOption;

    /**
     * Inflates the view and connects elements via their IDs. Other actions
     * such as setting up ListView and loading list of files are done here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_collection, container, false);
        mContext = (AllFilesCollectionActivity) getActivity();
        mAllFilesListView = (IndexableListView) view.findViewById(R.id.indexableListView);
        mImageViewEmptyState = (ImageView) view.findViewById(R.id.imageViewEmptyState);
        mTextViewEmptyState = (TextView) view.findViewById(R.id.textViewEmptyState);
        // Called here and again after the first adapter is set. The second call restores the saved
        // scroll position once the list has items.
        setupListView();
        return view;
    }

    /**
     * Loads the list of files each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadFilesList();
    }

    /**
     * Sets the sort option for the ListView and positions the list
     * to the appropriate scroll position using {@link #processPositionInfo()}.
     */
    private void setupListView() {
        // The sort option is stored under "allFilesSortOption". Only the two alphabetical orders
        // get fast scroll and its colour.
        mSortOption = SharedPreferencesUtils.getSortOption(mContext, "allFilesSortOption");
        switch(mSortOption) {
            // If sorting by file name, enable fast scroll to support alphabet scroll
            case ALPHABET_A_TO_Z:
            case ALPHABET_Z_TO_A:
                mAllFilesListView.setColors(mContext.getResources().getColor(R.color.bright_blue));
                mAllFilesListView.setFastScrollEnabled(true);
                break;
            default:
                mAllFilesListView.setFastScrollEnabled(false);
        }

        mAllFilesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // If the state of the view is not idle and the adapter is not null,
                // then the user has scrolled.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        mAllFilesListAdapter != null &&
                        !mAllFilesListAdapter.getScrollHappened()) {
                    // Set only once, on the first scroll state that is not idle, while the adapter
                    // exists.
                    mAllFilesListAdapter.setScrollHappened(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        // Position the list to the correct position and index
        Point positionInfo = processPositionInfo();
        // x is the first visible row index and y is that row's pixel offset from the top.
        mAllFilesListView.setSelectionFromTop(positionInfo.x, positionInfo.y);
    }

    /**
     * The position information is stored as a Point. The x-coordinate represents
     * the index while the y-coordinate represents the top position.
     *
     * @return The position information retrieved earlier.
     */
    private Point processPositionInfo() {
        Point positionInfo = null;
        // Without an activity, or with no saved entry for this folder, the list starts at (0, 0).
        if (mContext != null) {
            positionInfo = mContext.getGridViewPosition(mCurrentFolder.getAbsolutePath());
        }

        if (positionInfo == null) {
            positionInfo = new Point(0, 0);
        }

        return positionInfo;
    }

    /**
     * Loads the file list of files to be displayed in view tab and
     * sorts the list appropriately.
     */
    private void loadFilesList() {
        // Shown here and hidden in the main-thread runnable once the list is loaded.
        mContext.setProgressBarVisible(true);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<File> mFileList = new ArrayList<File>();
                File[] fileArray = mCurrentFolder.listFiles();

                // A null listing skips both sorting and filtering, and null is handed to the
                // adapter.
                if (fileArray != null) {
                    switch (mSortOption) {
                        case ALPHABET_A_TO_Z:
                            Arrays.sort(fileArray, new PinyinComparator());
                            break;
                        case ALPHABET_Z_TO_A:
                            // Z to A sorts ascending and then reverses. Arrays.asList is a view
                            // over fileArray, so reversing the list also reverses the array.
                            Arrays.sort(fileArray, new PinyinComparator());
                            mFileList = Arrays.asList(fileArray);
                            Collections.reverse(mFileList);

                            fileArray = mFileList.toArray(new File[mFileList.size()]);
                            break;
                        case DATE_MODIFIED_NEW_TO_OLD:
                        case DATE_MODIFIED_OLD_TO_NEW:
                            // The date and size comparators take the option so they can apply
                            // either direction.
                            Arrays.sort(fileArray, new DateComparator(mSortOption));
                            break;
                        case SIZE_LARGE_TO_SMALL:
                        case SIZE_SMALL_TO_LARGE:
                            Arrays.sort(fileArray, new SizeComparator(mSortOption));
                            break;
                    }
                }

                // For folder action type 0, only display folders
                if (mContext.getFolderActionType() == 0
                        && fileArray != null) {
                    mFileList = new ArrayList<File>();
                    for (File file : fileArray) {
                        if (file.isDirectory()) {
                            mFileList.add(file);
                        }
                    }
                    fileArray = mFileList.toArray(new File[mFileList.size()]);
                }

                // An effectively final copy, so the inner runnable can capture it.
                final File[] fileArrayFinal = fileArray;

                mContext.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mContext.setProgressBarVisible(false);
                        // On first load, the adapter is created, the empty state is applied and
                        // setupListView runs again to restore scroll. Later loads only swap the
                        // data and re-read the sort option.
                        if (mAllFilesListAdapter == null) {
                            mAllFilesListAdapter = new AllFilesListAdapter(mContext);
                            mAllFilesListAdapter.setFileArray(fileArrayFinal);
                            mAllFilesListView.setAdapter(mAllFilesListAdapter);
                            updateEmptyState();
                            setupListView();
                        } else {
                            mAllFilesListAdapter.setFileArray(fileArrayFinal);
                            mAllFilesListAdapter.setSortOption(mContext);
                            mAllFilesListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };

        // Listing and sorting run on the activity's background handler. The UI update is posted
        // back to its main handler.
        mContext.getHandler().post(runnable);
    }

    /**
     * Sets the GridView position so each directory can maintain
     * its own specific scroll position.
     */
    public void setGridViewPosition() {
        // Saves the first visible row and its top offset, keyed by folder path. For example, row
        // 12 scrolled 30 px above the top is saved as (12, -30).
        int index = mAllFilesListView.getFirstVisiblePosition();
        View v = mAllFilesListView.getChildAt(0);
        // With no child views, as in an empty list, the offset is 0.
        int top = (v == null) ? 0 : v.getTop();
        mContext.setGridViewPosition(mCurrentFolder.getAbsolutePath(), index, top);
    }

    /**
     * Gets the File array from the current folder
     *
     * @return The current folder's file array
     */
    public File[] getFileArray() {
        // Lists the folder again, without sorting or folder-only filtering.
        return mCurrentFolder.listFiles();
    }

    /**
     * Sets the current folder
     *
     * @param folder The current folder being viewed and will have its files
     *               shown.
     */
    public void setCurrentFolder(File folder) {
        mCurrentFolder = folder;
    }

    /**
     * @return The current folder being displayed in the view tab.
     */
    public File getCurrentFolder() {
        return mCurrentFolder;
    }

    /**
     * @return The adapter associated with the list of files
     */
    public AllFilesListAdapter getAllFilesListAdapter() {
        return mAllFilesListAdapter;
    }


    /**
     * @param newFilepath The changed filepath associated with the file
     * @param newDisplayName The new name of the file
     */
    @Override
    public void onFileChanged(String newFilepath, String newDisplayName) {
    }

    /**
     * Hides/shows the empty state view.
     */
    public void updateEmptyState() {
        // A null adapter is treated as empty.
        if (mAllFilesListAdapter != null && mAllFilesListAdapter.getCount() != 0) {
            mAllFilesListView.setVisibility(View.VISIBLE);
            mImageViewEmptyState.setVisibility(View.GONE);
            mTextViewEmptyState.setVisibility(View.GONE);
        } else {
            mImageViewEmptyState.setImageResource(R.drawable.empty_state_all_files);
            mTextViewEmptyState.setText(getString(R.string.empty_state_file));

            mAllFilesListView.setVisibility(View.GONE);
            mImageViewEmptyState.setVisibility(View.VISIBLE);
            mTextViewEmptyState.setVisibility(View.VISIBLE);
        }
    }
}
