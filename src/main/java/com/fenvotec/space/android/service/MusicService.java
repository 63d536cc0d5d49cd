package com.fenvotec.space.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.MusicPlaybackActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MusicService extends Service implements
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener {
  private static final String TAG = MusicService.class.getSimpleName();

  /**
   * Indicates the state of the MediaPlayer
   */
  public enum MediaPlayerState {
    NONE(0), PLAYING(1), PAUSED(2);

    private final int value;

    private MediaPlayerState(int newValue)  {
      value = newValue;
    }

    public int getValue()  {
      return value;
    }
  }

  /**
   * Simple API that lets an object to receive media player events
   */
  public interface MediaPlayerListener {
    void onCompletion(MediaPlayer mp);
    void onPrepared(MediaPlayer mp);
    boolean onError(MediaPlayer mp, int what, int extra);
    void onPlayModeToggled();
  }

  /**
   * Indicates the repeat mode.
   */
  public enum RepeatMode {
    NO(0), REPEAT_ALL(1), REPEAT_SINGLE(2);

    private final int value;

    private RepeatMode(int newValue)  {
      value = newValue;
    }

    public int getValue()  {
      return value;
    }
  }

  /**
   * Indicates the shuffle mode.
   */
  public enum ShuffleMode {
    NO(0), YES(1);

    private final int value;

    private ShuffleMode(int newValue)  {
      value = newValue;
    }

    public int getValue()  {
      return value;
    }
  }

  /**
   * Class used for the client Binder.
   */
  public class MusicBinder extends Binder {
    public MusicService getService() {
      return MusicService.this;
    }
  }

  protected Handler mMainHandler;

  private MusicBinder mBinder;
  private boolean mIsForeground;
  /**
   * Set when the control fragment is removed and reported through isControlFragmentRemoved(). Only
   * this class sets it to true.
   */
  private boolean mFragmentRemoved;

  private MediaPlayer mPlayer;
  /**
   * Listeners are weak references, so a registered object can be collected without unregistering.
   */
  private Set<WeakReference<MediaPlayerListener>> mListenersSet;
  private MediaPlayerState mPlayerState;
  private List<MetaData> mMusicMetaData;
  private List<Integer> mShuffledIndices;
  private int mPosition;
  private int mShuffleIndex;

  private RepeatMode mRepeatMode;
  private ShuffleMode mShuffleMode;

  private int mThumbnailWidthPx;
  private int mThumbnailHeightPx;

  private RemoteViews mRemoteViews;

  /**
   * Stores reference to the activity currently
   * attached to this service.
   */
  protected AbstractSpaceActivity mSpaceActivity;

  @Override
  public void onCreate() {
    super.onCreate();

    mIsForeground = false;
    mFragmentRemoved = false;
    mListenersSet = new HashSet<WeakReference<MediaPlayerListener>>();

    // repeat none is the default mode
    mRepeatMode = RepeatMode.NO;

    // shuffle none is the default mode
    mShuffleMode = ShuffleMode.NO;

    //create the binder
    mBinder = new MusicBinder();

    // initialize the player state.
    mPlayerState = MediaPlayerState.NONE;

    mThumbnailWidthPx = Utils.dpToPx(getApplicationContext(), 40, true);
    mThumbnailHeightPx = Utils.dpToPx(getApplicationContext(), 40, false);

    // create main handler
    mMainHandler = new Handler(this.getMainLooper());

    //create player
    initMusicPlayer();
  }

  public void initMusicPlayer() {
    mPlayer = new MediaPlayer();

    // prepared is called when the player is ready to start.
    mPlayer.setOnPreparedListener(this);

    // completion is called when playing is complete.
    mPlayer.setOnCompletionListener(this);

    // listen for errors
    mPlayer.setOnErrorListener(this);

    // hold a partial wakelock while playing.
    mPlayer.setWakeMode(getApplicationContext(),
        PowerManager.PARTIAL_WAKE_LOCK);

    // play through the music stream
    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
  }

  public MediaPlayerState getMediaPlayerState() {
    return mPlayerState;
  }

  public boolean isPlaying() {
    return (mPlayerState == MediaPlayerState.PLAYING);
  }

  /**
   * The sleep lock is taken only when entering PLAYING from another state and released only when
   * leaving PLAYING, so acquires and releases stay paired. PLAYING to PLAYING takes no second
   * lock. This always returns true, so callers' checks always pass.
   */
  private boolean setMediaPlayerState(MediaPlayerState playerState) {
    MediaPlayerState newState = playerState;
    MediaPlayerState oldState = mPlayerState;

    if((newState == MediaPlayerState.PLAYING)
        && (oldState != MediaPlayerState.PLAYING)) {
      Device.getInstance().acquireSleepLock(TAG, 1);
    }
    else if((newState == MediaPlayerState.NONE)
        && (oldState == MediaPlayerState.PLAYING)){
      Device.getInstance().releaseSleepLock(TAG, 1);
    }
    else if((newState == MediaPlayerState.PAUSED)
        && (oldState == MediaPlayerState.PLAYING)){
      Device.getInstance().releaseSleepLock(TAG, 1);
    }

    mPlayerState = playerState;
    return true;
  }

  public void pauseMediaPlayer() {
    if (mPlayer != null) {
      mPlayer.pause();
      setMediaPlayerState(MediaPlayerState.PAUSED);
    }
  }

  public void toggleMediaPlayer() {
    SpaceLog.methodEnter();

    if (mPlayer != null) {
      switch (mPlayerState) {
        case PLAYING:
          if (setMediaPlayerState(MediaPlayerState.PAUSED)) {
            mPlayer.pause();
          }
          break;
        case NONE:
        case PAUSED:
          // There is no break here. Control falls into default, which only breaks.
          if (setMediaPlayerState(MediaPlayerState.PLAYING)) {
            mPlayer.start();
          }
        default:
          break;
      }
    }

    // update the notification bar.
    updateControllerInNotification();

    // Listeners are held weakly and do not keep their owners alive. Cleared references are
    // skipped.
    for (WeakReference<MediaPlayerListener> listener : mListenersSet) {
      if ((listener != null) && (listener.get() != null)) {
        listener.get().onPlayModeToggled();
      }
    }
  }

  public void setMediaPlayerProgress(int progress) {
    if (mPlayer != null) {
      mPlayer.seekTo(progress);
    }
  }

  public int getCurrentPosition() {
    int currentPosition = 0;
    if (mPlayer != null) {
      currentPosition = mPlayer.getCurrentPosition();
    }
    return currentPosition;
  }

  public int getCurrentDuration() {
    int currentDuration = 0;
    if (mPlayer != null) {
      currentDuration = mPlayer.getDuration();
    }
    return currentDuration;
  }

  public void setMusicMetaData(List<MetaData> metaData) {
    // set the music meta data.
    mMusicMetaData = metaData;

    // initialize the list of shuffled indices
    // based on the meta data.
    mShuffledIndices = new ArrayList<Integer>();
    for(int i = 0; i < mMusicMetaData.size(); i++) {
      mShuffledIndices.add(i);
    }
  }

  /**
   * Removes the music with file path equal to the param value
   * from the current playback list.
   *
   * @param filepath the file path of the music track to remove.
   */
  public void removeMetaDataFromList(String filepath) {
    if((mMusicMetaData == null) || (mMusicMetaData.size() == 0)) {
      return;
    }

    // find the index to remove
    int index = -1;
    for(int i = 0; i < mMusicMetaData.size(); i++) {
      if(filepath.equals(mMusicMetaData.get(i).getFilepath())) {
        index = i;
        break;
      }
    }

    // remove the music from the list.
    if(index >= 0) {
      mMusicMetaData.remove(index);

      // Get the index of track which is
      // being pointed by the shuffled list
      // and reduce the value by 1 for any item
      // above the index in the shuffled list
      // than will be removed, as the indices
      // in the underlying music meta data will
      // change by now.
      int indexShuffle = -1;
      for(int i = 0; i < mShuffledIndices.size(); i++) {
        int shuffledSequence = mShuffledIndices.get(i);
        if(shuffledSequence == index) {
          indexShuffle = i;
        }
        else {
          if(shuffledSequence > index) {
            mShuffledIndices.set(i, shuffledSequence - 1);
          }
        }
      }

      // once the indices in the underlying
      // music meta data list are fixed,
      // now remove the item from the inices
      // of underlying music meta data.
      mShuffledIndices.remove(indexShuffle);

      // remove the control fragment from the main activity
      // if there are no songs left.
      int lastIndex = mMusicMetaData.size() - 1;
      // When the current track is removed, the cursors step back one so that decideNextStep lands
      // on the track that slid into the removed slot; repeat-single does not advance, so it keeps
      // the position instead. An empty list instead tears down the controls.
      if(index == mPosition) {
        if(lastIndex >= 0) {
          if(mRepeatMode != RepeatMode.REPEAT_SINGLE) {
            mPosition--;
          }
          else if(mPosition > lastIndex) {
            mPosition = lastIndex;
          }
          mShuffleIndex--;
          decideNextStep();
        }
        else {
          if(mSpaceActivity != null) {
            removeControlFragment(mSpaceActivity);
          }
        }
      }
      else if(index != mPosition) {
        // Removing a track before the current one, in list or shuffled order, shifts it down by one,
        // so the matching cursor follows it and keeps pointing at the same song.
        if(index < mPosition) {
          mPosition--;
        }
        if(indexShuffle < mShuffleIndex) {
          mShuffleIndex--;
        }
      }
    }
  }

  public List<MetaData> getMusicMetaData() {
    return mMusicMetaData;
  }

  public void setPosition(int position) {
    this.mPosition = position;
    // A new queue with shuffle on gets a new shuffled pass, led by this song.
    if (mShuffleMode == ShuffleMode.YES) {
      shuffle();
    }
  }

  public int getPosition() {
    return mPosition;
  }

  public void setRepeatMode(RepeatMode repeatMode) {
    this.mRepeatMode = repeatMode;
  }

  public RepeatMode getRepeatMode() {
    return mRepeatMode;
  }

  public void setShuffleMode(ShuffleMode shuffleMode) {
    this.mShuffleMode = shuffleMode;
  }

  public ShuffleMode getShuffleMode() {
    return mShuffleMode;
  }

  public void addListener(MediaPlayerListener listener) {
    mListenersSet.add(new WeakReference<MediaPlayerListener>(listener));
  }

  public void removeListener(MediaPlayerListener listener) {
    Iterator<WeakReference<MediaPlayerListener>> iterator = mListenersSet.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().get() == listener) {
        iterator.remove();
      }
    }
  }

  public void playMusic() {
    try {
      // check and re-initialize the player now
      if(mPlayer == null) {
        // The player is released and set to null on unbind and on notification removal, so it is
        // rebuilt on demand.
        initMusicPlayer();
      }

      // reset all settings to default
      mPlayer.reset();

      // create the stream url if the music
      // is to be played for SPACE.
      String filepath = mMusicMetaData.get(mPosition).getFilepath();
      boolean isForSpace =
          SpaceApplication.getApplication(getApplicationContext()).isForSpace();
      if(isForSpace) {
        filepath = Utils.buildStreamUrl(filepath);
      }

      // encode the url.
      filepath = Utils.encodeUrl(filepath);

      SpaceLog.d(TAG, "ready to play: " + filepath);
      mPlayer.setDataSource(filepath);
      // Playback starts later in onPrepared. Any failure here is logged and reported through
      // onError, which puts the player state to none.
      mPlayer.prepareAsync();
    }
    catch(Exception e) {
      SpaceLog.e(TAG, "prepareAsync failed", e);
      onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    SpaceLog.d(TAG, "onUnbind is being called...");

    // put to none state
    setMediaPlayerState(MediaPlayerState.NONE);

    // stop and release the current player
    if (mPlayer != null) {
      mPlayer.stop();
      mPlayer.release();
      mPlayer = null;
    }
    // Returning false means onRebind is not called when a client binds again. A new bind gets
    // onBind and the same binder.
    return false;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // error has occured, do nothing, put to none state
    setMediaPlayerState(MediaPlayerState.NONE);

    for (WeakReference<MediaPlayerListener> listener : mListenersSet) {
      if ((listener != null) && (listener.get() != null)) {
        listener.get().onError(mp, what, extra);
      }
    }

    // Returning false makes MediaPlayer also call onCompletion, so an error moves on to the next
    // track through decideNextStep.
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    SpaceLog.d(TAG, "onPrepared is being called...");

    // put to playing state.
    setMediaPlayerState(MediaPlayerState.PLAYING);

    // play already being initiated, just play
    mp.start();

    // update the controller in the notification bar
    updateControllerInNotification();

    for (WeakReference<MediaPlayerListener> listener : mListenersSet) {
      if ((listener != null) && (listener.get() != null)) {
        listener.get().onPrepared(mp);
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    SpaceLog.d(TAG, "onCompletion is being called...");

    // handle play complete according to current repeat / shuffle state.
    decideNextStep();

    for (WeakReference<MediaPlayerListener> listener : mListenersSet) {
      if ((listener != null) && (listener.get() != null)) {
        listener.get().onCompletion(mp);
      }
    }
  }

  /**
   * Reorders the whole list with the song playing first, and restarts the shuffled pass from it.
   */
  public void shuffle() {
    Collections.shuffle(mShuffledIndices);
    Collections.swap(mShuffledIndices, 0, mShuffledIndices.indexOf(mPosition));
    mShuffleIndex = 0;
  }

  public void setControlFragmentRemoved(boolean fragmentRemoved) {
    this.mFragmentRemoved = fragmentRemoved;
  }

  public boolean isControlFragmentRemoved() {
    return mFragmentRemoved;
  }

  /**
   * Removes the music control fragment from the current activity.
   *
   * @param spaceActivity that the music service is attached to.
   */
  public void removeControlFragment(AbstractSpaceActivity spaceActivity) {
    // The flag is set and the fragment removed right away, while the notification and player
    // teardown are only queued.
    mFragmentRemoved = true;

    // remove music service's notification
    // and stop the player.
    removeNotification();

    // explicitly remove the music fragment
    // from the attached activity.
    spaceActivity.removeMusicControlFragment();
  }

  public void removeNotification() {
    // This runs later on the main thread, so the player is stopped and released after this method
    // returns.
    mMainHandler.post(new Runnable() {
      @Override
      public void run() {
        // leave the foreground and drop the notification.
        stopForeground(true);
        mIsForeground = false;
        NotificationManager notificationManager = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        // force player state to none and release the player.
        setMediaPlayerState(MediaPlayerState.NONE);
        if (mPlayer != null) {
          mPlayer.stop();
          mPlayer.release();
          mPlayer = null;
        }

        for (WeakReference<MediaPlayerListener> listener : mListenersSet) {
          if ((listener != null) && (listener.get() != null)) {
            listener.get().onPlayModeToggled();
          }
        }
      }
    });
  }

  public void decideBackStep() {
    if(mMusicMetaData == null) {
      return;
    }

    if(mMusicMetaData.size() <= 0) {
      return;
    }

    switch (mRepeatMode) {
      case NO:
        switch (mShuffleMode) {
          case NO:
            SpaceLog.d(TAG, "go back, no repeat, no shuffle...");
            if ((mPosition - 1) >= 0) {
              mPosition--;
              playMusic();
            }
            break;
          case YES:
            SpaceLog.d(TAG, "go back, no repeat, but shuffle...");
            if (((mShuffleIndex - 1) >= 0)) {
              mPosition = mShuffledIndices.get(--mShuffleIndex);
              playMusic();
            }
            break;
        }
        break;//end NO repeat
      case REPEAT_ALL:
        switch (mShuffleMode) {
          case NO:
            SpaceLog.d(TAG, "go back, repeat all songs, no shuffle...");
            // This wraps backward, e.g. with 3 tracks position 0 goes to 2.
            mPosition = ((mPosition - 1) == -1) ? (mMusicMetaData.size() - 1) : (mPosition - 1);
            playMusic();
            break;
          case YES:
            SpaceLog.d(TAG, "go back, repeat all songs, and shuffle...");
            // At the start of the shuffled order, going back reshuffles and starts from the new
            // first entry rather than jumping to the end.
            if ((mShuffleIndex - 1) >= 0) {
              mPosition = mShuffledIndices.get(--mShuffleIndex);
            }
            else {
              shuffle();
              mPosition = mShuffledIndices.get(mShuffleIndex);
            }
            playMusic();
            break;
        }
        break;//end ALL repeat
      case REPEAT_SINGLE:
        SpaceLog.d(TAG, "go back, repeat one song...");
        // Replays the current track without moving the position.
        playMusic();
        break;
    }//end switch repeat
  }

  public void decideNextStep() {
    if (mMusicMetaData == null) {
      return;
    }

    if(mMusicMetaData.size() <= 0) {
      return;
    }

    switch (mRepeatMode) {
      case NO:
        switch (mShuffleMode) {
          case NO:
            SpaceLog.d(TAG, "go next, no repeat, no shuffle...");
            if ((mPosition + 1) < mMusicMetaData.size()) {
              mPosition++;
              playMusic();
            }
            else {
              // At the end of the list the controls are removed only if nothing is still playing.
              if((mPlayer == null) || (!mPlayer.isPlaying())) {
                // just set current state to none, providing
                // the functionality if user wishes to not play a song.
                setMediaPlayerState(MediaPlayerState.NONE);

                if (mSpaceActivity != null) {
                  removeControlFragment(mSpaceActivity);
                }
              }
            }
            break;
          case YES:
            SpaceLog.d(TAG, "go next, no repeat, but shuffle...");
            // The shuffle cursor is bounded by the metadata size, which relies on mShuffledIndices
            // holding exactly one entry per track.
            if (((mShuffleIndex + 1) < mMusicMetaData.size())) {
              mPosition = mShuffledIndices.get(++mShuffleIndex);
              playMusic();
            }
            else {
              if((mPlayer == null) || (!mPlayer.isPlaying())) {
                // just set current state to none, providing
                // the functionality if user wishes to not play a song.
                setMediaPlayerState(MediaPlayerState.NONE);

                if (mSpaceActivity != null) {
                  removeControlFragment(mSpaceActivity);
                }
              }
            }
            break;
        }
        break;//end NO repeat
      case REPEAT_ALL:
        switch (mShuffleMode) {
          case NO:
            SpaceLog.d(TAG, "go next, repeat all songs, no shuffle...");
            // This wraps around, e.g. with 3 tracks position 2 goes to 0.
            mPosition = ((mPosition + 1) == mMusicMetaData.size()) ? 0 : (mPosition + 1);
            playMusic();
            break;
          case YES:
            SpaceLog.d(TAG, "go next, repeat all songs, and shuffle...");
            // At the end of a shuffled pass the order is reshuffled, led by the song that just
            // played, and playback goes on with the entry after it.
            if ((mShuffleIndex + 1) < mMusicMetaData.size()) {
              mPosition = mShuffledIndices.get(++mShuffleIndex);
            }
            else {
              shuffle();
              mShuffleIndex = Math.min(1, mMusicMetaData.size() - 1);
              mPosition = mShuffledIndices.get(mShuffleIndex);
            }
            playMusic();
            break;
        }
        break;//end ALL repeat
      case REPEAT_SINGLE:
        SpaceLog.d(TAG, "go next, repeat one song...");
        playMusic();
        break;
    }//end switch repeat
  }

  /**
   * Starts a foreground service that displays a music player to the user.
   * Does this by creating a custom notification with remote views.
   */
  private void updateControllerInNotification() {
    // Posted to the main handler, so the RemoteViews and notification are built on the main thread
    // even when playback callbacks arrive elsewhere.
    mMainHandler.post(new Runnable() {
      @Override
      public void run() {
        try {

        // create the remote views once
        if (mRemoteViews == null) {
          // Created once and reused, so views set earlier persist across updates.
          mRemoteViews = new RemoteViews(getPackageName(),
              R.layout.notification_music_control_bar);
        }

        // check whether the current music player is for server or phone.
        boolean isForSpace =
            SpaceApplication.getApplication(getApplicationContext()).isForSpace();

        // get the meta data of the current playing song
        MetaData metaData = mMusicMetaData.get(mPosition);

        // set to placeholder thumbnail initially,
        // and asynchronously load the thumbnail & set
        // it as notification music controller's icon.
        mRemoteViews.
            setImageViewResource(R.id.notificationMusicThumbnail,
                R.drawable.music_icon_placeholder);

        mRemoteViews.setTextViewText(R.id.notificationMusicDisplayName,
            metaData.getDisplayName());

        mRemoteViews.setTextViewText(R.id.notificationMusicArtist,
            metaData.getArtist());

        mRemoteViews.setImageViewResource(R.id.notificationMusicBack,
            R.drawable.skip_reverse_icon_light_grey); //back

        if ((mPlayer != null) && (!mPlayer.isPlaying())) {
          mRemoteViews.setImageViewResource(R.id.notificationMusicPlay,
              R.drawable.ic_media_play_light_grey); //play
        }
        else {
          mRemoteViews.setImageViewResource(R.id.notificationMusicPlay,
              R.drawable.ic_media_pause_light_grey); //pause
        }

        mRemoteViews.setImageViewResource(R.id.notificationMusicNext,
            R.drawable.skip_forward_icon_light_grey); //next

        mRemoteViews.setImageViewResource(R.id.notificationMusicClose,
            R.drawable.close_icon_light_grey); // close


        //action for playback
        Intent playbackIntent = new Intent(getApplicationContext(),
            MusicPlaybackActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier playback PendingIntent with request code 1
        // rather than reusing it.
        playbackIntent.putExtra("sameMusic", true);
        playbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingPlaybackIntent =
            PendingIntent.getActivity(
                getApplicationContext(),
                1, playbackIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        //back music playback action
        Intent backIntent = new Intent();
        backIntent.setAction("com.fenvotec.space.android.intent.action.MUSIC_PLAYBACK");
        backIntent.putExtra("musicControlRequestCode", 2);
        // Each control uses its own request code (2 to 5) because these intents differ only in
        // their extras, which Android ignores when matching PendingIntents; with one shared code,
        // FLAG_UPDATE_CURRENT would make every button send the last code set.
        PendingIntent pendingBackIntent =
            PendingIntent.getBroadcast(
                getApplicationContext(),
                2,
                backIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // toggle play/pause music playback action
        Intent playIntent = new Intent();
        playIntent.setAction("com.fenvotec.space.android.intent.action.MUSIC_PLAYBACK");
        playIntent.putExtra("musicControlRequestCode", 3);
        PendingIntent pendingPlayIntent =
            PendingIntent.getBroadcast(
                getApplicationContext(),
                3,
                playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // next music playback action
        Intent nextIntent = new Intent();
        nextIntent.setAction("com.fenvotec.space.android.intent.action.MUSIC_PLAYBACK");
        nextIntent.putExtra("musicControlRequestCode", 4);
        PendingIntent pendingNextIntent =
            PendingIntent.getBroadcast(
                getApplicationContext(),
                4,
                nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // cancel music playback action
        Intent closeIntent = new Intent();
        closeIntent.setAction("com.fenvotec.space.android.intent.action.MUSIC_PLAYBACK");
        closeIntent.putExtra("musicControlRequestCode", 5);
        PendingIntent closeNextIntent =
            PendingIntent.getBroadcast(
                getApplicationContext(),
                5,
                closeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mRemoteViews.setOnClickPendingIntent(R.id.notificationMusicThumbnail, pendingPlaybackIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.notificationMusicDisplayName, pendingPlaybackIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.notificationMusicArtist, pendingPlaybackIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.notificationMusicBack, pendingBackIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.notificationMusicPlay, pendingPlayIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.notificationMusicNext, pendingNextIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.notificationMusicClose, closeNextIntent);

        // Create a new Notification.Builder for a new Notification object.
        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
        Notification notification = notificationBuilder.
            setSmallIcon(R.drawable.space_launcher_icon).
            setOngoing(true).setContent(mRemoteViews).build();

        // attach the notification
        if (!mIsForeground) {
          // The first update promotes the service to the foreground and later ones only replace
          // the notification. Id 1 is shared with cancel() in removeNotification and with the
          // thumbnail load below, so all of them must agree.
          startForeground(1, notification);
          mIsForeground = true;
        }
        else {
          NotificationManager manager = (NotificationManager)
              getSystemService(NOTIFICATION_SERVICE);
          manager.notify(1, notification);
        }

        // download thumbnail in the background and set it as icon.
        Picasso.with(getApplicationContext()).load(metaData, isForSpace)
            .tag("picassoTagMusicThumbnail")
            .resize(mThumbnailWidthPx, mThumbnailHeightPx)
            .centerCrop().into(
                mRemoteViews,
                R.id.notificationMusicThumbnail,
                1,
                notification);
        }
        catch(IndexOutOfBoundsException ioobe) {
          SpaceLog.i(TAG, "not able to update notification bar", ioobe);
        }
      }
    });
  }

  public void setCurrentSpaceActivity(AbstractSpaceActivity spaceActivity) {
    this.mSpaceActivity = spaceActivity;
  }
}
