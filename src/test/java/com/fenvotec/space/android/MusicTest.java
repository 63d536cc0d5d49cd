package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.service.MusicService;
import com.fenvotec.space.android.service.MusicService.MediaPlayerState;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** J35-J40: a station song played through the local stream, the player screen, the mini-bar, the notification and playlists. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest
{
	private MusicService service;

	private MusicPlaybackActivity player;

	@Before
	public void setUp() throws Exception
	{
		Host.station("/Music/a b.mp3", "song-a", "/Music/c.mp3", "song-c");
		Host.attach();
		scanned();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = SpaceApplication.getApplication(RuntimeEnvironment.getApplication()).getMusicService();
	}

	/** Waits for the media scan that the mount starts. */
	static void scanned() throws InterruptedException
	{
		for (int i = 0; i < 500 && SettingPrefHelper.isNeedScan(RuntimeEnvironment.getApplication(), Device.getInstance().getDeviceId()); i++)
		{
			Thread.sleep(10);
		}
	}

	/** Taps a song in All Files, as a user would, and opens the player screen it starts. */
	private void play(String name)
	{
		AllFilesCollectionActivity files = Robolectric.setupActivity(AllFilesCollectionActivity.class);
		FileActionsTest.settle(files);
		FileActionsTest.tap(files, "Music");
		FileActionsTest.tap(files, name);
		Intent intent = shadowOf(files).getNextStartedActivity();
		assertEquals(MusicPlaybackActivity.class.getName(), intent.getComponent().getClassName());
		player = Robolectric.buildActivity(MusicPlaybackActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dataSource()
	{
		MediaPlayer mp = ReflectionHelpers.getField(service, "mPlayer");
		return ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
	}

	@Test
	public void songPlaysThroughLocalStream() throws Exception
	{
		play("a b.mp3");
		assertEquals(MediaPlayerState.PLAYING, service.getMediaPlayerState());
		assertEquals("a b", ((TextView) player.findViewById(R.id.textViewPlaybackMusicTitle)).getText().toString());
		assertEquals("http://127.0.0.1:8080/Music/a+b.mp3", dataSource());
		HttpURLConnection c = (HttpURLConnection) new URL(dataSource()).openConnection();
		c.setRequestProperty("Range", "bytes=0-3");
		assertEquals(206, c.getResponseCode());
		try (InputStream in = c.getInputStream())
		{
			assertEquals("song", new String(in.readAllBytes()));
		}
		player.findViewById(R.id.imageViewMusicPlaybackPause).performClick();
		assertEquals(MediaPlayerState.PAUSED, service.getMediaPlayerState());
	}

	@Test
	public void nextFollowsRepeatModeAndStopsAtEnd()
	{
		AllFilesCollectionActivity files = Robolectric.setupActivity(AllFilesCollectionActivity.class);
		Utils.launchMusicPlayerActivity(files, Arrays.asList(song("/Music/a b.mp3"), song("/Music/c.mp3")), 0);
		player = Robolectric.buildActivity(MusicPlaybackActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		player.findViewById(R.id.imageButtonRepeatMode).performClick();
		player.findViewById(R.id.imageViewMusicPlaybackNext).performClick();
		assertEquals("http://127.0.0.1:8080/Music/c.mp3", dataSource());
		player.findViewById(R.id.imageViewMusicPlaybackNext).performClick();
		assertEquals("http://127.0.0.1:8080/Music/a+b.mp3", dataSource());
		player.findViewById(R.id.imageButtonRepeatMode).performClick();
		player.findViewById(R.id.imageButtonRepeatMode).performClick();
		assertEquals(MusicService.RepeatMode.NO, service.getRepeatMode());
		player.findViewById(R.id.imageViewMusicPlaybackNext).performClick();
		Host.idle(61000);
		assertEquals(MediaPlayerState.NONE, service.getMediaPlayerState());
		assertEquals(1, service.getPosition());
	}

	private static MetaData song(String path)
	{
		return new MetaData.Builder().setFilepath(path).setDisplayName(path.substring(7)).setMediaType(2).build();
	}

	@Test
	public void miniBarControlsPlayback()
	{
		play("a b.mp3");
		AllFilesCollectionActivity files = Robolectric.setupActivity(AllFilesCollectionActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		View bar = files.getFragmentManager().findFragmentByTag("mainActivityControlBar").getView();
		assertTrue(((TextView) bar.findViewById(R.id.textViewAlwaysOnBarThumbnailInfo)).getText().toString().startsWith("a b - "));
		bar.findViewById(R.id.imageViewAlwaysOnBarPlay).performClick();
		assertEquals(MediaPlayerState.PAUSED, service.getMediaPlayerState());
		bar.findViewById(R.id.imageViewAlwaysOnBarClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaPlayerState.NONE, service.getMediaPlayerState());
		assertNull(files.getFragmentManager().findFragmentByTag("mainActivityControlBar"));
	}

	@Test
	public void notificationButtonsReachService()
	{
		play("a b.mp3");
		Notification n = shadowOf(service).getLastForegroundNotification();
		Context app = RuntimeEnvironment.getApplication();
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("a b", ((TextView) v.findViewById(R.id.notificationMusicDisplayName)).getText().toString());
		v.findViewById(R.id.notificationMusicPlay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaPlayerState.PAUSED, service.getMediaPlayerState());
		v.findViewById(R.id.notificationMusicClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaPlayerState.NONE, service.getMediaPlayerState());
	}

	@Test
	public void addToNewPlaylist() throws Exception
	{
		play("a b.mp3");
		player.findViewById(R.id.imageViewMusicPlaybackPlaylist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View add = ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("fragment_add_to_playlist")).getView();
		ListView l = FileActionsTest.laidOut((ListView) add.findViewById(R.id.listViewPlaylists));
		l.getChildAt(0).findViewById(R.id.textView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View create = ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("fragment_new_playlist")).getView();
		((EditText) create.findViewById(R.id.editTextNewPlaylistName)).setText("Road");
		create.findViewById(R.id.textViewCreate).performClick();
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1 " + player.getString(R.string.song_added_to) + " Road", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("/Music/a b.mp3"), SpacePlaylistOpenHelper.getInstance(player).getFilepathListByPlaylist(player.getDeviceId_2(), "Road"));
	}
}
