/*
 * Plays the file with the platform MediaPlayer. The player is created and prepared asynchronously
 * when the surface appears. onPrepared sizes the surface to the video, sets the seek bar range,
 * seeks to the saved position and starts playback along with a half-second progress loop.
 * mPrepared guards every call that needs a prepared player; releasePlayer clears the player and
 * the flag and is reached from surfaceDestroyed, onDestroy and a confirmed delete. Favourite and
 * delete work runs on the inherited background handler, and view updates run on the main handler.
 * The screen-on receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.fenvotec.space.android.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.receiver.WakeAndFinishBroadcastReceiver;
import com.fenvotec.space.android.utility.DialogHelper;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

/**
 * Video player for the file at the "filepath" extra. A Space file is played through the local
 * stream server, as MusicService plays music. The position reached is kept per path, and playback
 * resumes from it. Music that is playing is paused.
 */
public class ExoPlayerActivity extends AbstractSpaceActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FileDeleteDialogFragment.DeleteConfirmedListener {
    private static final String TAG = ExoPlayerActivity.class.getSimpleName();

    private String mFilepath;
    private MediaPlayer mPlayer;
    /**
     * True only between onPrepared and releasePlayer.
     */
    private boolean mPrepared;
    /**
     * Toggled by the lock button; it only decides whether the views in mControls are shown.
     */
    private boolean mLocked;
    private SurfaceView mSurfaceView;
    private View mShutter;
    private View mLoading;
    private ImageView mPause;
    private ImageView mFavorite;
    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTime;
    /**
     * The views hidden while locked. The lock button is left out so it can still unlock.
     */
    private View[] mControls;
    private WakeAndFinishBroadcastReceiver mWakeAndFinishBroadcastReceiver;

