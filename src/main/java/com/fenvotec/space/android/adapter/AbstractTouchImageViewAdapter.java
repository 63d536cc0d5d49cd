/*
 * Pager adapter that shows one full-screen photo or video frame per page. instantiateItem inflates
 * a page and shows any cached bitmap at once. It then decodes a screen-sized bitmap, or a video
 * thumbnail with a play button, on the activity's background handler and posts it to the main
 * handler. destroyItem recycles the bitmaps of the page's first two child ImageViews before
 * removing the page. Subclasses provide getCount and getItem.
 */
package com.fenvotec.space.android.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenvotec.space.android.PhotoDisplayActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.DiskLruImageCache;
import com.fenvotec.space.android.utility.ImageUtils;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.view.TouchImageView;

import fenvotec.media.ThumbnailUtils;

/**
 * Base PagerAdapter for each TouchImageView
 *
 */
public abstract class AbstractTouchImageViewAdapter extends PagerAdapter {

  protected PhotoDisplayActivity mContext;
  /**
   * Screen size in pixels, used as the decode target so full images are subsampled to fit the
   * display.
   */
  protected int mWidth;
  protected int mHeight;
  protected DiskLruImageCache mBitmapCache;
  /**
   * Emptied by clearThumbnailCache; not otherwise read or filled in this class.
   */
  protected SparseArray<MetaData> mThumbnailDataCache;

  protected SpaceFavoriteOpenHelper mFavoriteOpenHelper;
  protected SpaceRecentOpenHelper mRecentOpenHelper;

  public AbstractTouchImageViewAdapter(PhotoDisplayActivity context) {
    mContext = context;
    mFavoriteOpenHelper = SpaceFavoriteOpenHelper.getInstance(mContext);
    mRecentOpenHelper = SpaceRecentOpenHelper.getInstance(mContext);
    final DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
    mWidth = displayMetrics.widthPixels;
    mHeight = displayMetrics.heightPixels;
    mBitmapCache = SpaceApplication.getApplication(mContext).getBitmapCache();

    mThumbnailDataCache = new SparseArray<MetaData>();
  }

  @Override
  public abstract int getCount();

  public abstract MetaData getItem(int position);

  @Override
  public boolean isViewFromObject(View view, Object o) {
    // The page object returned by instantiateItem is the inflated layout itself, so identity
    // comparison is enough.
    return (view == o);
  }

  @Override
  public View instantiateItem(ViewGroup container, int position) {
    // Your container view inflated should be here
    View layout = LayoutInflater.from(mContext).inflate(R.layout.view_pager_big_photo_item, container, false);
    final TouchImageView imageViewBigPhoto = (TouchImageView) layout.findViewById(R.id.imageViewPhotoDisplay);
    final ImageView playIcon = (ImageView) layout.findViewById(R.id.imageViewBigPlayButton);
    final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

    // For a null item the inflated layout is returned without being added to the container.
    final MetaData metaData = getItem(position);
    if(metaData != null) {
      final String filepath = metaData.getFilepath();
      // A cached bitmap is shown right away as a placeholder while the full decode runs.
      if(mBitmapCache.containsKey(filepath)) {
        Bitmap bitmap = mBitmapCache.getBitmap(filepath);
        imageViewBigPhoto.setImageBitmap(bitmap);
      }

      // Items of media type 3 get a play button that launches the player and a video frame instead
      // of a decoded image.
      if(3 == metaData.getMediaType()) {
        playIcon.setVisibility(View.VISIBLE);
        // Makes sure the play icon is cached under its resource id as a string, then reads it back
        // by that key.
        Utils.loadIconToCache(mContext, mBitmapCache, R.drawable.big_video_play_icon, 100);
        playIcon.setImageBitmap(mBitmapCache.getBitmap(String.valueOf(R.drawable.big_video_play_icon)));
        playIcon.setColorFilter(mContext.getResources().getColor(R.color.gray));
        playIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Utils.launchExoplayer(mContext, filepath);
          }
        });

        progressBar.setVisibility(View.VISIBLE);
        Runnable loadVideoThumbnailRunnable = new Runnable() {
          @Override
          public void run() {
            // Space files use the bundled ThumbnailUtils; local files use the platform one with
            // the full-screen kind.
            final Bitmap bitmap = mContext.getIsForSpace() ? ThumbnailUtils.createVideoThumbnail(filepath, 1) 
                : android.media.ThumbnailUtils.createVideoThumbnail(filepath, Thumbnails.FULL_SCREEN_KIND);
            mContext.getMainHandler().post(new Runnable() {
              @Override
              public void run() {
                progressBar.setVisibility(View.GONE);
                imageViewBigPhoto.setImageBitmap(bitmap);
              }
            });
          }
        };
        mContext.getHandler().post(loadVideoThumbnailRunnable);
      } else {
        playIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Runnable loadSubsampledImageRunnable = new Runnable() {
          @Override
          public void run() {
            // Decodes with the screen width and height as bounds, choosing the Space or local
            // decoder by the same flag.
            final Bitmap bitmap = mContext.getIsForSpace() ? ImageUtils.decodeBitmapBySpaceFilepath(metaData.getFilepath(), mWidth, mHeight)
                                                           : ImageUtils.decodeSampledBitmapFromFile(metaData.getFilepath(), mWidth, mHeight);
            mContext.getMainHandler().post(new Runnable() {
              @Override
              public void run() {
                progressBar.setVisibility(View.GONE);
                imageViewBigPhoto.setImageBitmap(bitmap);
              }
            });
          }
        };
        mContext.getHandler().post(loadSubsampledImageRunnable);
      }
      container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    return layout;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    RelativeLayout layout = (RelativeLayout) object;
    // Clears children 0 and 1 of the page, which must both be ImageViews, or the cast in
    // clearChildImageView throws.
    clearChildImageView(layout, 0, 2);

    System.gc();
    container.removeView((View) object);
  }

  private void clearChildImageView(RelativeLayout layout, int offset, int numOfChildren) {
    // Visits indices offset to offset + numOfChildren - 1; with 0 and 2 that is children 0 and 1.
    for (int i = 0 + offset; i < numOfChildren + offset; i++) {
      ImageView childView = (ImageView) layout.getChildAt(i);
      BitmapDrawable bitmapDrawable = (BitmapDrawable) childView.getDrawable();
      if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
        bitmapDrawable.getBitmap().recycle();
        // The view's reference is cleared after recycling so it never draws the recycled bitmap.
        childView.setImageBitmap(null);
      }
    }
  }

  public void clearThumbnailCache() {
    mThumbnailDataCache.clear();
  }

}
