/*
 * Drives each collection screen against one station holding a video, two songs, two documents and
 * two photos, and checks what a tap opens or changes. setUp builds and scans that station before
 * every test. The helpers then reach rows the way a user would: open runs an activity up and
 * settles it, page selects a tab and waits for its adapter to reach a row count, and tap binds a
 * row through the adapter and clicks a view in it. Several tests store a sort option, playlist,
 * favourite or recent entry first, because the screen reads it when it opens.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.activity.ExoPlayerActivity;
import com.fenvotec.space.android.activity.HTMLViewerActivity;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.PicassoTest;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Recent files, photos, videos, music, documents, favourites and album art: each screen over a scanned station. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    @Before
    public void setUp() throws Exception {
        // Arguments pair a station path with its content. The tests count on these paths, for
        // example the documents tab listing two rows.
        Host.station("/Movies/v.mp4", "video", "/Music/a.mp3", "song-a", "/Music/b.mp3", "song-b", "/Docs/note.txt", "hi", "/Docs/r.pdf", "pdf");
        Host.put("/DCIM/p.png", Host.png(20, 10));
        Host.put("/DCIM/q.png", Host.png(10, 10));
        // A fixed old modification time puts q.png behind p.png in the newest-first photo grid, so
        // it is row 1 there.
        Host.onStation("/DCIM/q.png").setLastModified(1000000000000L);
        Host.attach();
        Host.scanned();
    }

    /**
     * Robolectric takes the activity through create, start and resume, then Host.settle runs
     * before the test looks at it.
     */
    private static <T extends AbstractSpaceActivity> T open(Class<T> type) {
        T a = Robolectric.setupActivity(type);
        Host.settle(a);
        return a;
    }

    /** Taps a tab and gives that page's view once it lists n items. */
    private static View page(final AbstractSpaceActivity a, int tab, final int n) throws InterruptedException {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(tab).performClick();
        final View page = ((FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter()).getItem(tab).getView();
        // The adapter can still be null or short while the page loads, so both are checked. n is
        // the row count the test expects, for example 2 for the two photos.
        Host.until(() -> list(page).getAdapter() != null && list(page).getAdapter().getCount() == n);
        return page;
    }

    /** The list or grid that the view shows. */
    private static AbsListView list(View v) {
        View l = v.findViewById(R.id.indexableListView);
        // A page without a visible indexable list falls back to its grid view.
        return (AbsListView) (l != null && l.getVisibility() == View.VISIBLE ? l : v.findViewById(R.id.gridview));
    }

    /** Taps the view with that id in the row at that position, as the adapter binds it. */
    private static void tap(View v, int position, int id) {
        AbsListView l = list(v);
        // getView binds a fresh row with no layout pass and runs whatever click listener the
        // adapter sets on that view. The position is the adapter's, so it follows the current
        // sort.
        l.getAdapter().getView(position, null, l).findViewById(id).performClick();
    }

    @Test
    public void recentEntriesOpenByTypeAndClearEmpties() throws Exception {
        String id = Device.getInstance().getDeviceId();
        SpaceRecentOpenHelper recent = SpaceRecentOpenHelper.getInstance(RuntimeEnvironment.getApplication());
        String[] paths = { "/DCIM/p.png", "/Music/a.mp3", "/Movies/v.mp4", "/Docs/note.txt" };
        for (int i = 0; i < paths.length; i++) {
            // Type numbers 1, 2, 3 and 5 match the store's image, audio, video and document media
            // types. The dates of 0 to 3 s make each later path newer.
            recent.addToRecentList(id, new MetaData(paths[i].substring(paths[i].lastIndexOf('/') + 1), paths[i], 0, i == 3 ? 5 : i + 1), new Date(i * 1000L));
        }
        MainActivity home = open(MainActivity.class);
        final ListView list = (ListView) home.findViewById(R.id.recent_list);
        Host.until(() -> list.getCount() == 4);
        // Rows come newest first: note.txt, v.mp4, a.mp3, then p.png, which gives this order of
        // viewers.
        Class<?>[] opened = { HTMLViewerActivity.class, ExoPlayerActivity.class, MusicPlaybackActivity.class, PhotoDisplayActivity.class };
        for (int i = 0; i < 4; i++) {
            list.performItemClick(null, i, 0);
            Host.next(opened[i].asSubclass(Activity.class));
        }
        home.findViewById(R.id.clear).performClick();
        Host.settle(home);
        // The clear asks for confirmation, and only the dialog's confirm button empties the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewConfirm).performClick();
        Host.until(() -> list.getCount() == 0);
        // The recent store is emptied as well as the shown list.
        assertEquals(0, recent.getRecentMetaDataArray(id, 20).length);
    }

    /** The viewer opens at the tapped photo, in the collection's order (newest first). */
    @Test
    public void photoCollectionOpensTappedPhoto() throws Exception {
        PhotoCollectionActivity photos = open(PhotoCollectionActivity.class);
        // Tab 0 lists both photos, and row 1 is q.png because of the older time set in setUp.
        tap(page(photos, 0, 2), 1, R.id.gridViewThumbnailItemButton);
        assertEquals("q.png", Host.text(Host.next(PhotoDisplayActivity.class), R.id.textViewPhotoDisplayInfo));
    }

    @Test
    public void videoCollectionPlaysTappedVideo() throws Exception {
        VideoCollectionActivity videos = open(VideoCollectionActivity.class);
        tap(page(videos, 0, 1), 0, R.id.gridViewThumbnailItemButton);
        // The player gets the station path in its filepath extra.
        assertEquals("/Movies/v.mp4", Host.next(ExoPlayerActivity.class).getIntent().getStringExtra("filepath"));
    }

    /** Sorted Z to A, the first row is the last song. */
    @Test
    public void musicSongTapPlaysIt() throws Exception {
        // Stored before the screen opens, since the screen reads it then. Z to A makes b.mp3 the
        // first of the two songs on tab 2.
        SharedPreferencesUtils.saveSortOption(RuntimeEnvironment.getApplication(), "musicsSortOption", SpaceApplication.FileSortOption.ALPHABET_Z_TO_A);
        MusicCollectionActivity music = open(MusicCollectionActivity.class);
        tap(page(music, 2, 2), 0, R.id.textViewMusicFirstLine);
        Host.next(MusicPlaybackActivity.class);
        assertEquals("/Music/b.mp3", music.getCurrentMusicMetaData().getFilepath());
    }

    @Test
    public void albumTapListsItsSongs() throws Exception {
        MusicCollectionActivity music = open(MusicCollectionActivity.class);
        // Tab 1 holds a single album containing both songs, and its thumbnail opens that album's
        // song list.
        tap(page(music, 1, 1), 0, R.id.gridViewThumbnailItemButton);
        MusicCollectionSubLevelActivity album = Host.next(MusicCollectionSubLevelActivity.class);
        // Neither song gives an album name, so the title falls back to the unknown string.
        assertEquals(music.getString(R.string.unknown), Host.text(album, R.id.textViewAlbumTitle));
        assertEquals(2, album.getAdapter().getCount());
    }

    /** A cleared Favorites playlist shows 0 songs, and its menu still acts on the empty list. */
    @Test
    public void clearedFavoritesKeepsWorking() throws Exception {
        // A Favorites playlist with one song gives tab 3 its one row, which the first-line tap
        // opens.
        SpacePlaylistOpenHelper.getInstance(RuntimeEnvironment.getApplication()).insertFilepathToPlaylist(Device.getInstance().getDeviceId(), "Favorites", "/Music/a.mp3");
        MusicCollectionActivity music = open(MusicCollectionActivity.class);
        tap(page(music, 3, 1), 0, R.id.textViewMusicFirstLine);
        MusicCollectionSubLevelActivity favorites = Host.next(MusicCollectionSubLevelActivity.class);
        favorites.onClickAlbumOverflowMenu(favorites.findViewById(R.id.imageViewAlbumOverflow));
        // Menu entry 2 empties the playlist, and the subtitle then counts 0 songs.
        FileActionsTest.menu(favorites, 2);
        assertEquals("0 " + music.getString(R.string.songs_postfix), Host.text(favorites, R.id.textViewAlbumSubtitle));
        favorites.onClickAlbumOverflowMenu(favorites.findViewById(R.id.imageViewAlbumOverflow));
        // The same entry on the now empty playlist must leave the adapter at 0 rows rather than
        // fail.
        FileActionsTest.menu(favorites, 2);
        assertEquals(0, favorites.getAdapter().getCount());
    }

    /** Robolectric's retriever gives no embedded picture, so a song's art is always missing: the placeholder stays. */
    @Test
    public void songWithoutArtKeepsPlaceholder() throws Exception {
        MusicCollectionActivity music = open(MusicCollectionActivity.class);
        tap(page(music, 1, 1), 0, R.id.gridViewThumbnailItemButton);
        MusicCollectionSubLevelActivity album = Host.next(MusicCollectionSubLevelActivity.class);
        PicassoTest.finish();
        ImageView art = (ImageView) album.findViewById(R.id.imageViewAlbumThumbnail);
        // The image still comes from the placeholder resource, so no artwork replaced it.
        assertEquals(R.drawable.music_icon_placeholder, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void documentTapOpensViewer() throws Exception {
        DocumentCollectionActivity documents = open(DocumentCollectionActivity.class);
        // In the default order /Docs/note.txt is row 0 of the two documents. Tapping its container
        // opens the HTML viewer with the station path as the intent data.
        tap(page(documents, 0, 2), 0, R.id.relativeLayoutContainer);
        assertEquals("/Docs/note.txt", Host.next(HTMLViewerActivity.class).getIntent().getData().getPath());
    }

    /** Sorted Z to A, a row's menu acts on the row's own file. */
    @Test
    public void documentRowMenuActsOnRowShown() throws Exception {
        SharedPreferencesUtils.saveSortOption(RuntimeEnvironment.getApplication(), "documentsSortOption", SpaceApplication.FileSortOption.ALPHABET_Z_TO_A);
        DocumentCollectionActivity documents = open(DocumentCollectionActivity.class);
        // Z to A puts r.pdf in row 0. Its overflow opens the row menu, and entry 1 of that menu
        // favours the file.
        tap(page(documents, 0, 2), 0, R.id.imageViewOverflow);
        FileActionsTest.menu(documents, 1);
        SpaceFavoriteOpenHelper favorites = SpaceFavoriteOpenHelper.getInstance(documents);
        assertTrue(favorites.checkIsFavoriteByFilepath(Device.getInstance().getDeviceId(), "/Docs/r.pdf"));
        // note.txt staying unfavoured shows the menu acted on the shown row, not on the unsorted
        // position.
        assertFalse(favorites.checkIsFavoriteByFilepath(Device.getInstance().getDeviceId(), "/Docs/note.txt"));
    }

    @Test
    public void favouritesListAndOpenByType() throws Exception {
        SpaceFavoriteOpenHelper favorites = SpaceFavoriteOpenHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String path : new String[] { "/DCIM/p.png", "/Docs/note.txt" }) {
            favorites.insertOrReplaceFavoriteByFilepath(Device.getInstance().getDeviceId(), path);
        }
        FavoritesCollectionActivity a = open(FavoritesCollectionActivity.class);
        final View root = a.getWindow().getDecorView();
        // This screen has no tabs, so its list is found from the decor view, and both favourites
        // must be listed.
        Host.until(() -> list(root).getAdapter() != null && list(root).getAdapter().getCount() == 2);
        // Row 0 is note.txt and row 1 is p.png, and each opens its own viewer.
        tap(root, 0, R.id.relativeLayoutContainer);
        Host.next(HTMLViewerActivity.class);
        tap(root, 1, R.id.relativeLayoutContainer);
        assertEquals("p.png", Host.text(Host.next(PhotoDisplayActivity.class), R.id.textViewPhotoDisplayInfo));
        // a delete from this screen takes the file out of every list
        a.findViewById(R.id.imageViewOverflow).performClick();
        // Overflow entry 0 turns on selection, so the next tap selects note.txt instead of opening
        // it.
        FileActionsTest.menu(a, 0);
        tap(root, 0, R.id.relativeLayoutContainer);
        a.findViewById(R.id.imageViewDeleteIcon).performClick();
        Host.settle(a);
        // Only r.pdf is left among the station's documents, so the delete reached the store and
        // not only the favourites.
        assertEquals("/Docs/r.pdf ", FileActionsTest.documents());
    }
}