    /**
     * Reschedules itself every 500 ms only while playing. A pause or completion ends the loop, and
     * the pause button or onPrepared posts it again.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                int position = mPlayer.getCurrentPosition();
                mSeekBar.setProgress(position);
                mTimeCurrent.setText(Utils.stringForTime(position));
                mMainHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayer);
        mFilepath = getIntent().getStringExtra("filepath");

        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
        mSurfaceView.getHolder().addCallback(this);
        mShutter = findViewById(R.id.shutter);
        mLoading = findViewById(R.id.loading);
        mPause = (ImageView) findViewById(R.id.pause);
        mFavorite = (ImageView) findViewById(R.id.imageButtonMoviePlayerFavorite);
        mSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        mTimeCurrent = (TextView) findViewById(R.id.time_current);
        mTime = (TextView) findViewById(R.id.time);
        mControls = new View[] { findViewById(R.id.imageButtonMoviePlayerBack), findViewById(R.id.imageButtonMoviePlayerShare), mFavorite,
                findViewById(R.id.imageButtonMoviePlayerDelete), mPause, mTimeCurrent, mSeekBar, mTime };

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickControl(v.getId());
            }
        };
        // The lock button gets a listener here even though it is not in mControls.
        for (int id : new int[] { R.id.imageButtonMoviePlayerBack, R.id.imageButtonMoviePlayerDelete, R.id.imageButtonMoviePlayerFavorite,
                R.id.imageButtonMoviePlayerLock, R.id.imageButtonMoviePlayerShare, R.id.pause }) {
            findViewById(id).setOnClickListener(listener);
        }
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for the user's drags and for the progress loop alike, so the time label
                // follows both.
                mTimeCurrent.setText(Utils.stringForTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The player seeks only when the drag ends, and only once prepared; before that a
                // drag just moves the bar.
                if (mPrepared) {
                    mPlayer.seekTo(seekBar.getProgress());
                }
            }
        });
        // The first call only reads the favourite state, to tint the icon, without toggling it.
        updateFavorite(false);

        mWakeAndFinishBroadcastReceiver = new WakeAndFinishBroadcastReceiver(this);
        registerReceiver(mWakeAndFinishBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The music service may be unset, hence the null check before pausing.
        if (mMusicService != null && mMusicService.isPlaying()) {
            mMusicService.pauseMediaPlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before onPrepared there is no position worth saving, and mPlayer may be null.
        if (mPrepared) {
            SharedPreferencesUtils.saveVideoPausePosition(this, mFilepath, mPlayer.getCurrentPosition());
            mPlayer.pause();
            updatePauseIcon();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mWakeAndFinishBroadcastReceiver);
        releasePlayer();
    }

    public boolean isPlaying() {
        // Short-circuits so a null or unprepared player is never queried.
        return mPrepared && mPlayer.isPlaying();
    }

    private void onClickControl(int id) {
        switch (id) {
        case R.id.imageButtonMoviePlayerBack:
            finish();
            break;
        case R.id.imageButtonMoviePlayerDelete:
            FileDeleteDialogFragment fragment = new FileDeleteDialogFragment();
            fragment.setActivityParams(this);
            fragment.show(mFragmentManager, "Dialog");
            break;
        case R.id.imageButtonMoviePlayerFavorite:
            updateFavorite(true);
            break;
        case R.id.imageButtonMoviePlayerLock:
            // Locked, only the lock stays on screen, so no other control reacts to a stray touch.
            mLocked = !mLocked;
            for (View v : mControls) {
                v.setVisibility(mLocked ? View.INVISIBLE : View.VISIBLE);
            }
            break;
        case R.id.imageButtonMoviePlayerShare:
            if (mIsForSpace) {
                FileHelper.shareFile(this, new com.fenvotec.space.android.fs.File(mFilepath, true), null);
            } else {
                Utils.shareLocalFile(this, "video/*", mFilepath);
            }
            break;
        case R.id.pause:
            // Taps before preparation are ignored.
            if (mPrepared) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                    // The progress loop stopped when playback paused, so it is started again with
                    // playback.
                    mMainHandler.post(mProgressRunnable);
                }
                updatePauseIcon();
            }
            break;
        }
    }

    /**
     * Reads (after toggling it if asked) the favourite state on the background handler and tints
     * the icon: yellow for a favourite, white otherwise.
     */
    private void updateFavorite(final boolean toggle) {
        // The toggle runs before the read, so the tint shows the new state.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toggle) {
                    Utils.toggleFavoriteFile(getApplicationContext(), mIsForSpace, mDeviceId, mFilepath);
                }
                final boolean isFavorite = SpaceFavoriteOpenHelper.getInstance(getApplicationContext()).checkIsFavoriteByFilepath(mDeviceId, mFilepath);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFavorite.setColorFilter(isFavorite ? getResources().getColor(R.color.yellow) : Color.WHITE);
                    }
                });
            }
        });
    }

    @Override
    public void actionConfirmed(boolean confirmed) {
        if (confirmed) {
            // The player is released before the file is deleted; the activity closes once the
            // delete has run.
            releasePlayer();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.deleteFile(getApplicationContext(), mIsForSpace, mDeviceId, mFilepath);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        }
    }

    private void updatePauseIcon() {
        // Needs a live player; it is called only from prepared paths and player callbacks.
        mPause.setImageResource(mPlayer.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
    }

    private void releasePlayer() {
        // The pending progress run is removed first. The null check lets repeated calls only reset
        // the flag.
        mMainHandler.removeCallbacks(mProgressRunnable);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new player is built each time the surface appears, so coming back from the background
        // prepares again and resumes from the saved position.
        mLoading.setVisibility(View.VISIBLE);
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            // Space files are fetched through the stream URL, local files by their path; both are
            // encoded.
            String url = Utils.encodeUrl(mIsForSpace ? Utils.buildStreamUrl(mFilepath) : mFilepath);
            SpaceLog.d(TAG, "ready to play: " + url);
            mPlayer.setDisplay(holder);
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            SpaceLog.e(TAG, "prepareAsync failed", e);
            // A failure to set up takes the same path as a playback error: a toast, then finish.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releasePlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mLoading.setVisibility(View.GONE);
        mShutter.setVisibility(View.GONE);
        // Fit the surface to the video's aspect ratio inside its parent.
        View parent = (View) mSurfaceView.getParent();
        // With a 1080x1920 parent and a 1920x1080 video: width = min(1080, 1920*1920/1080 = 3413)
        // = 1080, and height = min(1920, 1080*1080/1920 = 607) = 607, using integer division.
        int width = parent.getWidth(), height = parent.getHeight(), videoWidth = mp.getVideoWidth(), videoHeight = mp.getVideoHeight();
        // Zero sizes, such as a parent not yet laid out or a video with no size, skip the resize
        // and the divisions by zero.
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            lp.width = Math.min(width, height * videoWidth / videoHeight);
            lp.height = Math.min(height, width * videoHeight / videoWidth);
            mSurfaceView.setLayoutParams(lp);
        }
        int duration = mp.getDuration();
        mSeekBar.setMax(duration);
        mTime.setText(Utils.stringForTime(duration));
        int position = SharedPreferencesUtils.getVideoPausePosition(this, mFilepath);
        // A saved position is used only if it lies strictly inside the duration; 0 starts from the
        // beginning.
        if (position > 0 && position < duration) {
            mp.seekTo(position);
        }
        mp.start();
        updatePauseIcon();
        mMainHandler.post(mProgressRunnable);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resetting the saved position to 0 makes the next open start from the beginning.
        SharedPreferencesUtils.saveVideoPausePosition(this, mFilepath, 0);
        mSeekBar.setProgress(0);
        updatePauseIcon();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        SpaceLog.w(TAG, "play error " + what + "/" + extra);
        DialogHelper.showShortToast(this, R.string.msgs_play_fail);
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * The player has no thumbnails, so the select/deselect hooks do nothing.
     */
    @Override
    public void selectAllThumbnails() {
    }

    @Override
    public void deselectAllThumbnails() {
    }
}
