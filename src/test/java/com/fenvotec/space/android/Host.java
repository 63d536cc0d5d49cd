package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpaceOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistNameOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.datastore.SpaceSyncFileOpenHelper;
import com.fenvotec.space.android.datastore.ToClearSpaceOpenHelper;
import com.fenvotec.space.android.providers.media.MediaProvider;
import com.fenvotec.space.android.service.SpaceService;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the start example: the station's folder, the provider
 * that Android creates at process start, an accessory attached with permission, and the service
 * that the app starts; and waits for the app's threads as a user would.
 */
public final class Host {
    public static final File STATION = new File(System.getProperty("space.station.root", "target/station"));

    public static final UsbAccessory ACCESSORY =
            new UsbAccessory("fenvotec", "spacestation", "Space", "1.0", "", "0001");

    private Host() {
    }

    /**
     * Empties the station; each pair of arguments is a Space path and its text. Each test is a
     * fresh install: the database singletons and shared handles of the last test go.
     */
    public static void station(String... pathsAndTexts) throws IOException {
        for (Class<?> helper : new Class<?>[] { SpaceFavoriteOpenHelper.class, SpacePlaylistNameOpenHelper.class,
                SpacePlaylistOpenHelper.class, SpaceRecentOpenHelper.class, SpaceSyncFileOpenHelper.class }) {
            ReflectionHelpers.setStaticField(helper, "mInstance", null);
        }
        for (Class<?> base : new Class<?>[] { SpaceOpenHelper.class, ToClearSpaceOpenHelper.class }) {
            ReflectionHelpers.setStaticField(base, "mDb", null);
            ReflectionHelpers.setStaticField(base, "mContext", null);
        }
        delete(STATION);
        onStation("/").mkdirs();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            put(pathsAndTexts[i], pathsAndTexts[i + 1].getBytes("UTF-8"));
        }
    }

    /** Writes the station's state file (key=value lines), after station(). */
    public static void state(String lines) throws IOException {
        Files.write(new File(STATION, "state").toPath(), lines.getBytes());
    }

    /** Where a Space path lies on this machine. */
    public static File onStation(String path) {
        return new File(STATION, "storage" + path);
    }

    public static void put(String path, byte[] data) throws IOException {
        File file = onStation(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static String read(String path) throws IOException {
        return new String(Files.readAllBytes(onStation(path).toPath()), "UTF-8");
    }

    /** A w x h PNG. */
    public static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Creates the media provider, as Android does when the process starts. */
    public static void start() {
        Robolectric.setupContentProvider(MediaProvider.class, "fenvotec.media");
    }

    /** Attaches the station with permission and runs SpaceService until it has mounted it. */
    public static ServiceController<SpaceService> attach() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(UsbManager.class);
        shadowOf(usb).setAttachedUsbAccessory(ACCESSORY);
        shadowOf(usb).grantPermission(ACCESSORY);
        ServiceController<SpaceService> service = Robolectric.buildService(SpaceService.class).create().startCommand(0, 1);
        idle(1000);
        return service;
    }

    /** Lets the main looper run for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, its clock keeping real time, until ok holds while the app's threads work; fails after 30 s. */
    public static void until(BooleanSupplier ok) throws InterruptedException {
        long start = System.nanoTime(), last = start;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out", last - start < 30_000_000_000L);
            Thread.sleep(1);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** Waits for the media scan that the mount starts. */
    public static void scanned() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        until(() -> !SettingPrefHelper.isNeedScan(app, Device.getInstance().getDeviceId()) && !SettingPrefHelper.isScanning(app));
    }

    /** Runs a screen's background thread and the main looper until both are idle. */
    public static void settle(AbstractSpaceActivity a) {
        for (int i = 0; i < 6; i++) {
            shadowOf(a.getHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for the screen that the app starts next, checks it and builds it from its intent, as Android does. */
    public static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
