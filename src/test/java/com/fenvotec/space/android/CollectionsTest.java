package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.activity.ExoPlayerActivity;
import com.fenvotec.space.android.activity.HTMLViewerActivity;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.picasso.PicassoTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** J12 recent files, J15 photos, J17 videos, J19-J20 music, J21 documents, J22 favourites, J41 album art: each screen over a scanned station. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.station("/Movies/v.mp4", "video", "/Music/a.mp3", "song-a", "/Music/b.mp3", "song-b", "/Docs/note.txt", "hi", "/Docs/r.pdf", "pdf");
		Host.put("/DCIM/p.png", PicassoTest.png(20, 10));
		Host.attach();
		MusicTest.scanned();
	}

	/** Runs the screen's thread and the main looper until ok holds. */
	private static void until(AbstractSpaceActivity a, BooleanSupplier ok) throws InterruptedException
	{
		for (int i = 0; i < 200 && !ok.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			FileActionsTest.settle(a);
		}
		assertTrue(ok.getAsBoolean());
	}

	private static <T extends AbstractSpaceActivity> T open(Class<T> type) throws InterruptedException
	{
		T a = Robolectric.setupActivity(type);
		FileActionsTest.settle(a);
		return a;
	}

	/** Checks the screen the app started and builds it. */
	private static <T extends Activity> T started(AbstractSpaceActivity from, Class<T> type) throws InterruptedException
	{
		until(from, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps a tab and gives that page's view once it lists n items. */
	private static View page(final AbstractSpaceActivity a, int tab, final int n) throws InterruptedException
	{
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(tab).performClick();
		final View page = ((FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter()).getItem(tab).getView();
		until(a, () -> list(page).getAdapter() != null && list(page).getAdapter().getCount() == n);
		return page;
	}

	/** The list or grid that the view shows. */
	private static AbsListView list(View v)
	{
		View l = v.findViewById(R.id.indexableListView);
		return (AbsListView) (l != null && l.getVisibility() == View.VISIBLE ? l : v.findViewById(R.id.gridview));
	}

	/** Taps the view with that id in the row at that position, as the adapter binds it. */
	private static void tap(View v, int position, int id)
	{
		AbsListView l = list(v);
		l.getAdapter().getView(position, null, l).findViewById(id).performClick();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void recentEntriesOpenByTypeAndClearEmpties() throws Exception
	{
		String id = Device.getInstance().getDeviceId();
		SpaceRecentOpenHelper recent = SpaceRecentOpenHelper.getInstance(RuntimeEnvironment.getApplication());
		recent.clearRecentList(id);
		String[] paths = { "/DCIM/p.png", "/Music/a.mp3", "/Movies/v.mp4", "/Docs/note.txt" };
		for (int i = 0; i < paths.length; i++)
		{
			recent.addToRecentList(id, new MetaData(paths[i].substring(paths[i].lastIndexOf('/') + 1), paths[i], 0, i == 3 ? 5 : i + 1), new Date(i * 1000L));
		}
		MainActivity home = open(MainActivity.class);
		final ListView list = (ListView) home.findViewById(R.id.recent_list);
		until(home, () -> list.getCount() == 4);
		Class<?>[] opened = { HTMLViewerActivity.class, ExoPlayerActivity.class, MusicPlaybackActivity.class, PhotoDisplayActivity.class };
		for (int i = 0; i < 4; i++)
		{
			list.performItemClick(null, i, 0);
			started(home, opened[i].asSubclass(Activity.class));
		}
		home.findViewById(R.id.clear).performClick();
		FileActionsTest.settle(home);
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewConfirm).performClick();
		until(home, () -> list.getCount() == 0);
		assertEquals(0, recent.getRecentMetaDataArray(id, 20).length);
	}

	@Test
	public void photoCollectionOpensTappedPhoto() throws Exception
	{
		PhotoCollectionActivity photos = open(PhotoCollectionActivity.class);
		tap(page(photos, 0, 1), 0, R.id.gridViewThumbnailItemButton);
		assertEquals("p.png", text(started(photos, PhotoDisplayActivity.class), R.id.textViewPhotoDisplayInfo));
	}

	@Test
	public void videoCollectionPlaysTappedVideo() throws Exception
	{
		VideoCollectionActivity videos = open(VideoCollectionActivity.class);
		tap(page(videos, 0, 1), 0, R.id.gridViewThumbnailItemButton);
		assertEquals("/Movies/v.mp4", started(videos, ExoPlayerActivity.class).getIntent().getStringExtra("filepath"));
	}

	@Test
	public void musicSongTapPlaysIt() throws Exception
	{
		MusicCollectionActivity music = open(MusicCollectionActivity.class);
		tap(page(music, 2, 2), 1, R.id.textViewMusicFirstLine);
		started(music, MusicPlaybackActivity.class);
		assertEquals("/Music/b.mp3", music.getCurrentMusicMetaData().getFilepath());
	}

	@Test
	public void albumTapListsItsSongs() throws Exception
	{
		MusicCollectionActivity music = open(MusicCollectionActivity.class);
		tap(page(music, 1, 1), 0, R.id.gridViewThumbnailItemButton);
		MusicCollectionSubLevelActivity album = started(music, MusicCollectionSubLevelActivity.class);
		assertEquals(music.getString(R.string.unknown), text(album, R.id.textViewAlbumTitle));
		assertEquals(2, album.getAdapter().getCount());
	}

	/** Robolectric's retriever gives no embedded picture, so a song's art is always missing: the placeholder stays. */
	@Test
	public void songWithoutArtKeepsPlaceholder() throws Exception
	{
		MusicCollectionActivity music = open(MusicCollectionActivity.class);
		tap(page(music, 1, 1), 0, R.id.gridViewThumbnailItemButton);
		MusicCollectionSubLevelActivity album = started(music, MusicCollectionSubLevelActivity.class);
		final ThreadPoolExecutor service = ReflectionHelpers.getField(Picasso.with(album), "service");
		until(album, () -> service.getCompletedTaskCount() == service.getTaskCount());
		ImageView art = (ImageView) album.findViewById(R.id.imageViewAlbumThumbnail);
		assertEquals(R.drawable.music_icon_placeholder, shadowOf(art.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void documentTapOpensViewer() throws Exception
	{
		DocumentCollectionActivity documents = open(DocumentCollectionActivity.class);
		tap(page(documents, 0, 2), 0, R.id.relativeLayoutContainer);
		assertEquals("/Docs/note.txt", started(documents, HTMLViewerActivity.class).getIntent().getData().getPath());
	}

	@Test
	public void favouritesListAndOpenByType() throws Exception
	{
		SpaceFavoriteOpenHelper favorites = SpaceFavoriteOpenHelper.getInstance(RuntimeEnvironment.getApplication());
		for (String path : new String[] { "/DCIM/p.png", "/Docs/note.txt" })
		{
			favorites.insertOrReplaceFavoriteByFilepath(Device.getInstance().getDeviceId(), path);
		}
		FavoritesCollectionActivity a = open(FavoritesCollectionActivity.class);
		final View root = a.getWindow().getDecorView();
		until(a, () -> list(root).getAdapter() != null && list(root).getAdapter().getCount() == 2);
		tap(root, 0, R.id.relativeLayoutContainer);
		started(a, HTMLViewerActivity.class);
		tap(root, 1, R.id.relativeLayoutContainer);
		assertEquals("p.png", text(started(a, PhotoDisplayActivity.class), R.id.textViewPhotoDisplayInfo));
	}
}
