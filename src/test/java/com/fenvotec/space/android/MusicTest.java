/*
 * Sets up a station with two songs, waits for the mount scan and takes the application's
 * MusicService, which every screen in a test shares. Songs reach the service either by tapping
 * through All Files or by launching the player with a queue built in the test; the player screen
 * the app starts is then built with Host.next. The service's private MediaPlayer is read by
 * reflection to see which local-stream URL each song was given. Each test then presses controls on
 * the player, mini-bar, notification or playlist dialogs and checks the service's state, the URL
 * or the stored data.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.service.MusicService;
import com.fenvotec.space.android.service.MusicService.MediaPlayerState;
import com.fenvotec.space.android.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A station song played through the local stream, the player screen, the mini-bar, the notification and playlists. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * One shared instance, so a state change made from the player, the mini-bar or the
     * notification shows up here.
     */
    private MusicService service;

    /**
     * Set by play() or by a test after it launches the player screen.
     */
    private MusicPlaybackActivity player;

    @Before
    public void setUp() throws Exception {
        Host.station("/Music/a b.mp3", "song-a", "/Music/c.mp3", "song-c");
        Host.attach();
        Host.scanned();
        // Every data source reports a 60 s duration with no preparation delay. Playback starts at
        // once, and idling past 60 s completes a song.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = SpaceApplication.getApplication(RuntimeEnvironment.getApplication()).getMusicService();
    }

    /** Taps a song in All Files, as a user would, and opens the player screen it starts. */
    private void play(String name) throws Exception {
        AllFilesCollectionActivity files = Robolectric.setupActivity(AllFilesCollectionActivity.class);
        // The listing must be loaded before its rows can be tapped.
        Host.settle(files);
        FileActionsTest.tap(files, "Music");
        FileActionsTest.tap(files, name);
        player = Host.next(MusicPlaybackActivity.class);
    }

    private String dataSource() {
        MediaPlayer mp = ReflectionHelpers.getField(service, "mPlayer");
        // Takes the shadow's recorded source object and reads its private dataSource string, which
        // is the URL handed to the player.
        return ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
    }

    @Test
    public void songPlaysThroughLocalStream() throws Exception {
        play("a b.mp3");
        assertEquals(MediaPlayerState.PLAYING, service.getMediaPlayerState());
        assertEquals("a b", Host.text(player, R.id.textViewPlaybackMusicTitle));
        // The station path is served from a loopback address on port 8080, with the space in the
        // name encoded as '+'.
        assertEquals("http://127.0.0.1:8080/Music/a+b.mp3", dataSource());
        player.findViewById(R.id.imageViewMusicPlaybackPause).performClick();
        assertEquals(MediaPlayerState.PAUSED, service.getMediaPlayerState());
    }

    @Test
    public void nextFollowsRepeatModeAndStopsAtEnd() throws Exception {
        Utils.launchMusicPlayerActivity(Robolectric.setupActivity(AllFilesCollectionActivity.class),
                Arrays.asList(song("/Music/a b.mp3"), song("/Music/c.mp3")), 0);
        player = Host.next(MusicPlaybackActivity.class);
        // After one click, next wraps from the last song back to the first, as the next two checks
        // show.
        player.findViewById(R.id.imageButtonRepeatMode).performClick();
        player.findViewById(R.id.imageViewMusicPlaybackNext).performClick();
        assertEquals("http://127.0.0.1:8080/Music/c.mp3", dataSource());
        player.findViewById(R.id.imageViewMusicPlaybackNext).performClick();
        assertEquals("http://127.0.0.1:8080/Music/a+b.mp3", dataSource());
        player.findViewById(R.id.imageButtonRepeatMode).performClick();
        // Two more clicks take the mode to NO.
        player.findViewById(R.id.imageButtonRepeatMode).performClick();
        assertEquals(MusicService.RepeatMode.NO, service.getRepeatMode());
        player.findViewById(R.id.imageViewMusicPlaybackNext).performClick();
        // Next has moved to c.mp3. Idling past its 60 s ends it, and with no repeat the queue
        // stops at position 1 instead of wrapping.
        Host.idle(61000);
        assertEquals(MediaPlayerState.NONE, service.getMediaPlayerState());
        assertEquals(1, service.getPosition());
    }

    /**
     * Shuffle turned on while a song plays (even rounds), or kept on for a new queue (odd rounds):
     * next plays each other song once, then the queue ends.
     */
    @Test
    public void shufflePlaysEachOtherSongOncePerPass() throws Exception {
        // The third song exists only on disk; the queue is built directly, so it needs no store
        // row.
        Host.put("/Music/e.mp3", "song-e".getBytes());
        List<MetaData> queue = Arrays.asList(song("/Music/a b.mp3"), song("/Music/c.mp3"), song("/Music/e.mp3"));
        AllFilesCollectionActivity files = Robolectric.setupActivity(AllFilesCollectionActivity.class);
        for (int round = 0; round < 16; round++) {
            // Starting at index 1 (c.mp3), two nexts must give a b and e. A two-element set from
            // two draws proves neither song repeated.
            Utils.launchMusicPlayerActivity(files, queue, 1);
            player = Host.next(MusicPlaybackActivity.class);
            // Even rounds turn shuffle on after launch. This assumes it is off at the start of
            // round 0, since one click must give YES.
            if (round % 2 == 0) {
                player.findViewById(R.id.imageButtonShuffleMode).performClick();
            }
            assertEquals(MusicService.ShuffleMode.YES, service.getShuffleMode());
            Set<String> played = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                player.findViewById(R.id.imageViewMusicPlaybackNext).performClick();
                played.add(dataSource());
            }
            assertEquals(new HashSet<>(Arrays.asList("http://127.0.0.1:8080/Music/a+b.mp3", "http://127.0.0.1:8080/Music/e.mp3")), played);
            // Odd rounds turn shuffle off again, so the next even round starts with it off.
            if (round % 2 == 1) {
                player.findViewById(R.id.imageButtonShuffleMode).performClick();
            }
        }
    }

    private static MetaData song(String path) {
        // substring(7) drops "/Music/", which is seven characters. Type 2 matches the type the
        // scanner gives .mp3 files.
        return new MetaData.Builder().setFilepath(path).setDisplayName(path.substring(7)).setMediaType(2).build();
    }

    @Test
    public void miniBarControlsPlayback() throws Exception {
        play("a b.mp3");
        AllFilesCollectionActivity files = Robolectric.setupActivity(AllFilesCollectionActivity.class);
        // Runs pending main-looper work so the control bar fragment is attached before it is
        // looked up.
        Host.idle(0);
        View bar = files.getFragmentManager().findFragmentByTag("mainActivityControlBar").getView();
        assertTrue(Host.text(bar, R.id.textViewAlwaysOnBarThumbnailInfo).startsWith("a b - "));
        bar.findViewById(R.id.imageViewAlwaysOnBarPlay).performClick();
        assertEquals(MediaPlayerState.PAUSED, service.getMediaPlayerState());
        bar.findViewById(R.id.imageViewAlwaysOnBarClose).performClick();
        Host.idle(0);
        assertEquals(MediaPlayerState.NONE, service.getMediaPlayerState());
        // Closing stops playback and also removes the bar fragment.
        assertNull(files.getFragmentManager().findFragmentByTag("mainActivityControlBar"));
        // the closed bar hears no more from the service when the next song starts
        FileActionsTest.tap(files, "Music");
        FileActionsTest.tap(files, "c.mp3");
        Host.next(MusicPlaybackActivity.class);
        assertEquals(MediaPlayerState.PLAYING, service.getMediaPlayerState());
    }

    @Test
    public void notificationButtonsReachService() throws Exception {
        play("a b.mp3");
        Notification n = shadowOf(service).getLastForegroundNotification();
        Context app = RuntimeEnvironment.getApplication();
        // The notification's remote views are inflated into a real view so its buttons can be
        // clicked.
        View v = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("a b", Host.text(v, R.id.notificationMusicDisplayName));
        v.findViewById(R.id.notificationMusicPlay).performClick();
        // The button's effect is queued on the main looper, so it must run before the state check.
        Host.idle(0);
        assertEquals(MediaPlayerState.PAUSED, service.getMediaPlayerState());
        v.findViewById(R.id.notificationMusicClose).performClick();
        Host.idle(0);
        assertEquals(MediaPlayerState.NONE, service.getMediaPlayerState());
        // Close takes the service out of the foreground; playing a new song brings it back.
        assertTrue(shadowOf(service).isForegroundStopped());
        play("c.mp3");
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void addToNewPlaylist() throws Exception {
        play("a b.mp3");
        player.findViewById(R.id.imageViewMusicPlaybackPlaylist).performClick();
        Host.idle(0);
        View add = ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("fragment_add_to_playlist")).getView();
        ListView l = FileActionsTest.laidOut((ListView) add.findViewById(R.id.listViewPlaylists));
        // The first row opens the new-playlist dialog rather than adding to an existing list.
        l.getChildAt(0).findViewById(R.id.textView).performClick();
        Host.idle(0);
        View create = ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("fragment_new_playlist")).getView();
        ((EditText) create.findViewById(R.id.editTextNewPlaylistName)).setText("Road");
        create.findViewById(R.id.textViewCreate).performClick();
        // The toast appears only after the playlist has been written, so this polls for it.
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("1 " + player.getString(R.string.song_added_to) + " Road", ShadowToast.getTextOfLatestToast());
        // The playlist is stored per station device and holds the song's station path, not its
        // stream URL.
        assertEquals(Arrays.asList("/Music/a b.mp3"), SpacePlaylistOpenHelper.getInstance(player).getFilepathListByPlaylist(player.getSpaceDeviceId(), "Road"));
    }
}
