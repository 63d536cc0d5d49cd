/*
 * Builds a station with six files and attaches it so that the mount scan fills the media store,
 * counting each scan-finished broadcast in a shared counter. The tests then change the station or
 * the store, send the app's scan broadcasts or open the status screen, and compare what the store
 * or screen shows. Rows are read through the content resolver and joined into one sorted "path
 * type;" string. awaitScans demands an exact count, so each test must know how many finished
 * broadcasts its own requests produce.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvotec.space.android.providers.media.MediaScannerService;
import com.fenvotec.space.android.providers.media.OnScanListener;
import com.fenvotec.space.android.utility.UtilsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fenvotec.provider.MediaStore;

/** The station's media store, filled by the scanner, and the status screen that reads it. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Raised only by the receiver registered in setUp and read by awaitScans; it counts every scan
     * since setUp, the mount scan included.
     */
    private int finished;
    /**
     * PNG encoding sets the photo's byte length, so it is measured here for the status test's
     * expected sizes.
     */
    private long photoSize;

    /** A station holding a photo, a song, a video, two documents (one empty) and another file, scanned on mount. */
    @Before
    public void setUp() throws Exception {
        Host.station("/Music/song.mp3", "song", "/Movies/clip.mp4", "video!", "/Docs/note.pdf", "doc",
                "/Docs/empty.txt", "", "/Docs.bin", "1234");
        byte[] png = Host.png(40, 30);
        photoSize = png.length;
        Host.put("/DCIM/a.png", png);
        // Registered before attach so the mount scan's finished broadcast is counted too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished++;
            }
        }, new IntentFilter("fenvotec.action.MEDIA_SCANNER_FINISHED"), Context.RECEIVER_EXPORTED);
        Host.attach();
        // setUp returns only once the mount scan has finished.
        awaitScans(1);
    }

    private void awaitScans(final int n) throws InterruptedException {
        Host.until(() -> finished >= n);
        // Waiting for at least n and then checking for exactly n makes any extra, unexpected scan
        // fail the test.
        assertEquals(n, finished);
    }

    /** Every row of the store as "path type;", by path. */
    private String rows() {
        // Sorting by _data gives byte order: "/Docs.bin" comes before "/Docs/empty.txt" because
        // '.' sorts below '/'.
        Cursor c = app.getContentResolver().query(MediaStore.Files.EXTERNAL_CONTENT_URI,
                new String[] { "_data", "media_type" }, null, null, "_data");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getString(0)).append(' ').append(c.getInt(1)).append(';');
        }
        c.close();
        return s.toString();
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void mountScanFillsTheStore() {
        // The empty text file still gets a row, with the same type as the PDF. The .bin file is
        // stored with type 0.
        assertEquals("/DCIM/a.png 1;/Docs.bin 0;/Docs/empty.txt 5;/Docs/note.pdf 5;/Movies/clip.mp4 3;/Music/song.mp3 2;", rows());
    }

    /** The Settings "Rescan files" broadcast, followed by a listener as the home screen does. */
    @Test
    public void manualScanFollowsTheStationAndReportsProgress() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // Built directly so the listener can be attached. The scan itself is started by the
        // broadcast below.
        MediaScannerService scanner = Robolectric.buildService(MediaScannerService.class).create().get();
        scanner.registerScanListener(new OnScanListener() {
            @Override
            public void onScanStart() {
                events.add("start");
            }

            @Override
            public void onScanProgressUpdate(int percent) {
                events.add(String.valueOf(percent));
            }

            @Override
            public void onScanComplete() {
                events.add("done");
            }

            @Override
            public void onScanError(String error, int code) {
                events.add(error);
            }
        });
        // Before the rescan one photo is added and two files are removed on disk, so the expected
        // rows show the store following the disk.
        Host.put("/DCIM/b.png", Host.png(10, 10));
        Host.onStation("/Docs.bin").delete();
        Host.onStation("/Docs/empty.txt").delete();
        app.sendBroadcast(new Intent("fenvotec.action.SCAN").putExtra("manual", true));
        // Two finished broadcasts: the mount scan and this manual one.
        awaitScans(2);
        assertEquals("[start, 20, 40, 60, 80, 100, done]", events.toString());
        assertEquals("/DCIM/a.png 1;/DCIM/b.png 1;/Docs/note.pdf 5;/Movies/clip.mp4 3;/Music/song.mp3 2;", rows());
    }

    /** Count and size per type, as MainActivity opens the status screen; empty files count for nothing, nor does an untyped file the store lacks. */
    @Test
    public void statusShowsFilesAndSizePerType() throws Exception {
        // Removing the untyped file's row leaves "Others" with no files. Its size then comes only
        // from the used figure.
        app.getContentResolver().delete(MediaStore.Files.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { "/Docs.bin" });
        Intent intent = new Intent(app, StatusActivity.class).putExtra("battery", 3).putExtra("used", 1000L)
                .putExtra("free", 500L);
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.detail_list);
        // The list is filled asynchronously, so this polls until all five type rows are there.
        Host.until(() -> list.getAdapter().getCount() == 5);
        ListAdapter adapter = list.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            for (int id : new int[] { R.id.name, R.id.files, R.id.size }) {
                s.append(Host.text(adapter.getView(i, null, list), id)).append('|');
            }
        }
        // Others is what the typed files leave of the 1000 used bytes: photo, "video!" (6), "song"
        // (4) and "doc" (3); the empty text adds 0. A 100-byte photo would leave 887.
        String others = UtilsHelper.getReadableSize(1000 - photoSize - 6 - 4 - 3);
        assertEquals("Photos|1 files|" + UtilsHelper.getReadableSize(photoSize) + "|Videos|1 files|6 Byte|"
                + "Music|1 files|4 Byte|Documents|1 files|3 Byte|Others|0 files|" + others + "|", s.toString());
    }

    /** A move's request (CopyMoveAction): deleted files and the target folder; then a folder gone. */
    @Test
    public void scanFileFollowsMovesAndRemovedFolders() throws Exception {
        // The folder is moved on disk first, so the request below describes a move that has
        // already happened.
        assertTrue(Host.onStation("/DCIM").renameTo(Host.onStation("/Album")));
        app.sendBroadcast(new Intent("fenvotec.action.SCAN_FILE").putStringArrayListExtra("add_dir", list("/Album"))
                .putStringArrayListExtra("del_file", list("/DCIM/a.png")));
        for (File f : Host.onStation("/Docs").listFiles()) {
            f.delete();
        }
        Host.onStation("/Docs").delete();
        app.sendBroadcast(new Intent("fenvotec.action.SCAN_FILE").putStringArrayListExtra("del_dir", list("/Docs")));
        // Three finished broadcasts: the mount scan and one for each SCAN_FILE request.
        awaitScans(3);
        // Only the rows under /Docs go. /Docs.bin keeps its row because it lies beside the folder,
        // not inside it.
        assertEquals("/Album/a.png 1;/Docs.bin 0;/Movies/clip.mp4 3;/Music/song.mp3 2;", rows());
    }
}
