/*
 * Base activity that prepares shared state in onCreate: the selected directory, the device id, a
 * Handler on its own background HandlerThread, a main-thread Handler, the select/deselect popup
 * and a typeface. Each onResume re-reads the device id and, unless music control is turned off,
 * attaches to the application's MusicService and adds or removes the music control bar fragment.
 * Subclasses assign the protected view fields, then switch the top bar between normal, selection
 * and manual-sync modes through the bar methods, several of which use those views without null
 * checks. Subclasses also implement selectAllThumbnails and deselectAllThumbnails, which the popup
 * listener calls.
 */
package com.fenvotec.space.android.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.MusicPlaybackActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.fragment.MusicControlBarFragment;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.service.MusicService;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.view.SlidingTabLayout;
import com.fenvotec.space.android.view.StoppableViewPager;
import com.fenvotec.space.android.webapi.RequestCalls;
import com.fenvotec.space.android.webapi.SpaceJSONObject;
import com.fenvotec.space.android.webapi.SpaceVolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractSpaceActivity extends FragmentActivity implements MusicControlBarFragment.MusicControlBarButtons, RequestCalls.RequestCallback {

	private static final String TAG = AbstractSpaceActivity.class.getSimpleName();

	protected SlidingTabLayout mSlidingTabLayout;
	protected StoppableViewPager mViewPager;
	protected ImageView mImageViewVerticalBar;
	protected ImageView mImageViewDropdownIndicator;
	protected ImageView mImageViewMainIcon;
	protected ImageView mImageViewSyncIcon;
	protected ImageView mImageViewDeleteIcon;
	protected ImageView mImageViewFavorIcon;
	protected ImageView mImageViewShareIcon;
	protected ImageView mImageViewRenameIcon;
	protected ImageView mImageViewMoveIcon;
	protected TextView mTextViewMainTitle;
	protected ImageView mImageViewOverflow;
	protected ProgressBar mProgressBar;
	/**
	 * Manual-sync mode sets both this flag and mIsSelectionSyncMode, while plain selection mode
	 * sets only this one.
	 */
	protected boolean mIsSelectionMode;
	protected boolean mIsSelectionSyncMode;
	protected boolean mIsForSpace;
	/**
	 * mCategoryId and mThemeColor are never assigned in this class; their getters return 0 unless
	 * a subclass sets them.
	 */
	protected int mCategoryId;
	/**
	 * Runs posted work on the HandlerThread started in onCreate; mMainHandler posts to the UI
	 * thread instead.
	 */
	protected Handler mHandler;
	protected Handler mMainHandler;
	protected String mDeviceId;
	protected int mSelectedDirectory;
	protected int mThemeColor;
	protected PopupWindow mSelectDeselectPopupWindow;
	protected MusicService mMusicService;
	protected MusicControlBarFragment mControlBarFragment;
	protected FragmentManager mFragmentManager;
	/**
	 * Reset to false in every onCreate; when true, onResume skips the MusicService and the control
	 * bar entirely.
	 */
	private boolean mNoMusicControl;

	protected SpaceApplication.FileSortOption mFileSortOption;

	/*For Sync screen*/
	protected TextView mTextView;
	protected FrameLayout mFrameLayout;
	private Typeface mTypefaceRobotoReg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNoMusicControl = false;

		mFragmentManager = getFragmentManager();
		mSelectedDirectory = SharedPreferencesUtils.getSelectedDirectory(getApplicationContext());
		mIsForSpace = SpaceApplication.getApplication(this).isForSpace();

		mDeviceId = Device.getInstance().getDeviceId();

		mIsSelectionMode = false;
		mIsSelectionSyncMode = false;
		// set PopupWindow specifically for Select all / Deselect all
		mSelectDeselectPopupWindow = Utils.popupWindowMenu(this, Arrays.asList(getResources().getStringArray(R.array.array_select_deselect)), new SelectDeselectOnItemClickListener());

		// Each activity instance starts its own background thread named after TAG; onDestroy quits
		// its looper.
		HandlerThread handlerThread = new HandlerThread(TAG);
	    handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
		mMainHandler = new Handler(getMainLooper());
		mTypefaceRobotoReg = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
	}

	@Override
	protected void onDestroy() {
		// quitSafely runs messages already due and drops later-scheduled ones, then ends the
		// thread; without it every destroyed activity would leave a thread running.
		mHandler.getLooper().quitSafely();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so getSpaceDeviceId returns the id current at the last resume, not
		// the one from create.
		mDeviceId = Device.getInstance().getDeviceId();
		if (!mNoMusicControl) {
			// The service is fetched from the application on each resume and may be null, in which
			// case nothing below runs and mMusicService stays null.
			mMusicService = SpaceApplication.getApplication(getApplicationContext()).getMusicService();
			if (mMusicService != null) {
				mMusicService.setCurrentSpaceActivity(this);
				// The playback screens themselves never get the control bar.
				if (!(this instanceof MusicPlaybackActivity) && !(this instanceof ExoPlayerActivity)) {
					mMusicService.setCurrentSpaceActivity(this);

					FragmentManager fm = getFragmentManager();
					// Looking the fragment up by tag reuses one added on an earlier resume instead
					// of adding a second one.
					mControlBarFragment = (MusicControlBarFragment)fm.findFragmentByTag("mainActivityControlBar");

					try {
						// The bar is shown when the player state is anything but NONE and the bar
						// was not closed through the service; otherwise any existing bar is
						// removed.
						if (!(MusicService.MediaPlayerState.NONE == mMusicService.getMediaPlayerState()) && !mMusicService.isControlFragmentRemoved()) {
							if (mControlBarFragment == null || !mControlBarFragment.isAdded()) {
								mControlBarFragment = new MusicControlBarFragment();
								fm.beginTransaction().replace(R.id.fragmentMusicControlBar, mControlBarFragment, "mainActivityControlBar").commit();
							}
						} else {
							removeMusicControlFragment();
						}
					} catch(IllegalStateException ex) {
						SpaceLog.i(TAG, "failed to replace music control fragment", ex);
					}
				}
			}
		}
	}

	/**
	 * Set new list of song on MusicService.<br />
	 * @param musicMetaDataArray array of MetaData containing song information
	 * @param position the current song
	 * @return true if the set song is identical with current song, false other wise
	 */
	public boolean setMusicServiceMetaData(MetaData[] musicMetaDataArray, int position) {
		// The current file path is captured before the list is replaced, so the comparison at the
		// end is against the song that was playing. Example: the old list has 5 items at position
		// 2, so 4 >= 2 and the path is read; if the new array's element at the given position has
		// the same path, the result is true. With no service or no old list the result is false.
		String currentFilepath = null;
		if (mMusicService != null) {
			List<MetaData> musicList = mMusicService.getMusicMetaData();
			if (musicList != null) {
				if (musicList.size() - 1 >= mMusicService.getPosition()) {
					currentFilepath = getCurrentMusicMetaData().getFilepath();
				}
			}
		}

		List<MetaData> metaDataList = new ArrayList<MetaData>();
		// The array is copied into a new ArrayList before it is handed to the service.
		for (int i = 0; i < musicMetaDataArray.length; i++) {
			metaDataList.add(musicMetaDataArray[i]);
		}

		if (mMusicService != null) {
			mMusicService.setMusicMetaData(metaDataList);
			mMusicService.setPosition(position);
		}

		if (currentFilepath == null) {
			return false;
		} else {
			// position must be a valid index into the caller's array, because it is used here
			// without a bounds check.
			return (currentFilepath.equals(musicMetaDataArray[position].getFilepath()));
		}
	}

	/**
	 * Set new list of song on MusicService.<br />
	 * @param musicMetaDataList list of MetaData containing song information
	 * @param position the current song
	 * @return true if the set song is identical with current song, false other wise
	 */
	public boolean setMusicServiceMetaData(List<MetaData> musicMetaDataList, int position) {
		// Same as the array overload, except that this one hands the service the caller's list
		// object rather than building a new list.
		String currentFilepath = null;
		if (mMusicService != null) {
			List<MetaData> musicList = mMusicService.getMusicMetaData();
			if (musicList != null) {
				if (musicList.size() - 1 >= mMusicService.getPosition()) {
					currentFilepath = getCurrentMusicMetaData().getFilepath();
				}
			}
		}

		if (mMusicService != null) {
			mMusicService.setMusicMetaData(musicMetaDataList);
			mMusicService.setPosition(position);
		}

		if (currentFilepath == null) {
			return false;
		} else {
			return (currentFilepath.equals(musicMetaDataList.get(position).getFilepath()));
		}
	}

	/**
	 * Get MetaData of song which is playing.<br />
	 * @return MetaData containing song information of song which is currently playing in MusicService<br />
	 * null if no song is playing in MusicService
	 */
	public MetaData getCurrentMusicMetaData() {
		// Returns null when there is no service, no list, or when the position is past the end.
		// Example: a list of 3 with position 3 gives 2 >= 3, which is false, so the method returns
		// null.
		if (mMusicService != null) {
			List<MetaData> musicList = mMusicService.getMusicMetaData();
			if (musicList != null) {
				if (musicList.size() - 1 >= mMusicService.getPosition()) {
					return mMusicService.getMusicMetaData().get(mMusicService.getPosition());
				}
			}
		}
		return null;
	}

	/**
	 * This takes effect only when called after super.onCreate, which resets the flag, and before
	 * onResume reads it.
	 */
	protected void setNoMusicControl(boolean value) {
		mNoMusicControl = value;
	}

	@Override
	public void onClickAlwaysOnBarPlaybackActivity(View v) {
		Intent i = new Intent(getApplicationContext(), MusicPlaybackActivity.class);
		// No new song list is set before launching, so the playback screen works with whatever the
		// service already holds.
		i.putExtra("sameMusic", true);
		startActivity(i);
	}

	@Override
	public void onClickAlwaysOnBarBack(View v) {
		// Set song to be played
		mMusicService.decideBackStep();
		// Update title
		mControlBarFragment.updateControlBarInfo();
	}

	@Override
	public void onClickAlwaysOnBarPlay(View v) {
		mControlBarFragment.onClickAlwaysOnBarPlay();
	}
	@Override
	public void onClickAlwaysOnBarNext(View v) {
		// Set song to be played
		mMusicService.decideNextStep();
		// Update title
		mControlBarFragment.updateControlBarInfo();
	}

	@Override
	public void onClickAlwaysOnBarClose(View v) {
		// The service records the removal, so later resumes see isControlFragmentRemoved and take
		// the bar away instead of adding it back.
		mMusicService.removeControlFragment(this);
	}

	/**
	 * Does nothing when no bar fragment was ever assigned.
	 */
	public void removeMusicControlFragment() {
		try {
			if (mControlBarFragment != null) {
				getFragmentManager().beginTransaction().remove(mControlBarFragment).commit();
			}
		} catch(IllegalStateException ex) {
			SpaceLog.i(TAG, "failed to remove music control fragment", ex);
		}
	}

	/**
	 * true hides the pager and tabs, shows mTextView and mFrameLayout, swaps in the cancel icon,
	 * sets the title to "0" and makes the sync icon visible but not clickable until
	 * enableCameraSyncTabs runs. false restores the normal bar with titleText. Because
	 * updateTitleText ignores null or empty text, an empty titleText leaves the earlier "0" in
	 * place.
	 */
	public void setOverheadSyncControlBar(boolean isManualSyncMode, String titleText , String textViewTitle){
		// Set Selection mode
		mIsSelectionMode = isManualSyncMode;
		mIsSelectionSyncMode = isManualSyncMode;

		//Change the text of the title
		mTextView.setText(textViewTitle);

		if (mIsSelectionSyncMode) {
			// hide view pager
			mViewPager.setVisibility(View.GONE);
			mSlidingTabLayout.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
			mFrameLayout.setVisibility(View.VISIBLE);

			// Replace icons and title
			mImageViewMainIcon.setImageResource(R.drawable.cross_cancel_icon);
			mTextViewMainTitle.setTextColor(getResources().getColor(R.color.dark_gray));

			updateTitleText("0");
			disableCameraSyncTabs();
			//show vertical lines and arrow in manual sync mode
			mImageViewVerticalBar.setVisibility(View.VISIBLE);
			mImageViewDropdownIndicator.setVisibility(View.VISIBLE);


			mImageViewOverflow.setVisibility(View.GONE);

			toggleSyncIconsVisibility(true);

		} else {
			// show view pager
			mViewPager.setVisibility(View.VISIBLE);
			mSlidingTabLayout.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
			mFrameLayout.setVisibility(View.GONE);

			// Replace icons and title
			mImageViewMainIcon.setImageResource(R.drawable.space_icon_with_padding);
			mTextViewMainTitle.setTextColor(Color.BLACK);

			updateTitleText(titleText);

			//hide vertical lines and arrow outside manual sync mode
			mImageViewVerticalBar.setVisibility(View.GONE);
			mImageViewDropdownIndicator.setVisibility(View.GONE);

			mImageViewOverflow.setVisibility(View.VISIBLE);
			mImageViewOverflow.setImageResource(R.drawable.overflow_icon_photo);


			toggleSyncIconsVisibility(false);
		}

	}

	/**
	 * Like the sync variant, but it sets only mIsSelectionMode, stops the pager from swiping while
	 * selecting and shows the five action icons in their disabled state.
	 */
	public void setOverheadControlBar(boolean isSelectionMode, String titleText) {
		// Set Selection mode
		mIsSelectionMode = isSelectionMode;
		if (mSlidingTabLayout != null){
			mSlidingTabLayout.setIsSelectionMode(mIsSelectionMode);
		}
		if(mViewPager != null){
			mViewPager.setPagingEnabled(!mIsSelectionMode);
		}
		if (mIsSelectionMode) {
			// Replace icons and title
			mImageViewMainIcon.setImageResource(R.drawable.cross_cancel_icon);
			mTextViewMainTitle.setTextColor(getResources().getColor(R.color.dark_gray));

			updateTitleText("0");
			disableActionTabs();
			mImageViewVerticalBar.setVisibility(View.VISIBLE);
			mImageViewDropdownIndicator.setVisibility(View.VISIBLE);

			mImageViewOverflow.setVisibility(View.GONE);

			toggleActionIconsVisibility(true);

		} else {
			// Replace icons and title
			mImageViewMainIcon.setImageResource(R.drawable.space_icon_with_padding);
			mTextViewMainTitle.setTextColor(Color.BLACK);

			updateTitleText(titleText);

			mImageViewVerticalBar.setVisibility(View.GONE);
			mImageViewDropdownIndicator.setVisibility(View.GONE);

			mImageViewOverflow.setVisibility(View.VISIBLE);
			mImageViewOverflow.setImageResource(R.drawable.overflow_icon_photo);


			toggleActionIconsVisibility(false);
		}
	}

	/**
	 * Turns click handling on or off for the pager, the tabs, the main icon and the dropdown
	 * indicator in one call.
	 */
	public void setClickabilitySelectionMode(boolean isClickable) {
		if(mSlidingTabLayout!=null){
			mViewPager.setClickable(isClickable);
		}
		if(mSlidingTabLayout!=null){
			mSlidingTabLayout.setClickable(isClickable);
		}
		mImageViewMainIcon.setClickable(isClickable);
		mImageViewDropdownIndicator.setClickable(isClickable);
	}

	/**
	 * The sync icon stays where it is but stops taking clicks and shows its disabled image;
	 * enableCameraSyncTabs reverses both.
	 */
	public void disableCameraSyncTabs(){
		if(mImageViewSyncIcon != null){
			mImageViewSyncIcon.setClickable(false);
			mImageViewSyncIcon.setImageResource(R.drawable.sync_disabled);
		}
	}
	public void enableCameraSyncTabs(){
		if(mImageViewSyncIcon != null){
			mImageViewSyncIcon.setClickable(true);
			mImageViewSyncIcon.setImageResource(R.drawable.sync_enabled);
		}
	}
	/**
	 * Greys out and blocks clicks on all five action icons that exist; a subclass may leave any of
	 * them null.
	 */
	public void disableActionTabs(){
		if(mImageViewDeleteIcon != null){
			mImageViewDeleteIcon.setClickable(false);
			mImageViewDeleteIcon.setImageResource(R.drawable.recycle_bin_icon_disabled);
		}
		if(mImageViewFavorIcon != null){
			mImageViewFavorIcon.setClickable(false);
			mImageViewFavorIcon.setImageResource(R.drawable.favorite_selected_icon_disabled);
		}
		if(mImageViewShareIcon != null){
			mImageViewShareIcon.setClickable(false);
			mImageViewShareIcon.setImageResource(R.drawable.share_icon_disabled);
		}
		if(mImageViewRenameIcon != null){
			mImageViewRenameIcon.setClickable(false);
			mImageViewRenameIcon.setImageResource(R.drawable.rename_icon_disabled);
		}
		if(mImageViewMoveIcon != null){
			mImageViewMoveIcon.setClickable(false);
			mImageViewMoveIcon.setImageResource(R.drawable.move_folder_icon_disabled);
		}
	}

	/**
	 * Delete is enabled only while the application is not syncing, share and move are always
	 * enabled, and favorite and rename follow the flags. Example: enableActionTabs(false, true)
	 * during a sync leaves delete and favorite disabled and enables share, rename and move.
	 */
	public void enableActionTabs(boolean enableFavorAction, boolean enableRenameAction){
		if(mImageViewDeleteIcon != null) {
			if (!SpaceApplication.getApplication(this).isSyncing()) {
				mImageViewDeleteIcon.setClickable(true);
				mImageViewDeleteIcon.setImageResource(R.drawable.recycle_bin_icon);
			} else {
				mImageViewDeleteIcon.setClickable(false);
				mImageViewDeleteIcon.setImageResource(R.drawable.recycle_bin_icon_disabled);
			}
		}

		if(mImageViewFavorIcon != null) {
			if(enableFavorAction){
				mImageViewFavorIcon.setClickable(true);
				mImageViewFavorIcon.setImageResource(R.drawable.favorite_selected_icon);
			} else {
				mImageViewFavorIcon.setClickable(false);
				mImageViewFavorIcon.setImageResource(R.drawable.favorite_selected_icon_disabled);
			}
		}
		if(mImageViewShareIcon != null){
			mImageViewShareIcon.setClickable(true);
			mImageViewShareIcon.setImageResource(R.drawable.share_icon);
		}
		if(mImageViewRenameIcon != null) {
			if(enableRenameAction){
				mImageViewRenameIcon.setClickable(true);
				mImageViewRenameIcon.setImageResource(R.drawable.rename_icon);
			} else {
				mImageViewRenameIcon.setClickable(false);
				mImageViewRenameIcon.setImageResource(R.drawable.rename_icon_disabled);
			}
		}
		if(mImageViewMoveIcon != null){
			mImageViewMoveIcon.setClickable(true);
			mImageViewMoveIcon.setImageResource(R.drawable.move_folder_icon);
		}
	}

	/**
	 * In selection mode this opens the select/deselect popup under the title, shifted 5 pixels
	 * left; outside it, the same tap closes the activity. Nothing happens when there is no title
	 * view.
	 */
	public void onClickSelectMenu(View v) {
		if (mTextViewMainTitle != null) {
			if(mIsSelectionMode) {
				mSelectDeselectPopupWindow.showAsDropDown(mTextViewMainTitle, -5, 0);
			} else {
				finish();
			}
		}
	}

	/**
	 * Null or empty text leaves the current title unchanged.
	 */
	public void updateTitleText(String titleText) {
		if (titleText != null && !titleText.isEmpty() && mTextViewMainTitle != null) {
			mTextViewMainTitle.setText(titleText);
		}
	}

	public boolean isSelectionMode() {
		return mIsSelectionMode;
	}

	public int getThemeColor() {
		return mThemeColor;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public boolean getIsForSpace(){
		return mIsForSpace;
	}

	public Handler getHandler(){
		return mHandler;
	}

	public Handler getMainHandler(){
		return mMainHandler;
	}

	/**
	 * Gives the pager's current page index, or -1 for activities without a pager.
	 */
	public int getCurrentCategory() {
		if (mViewPager != null) {
			return mViewPager.getCurrentItem();
		} else {
			return -1;
		}
	}
	/**
	 * Holds the id read at the last onResume, not the one read in onCreate.
	 */
	public String getSpaceDeviceId() {
		return mDeviceId;
	}

	/**
	 * Set loading status bar visibility
	 * @param isVisible true if loading status bar should be visible, false otherwise
	 */
	public void setProgressBarVisible(boolean isVisible) {
		if(mProgressBar != null) {
			mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Set visibility of the sync icon
	 * @param isVisible true if the sync icon should be visible, false otherwise
	 */
	private void toggleSyncIconsVisibility(boolean isVisible){
		if (mImageViewSyncIcon != null) {
			mImageViewSyncIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void toggleActionIconsVisibility(boolean isVisible) {
		if (mImageViewDeleteIcon != null) {
			mImageViewDeleteIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		if (mImageViewFavorIcon != null) {
			mImageViewFavorIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		if (mImageViewShareIcon != null) {
			mImageViewShareIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		if (mImageViewRenameIcon != null) {
			mImageViewRenameIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		if (mImageViewMoveIcon != null) {
			mImageViewMoveIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}

	}

	public MusicService getMusicService() {
		return mMusicService;
	}

	public abstract void selectAllThumbnails();
	public abstract void deselectAllThumbnails();

	/**
	 * Being static, the listener gets the activity from the clicked row's context; the cast
	 * depends on the rows being created with the activity itself as their context.
	 */
	protected static class SelectDeselectOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AbstractSpaceActivity context = (AbstractSpaceActivity)view.getContext();
			Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
	        // A 10 ms fade gives brief click feedback before the popup is dismissed.
	        fadeInAnimation.setDuration(10);
	        view.startAnimation(fadeInAnimation);
			context.mSelectDeselectPopupWindow.dismiss();

			// Position 0 selects all and position 1 deselects all, following the order of
			// array_select_deselect; any other position does nothing.
			switch(position){
			case 0:
				context.selectAllThumbnails();
				break;
			case 1:
				context.deselectAllThumbnails();
				break;
			}
		}
	}

	public Typeface getTypefaceRobotoReg(){
		return mTypefaceRobotoReg;
	}

	/**
	 * Only 422 and 500 show a toast, and only when the error carries a message string; 200 and all
	 * other codes are ignored. For any code other than 200, error must be non-null, because it is
	 * read before the switch.
	 */
	@Override
	public void responseCallback(int httpCode, SpaceJSONObject response, SpaceVolleyError error) {
		// network error
		if(httpCode != 200 && !error.isNullErrorResponse()) {
			switch(httpCode) {
			case 422:
			case 500: // internal server error
				final String stringError = error.retrieveStringError();
				if(stringError != null) {
					Toast.makeText(this, stringError, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
}
