package com.fenvotec.space.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.fenvotec.space.android.providers.media.MediaProvider;
import com.fenvotec.space.android.service.SpaceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Does the host's part for the tests and the start example: the station's folder, the provider
 * that Android creates at process start, an accessory attached with permission, and the service
 * that the app starts.
 */
public final class Host
{
	public static final File STATION = new File(System.getProperty("space.station.root", "target/station"));

	public static final UsbAccessory ACCESSORY =
			new UsbAccessory("fenvotec", "spacestation", "Space", "1.0", "", "0001");

	private Host()
	{
	}

	/** Empties the station; each pair of arguments is a Space path and its text. */
	public static void station(String... pathsAndTexts) throws IOException
	{
		delete(STATION);
		onStation("/").mkdirs();
		for (int i = 0; i < pathsAndTexts.length; i += 2)
		{
			put(pathsAndTexts[i], pathsAndTexts[i + 1].getBytes("UTF-8"));
		}
	}

	/** Where a Space path lies on this machine. */
	public static File onStation(String path)
	{
		return new File(STATION, "storage" + path);
	}

	public static void put(String path, byte[] data) throws IOException
	{
		File file = onStation(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}

	/** Creates the media provider, as Android does when the process starts. */
	public static void start()
	{
		Robolectric.setupContentProvider(MediaProvider.class, "fenvotec.media");
	}

	/** Attaches the station with permission and runs SpaceService until it has mounted it. */
	public static ServiceController<SpaceService> attach()
	{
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
	public static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}
}
