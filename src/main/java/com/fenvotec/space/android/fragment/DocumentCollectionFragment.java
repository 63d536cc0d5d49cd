/*
 * Shows a document category in an indexed, fast-scrolling list, with an empty-state image and text
 * when the category has no entries. The hosting DocumentCollectionActivity does the data work:
 * organizeDocumentMetaData asks it to load metadata and check favorites, then builds or refreshes
 * the adapter on the main thread. The category id from the fragment arguments decides both which
 * metadata array is shown and which empty-state message appears. setGridViewPosition hands the
 * current scroll position back to the activity, keyed by that id.
 */
package com.fenvotec.space.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvotec.space.android.DocumentCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.adapter.DocumentCollectionListViewAdapter;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.widget.IndexableListView;

public class DocumentCollectionFragment extends SpaceFragment {
    private static final String TAG = DocumentCollectionFragment.class.getSimpleName();
    /**
     * Read from the "categoryId" argument; 0 selects all documents and 1 selects favorites, both
     * in the loader and in the empty state.
     */
    private int mCategoryId;
    private DocumentCollectionActivity mContext;
    private ImageView mImageViewEmptyState;
    private TextView mTextViewEmptyState;
    private IndexableListView mListView;
    private DocumentCollectionListViewAdapter mListViewAdapter;

    /**
     * Sets the fragment's content view and view elements.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = (DocumentCollectionActivity) getActivity();
        Bundle bundle = getArguments();
        // The arguments must be set before the fragment is shown; a null bundle throws here.
        mCategoryId = bundle.getInt("categoryId");
        View containerView = inflater.inflate(R.layout.fragment_document_collection, container, false);

        mListView = (IndexableListView) containerView.findViewById(R.id.indexableListView);
        mImageViewEmptyState = (ImageView) containerView.findViewById(R.id.imageViewEmptyState);
        mTextViewEmptyState = (TextView) containerView.findViewById(R.id.textViewEmptyState);
        mListView.setColors(getResources().getColor(R.color.light_orange));
        mListView.setFastScrollEnabled(true);
        // mProgressBar is not declared here; it comes from SpaceFragment and is shown and hidden
        // by the loader.
        mProgressBar = (ProgressBar) containerView.findViewById(R.id.progressBar);
        organizeDocumentMetaData();
        return containerView;
    }

    /**
     * Sets the GridView position so each folder's
     * location can be persisted.
     */
    public void setGridViewPosition() {
        // Example: if row 12 is first visible and scrolled 30 px above the list top, getTop()
        // gives -30 and the activity stores (12, -30); an empty list has no child 0, so top falls
        // back to 0.
        int index = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        mContext.setGridViewPosition(mCategoryId, index, top);
    }

    /**
     * Loads the document metadata and shows it in the ListView.
     */
    public void organizeDocumentMetaData() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Clickability is restored at the end of the main-thread runnable, but the action tabs are
        // not re-enabled anywhere in this class.
        mContext.setClickabilitySelectionMode(false);
        mContext.disableActionTabs();

        // Both calls run on the calling thread before anything is posted, so the runnable below
        // reads whatever they have already filled in.
        mContext.loadDocumentMetaData();

        mContext.checkIfFavorite();

        // Post through the background handler, then update the ListView on the main thread
        mContext.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mContext.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        MetaData[] metaDataArray = null;
                        // Any category id other than 0 or 1 leaves the array null, and that null
                        // is passed to the adapter.
                        switch (mCategoryId) {
                            case 0: {
                                metaDataArray = mContext.getDocumentMetaData();
                                break;
                            }
                            case 1: {
                                metaDataArray = mContext.getFavoriteDocumentMetaData();
                                break;
                            }
                        }


                        // Only the first load sets the empty state; later reloads just swap the
                        // data, so callers must run updateEmptyState themselves after a refresh.
                        if (mListViewAdapter == null) {
                            mListViewAdapter = new DocumentCollectionListViewAdapter(mContext, DocumentCollectionFragment.this,
                                    metaDataArray, mCategoryId);
                            mListView.setAdapter(mListViewAdapter);
                            updateEmptyState();
                        } else {
                            // A reload also resets the top bar to the documents title and clears
                            // selection mode in the adapter.
                            mContext.setOverheadControlBar(false, mContext.getString(R.string.documents));
                            mListViewAdapter.setMetaDataArray(metaDataArray);
                            mListViewAdapter.setSortOption(mContext);
                            mListViewAdapter.setSelectionModeParams(false, false);
                            mListViewAdapter.notifyDataSetChanged();
                            // Lets the fast-scroll index be rebuilt from the new data.
                            mListView.updateScroller();
                            mProgressBar.setVisibility(View.GONE);
                        }

                        mContext.setClickabilitySelectionMode(true);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Returns the adapter for access to specific data
     * Do not call before the adapter has been initialized
     *
     * @return Listview adapter
     */
    public DocumentCollectionListViewAdapter getAdapter() {
        // Stays null until the first main-thread load has run.
        return mListViewAdapter;
    }

    /**
     * Hides/shows the empty state view
     */
    public void updateEmptyState() {
        // getString needs an attached fragment, so a detached fragment skips the update entirely.
        if (isAdded()) {
            try {
                // Calling this before the adapter exists throws a NullPointerException, which the
                // catch below does not handle.
                if (mListViewAdapter.getCount() != 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mImageViewEmptyState.setVisibility(View.GONE);
                    mTextViewEmptyState.setVisibility(View.GONE);
                } else {
                    // For other category ids the previous image and text stay as they were.
                    switch (mCategoryId) {
                        case 0:
                            mImageViewEmptyState.setImageResource(R.drawable.empty_state_document);
                            mTextViewEmptyState.setText(getString(R.string.empty_state_document));
                            break;
                        case 1:
                            mImageViewEmptyState.setImageResource(R.drawable.empty_state_favorite);
                            mTextViewEmptyState.setText(getString(R.string.empty_state_favorite_document));
                            break;
                    }
                    mListView.setVisibility(View.GONE);
                    mImageViewEmptyState.setVisibility(View.VISIBLE);
                    mTextViewEmptyState.setVisibility(View.VISIBLE);
                }
            } catch (IllegalStateException ex) {
                // Catches exception if fragment was invisible while updating the empty state.
                SpaceLog.w(TAG, ex);
            }
        }
    }
}
