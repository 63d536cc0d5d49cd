/*
 * Shows the current track's name, artist and thumbnail, plus a play or pause icon, in a bar that
 * follows the application's shared MusicService. onCreate registers the fragment as a listener on
 * that service and onDestroy removes it. Prepared and completion events refresh both the text and
 * the icon, while a play-mode toggle refreshes only the icon. Icon changes are posted to the
 * handler the host activity returns from getMainHandler. When the service's list has no entry at
 * the current position, the bar asks the host activity to close it.
 */
package com.fenvotec.space.android.fragment;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.service.MusicService;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.util.List;

/**
 * Fragment handling an always-on bar for controlling MusicService.
 */
public class MusicControlBarFragment extends Fragment
            implements MusicService.MediaPlayerListener {
    private static final String TAG = MusicControlBarFragment.class.getSimpleName();

    private ImageView mImageViewThumbnail;
    private ImageView mImageViewAlwaysOnBarPlay;
    private TextView mTextViewMusicInfo;

    /**
     * The application-wide service, set in onCreate; every update below reads the track list,
     * position and player state from it.
     */
    private MusicService mMusicService;

    /**
     * Thumbnail target size in pixels, computed once in onCreate from 40dp and reused for every
     * thumbnail load.
     */
    private int mThumbnailWidthPx;
    private int mThumbnailHeightPx;

    /**
     * Read once in onCreate and passed with each thumbnail load.
     */
    private boolean mIsForSpace;

    /**
     * Handler taken from the host activity; updatePlayButton posts its icon change here.
     */
    private Handler mMainHandler;

    /** Classes that want to use MusicControlBarFragment must implement. */
    public interface MusicControlBarButtons {
        /**
         * Each callback receives the view that was clicked.
         */
        void onClickAlwaysOnBarPlay(View view);
        void onClickAlwaysOnBarNext(View view);
        void onClickAlwaysOnBarBack(View view);
        void onClickAlwaysOnBarPlaybackActivity(View view);
        void onClickAlwaysOnBarClose(View view);
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        musicServiceInit();

        // getActivity() is already available in onCreate, so the pixel sizes can be computed
        // before any view exists.
        mThumbnailWidthPx = Utils.dpToPx(getActivity(), 40, true);
        mThumbnailHeightPx = Utils.dpToPx(getActivity(), 40, false);

        mIsForSpace = SpaceApplication.getApplication(getActivity()).isForSpace();

        // The cast requires the host to be an AbstractSpaceActivity; any other host throws
        // ClassCastException here.
        mMainHandler = ((AbstractSpaceActivity)getActivity()).getMainHandler();
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_control_bar, container, false);

        mTextViewMusicInfo = (TextView) view.findViewById(R.id.textViewAlwaysOnBarThumbnailInfo);
        mImageViewThumbnail = (ImageView) view.findViewById(R.id.imageViewAlwaysOnBarThumbnail);
        mImageViewAlwaysOnBarPlay = (ImageView) view.findViewById(R.id.imageViewAlwaysOnBarPlay);

        return view;
    }

    private void musicServiceInit() {
        mMusicService = SpaceApplication.getApplication(getActivity()).getMusicService();
        mMusicService.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with musicServiceInit in onCreate, so a closed bar gets no more playback events.
        mMusicService.removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing on every start makes the bar match the service whenever it becomes visible,
        // including the first time after onCreateView.
        updateControlBarInfo();
        updatePlayButton();
    }

    /**
     * Updates the display info shown in the control bar.
     * Also closes itself if the list is missing or the current
     * position is of index which is greater than or equal to
     * size of the list.
     */
    public void updateControlBarInfo() {
        try {
            if (mMusicService != null) {
                List<MetaData> musicList = mMusicService.getMusicMetaData();
                int position = mMusicService.getPosition();

                // With a list of size 3, position 2 passes (2 >= 2) and shows the third item, but
                // position 3 closes the bar. An empty list gives -1, so the bar always closes. A
                // negative position passes the check, makes get throw, and is handled by the catch
                // below.
                if (musicList != null && musicList.size()-1 >= position) {
                    MetaData data = musicList.get(position);

                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(data.getDisplayName());
                    stringBuilder.append(" - ");
                    stringBuilder.append(data.getArtist());
                    // The text reads "name - artist".
                    mTextViewMusicInfo.setText(stringBuilder);
                    mTextViewMusicInfo.setSelected(true);

                    // The stripped path is set on the MetaData object itself before Picasso loads
                    // it.
                    data.setFilepath(Utils.removeHttpHeader(data.getFilepath()));

                    // Loads into the 40dp box scaled with centerCrop and shows the placeholder
                    // until the image arrives. Every request carries the same tag.
                    Picasso.with(getActivity()).load(data, mIsForSpace).tag("picassoTagMusicThumbnail")
                            .resize(mThumbnailWidthPx, mThumbnailHeightPx).centerCrop()
                            .placeholder(R.drawable.music_icon_placeholder).into(mImageViewThumbnail);

                } else {
                    // getActivity() is null once the fragment is detached, and then nothing is
                    // closed.
                    AbstractSpaceActivity spaceActivity = (AbstractSpaceActivity) getActivity();
                    if (spaceActivity != null) {
                        spaceActivity.onClickAlwaysOnBarClose(null);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // Logged at info level and otherwise swallowed, so the bar keeps whatever it showed
            // before.
            SpaceLog.i(TAG, "failed to update control bar info", ex);
        }
    }

    /**
     * Toggles first and then refreshes, so the posted icon check sees the state after the toggle.
     */
    public void onClickAlwaysOnBarPlay() {
        mMusicService.toggleMediaPlayer();
        updatePlayButton();
    }

    /** Updates play button based on musicService. */
    private void updatePlayButton() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state is read when the runnable runs, not when it is posted.
                if (MusicService.MediaPlayerState.PLAYING == mMusicService.getMediaPlayerState()) {
                    mImageViewAlwaysOnBarPlay.setImageResource(R.drawable.ic_media_pause);
                } else {
                    mImageViewAlwaysOnBarPlay.setImageResource(R.drawable.ic_media_play);
                }
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        updateControlBarInfo();
        updatePlayButton();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        updateControlBarInfo();
        updatePlayButton();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Reports the error as not handled and leaves the bar unchanged.
        return false;
    }

    @Override
    public void onPlayModeToggled() {
        updatePlayButton();
    }
}
