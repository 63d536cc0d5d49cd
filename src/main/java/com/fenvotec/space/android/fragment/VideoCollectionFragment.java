/*
 * Fills a grid of videos for one category taken from the fragment arguments, with 0 for all videos
 * and 1 for favorites. The host VideoCollectionActivity owns the metadata arrays, the handlers and
 * the saved grid position. On each resume, organizeVideoMetaData reloads through the activity and
 * then rebuilds or updates the adapter on the main thread. Scroll callbacks report the grid
 * position back to the activity and re-enable thumbnail updates, and updateEmptyState swaps the
 * grid for an image and text when there are no items.
 */
package com.fenvotec.space.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.VideoCollectionActivity;
import com.fenvotec.space.android.adapter.VideoCollectionGridViewAdapter;
import com.fenvotec.space.android.model.MetaData;

public class VideoCollectionFragment extends SpaceFragment {

    private VideoCollectionGridViewAdapter mGridviewAdapter;

    private GridView mGridview;

    /**
     * Cast from getActivity in onCreateView, so this fragment can only be hosted by
     * VideoCollectionActivity.
     */
    private VideoCollectionActivity mContext;

    /**
     * Selects the data source and the empty-state art: 0 for all videos, 1 for favorites.
     */
    private int mCategoryId;

    private ImageView mImageViewEmptyState;

    private TextView mTextViewEmptyState;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = (VideoCollectionActivity)getActivity();
        mCategoryId = getArguments().getInt("categoryId");

        View v = inflater.inflate(R.layout.fragment_video_collection, container, false);
        mGridview = (GridView) v.findViewById(R.id.gridview);

        mImageViewEmptyState = (ImageView)v.findViewById(R.id.imageViewEmptyState);
        mTextViewEmptyState = (TextView)v.findViewById(R.id.textViewEmptyState);

        OnScrollListener onScrollListener = new OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Saves the position on every scroll-state change, so the activity keeps the
                // latest spot for this category.
                setGridViewPosition();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Any scroll movement clears the flag that organizeVideoMetaData may have set,
                // letting the adapter load thumbnails again.
                if(mGridviewAdapter != null)
                    mGridviewAdapter.setDoNotUpdateThumbnails(false);
            }
        };
        mGridview.setOnScrollListener(onScrollListener);
        // Assigns the inherited progress bar, so SpaceFragment.setProgressBarVisibility works once
        // the view exists.
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads on every resume with thumbnail updates allowed.
        organizeVideoMetaData(false);
    }

    public void setGridViewPosition() {
        int lastViewedPosition = mGridview.getFirstVisiblePosition();

        // The pixel offset of the first visible child lets the activity restore partial scrolling.
        // For example, if item 12 is first and its top is at -40, the activity receives
        // (mCategoryId, 12, -40). An empty grid gives a top of 0.
        View v = mGridview.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        mContext.setGridViewPosition(mCategoryId, lastViewedPosition, top);
    }

    public void organizeVideoMetaData(final boolean doNotUpdateThumbnails) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Selection clicks and action tabs are disabled while loading. The inner runnable turns
        // clickability back on.
        mContext.setClickabilitySelectionMode(false);
        mContext.disableActionTabs();

        mContext.loadVideoMetaData();
        mContext.checkIfFavorite();

        // Queue on the background handler before updating the UI
        mContext.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Populate the gridview in the UI thread
                mContext.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        MetaData[] metaDataArray = null;
                        // Any category other than 0 or 1 leaves the array null.
                        switch (mCategoryId) {
                            case 0:
                                metaDataArray = mContext.getMetaDataArray();
                                break;
                            case 1:
                                metaDataArray = mContext.getFavoriteMetaDataArray();
                                break;
                        }
                        // The first run creates and attaches the adapter and sets the empty state.
                        // Later runs reuse the adapter, reapply the sort option, replace its data
                        // and leave selection mode.
                        if (mGridviewAdapter == null) {
                            mGridviewAdapter = new VideoCollectionGridViewAdapter(mContext,
                                    VideoCollectionFragment.this, metaDataArray, mCategoryId);
                            mGridview.setAdapter(mGridviewAdapter);
                            updateEmptyState();
                        } else {
                            mContext.setOverheadControlBar(false,
                                    mContext.getString(R.string.videos));
                            mGridviewAdapter.setSortOption(mContext);
                            mGridviewAdapter.setMetaDataArray(metaDataArray);
                            mGridviewAdapter.setDoNotUpdateThumbnails(doNotUpdateThumbnails);
                            mGridviewAdapter.setSelectionModeParams(false, false);
                            mGridviewAdapter.notifyDataSetChanged();
                        }
                        mContext.setClickabilitySelectionMode(true);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public VideoCollectionGridViewAdapter getAdapter() {
        return mGridviewAdapter;
    }

    /**
     * Updates the UI to reflect an empty state, if necessary.
     */
    public void updateEmptyState(){
        // The adapter must already exist, so this is only valid after organizeVideoMetaData has
        // run its first pass.
        if(mGridviewAdapter.getCount() != 0){
            mGridview.setVisibility(View.VISIBLE);
            mImageViewEmptyState.setVisibility(View.GONE);
            mTextViewEmptyState.setVisibility(View.GONE);
        } else {
            switch (mCategoryId) {
                case 0:
                    mImageViewEmptyState.setImageResource(R.drawable.empty_state_video_movie);
                    mTextViewEmptyState.setText(getString(R.string.empty_state_video_movie));

                    break;
                case 1:
                    mImageViewEmptyState.setImageResource(R.drawable.empty_state_favorite);
                    mTextViewEmptyState.setText(getString(R.string.empty_state_favorite_video));

                    break;
            }
            // The grid is hidden while the empty-state image and text are shown, so only one of
            // them is visible at a time.
            mGridview.setVisibility(View.GONE);
            mImageViewEmptyState.setVisibility(View.VISIBLE);
            mTextViewEmptyState.setVisibility(View.VISIBLE);
        }
    }
}
