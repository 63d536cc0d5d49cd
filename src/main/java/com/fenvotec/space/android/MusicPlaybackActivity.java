/*
 * Drives a full-screen player for whatever track the shared music service is on. It registers
 * itself as the service's listener, copies the service's state (play/pause, repeat, shuffle,
 * duration, position, track metadata) into views, and forwards button taps back to the service.
 * Message 6 on the main-thread handler refreshes the time labels and progress bar, re-posting
 * itself every 500 ms while the service reports PLAYING. Volume keys and the volume seek bar write
 * the music stream volume and swap the top action icons for a volume bar, which message 3 hides
 * after 1.5 s. Delete, share, playlist and favorite act on the metadata entry at the service's
 * current position.
 */
package com.fenvotec.space.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fragment.AddToPlaylistDialogFragment;
import com.fenvotec.space.android.fragment.AddToPlaylistDialogFragment.AddedToPlaylistListener;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment.DeleteConfirmedListener;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.receiver.WakeAndFinishBroadcastReceiver;
import com.fenvotec.space.android.service.MusicService;
import com.fenvotec.space.android.service.MusicService.MediaPlayerListener;
import com.fenvotec.space.android.service.MusicService.MediaPlayerState;
import com.fenvotec.space.android.service.MusicService.RepeatMode;
import com.fenvotec.space.android.service.MusicService.ShuffleMode;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the service's listener callbacks (onPrepared, onCompletion, onError,
 * onPlayModeToggled), the playlist dialog's result callback and the delete dialog's confirmation
 * callback; the two thumbnail overrides at the end have empty bodies.
 */
public class MusicPlaybackActivity extends AbstractSpaceActivity implements MediaPlayerListener, AddedToPlaylistListener, DeleteConfirmedListener {

	private final static String TAG = MusicPlaybackActivity.class.getSimpleName();

	/**
	 * width of the thumbnail
	 */
	protected int mThumbnailWidth;

	/**
	 * height of the thumbnail
	 */
	protected int mThumbnailHeight;

	/**
	 * a boolean indicating if the music is playing will the music controllers be playing the same music
	 */
	private boolean mSameMusic;

	/**
	 * seek bar showing the playback progress
	 */
	private SeekBar mMusicPlaybackSeekbar;

	/**
	 * the current full duration of the media player
	 */
	private int mCurrentDuration;
	
	/**
	 * Close button of the volume bar; it is visible and clickable only after
	 * toggleSpeakerBar(true).
	 */
	private ImageView mImageViewCloseVolumeControl;
	
	/**
	 * image view of the done button
	 */
	private ImageView mImageViewMusicPlaybackDone;
	
	/**
	 * image view of the share button
	 */
	private ImageView mImageViewMusicPlaybackShare;
	
	private ImageView mImageViewMusicPlaybackPlaylist;
	
	/**
	 * Tinted yellow when the current track's metadata is marked favorite and white otherwise;
	 * updateTextViewsAndIcons, onClickFavorite and addedToPlaylist keep it in step.
	 */
	private ImageView mImageViewMusicPlaybackFavorite;
	
	/**
	 * playlist open helper so we can work with playlist db
	 */
	private SpacePlaylistOpenHelper mPlaylistOpenHelper;
	
	/**
	 * Finishes this activity on any broadcast matching Utils.buildMountIntentFilter().
	 */
	private BroadcastReceiver mMountEventReceiver;

