/*
 * Drives the factory test screens under Robolectric against a station prepared in setUp with two
 * files, one inside folder D, then attached and scanned. Each test opens a screen with start, taps
 * its buttons by tag through press, and reads what the screen reported through log, which returns
 * the text of its private mInfo view. The Device singleton and files read back from the station
 * confirm the side effects. AsyncTask work runs inline because setUp swaps the executor, and
 * Host.idle after each start or tap lets posted main-thread work finish before any assertion.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvotec.space.android.test.CmdTestActivity;
import com.fenvotec.space.android.test.CompatibilityTestActivity;
import com.fenvotec.space.android.test.FactoryTestActivity;
import com.fenvotec.space.android.test.FilesystemTestActivity;
import com.fenvotec.space.android.test.PasscodeTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The factory test screens, each started by its intent, their main action run on the station. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    /**
     * The activity most recently opened by start; press and log both act on it, so each test must
     * call start first.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // The files /a.txt and /D/b.txt give the filesystem scan its expected counts of 2 files
        // and 1 folder, and give the copy test its source for /tmp/D/b.txt.
        Host.station("/a.txt", "a", "/D/b.txt", "bb");
        Host.attach();
        Host.scanned();
        // Each AsyncTask's background part now runs on the calling thread, so it finishes within
        // the click that started it; only its posted result still needs an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start(Class<? extends Activity> type) {
        screen = Robolectric.setupActivity(type);
        // Idling after setup lets the screen's posted start-up work run before the test touches
        // it.
        Host.idle(0);
    }

    /** Taps the button with that label. */
    private void press(String label) {
        // If no view carries that tag, findViewWithTag yields null and the click throws, so the
        // label must match a tag the screen sets.
        screen.getWindow().getDecorView().findViewWithTag(label).performClick();
        Host.idle(0);
    }

    private String log() {
        // Read by reflection, so every screen started through start must hold a TextView under the
        // name mInfo, or getField fails.
        return ((TextView) ReflectionHelpers.getField(screen, "mInfo")).getText().toString();
    }

    /** The console, the compatibility test and the in-app camera each open from the launcher, under their own label. */
    @Test
    public void commandConsole() {
        // Each launcher entry is collected as class name plus label, so a missing or relabelled
        // entry fails the check below with the whole list as its message.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> entries = new ArrayList<>();
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            entries.add(r.activityInfo.name + " " + r.loadLabel(pm));
        }
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(CmdTestActivity.class.getName() + " Space Console",
                CompatibilityTestActivity.class.getName() + " Space Compatibility Test", CameraActivity.class.getName() + " Space Camera")));
        start(CmdTestActivity.class);
        press("Get device info");
        assertTrue(log().contains("DeviceId: SPACE0001"));
        assertTrue(log().contains("FirmwareVersion: 1.0.0.620"));
        // Each tap is checked against the Device singleton before the next one, so the order
        // matters: Unmount must come before Mount for both checks to see a change.
        press("LED ON/OFF");
        assertTrue(Device.getInstance().isMarqueeLEDOn());
        press("Unmount FS");
        assertFalse(Device.getInstance().isFSmounted());
        press("Mount FS");
        assertTrue(Device.getInstance().isFSmounted());
    }

    @Test
    public void passcodeSetVerifyDisable() {
        start(PasscodeTestActivity.class);
        ((EditText) ReflectionHelpers.getField(screen, "mEditor1")).setText("me@example.com");
        // The email is set before the passcode and checked again at the end, which shows that
        // Disable turns the passcode off without clearing the email.
        press("Set Email");
        ((EditText) ReflectionHelpers.getField(screen, "mEditor3")).setText("1234");
        press("Set passcode");
        assertTrue(Device.getInstance().isPasscodeOn());
        ((EditText) ReflectionHelpers.getField(screen, "mEditor2")).setText("1234");
        // mEditor2 holds the attempt; the same 1234 that was set must give a true verification in
        // the log.
        press("Verify");
        assertTrue(log().contains("verifyPasscode: true"));
        press("Disable");
        assertFalse(Device.getInstance().isPasscodeOn());
        assertEquals("me@example.com", Device.getInstance().getEmail());
    }

    @Test
    public void filesystemScanAndCopy() throws Exception {
        start(FilesystemTestActivity.class);
        press("Scan Disk");
        // The scan logs its duration last, so waiting for that line waits for the whole scan
        // before the counts are checked.
        Host.until(() -> log().contains("Takes"));
        assertTrue(log().contains("Found 2 files."));
        assertTrue(log().contains("Found 1 folders."));
        // The copy mirrors the station tree under /tmp, keeping paths, so /D/b.txt lands at
        // /tmp/D/b.txt.
        press("Full Disk Copy");
        assertEquals("bb", Host.read("/tmp/D/b.txt"));
        // a second run copies again, into an emptied /tmp
        Host.put("/D/b.txt", "new".getBytes());
        // A stray file in /tmp shows that the second copy empties the folder before copying
        // instead of only overwriting.
        Host.put("/tmp/stale.txt", "s".getBytes());
        press("Full Disk Copy");
        assertEquals("new", Host.read("/tmp/D/b.txt"));
        assertFalse(Host.onStation("/tmp/stale.txt").exists());
        ((EditText) ReflectionHelpers.getField(screen, "mEditor1")).setText("2");
        ((EditText) ReflectionHelpers.getField(screen, "mEditor2")).setText("3");
        // Start sector 2 and count 3 come from the two editors and must be echoed in the log line.
        press("Read Sector");
        assertTrue(log().contains("read sector from 2 count:3"));
        // the rename test writes its files on a thread of its own, and the screen answers meanwhile
        press("Rename issue");
        // The second tap arrives while the first run is still going, so the screen logs that a
        // test is running instead of starting another.
        press("Rename issue");
        assertTrue(log().contains("Test is running."));
        // mLock returns to 0 when the rename thread ends; only then is the output folder complete.
        Host.until(() -> (int) ReflectionHelpers.getField(screen, "mLock") == 0);
        // The rename run writes into a station-root folder whose name is digits only; that folder
        // must end with 10000 entries.
        assertEquals(10000, Host.onStation("/").listFiles((dir, name) -> name.matches("\\d+"))[0].list().length);
    }

    @Test
    public void factorySpeedTestWritesReport() throws Exception {
        start(FactoryTestActivity.class);
        // The screen times each stage by SystemClock, which moves only when the test moves it;
        // a station write can end before Host.until does. This thread keeps the clock moving, so
        // that no stage takes 0 ms.
        Thread clock = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(1);
                    // Under Robolectric SystemClock.sleep advances the paused clock by 1 ms
                    // instead of blocking, while Thread.sleep keeps this loop from spinning.
                    SystemClock.sleep(1);
                }
            } catch (InterruptedException e) {
            }
        });
        clock.start();
        try {
            // This screen's start button is found by id, not by tag.
            screen.findViewById(R.id.start_test).performClick();
            // The info view ends as PASS or as a text containing Fail; either stops the wait, and
            // the assertion below tells them apart, with the log as its message.
            Host.until(() -> Host.text(screen, R.id.info).equals("PASS") || Host.text(screen, R.id.info).contains("Fail"));
        } finally {
            // Interrupting in finally stops the clock thread even when the wait throws.
            clock.interrupt();
        }
        assertEquals(Host.text(screen, R.id.log), "PASS", Host.text(screen, R.id.info));
        // The report is written to the station root and must name the device serial and the
        // overall result.
        String report = Host.read("/AndroidPhoneTestReport.txt");
        assertTrue(report, report.contains("DeviceSerialNumber=\"SPACE0001\"") && report.contains("TestResult=\"PASS\""));
    }

    @Test
    public void compatibilityScan() throws Exception {
        start(CompatibilityTestActivity.class);
        press("Scan");
        Host.until(() -> log().contains("scan completed"));
        assertFalse(log().contains("Please use firmware version"));
    }
}
