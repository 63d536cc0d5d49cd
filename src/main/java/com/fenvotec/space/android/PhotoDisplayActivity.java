/*
 * Chooses between two adapters from the intent: an array adapter over a one-path list, or a
 * category adapter. It then keeps the date, name and favourite tint in step with the page shown,
 * through updateInfo. Each control acts on the item at the pager's current index. Favourite and
 * delete work is posted to the background handler, and view updates come back through the main
 * handler. Both handlers, like the category, sort, device and Space fields, are inherited from
 * AbstractSpaceActivity. Delete first opens FileDeleteDialogFragment, which calls back
 * actionConfirmed with the user's answer.
 */
package com.fenvotec.space.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.AbstractTouchImageViewAdapter;
import com.fenvotec.space.android.adapter.TouchImageViewAdapter;
import com.fenvotec.space.android.adapter.TouchImageViewArrayAdapter;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen photos swiped through a pager: one file (extra "filepath"), or a category
 * ("categoryId", as TouchImageViewAdapter reads it) from index "spaceIndex" in the order of
 * "sortOption". The shown item can be deleted, favoured or shared; a video item's play icon opens
 * the video player.
 */
public class PhotoDisplayActivity extends AbstractSpaceActivity implements FileDeleteDialogFragment.DeleteConfirmedListener {
    private ViewPager mPhotoViewPager;
    private AbstractTouchImageViewAdapter mAdapter;
    /**
     * Non-null only in single-file mode; actionConfirmed removes the deleted path from it in that
     * mode.
     */
    private List<String> mFilepathList;
    private TextView mTextViewDate;
    private TextView mTextViewInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_display);
        mPhotoViewPager = (ViewPager) findViewById(R.id.extendedViewPagerPhoto);
        mImageViewDeleteIcon = (ImageView) findViewById(R.id.imageViewPhotoDisplayDelete);
        mImageViewFavorIcon = (ImageView) findViewById(R.id.imageViewPhotoDisplayFavor);
        mImageViewShareIcon = (ImageView) findViewById(R.id.imageViewPhotoDisplayShare);
        mTextViewDate = (TextView) findViewById(R.id.textViewPhotoDisplayDate);
        mTextViewInfo = (TextView) findViewById(R.id.textViewPhotoDisplayInfo);

        Intent intent = getIntent();
        String filepath = intent.getStringExtra("filepath");
        // A "filepath" extra wins; the category extras are then never read.
        if (filepath != null) {
            mFilepathList = new ArrayList<String>();
            mFilepathList.add(filepath);
            mAdapter = new TouchImageViewArrayAdapter(this, mFilepathList);
        } else {
            mCategoryId = intent.getIntExtra("categoryId", 0);
            // "sortOption" is taken as an ordinal of FileSortOption, so it must lie within
            // values(); it defaults to the first option.
            mFileSortOption = SpaceApplication.FileSortOption.values()[intent.getIntExtra("sortOption", 0)];
            // The directory comes from the inherited mSelectedDirectory field, not from this
            // intent.
            mAdapter = new TouchImageViewAdapter(this, mSelectedDirectory, mFileSortOption, mCategoryId);
        }
        mPhotoViewPager.setAdapter(mAdapter);
        // Without smooth scrolling the pager jumps straight to "spaceIndex", which defaults to the
        // first item.
        mPhotoViewPager.setCurrentItem(intent.getIntExtra("spaceIndex", 0), false);
        mPhotoViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateInfo();
            }
        });
        // The page listener is attached after the jump, so the first page's info has to be filled
        // in by hand here.
        updateInfo();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickControl(v);
            }
        };
        findViewById(R.id.imageViewGoBack).setOnClickListener(listener);
        mImageViewDeleteIcon.setOnClickListener(listener);
        mImageViewFavorIcon.setOnClickListener(listener);
        mImageViewShareIcon.setOnClickListener(listener);
    }

    private void onClickControl(View v) {
        // When the current index has no item, every control just closes the viewer.
        final MetaData item = mAdapter.getItem(mPhotoViewPager.getCurrentItem());
        if (v.getId() == R.id.imageViewGoBack || item == null) {
            finish();
        } else if (v == mImageViewDeleteIcon) {
            FileDeleteDialogFragment fragment = new FileDeleteDialogFragment();
            fragment.setActivityParams(this);
            fragment.show(mFragmentManager, "Dialog");
        } else if (v == mImageViewFavorIcon) {
            // The item is captured at tap time, so the toggle and the local flag flip apply to
            // that item even if the user swipes before the background run.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.toggleFavoriteFile(getApplicationContext(), mIsForSpace, mDeviceId, item.getFilepath());
                    item.setIsFavorite(!item.getIsFavorite());
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateInfo();
                        }
                    });
                }
            });
        } else if (mIsForSpace) {
            // Any other view is the share icon. A Space file is shared as an fs.File built from
            // its path; a local file is shared through Utils with image and video MIME types.
            FileHelper.shareFile(this, new com.fenvotec.space.android.fs.File(item.getFilepath(), true), null);
        } else {
            Utils.shareLocalFile(this, "image/*,video/*", item.getFilepath());
        }
    }

    /**
     * Deletes the shown item (file, media store entry, table rows) on the background handler, then
     * reloads the pager at the same index, or closes when nothing is left.
     */
    @Override
    public void actionConfirmed(boolean confirmed) {
        // The index is captured before the background work so the reload can return to it.
        final int position = mPhotoViewPager.getCurrentItem();
        final MetaData item = mAdapter.getItem(position);
        if (!confirmed || item == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Utils.deleteFile(getApplicationContext(), mIsForSpace, mDeviceId, item.getFilepath());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // In single-file mode the path is dropped from the list given to the
                        // adapter before the adapter's count is read.
                        if (mFilepathList != null) {
                            mFilepathList.remove(item.getFilepath());
                        }
                        // The thumbnail cache is cleared so no image of the deleted item is shown
                        // again.
                        mAdapter.clearThumbnailCache();
                        int count = mAdapter.getCount();
                        if (count == 0) {
                            finish();
                            return;
                        }
                        // Setting the adapter again makes the pager discard and rebuild its pages
                        // instead of keeping the deleted one.
                        mPhotoViewPager.setAdapter(mAdapter);
                        // Deleting index 4 of 5 leaves 4 items, and min(4, 3) shows the new last
                        // one. Deleting index 2 shows the item that moved into index 2.
                        mPhotoViewPager.setCurrentItem(Math.min(position, count - 1), false);
                        updateInfo();
                    }
                });
            }
        });
    }

    /**
     * Shows the date and name of the current item and tints the favourite icon yellow for a
     * favourite, white otherwise.
     */
    private void updateInfo() {
        // A null item, such as an index past the end, leaves the views as they were.
        MetaData item = mAdapter.getItem(mPhotoViewPager.getCurrentItem());
        if (item != null) {
            mTextViewDate.setText(item.getDateModifiedString(this));
            mTextViewInfo.setText(item.getDisplayName());
            mImageViewFavorIcon.setColorFilter(item.getIsFavorite() ? getResources().getColor(R.color.yellow) : Color.WHITE);
        }
    }

    /**
     * The viewer has no selection, so the select/deselect hooks do nothing.
     */
    @Override
    public void selectAllThumbnails() {
    }

    @Override
    public void deselectAllThumbnails() {
    }
}