	/**
	 * Fetches the shared music service and registers as its listener, builds the two main-thread
	 * handlers, looks up the views, reads the sameMusic extra and registers the screen-on and
	 * mount receivers. Playback is not started here but in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_music_playback);

		this.mMusicService = SpaceApplication.getApplication(this).getMusicService();
		// Adding the listener is what routes onPrepared, onCompletion, onError and
		// onPlayModeToggled to this activity; onDestroy removes it.
		this.mMusicService.addListener(this);
		this.mMusicService.setControlFragmentRemoved(false);

		// Message 6 drives the progress refresh loop: each handled message updates the labels and,
		// while the state is PLAYING, posts another 6 after 500 ms, so a 3-minute track gets about
		// 360 refreshes.
		this.mMainHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 6: // update progress info
					updateMusicPlaybackTimeInfo();
					if (MediaPlayerState.PLAYING == mMusicService.getMediaPlayerState()) {
						// Once the state leaves PLAYING the chain stops; a later
						// sendEmptyMessage(6) from a callback or button starts it again.
						mMainHandler.sendEmptyMessageDelayed(6, 500);
					}
					break;
				default:
					break;
				}
			}
		};
		
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		// Upper bound for the volume seek bar, so seek-bar values written to the stream stay
		// within 0..mMaxVolume.
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// Message 3 hides the volume bar. onKeyDown posts it 1500 ms after each key press, and
		// both onKeyDown and a touch on the volume seek bar remove pending copies, so the bar
		// stays while the user interacts.
		mHideMessageHandler = new Handler(this.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3: // hide speaker bar
					toggleSpeakerBar(false);
					break;
				}
			}
		};

		this.mPlaylistOpenHelper = SpacePlaylistOpenHelper.getInstance(this.getApplicationContext());
		this.mMusicPlaybackThumbnail = (ImageView) findViewById(R.id.musicPlaybackThumbnail);
		this.mTextViewPlaybackMusicTitle = (TextView) findViewById(R.id.textViewPlaybackMusicTitle);
		this.mTextViewPlaybackMusicArtist = (TextView) findViewById(R.id.textViewPlaybackMusicArtist);
		this.mTextViewPlaybackMusicAlbum = (TextView) findViewById(R.id.textViewPlaybackMusicAlbum);

		this.mImageViewMusicPlaybackDone = (ImageView) findViewById(R.id.imageViewGoBack);
		this.mImageViewMusicPlaybackShare = (ImageView) findViewById(R.id.imageViewMusicPlaybackShare);
		// Action icons start white; the favorite tint is replaced once track metadata is shown.
		this.mImageViewMusicPlaybackShare.setColorFilter(Color.WHITE);
		this.mImageViewMusicPlaybackPlaylist = (ImageView) findViewById(R.id.imageViewMusicPlaybackPlaylist);
		this.mImageViewMusicPlaybackPlaylist.setColorFilter(Color.WHITE);
		this.mImageViewMusicPlaybackDelete = (ImageView) findViewById(R.id.imageViewMusicPlaybackDelete);
		this.mImageViewMusicPlaybackDelete.setColorFilter(Color.WHITE);
		this.mImageViewMusicPlaybackFavorite = (ImageView) findViewById(R.id.imageViewMusicPlaybackFavorite);
		this.mImageViewMusicPlaybackFavorite.setColorFilter(Color.WHITE);

		mSeekBarVolumeControl = (SeekBar) findViewById(R.id.seekBarMusicVolume);
		mSeekBarVolumeControl.setMax(mMaxVolume);
		// Starts the bar at the stream's current volume so the first drag moves from the real
		// level.
		mSeekBarVolumeControl.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		mSeekBarVolumeControl.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			private int mProgressChanged;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Cancels the pending hide so the bar does not vanish mid-drag.
				// onStopTrackingTouch posts nothing, so the bar then stays until the close button
				// or the next volume key reschedules the hide.
				mHideMessageHandler.removeMessages(3);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            // Every progress change is written to the stream, including ones set from code,
	            // since fromUser is not checked; onKeyDown's setProgress therefore writes the same
	            // volume again.
	            mProgressChanged = progress;
	            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mProgressChanged, 0);
			}
		});
		
		mImageViewCloseVolumeControl = (ImageView) findViewById(R.id.imageViewCloseVolumeControl);
		
		// Music Controls
		this.mMusicPlaybackCurrentTime = (TextView) findViewById(R.id.textViewMusicPlaybackCurrentTime);
		this.mMusicPlaybackRemainingTime = (TextView) findViewById(R.id.textViewMusicPlaybackRemainingTime);
		this.mImageButtonRepeatMode = (ImageView) findViewById(R.id.imageButtonRepeatMode);
		this.mImageButtonPlay = (ImageView) findViewById(R.id.imageViewMusicPlaybackPause);
		this.mImageButtonShuffleMode = (ImageView) findViewById(R.id.imageButtonShuffleMode);

		this.mMusicPlaybackSeekbar = (SeekBar) findViewById(R.id.music_mediacontroller_progress);
		// Seeking is applied only on release: drags only record the position, and
		// onStopTrackingTouch sends it to the service and restarts the refresh loop.
		this.mMusicPlaybackSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			private int progressChanged;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mMusicService.setMediaPlayerProgress(this.progressChanged);
				mMainHandler.sendEmptyMessage(6);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also receives the setProgress calls from updateMusicPlaybackTimeInfo, but
				// onStopTrackingTouch follows a user drag, so the last dragged value is what gets
				// sent.
				this.progressChanged = progress;
			}
		});

		Intent intent = this.getIntent();
		// Defaults to false, so an intent without the extra makes onStart begin playback.
		this.mSameMusic = intent.getBooleanExtra("sameMusic", false);
		
		// Thumbnail target size, 80 dp converted to pixels for each axis, passed to Picasso's
		// resize.
		this.mThumbnailWidth = Utils.dpToPx(this, 80, true);
		this.mThumbnailHeight = Utils.dpToPx(this, 80, false);
		
		this.mWakeAndFinishBroadcastReceiver = new WakeAndFinishBroadcastReceiver(this);
		this.registerReceiver(this.mWakeAndFinishBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		
		this.mMountEventReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				MusicPlaybackActivity.this.finish();
			}};
		
		this.registerReceiver(mMountEventReceiver, Utils.buildMountIntentFilter());
	}

	/**
	 * Sets the favorite tint and the title, artist and album labels from one metadata entry;
	 * callers pass the entry at the service's current position.
	 */
	private void updateTextViewsAndIcons(MetaData musicMetaData) {
		if (musicMetaData.getIsFavorite()) {
			this.mImageViewMusicPlaybackFavorite.setColorFilter(this.getResources().getColor(R.color.yellow));
		} else {
			this.mImageViewMusicPlaybackFavorite.setColorFilter(Color.WHITE);
		}
		this.mTextViewPlaybackMusicTitle.setText(musicMetaData.getDisplayName());
		this.mTextViewPlaybackMusicArtist.setText(musicMetaData.getArtist());
		this.mTextViewPlaybackMusicAlbum.setText(musicMetaData.getAlbum());
	}

