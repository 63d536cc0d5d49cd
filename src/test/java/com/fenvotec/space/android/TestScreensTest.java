package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J54-J58: the factory test screens, each started by its intent, their main action run on the station. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest
{
	private Activity screen;

	@Before
	public void setUp() throws Exception
	{
		Host.station("/a.txt", "a", "/D/b.txt", "bb");
		Host.attach();
		MusicTest.scanned();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private <T extends Activity> T start(Class<T> type)
	{
		T a = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
		screen = a;
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Taps the button with that label. */
	private void press(String label)
	{
		screen.getWindow().getDecorView().findViewWithTag(label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String log(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String log()
	{
		return ((TextView) ReflectionHelpers.getField(screen, "mInfo")).getText().toString();
	}

	/** Lets the screen's worker threads run, the clock keeping real time, until done. */
	private static void until(BooleanSupplier done) throws InterruptedException
	{
		long last = System.nanoTime();
		for (int i = 0; i < 5000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(1);
			long now = System.nanoTime();
			ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
			last = now;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void await(String text) throws InterruptedException
	{
		until(() -> log().contains(text));
		assertTrue(log(), log().contains(text));
	}

	@Test
	public void commandConsole()
	{
		start(CmdTestActivity.class);
		press("Get device info");
		assertTrue(log().contains("DeviceId: SPACE0001"));
		assertTrue(log().contains("FirmwareVersion: 1.0.0.620"));
		press("LED ON/OFF");
		assertTrue(Device.getInstance().isMarqueeLEDOn());
		press("Unmount FS");
		assertFalse(Device.getInstance().isFSmounted());
		press("Mount FS");
		assertTrue(Device.getInstance().isFSmounted());
	}

	@Test
	public void passcodeSetVerifyDisable()
	{
		start(PasscodeTestActivity.class);
		((EditText) ReflectionHelpers.getField(screen, "mEditor1")).setText("me@example.com");
		press("Set Email");
		((EditText) ReflectionHelpers.getField(screen, "mEditor3")).setText("1234");
		press("Set passcode");
		assertTrue(Device.getInstance().isPasscodeOn());
		((EditText) ReflectionHelpers.getField(screen, "mEditor2")).setText("1234");
		press("Verify");
		assertTrue(log().contains("verifyPasscode: true"));
		press("Disable");
		assertFalse(Device.getInstance().isPasscodeOn());
		assertEquals("me@example.com", Device.getInstance().getEmail());
	}

	@Test
	public void filesystemScanAndCopy() throws Exception
	{
		start(FilesystemTestActivity.class);
		press("Scan Disk");
		await("Takes");
		assertTrue(log().contains("Found 2 files."));
		assertTrue(log().contains("Found 1 folders."));
		press("Full Disk Copy");
		assertEquals("bb", new String(Files.readAllBytes(Host.onStation("/tmp/D/b.txt").toPath())));
	}

	@Test
	public void factorySpeedTestWritesReport() throws Exception
	{
		start(FactoryTestActivity.class);
		screen.findViewById(R.id.start_test).performClick();
		until(() -> log(R.id.info).equals("PASS"));
		assertEquals(log(R.id.log), "PASS", log(R.id.info));
		String report = new String(Files.readAllBytes(Host.onStation("/AndroidPhoneTestReport.txt").toPath()));
		assertTrue(report, report.contains("DeviceSerialNumber=\"SPACE0001\"") && report.contains("TestResult=\"PASS\""));
	}

	@Test
	public void compatibilityScan() throws Exception
	{
		start(CompatibilityTestActivity.class);
		press("Scan");
		await("scan completed");
		assertFalse(log().contains("Please use firmware version"));
	}
}
