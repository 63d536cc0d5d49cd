package com.fenvotec.space.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import phone.MediaStoreProvider;

/** J42 sync engine and J43 camera sync, on the phone MediaStore stand-in and the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
	static final File PHONE = new File(System.getProperty("phone.media.root"), "DCIM/Camera");

	/** The host's part: the phone's MediaStore over no photos yet, an empty station attached and mounted. */
	@Before
	public void setUp() throws Exception
	{
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Host.station();
		Host.attach();
		assertTrue(Device.getInstance().isFSmounted());
		for (File f : PHONE.exists() ? PHONE.listFiles() : new File[0])
		{
			f.delete();
		}
		PHONE.mkdirs();
	}

	/** A phone photo; each test uses its own names, as the sync table (a singleton) outlives a test. */
	static File photo(String name) throws Exception
	{
		File f = new File(PHONE, name);
		Files.write(f.toPath(), name.getBytes());
		return f;
	}

	/** Runs the sync services the app started, as Android would. */
	static void runSyncs()
	{
		Intent it;
		while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			if (it.getAction() != null && it.getAction().contains(".sync_"))
			{
				SyncService s = Robolectric.buildService(SyncService.class, it).create().startCommand(0, 1).get();
				shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PhotoCollectionActivity photos()
	{
		PhotoCollectionActivity a = Robolectric.setupActivity(PhotoCollectionActivity.class);
		shadowOf(a.getHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void autoCameraSyncCopiesNewPhotosToDatedFolder() throws Exception
	{
		String a = photo("IMG_1.jpg").getPath(), b = photo("VID_2.mp4").getPath();
		SettingPrefHelper.saveAutoCameraSync(RuntimeEnvironment.getApplication(), true);
		PhotoCollectionActivity activity = photos();
		runSyncs();
		File day = Host.onStation("/DCIM/" + new SimpleDateFormat("yyMMdd").format(new Date()));
		String[] names = day.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "IMG_1.jpg", "VID_2.mp4" }, names);
		SpaceSyncFileOpenHelper rows = SpaceSyncFileOpenHelper.getInstance(activity);
		assertNotNull(rows.querySyncToPath(a));
		assertNotNull(rows.querySyncToPath(b));
		assertEquals("2/2", ((TextView) activity.findViewById(R.id.textView_progress)).getText().toString());
	}

	@Test
	public void manualCameraSyncCopiesPickedPhoto() throws Exception
	{
		photo("IMG_3.jpg");
		photo("IMG_4.jpg").setLastModified(System.currentTimeMillis() + 60000);
		PhotoCollectionActivity activity = photos();
		activity.disableConfirmed(true);
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) activity.findViewById(R.id.frameLayout).findViewById(R.id.gridview);
		grid.getChildAt(0).findViewById(R.id.gridViewThumbnailItemButton).performClick();
		activity.findViewById(R.id.imageViewSync).performClick();
		runSyncs();
		File day = Host.onStation("/DCIM/" + new SimpleDateFormat("yyMMdd").format(new Date()));
		assertArrayEquals(new String[] { "IMG_4.jpg" }, day.list());
	}

	@Test
	public void syncRenamesOnNameClashAndSkipsSyncedFile() throws Exception
	{
		ArrayList<String> from = new ArrayList<>(Arrays.asList(photo("IMG_5.jpg").getPath()));
		Host.put("/DCIM/x/IMG_5.jpg", new byte[1]);
		FileHelper.syncFilesToSpace(RuntimeEnvironment.getApplication(), from, "/DCIM/x");
		runSyncs();
		assertEquals(9, Host.onStation("/DCIM/x/IMG_5-1.jpg").length());
		FileHelper.syncFilesToSpace(RuntimeEnvironment.getApplication(), from, "/DCIM/x");
		runSyncs();
		assertEquals(2, Host.onStation("/DCIM/x").list().length);
	}
}
