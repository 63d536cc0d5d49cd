/*
 * Covers the app's link to the station below the UI: services started at process launch, attach
 * and mount, detach, passcode refusal, reads at the end of a file, the HTTP stream server and the
 * log server. broadcast() scans every broadcast sent so far for one of the app's actions, and
 * get() builds a request to the stream server for a station path, with an optional Range header.
 * Each test writes files through Host, attaches, then reads through SpaceFile, SpaceInputStream,
 * SpaceDataSource or HTTP and compares bytes.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;
import com.fenvotec.space.android.media.SpaceDataSource;
import com.fenvotec.space.android.service.MusicService;
import com.fenvotec.space.android.service.SpaceService;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Process start, attach and mount, detach, Space file I/O, streaming and the log server, on the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the suffix is given by the caller; the app's action prefix is added here.
            if (intent.getAction().equals("com.fenvotec.space.android.action." + action)) {
                return true;
            }
        }
        return false;
    }

    private HttpURLConnection get(String path, String range) throws Exception {
        // The path is turned into a stream URL and then encoded, so names with spaces such as "a
        // b.mp3" make a valid request.
        HttpURLConnection c = (HttpURLConnection) new URL(Utils.encodeUrl(Utils.buildStreamUrl(path))).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    private static String text(HttpURLConnection c) throws Exception {
        // Reads the whole body and decodes it as UTF-8; any HTTP error surfaces as an exception
        // from getInputStream.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void processStartRunsServicesAndServers() throws Exception {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains the started-services queue, since the order of the starts is not fixed.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(SpaceService.class.getName()) && started.contains(MusicService.class.getName()));
        // The Device singleton must hold the application context, not an activity's.
        assertSame(app, ReflectionHelpers.getField(Device.getInstance(), "mContext"));
    }

    @Test
    public void attachMountsAndDetachUnmounts() throws Exception {
        Host.station("/a.txt", "hello");
        Host.attach();
        Device device = Device.getInstance();
        assertTrue(device.isConnected() && device.isFSmounted() && broadcast("filesystem_mounted"));
        // "hello" is 5 bytes, read back through the mounted filesystem.
        assertEquals(5, new SpaceFile("/a.txt", true).length());
        // The detach broadcast carries the same accessory that was attached, so the app treats it
        // as its station.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, Host.ACCESSORY));
        Host.idle(100);
        assertFalse(device.isConnected() || device.isFSmounted());
        assertTrue(broadcast("filesystem_unmounted"));
        // After the unmount the file can no longer be seen through SpaceFile.
        assertFalse(new SpaceFile("/a.txt", true).exists());
    }

    @Test
    public void mountRefusedWhilePasscodeOnShowsNoAlert() throws Exception {
        Host.station();
        // With the passcode on, the station connects but does not mount, and no alert activity is
        // started.
        Host.state("passcode=1234\npasscode_on=1\n");
        Host.attach();
        assertTrue(Device.getInstance().isConnected());
        assertFalse(Device.getInstance().isFSmounted() || broadcast("filesystem_mounted"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void readsEndShortAtEndOfFile() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // Each byte holds its index mod 256, so a chunk placed at the wrong offset changes the
            // result.
            data[i] = (byte) i;
        }
        Host.station();
        Host.put("/big.bin", data);
        Host.attach();
        SpaceInputStream in = new SpaceInputStream(new SpaceFile("/big.bin", true));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        // Reads in 1000-byte chunks until read returns 0 or -1; the third chunk ends exactly at
        // 3000.
        for (int n; (n = in.read(buf)) > 0; ) {
            all.write(buf, 0, n);
        }
        in.close();
        assertArrayEquals(data, all.toByteArray());
        SpaceDataSource source = new SpaceDataSource("/big.bin");
        byte[] b = new byte[20];
        // Asking for 20 bytes at 2990 gets only the 10 that remain, and b[9] holds the last byte
        // of the file.
        assertEquals(10, source.readAt(2990, b, 20));
        assertEquals(data[2999], b[9]);
        // A read starting at the length returns -1.
        assertEquals(-1, source.readAt(3000, b, 20));
        source.close();
        SpaceFile file = new SpaceFile("/big.bin", true);
        assertTrue(file.open((byte) 1));
        // A 600-byte read at 2900 returns only the 100 bytes before the end of the file.
        assertEquals(100, file.read(2900, new byte[600], 0, 600));
        file.close();
    }

    @Test
    public void streamServesStationFileWithAndWithoutRange() throws Exception {
        Host.station("/Music/a b.mp3", "0123456789");
        Host.attach();
        HttpURLConnection c = get("/Music/a b.mp3", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("0123456789", text(c));
        // bytes=2-5 is inclusive, so four bytes come back with a 206 and a Content-Range of
        // 2-5/10.
        c = get("/Music/a b.mp3", "bytes=2-5");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 2-5/10", c.getHeaderField("Content-Range"));
        assertEquals("2345", text(c));
        // A suffix range of -4 returns the last four bytes.
        assertEquals("6789", text(get("/Music/a b.mp3", "bytes=-4")));
        // An end past the file is clamped to 9, the last byte.
        c = get("/Music/a b.mp3", "bytes=8-99");
        assertEquals("bytes 8-9/10", c.getHeaderField("Content-Range"));
        assertEquals("89", text(c));
        // past 2 GiB, in a sparse 3.2 GB file
        Host.put("/Movies/big.mp4", new byte[0]);
        try (RandomAccessFile big = new RandomAccessFile(Host.onStation("/Movies/big.mp4"), "rw")) {
            // setLength makes a 3.2 GB sparse file without writing it; the data sits at
            // 3000000000, past the 2^31 bytes an int offset can hold.
            big.setLength(3200000000L);
            big.seek(3000000000L);
            big.write("0123456789".getBytes());
        }
        assertEquals("0123456789", text(get("/Movies/big.mp4", "bytes=3000000000-3000000009")));
    }

    /** A client of the log server receives the app's log lines. */
    @Test
    public void logServerStreamsLog() throws Exception {
        String mark = "log line " + System.nanoTime();
        SpaceLog.i("StationTest", mark);
        try (Socket s = new Socket("127.0.0.1", 4321)) {
            s.setSoTimeout(20000);
            // The request is three CRLF lines ending with an empty one, naming the log format and
            // the app's package.
            s.getOutputStream().write("logcat -v time\r\nPackage:com.fenvotec.space.android\r\n\r\n".getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            // Reads until a line holds the mark; end of stream gives null and fails the assert,
            // and silence beyond 20 s throws from the socket timeout.
            while ((line = in.readLine()) != null && !line.contains(mark)) {
            }
            assertNotNull(line);
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsNotFoundAndNotServed() throws Exception {
        Host.station();
        Host.attach();
        // The stream server answers 500 for a missing file rather than 404.
        assertEquals(500, get("/none.mp3", null).getResponseCode());
        // Opening a missing file throws FileNotFoundException, which is the exception the test
        // expects.
        new SpaceInputStream(new SpaceFile("/none.mp3", true));
    }
}