	/**
	 * Loads the current track's artwork through Picasso, center-cropped to the thumbnail size,
	 * with a placeholder shown while it loads. A position outside the metadata list makes get
	 * throw IndexOutOfBoundsException, which is logged and leaves the old image in place.
	 */
	private void updateThumbnailAndBackground() {
		// set the thumbnail and background to currently playing track
		try {
			MetaData metaData = this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition());
			Picasso.with(this).load(metaData, mIsForSpace).resize(this.mThumbnailWidth, this.mThumbnailHeight).centerCrop()
					.placeholder(R.drawable.music_icon_placeholder).into(this.mMusicPlaybackThumbnail);
		} catch (IndexOutOfBoundsException ex) {
			SpaceLog.i(TAG, "not able to update thumbnail and background", ex);
		}
	}

	/**
	 * called when back button is pressed, will terminate playback music activity so users will return to previous activity
	 * 
	 * @param v
	 */
	public void onClickMusicPlaybackDone(View v) {
		this.onBackPressed();
	}

	/**
	 * Only finishes the activity; nothing in this class stops the service's playback, and
	 * onDestroy only detaches the listener.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Takes one of two paths. If the caller asked for the same music and the service state is not
	 * NONE, the UI is rebuilt from the service's duration, position and state without touching
	 * playback. Otherwise mSameMusic becomes true and playMusic is called, with the UI filled
	 * later by onPrepared. A later onStart, after returning from another screen, therefore takes
	 * the first path instead of restarting the track.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		SpaceLog.d(TAG, "onStart is being called...");

		if (this.mSameMusic && MediaPlayerState.NONE != this.mMusicService.getMediaPlayerState()) {

			this.mCurrentDuration = this.mMusicService.getCurrentDuration();
			this.mMusicPlaybackSeekbar.setMax(this.mCurrentDuration);
			this.updateTextViewsAndIcons(this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition()));
			this.updateMusicPlaybackPauseButton();
			this.updateThumbnailAndBackground();

		} else {
			this.mSameMusic = true;
			this.mMusicService.playMusic();
		}
		this.updateRepeatModeIcon();
		this.updateShuffleModeIcon();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with the two registerReceiver calls and the service listener in onCreate. Each is
		// removed exactly once here.
		this.unregisterReceiver(this.mWakeAndFinishBroadcastReceiver);
		this.unregisterReceiver(this.mMountEventReceiver);
		this.mMusicService.removeListener(this);
	}

	/**
	 * a callback when media player reaches the end of its track
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		SpaceLog.methodEnter();

		try {
			this.updateMusicPlaybackPauseButton();
			this.updateThumbnailAndBackground();
			this.updateTextViewsAndIcons(this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition()));
		} catch (IndexOutOfBoundsException ex) {
			SpaceLog.i(TAG, "onCompletion failed", ex);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.updateMusicPlaybackPauseButton();
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			this.mCurrentDuration = this.mMusicService.getCurrentDuration();
			this.mMusicPlaybackSeekbar.setMax(this.mCurrentDuration);

			this.updateMusicPlaybackPauseButton();
			this.updateTextViewsAndIcons(this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition()));
			this.updateThumbnailAndBackground();

			this.mMainHandler.sendEmptyMessage(6);

		} catch (IndexOutOfBoundsException ex) {
			SpaceLog.i(TAG, "onPrepared failed", ex);
		}
	}

	@Override
	public void onPlayModeToggled() {
		this.updateMusicPlaybackPauseButton();
	}

	/**
	 * called when back button on screen is pressed, will initialize mediaPlayer and display the previous track's information
	 * 
	 * @param v
	 */
	public void onClickMusicPlaybackBack(View v) {

		try {
			// The service picks and starts the previous track; the UI then reads the new position
			// back from it.
			this.mMusicService.decideBackStep();
			this.updateMusicPlaybackPauseButton();
			this.updateThumbnailAndBackground();
			this.updateTextViewsAndIcons(this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition()));
		} catch (IndexOutOfBoundsException ex) {
			SpaceLog.i(TAG, "music play failed to go back", ex);
		}
	}

	/**
	 * called when pause button is pressed, will toggle the mediaPlayer between playing and paused
	 * 
	 * @param v
	 */
	public void onClickMusicPlaybackPause(View v) {

		// Toggles first so the icon reflects the new state; updateMusicPlaybackPauseButton also
		// sends message 6.
		this.mMusicService.toggleMediaPlayer();
		this.updateMusicPlaybackPauseButton();
	}

	/**
	 * called when next button is pressed, will initialize mediaPlayer and display the next track's information
	 * 
	 * @param v
	 */
	public void onClickMusicPlaybackNext(View v) {
		try {
			this.mMusicService.decideNextStep();
			this.updateMusicPlaybackPauseButton();
			this.updateThumbnailAndBackground();
			this.updateTextViewsAndIcons(this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition()));
		} catch (IndexOutOfBoundsException ex) {
			SpaceLog.i(TAG, "music play failed to go next", ex);
		}
	}

	/**
	 * Sends message 6 before choosing the icon, so every caller also gets one immediate time
	 * refresh, and the loop keeps going if the state is PLAYING.
	 */
	private void updateMusicPlaybackPauseButton() {
		mMainHandler.sendEmptyMessage(6);
		if (MediaPlayerState.PLAYING == this.mMusicService.getMediaPlayerState()) {
			this.mImageButtonPlay.setImageResource(R.drawable.ic_media_pause);
		} else {
			this.mImageButtonPlay.setImageResource(R.drawable.ic_media_play);
		}
	}

	/**
	 * when toggle button is being clicked, change between repeat single, repeat all and no repeat
	 * 
	 * @param v
	 */
	public void onClickRepeatModeChange(View v) {

		RepeatMode currentRepeatMode = this.mMusicService.getRepeatMode();

		// Cycles NO to REPEAT_ALL to REPEAT_SINGLE and back to NO, so three taps starting from NO
		// end at NO.
		switch (currentRepeatMode) {
		case NO:
			this.mMusicService.setRepeatMode(RepeatMode.REPEAT_ALL);
			break;
		case REPEAT_ALL:
			this.mMusicService.setRepeatMode(RepeatMode.REPEAT_SINGLE);
			break;
		case REPEAT_SINGLE:
			this.mMusicService.setRepeatMode(RepeatMode.NO);
			break;
		}

		this.updateRepeatModeIcon();
	}

	/**
	 * Shows the plain repeat icon, white for NO and red for REPEAT_ALL, or the single-repeat icon
	 * in red for REPEAT_SINGLE; runs after each change and in onStart.
	 */
	private void updateRepeatModeIcon() {
		RepeatMode currentRepeatMode = this.mMusicService.getRepeatMode();

		switch (currentRepeatMode) {
		case NO:
			this.mImageButtonRepeatMode.setImageResource(R.drawable.repeat_icon);
			this.mImageButtonRepeatMode.setColorFilter(Color.WHITE);
			break;
		case REPEAT_ALL:
			this.mImageButtonRepeatMode.setImageResource(R.drawable.repeat_icon);
			this.mImageButtonRepeatMode.setColorFilter(this.getResources().getColor(R.color.red));
			break;
		case REPEAT_SINGLE:
			this.mImageButtonRepeatMode.setImageResource(R.drawable.repeat_single_icon);
			this.mImageButtonRepeatMode.setColorFilter(this.getResources().getColor(R.color.red));
			break;

		}
	}

	/**
	 * when toggle button is being clicked, change between shuffle yes or no
	 * 
	 * @param v
	 */
	public void onClickShuffleModeChange(View v) {
		ShuffleMode currentShuffleMode = this.mMusicService.getShuffleMode();

		// Turning shuffle on also calls shuffle() on the service; turning it off only sets the
		// mode back to NO.
		switch (currentShuffleMode) {
		case YES:
			this.mMusicService.setShuffleMode(ShuffleMode.NO);
			break;
		case NO:
			this.mMusicService.setShuffleMode(ShuffleMode.YES);
			this.mMusicService.shuffle();
			break;
		}

		this.updateShuffleModeIcon();
	}

	/**
	 * Remaining time is duration minus position, shown with a leading minus sign: a duration of
	 * 240000 and a position of 60000 give 180000. Each view is null-checked, and the seek bar gets
	 * the position cast to int, in the same units as setMax in onPrepared.
	 */
	private void updateMusicPlaybackTimeInfo() {
		long currentPosition = this.mMusicService.getCurrentPosition();
		long remainingTime = this.mCurrentDuration - currentPosition;

		// update the time information
		if (null != MusicPlaybackActivity.this.mMusicPlaybackCurrentTime) {
			MusicPlaybackActivity.this.mMusicPlaybackCurrentTime
					.setText(Utils.buildMediaDurationString(currentPosition, true));
		}

		if (null != MusicPlaybackActivity.this.mMusicPlaybackRemainingTime) {
			MusicPlaybackActivity.this.mMusicPlaybackRemainingTime.setText("-"
					+ Utils.buildMediaDurationString(remainingTime, true));
		}

		if (null != this.mMusicPlaybackSeekbar) {
			this.mMusicPlaybackSeekbar.setProgress((int) currentPosition);
		}
	}

	private ImageView mImageViewMusicPlaybackDelete;

	private ImageView mImageButtonShuffleMode;

	private ImageView mImageButtonRepeatMode;

	private TextView mMusicPlaybackRemainingTime;

	private TextView mMusicPlaybackCurrentTime;

	private ImageView mImageButtonPlay;

	private ImageView mMusicPlaybackThumbnail;

	private TextView mTextViewPlaybackMusicAlbum;

	private TextView mTextViewPlaybackMusicArtist;

	private TextView mTextViewPlaybackMusicTitle;

	private Handler mHideMessageHandler;

	private AudioManager mAudioManager;
	
	private int mMaxVolume;
	
	private SeekBar mSeekBarVolumeControl;

	private WakeAndFinishBroadcastReceiver mWakeAndFinishBroadcastReceiver;
	

	/**
	 * The shuffle button is red while the mode is YES and white while it is NO.
	 */
	private void updateShuffleModeIcon() {

		ShuffleMode currentShuffleMode = this.mMusicService.getShuffleMode();

		switch (currentShuffleMode) {
		case YES:
			this.mImageButtonShuffleMode.setColorFilter(this.getResources().getColor(R.color.red));
			break;
		case NO:
			this.mImageButtonShuffleMode.setColorFilter(Color.WHITE);
			break;
		}
	}

	/**
	 * Consumes only volume down, up and mute; other keys go to super. The new value starts from
	 * the stream's current volume, so 7 becomes 6 on down, 8 on up and 0 on mute. It is written to
	 * the stream and the seek bar while the volume bar is shown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = true;
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			SpaceLog.d(TAG, "volume down has been pressed, current volume is " + currentVolume);
			currentVolume--;
			break;
		}

		case KeyEvent.KEYCODE_VOLUME_UP: {
			SpaceLog.d(TAG, "volume up has been pressed, current volume is " + currentVolume);
			currentVolume++;
			break;
		}
		
		case KeyEvent.KEYCODE_VOLUME_MUTE : {
			SpaceLog.d(TAG, "volume mute has been pressed, current volume is " + currentVolume);
			currentVolume = 0;
			break;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}

		// Removing pending message 3 before posting a new one keeps the bar visible until 1.5 s
		// after the last press during rapid presses.
		this.mHideMessageHandler.removeMessages(3);
		this.toggleSpeakerBar(true);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		mSeekBarVolumeControl.setProgress(currentVolume);
		this.mHideMessageHandler.sendEmptyMessageDelayed(3, 1500L);
		
		return handled;
	}

	/**
	 * Hides the volume bar at once; a still-pending message 3 later calls toggleSpeakerBar(false)
	 * again with no visible change.
	 */
	public void onClickCloseVolumeControl(View v) {
		this.toggleSpeakerBar(false);
	}

	/**
	 * Set by onClickDelete before the confirm dialog opens and read by actionConfirmed, so the
	 * deletion targets the track that was current when Delete was tapped, even if playback has
	 * moved on.
	 */
	private MetaData mToBeDeleted;
	
	@Override
	public void actionConfirmed(boolean confirmed) {
		if (confirmed) {

			List<String> filepathList = new ArrayList<>();
			filepathList.add(mToBeDeleted.getFilepath());
			this.mMusicService.removeMetaDataFromList(mToBeDeleted.getFilepath());
			Utils.deleteFiles(this, mIsForSpace, mDeviceId, filepathList);

			if (MediaPlayerState.NONE == this.mMusicService.getMediaPlayerState()) {
				this.finish();
			}
		}
	}

	public void onClickDelete(View v) {
		try {
			this.mToBeDeleted = this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition());
			FileDeleteDialogFragment dialog = new FileDeleteDialogFragment();
			// Passing this activity makes the dialog report back through actionConfirmed.
			dialog.setActivityParams(this);
			dialog.show(this.getFragmentManager(), "Dialog");
		} catch (IndexOutOfBoundsException ex) {
			SpaceLog.i(TAG, "failed to delete", ex);
		}
	}

	public void onClickShare(View v) {
		MetaData metaData = this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition());
		if (this.mIsForSpace) {
			FileHelper.shareFile(this, new File(metaData.getFilepath(), true), null);
		} else {
			Utils.shareLocalFile(this, "audio/*", metaData.getFilepath());
		}
	}

	/**
	 * Opens the add-to-playlist dialog for the current track only; its result arrives in
	 * addedToPlaylist.
	 */
	public void onClickPlaylist(View v) {
		List<String> filepathList = new ArrayList<>();
		filepathList.add(this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition()).getFilepath());
		AddToPlaylistDialogFragment.showAddToPlaylistDialog(this, filepathList, this);
	}

	/**
	 * Flips favorite status. A favorite is removed from the Favorites playlist for mDeviceId,
	 * otherwise it is added. The tint and the in-memory metadata flag are updated to match, so
	 * later calls to updateTextViewsAndIcons show the same state.
	 */
	public void onClickFavorite(View v) {
		MetaData metaData = this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition());
		if (metaData.getIsFavorite()) {
			this.mPlaylistOpenHelper.deleteFromPlaylist(this.mDeviceId, "Favorites",
					metaData.getFilepath());
			this.mImageViewMusicPlaybackFavorite.setColorFilter(Color.WHITE);
			metaData.setIsFavorite(false);
		} else {
			this.mPlaylistOpenHelper.insertFilepathToPlaylist(this.mDeviceId,
					"Favorites", metaData.getFilepath());
			this.mImageViewMusicPlaybackFavorite.setColorFilter(this.getResources().getColor(R.color.yellow));
			metaData.setIsFavorite(true);
		}
	}

	/**
	 * When main is true, hides and makes unclickable the done, share, delete, playlist and
	 * favorite icons, and shows and enables the volume bar and its close button; when false, it
	 * does the reverse.
	 */
	private void toggleSpeakerBar(boolean main) {
		if (main) {
			this.mImageViewMusicPlaybackDone.setVisibility(View.INVISIBLE);
			this.mImageViewMusicPlaybackDone.setClickable(false);
			this.mImageViewMusicPlaybackShare.setVisibility(View.INVISIBLE);
			this.mImageViewMusicPlaybackDelete.setClickable(false);
			this.mImageViewMusicPlaybackDelete.setVisibility(View.INVISIBLE);
			this.mImageViewMusicPlaybackShare.setClickable(false);
			this.mImageViewMusicPlaybackPlaylist.setVisibility(View.INVISIBLE);
			this.mImageViewMusicPlaybackPlaylist.setClickable(false);
			this.mImageViewMusicPlaybackFavorite.setVisibility(View.INVISIBLE);
			this.mImageViewMusicPlaybackFavorite.setClickable(false);
			this.mSeekBarVolumeControl.setVisibility(View.VISIBLE);
			this.mSeekBarVolumeControl.setEnabled(true);
			this.mImageViewCloseVolumeControl.setVisibility(View.VISIBLE);
			this.mImageViewCloseVolumeControl.setClickable(true);
		} else {
			this.mImageViewMusicPlaybackDone.setVisibility(View.VISIBLE);
			this.mImageViewMusicPlaybackDone.setClickable(true);
			this.mImageViewMusicPlaybackShare.setVisibility(View.VISIBLE);
			this.mImageViewMusicPlaybackShare.setClickable(true);
			this.mImageViewMusicPlaybackDelete.setVisibility(View.VISIBLE);
			this.mImageViewMusicPlaybackDelete.setClickable(true);
			this.mImageViewMusicPlaybackPlaylist.setVisibility(View.VISIBLE);
			this.mImageViewMusicPlaybackPlaylist.setClickable(true);
			this.mImageViewMusicPlaybackFavorite.setVisibility(View.VISIBLE);
			this.mImageViewMusicPlaybackFavorite.setClickable(true);
			this.mSeekBarVolumeControl.setVisibility(View.INVISIBLE);
			this.mSeekBarVolumeControl.setEnabled(false);
			this.mImageViewCloseVolumeControl.setVisibility(View.INVISIBLE);
			this.mImageViewCloseVolumeControl.setClickable(false);
		}
	}

	@Override
	public void addedToPlaylist(int num, String playlistId) {

		if ("Favorites".equals(playlistId)) {
			this.mImageViewMusicPlaybackFavorite.setColorFilter(this.getResources().getColor(R.color.yellow));
			this.mMusicService.getMusicMetaData().get(this.mMusicService.getPosition()).setIsFavorite(true);
		}

		Toast.makeText(this,
				num + " " + this.getResources().getString(R.string.song_added_to) + " " + playlistId, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Both thumbnail overrides have empty bodies; this screen does nothing for them.
	 */
	@Override
	public void deselectAllThumbnails() {
	}

	@Override
	public void selectAllThumbnails() {
		
	}
}
