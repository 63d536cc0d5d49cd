package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.setting.SettingActivity;
import com.fenvotec.space.android.utility.UtilsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/** J11 home dashboard, J12 recent files, J13 storage status: the home screen on an attached station. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	private MainActivity mHome;

	@Before
	public void setUp() throws Exception
	{
		Host.station("/Documents/notes.txt", "notes", "/Music/a.txt", "a");
		Files.write(new File(Host.STATION, "state").toPath(), "battery=30\n".getBytes());
		Host.attach();
		String id = Device.getInstance().getDeviceId();
		SpaceRecentOpenHelper recent = SpaceRecentOpenHelper.getInstance(RuntimeEnvironment.getApplication());
		recent.clearRecentList(id);
		recent.addToRecentList(id, new MetaData("a.txt", "/Music/a.txt", 0, 0), new Date(1000));
		recent.addToRecentList(id, new MetaData("notes.txt", "/Documents/notes.txt", 0, 0), new Date(2000));
		mHome = Robolectric.setupActivity(MainActivity.class);
		// the device status, the recent list and a scan run on other threads and post back
		ListView list = (ListView) mHome.findViewById(R.id.recent_list);
		for (int i = 0; i < 100 && (!text(R.id.space_free).endsWith("available") || list.getCount() == 0); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String text(int id)
	{
		return ((TextView) mHome.findViewById(id)).getText().toString();
	}

	@Test
	public void homeIsFilledFromStation()
	{
		assertEquals(2f, ((RatingBar) mHome.findViewById(R.id.battery_rating)).getRating(), 0f);
		Device device = Device.getInstance();
		assertEquals(mHome.getString(R.string.storage_available, UtilsHelper.getReadableSize(device.getFreeSpace())), text(R.id.space_free));
		assertEquals(mHome.getString(R.string.storage_used, UtilsHelper.getReadableSize(device.getTotalSpace() - device.getFreeSpace())),
				text(R.id.space_used));
		ListView recent = (ListView) mHome.findViewById(R.id.recent_list);
		assertEquals(2, recent.getCount());
		assertEquals("notes.txt", ((MetaData) recent.getItemAtPosition(0)).getDisplayName());
	}

	@Test
	public void screensOpenFromHome()
	{
		Class<?>[] tiles = { PhotoCollectionActivity.class, VideoCollectionActivity.class, MusicCollectionActivity.class,
				DocumentCollectionActivity.class, FavoritesCollectionActivity.class, AllFilesCollectionActivity.class };
		GridView grid = (GridView) mHome.findViewById(R.id.collection_grid);
		for (int i = 0; i < tiles.length; i++)
		{
			grid.performItemClick(null, i, i);
			opens(tiles[i]);
		}
		mHome.findViewById(R.id.imageViewSetting).performClick();
		opens(SettingActivity.class);
		mHome.findViewById(R.id.bottom_layout).performClick();
		assertEquals(2, opens(StatusActivity.class).getIntExtra("battery", -1));
	}

	/** Checks the next screen the home screen started and starts it. */
	private Intent opens(Class<?> screen)
	{
		Intent intent = shadowOf(mHome).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}
}
