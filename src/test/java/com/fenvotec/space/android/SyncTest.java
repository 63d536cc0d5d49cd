/*
 * Tests taking photos and copying them from the phone to the station. setUp registers the
 * MediaStore provider, attaches a mounted empty station and empties the phone camera folder, so
 * each test starts with no photos. Actions in the app only start sync services; runSyncs() then
 * runs each one with its own looper, and the main looper afterwards, before the station directory
 * is checked. The upgrade test writes a first-version database by hand and opens the sync helper
 * on it.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.fenvotec.space.android.datastore.SpaceOpenHelper;
import com.fenvotec.space.android.datastore.SpaceSyncFileOpenHelper;
import com.fenvotec.space.android.service.SyncService;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import phone.MediaStoreProvider;

/** Quick photo, the in-app camera, the sync engine and camera sync, on the phone MediaStore stand-in and the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The phone camera folder, placed under the root given by the "phone.media.root" system
     * property.
     */
    private static final File PHONE = new File(System.getProperty("phone.media.root"), "DCIM/Camera");

    /** The host's part: the phone's MediaStore over no photos yet, an empty station attached and mounted. */
    @Before
    public void setUp() throws Exception {
        // Registers the MediaStore provider under the "media" authority, where the app queries
        // phone photos.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Host.station();
        Host.attach();
        assertTrue(Device.getInstance().isFSmounted());
        // Deletes photos left by earlier tests; listFiles is only called when the folder exists.
        for (File f : PHONE.exists() ? PHONE.listFiles() : new File[0]) {
            f.delete();
        }
        PHONE.mkdirs();
    }

    /** A phone photo. */
    private static File photo(String name) throws Exception {
        File f = new File(PHONE, name);
        // The contents are the name's bytes, so "IMG_5.jpg" gives a 9-byte file, which a later
        // test checks.
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /** Runs the sync services the app started, as Android would. */
    private static void runSyncs() {
        Intent it;
        while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only intents whose action contains ".sync_" are run; any other started service is
            // taken off the queue and dropped.
            if (it.getAction() != null && it.getAction().contains(".sync_")) {
                SyncService s = Robolectric.buildService(SyncService.class, it).create().startCommand(0, 1).get();
                // The service does its work on its own looper, read from the "mServiceLooper"
                // field, so that looper is idled until the copy is done.
                shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
            }
        }
        // Results posted back to the UI run here, such as the progress text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PhotoCollectionActivity photos() {
        PhotoCollectionActivity a = Robolectric.setupActivity(PhotoCollectionActivity.class);
        Host.settle(a);
        return a;
    }

    /** An update from the first database version also drops the tables that moved to their own database. */
    @Test
    public void upgradeFromFirstVersionDropsMovedTables() throws Exception {
        Host.station();
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase(SpaceOpenHelper.DATABASE_NAME);
        // Builds a version-1 database by hand with the eight tables of that version, all named
        // with a _table suffix.
        SQLiteDatabase db = app.openOrCreateDatabase(SpaceOpenHelper.DATABASE_NAME, 0, null);
        for (String table : new String[] { "thumbnail_data", "favorite", "playlist", "playlist_name", "music_sorting",
                "music_sorted", "bitmap_cache", "recent_list" }) {
            db.execSQL("create table " + table + "_table (key_id integer primary key)");
        }
        db.setVersion(1);
        db.close();
        // Opening the sync helper opens the shared database and runs its upgrade.
        SpaceSyncFileOpenHelper.getInstance(app);
        db = app.openOrCreateDatabase(SpaceOpenHelper.DATABASE_NAME, 0, null);
        assertEquals(3, db.getVersion());
        // The upgrade to version 3 drops every table whose name ends in _table.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name like '%_table'", null));
        db.close();
    }

    @Test
    public void autoCameraSyncCopiesNewPhotosToDatedFolder() throws Exception {
        String a = photo("IMG_1.jpg").getPath(), b = photo("VID_2.mp4").getPath();
        SettingPrefHelper.saveAutoCameraSync(RuntimeEnvironment.getApplication(), true);
        PhotoCollectionActivity activity = photos();
        runSyncs();
        // Synced photos go into a folder named after today's date as yyMMdd.
        File day = Host.onStation("/DCIM/" + new SimpleDateFormat("yyMMdd").format(new Date()));
        String[] names = day.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] { "IMG_1.jpg", "VID_2.mp4" }, names);
        SpaceSyncFileOpenHelper rows = SpaceSyncFileOpenHelper.getInstance(activity);
        assertNotNull(rows.querySyncToPath(a));
        assertNotNull(rows.querySyncToPath(b));
        // The progress shows the two copied files out of two.
        assertEquals("2/2", Host.text(activity, R.id.textView_progress));
    }

    @Test
    public void manualCameraSyncCopiesPickedPhoto() throws Exception {
        photo("IMG_3.jpg");
        // IMG_4 is made newer, and the test expects it to be the first cell in the grid.
        photo("IMG_4.jpg").setLastModified(System.currentTimeMillis() + 60000);
        PhotoCollectionActivity activity = photos();
        activity.disableConfirmed(true);
        Host.idle(0);
        GridView grid = (GridView) activity.findViewById(R.id.frameLayout).findViewById(R.id.gridview);
        // Picks only the first cell, so only IMG_4 is copied.
        grid.getChildAt(0).findViewById(R.id.gridViewThumbnailItemButton).performClick();
        activity.findViewById(R.id.imageViewSync).performClick();
        runSyncs();
        File day = Host.onStation("/DCIM/" + new SimpleDateFormat("yyMMdd").format(new Date()));
        assertArrayEquals(new String[] { "IMG_4.jpg" }, day.list());
    }

    @Test
    public void syncRenamesOnNameClashAndSkipsSyncedFile() throws Exception {
        ArrayList<String> from = new ArrayList<>(Arrays.asList(photo("IMG_5.jpg").getPath()));
        // A 1-byte file with the same name already in the target folder.
        Host.put("/DCIM/x/IMG_5.jpg", new byte[1]);
        FileHelper.syncFilesToSpace(RuntimeEnvironment.getApplication(), from, "/DCIM/x");
        runSyncs();
        // The copy gets "-1" before the extension and keeps the 9 bytes of the phone file.
        assertEquals(9, Host.onStation("/DCIM/x/IMG_5-1.jpg").length());
        FileHelper.syncFilesToSpace(RuntimeEnvironment.getApplication(), from, "/DCIM/x");
        // The second sync of the same photo copies nothing, so the folder still holds two files.
        runSyncs();
        assertEquals(2, Host.onStation("/DCIM/x").list().length);
    }

    @Test
    public void quickPhotoIsSyncedToDcim() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.imageViewCamera).performClick();
        // The camera button asks for an image capture with a result, naming the output file in
        // EXTRA_OUTPUT.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes the photo where it was asked to
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        // A RESULT_OK return makes the app sync the new photo to the station's DCIM folder under
        // the same name.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        runSyncs();
        assertEquals(3, Host.onStation("/DCIM/" + photo.getName()).length());
    }

    @Test
    public void cameraActivitySavesPhotoOnStation() {
        // A camera must be registered for the activity to open one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
        activity.findViewById(R.id.imageViewCameraCapture).performClick();
        Host.idle(0);
        String[] saved = Host.onStation("/DCIM/Space").list();
        assertEquals(1, saved.length);
        // The capture is saved into DCIM/Space as IMG_ followed by digits and .jpg.
        assertTrue(saved[0].matches("IMG_\\d+\\.jpg"));
    }
}
