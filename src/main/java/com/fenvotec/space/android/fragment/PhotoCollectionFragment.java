/*
 * Shows a grid of media for one category through a PhotoCollectionGridViewAdapter, with an
 * empty-state image and text when the adapter has no items. The arguments give the category and
 * the sync flag, the selected directory comes from shared preferences, and the host must be a
 * PhotoCollectionActivity. onResume either reattaches the adapter or refreshes it with the
 * activity's selection mode and sort option. Each scroll callback lets the adapter update
 * thumbnails again.
 */
package com.fenvotec.space.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotec.space.android.PhotoCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.adapter.PhotoCollectionGridViewAdapter;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;

/**
 * Instantiates gridviewAdapter. It also listens to grid view scrolls.
 */
public class PhotoCollectionFragment extends SpaceFragment {

    /**
     * Values 0 to 3 choose the empty-state image and text.
     */
    private int mCategoryId;
    private int mSelectedDirectory;

    private GridView mGridview;
    private ImageView mImageViewEmptyState;
    private TextView mTextViewEmptyState;

    private PhotoCollectionActivity mContext;

    private PhotoCollectionGridViewAdapter mGridviewAdapter;

    /**
     * When true, the sync empty state replaces the category one.
     */
    private boolean mIsForSync;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_collection, container, false);
        Bundle args = getArguments();
        mCategoryId = args.getInt("categoryId");
        // Defaults to false when the argument is absent.
        mIsForSync = args.getBoolean("isSync", false);

        mGridview = (GridView) rootView.findViewById(R.id.gridview);
        mImageViewEmptyState = (ImageView) rootView.findViewById(R.id.imageViewEmptyState);
        mTextViewEmptyState = (TextView) rootView.findViewById(R.id.textViewEmptyState);

        mContext = (PhotoCollectionActivity) getActivity();
        // Read once per view creation; a later change in preferences takes effect only when a new
        // adapter is built.
        mSelectedDirectory = SharedPreferencesUtils.getSelectedDirectory(mContext);

        mTextViewEmptyState.setTypeface(mContext.getTypefaceRobotoReg());

        // A new adapter is built each time the view is created.
        mGridviewAdapter = new PhotoCollectionGridViewAdapter(mContext, mCategoryId, mSelectedDirectory, mIsForSync);

        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            /**
             * Lets the adapter update thumbnails again once the grid scrolls.
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (mGridviewAdapter != null) {
                    // The flag is cleared on every scroll callback.
                    mGridviewAdapter.setDoNotUpdateThumbnails(false);
                }
            }
        };

        mGridview.setAdapter(mGridviewAdapter);

        mGridview.setOnScrollListener(onScrollListener);

        // Reflects the adapter's count at view creation; the public updateEmptyState can be called
        // again later.
        updateEmptyState();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mGridview.getAdapter() == null) {
            mGridview.setAdapter(mGridviewAdapter);
        } else {
            // Rebuilds the adapter's state with the current selection mode instead of creating a
            // new adapter.
            refreshGridViewAdapter(mContext.isSelectionMode());
        }
    }

    public void refreshGridViewAdapter(boolean isSelectionMode) {
        // The order matters: selection mode, sort option and the reload flag are all set before
        // notifyDataSetChanged redraws the grid.
        mGridviewAdapter.setSelectionModeParams(isSelectionMode, false);
        mGridviewAdapter.setSortOption(mContext);
        mGridviewAdapter.setNeedToReload(true);
        mGridviewAdapter.notifyDataSetChanged();
    }

    public PhotoCollectionGridViewAdapter getGridViewAdapter() {
        return mGridviewAdapter;
    }

    public void updateEmptyState() {
        // Does nothing until onCreateView has set the views.
        if (mImageViewEmptyState != null && mTextViewEmptyState != null && mGridview != null) {
            // A missing adapter counts as empty, just as zero items does.
            if (mGridviewAdapter == null || mGridviewAdapter.getCount() == 0) {
                // A category outside 0 to 3 keeps whatever image and text were already shown.
                switch (mCategoryId) {
                    case 0:
                        mImageViewEmptyState.setImageResource(R.drawable.empty_state_photo_video);
                        mTextViewEmptyState.setText(getString(R.string.empty_state_photo_video));
                        break;
                    case 1:
                        mImageViewEmptyState.setImageResource(R.drawable.empty_state_photo);
                        mTextViewEmptyState.setText(getString(R.string.empty_state_photo));
                        break;
                    case 2:
                        mImageViewEmptyState.setImageResource(R.drawable.empty_state_video_dcim);
                        mTextViewEmptyState.setText(getString(R.string.empty_state_video_dcim));
                        break;
                    case 3:
                        mImageViewEmptyState.setImageResource(R.drawable.empty_state_favorite);
                        mTextViewEmptyState.setText(getString(R.string.empty_state_favorite_photo));
                        break;
                }

                // Applied after the switch, so in sync mode the gallery texts win for every
                // category.
                if (mIsForSync) {
                    mImageViewEmptyState.setImageResource(R.drawable.empty_state_photo_video);
                    mTextViewEmptyState.setText(getString(R.string.empty_state_photo_gallery));
                }

                mGridview.setVisibility(View.GONE);
                mImageViewEmptyState.setVisibility(View.VISIBLE);
                mTextViewEmptyState.setVisibility(View.VISIBLE);
            } else {
                mGridview.setVisibility(View.VISIBLE);
                mImageViewEmptyState.setVisibility(View.GONE);
                mTextViewEmptyState.setVisibility(View.GONE);
            }
        }
    }
}
