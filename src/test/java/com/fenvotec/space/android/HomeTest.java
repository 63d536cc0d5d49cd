package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.RatingBar;

import com.fenvotec.space.android.setting.SettingActivity;
import com.fenvotec.space.android.utility.UtilsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home dashboard and the storage status: the home screen on an attached station. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity mHome;

    /** The station's free space before the screen read it: a real disk's, which moves. */
    private long mFree;

    @Before
    public void setUp() throws Exception {
        Host.station("/Documents/notes.txt", "notes");
        Host.state("battery=30\n");
        Host.attach();
        mFree = Device.getInstance().getFreeSpace();
        mHome = Robolectric.setupActivity(MainActivity.class);
        // the device status and a scan run on other threads and post back
        Host.until(() -> Host.text(mHome, R.id.space_free).endsWith("available"));
    }

    /** The text shows one of the two sizes, read before and after the screen read its own. */
    private void assertShows(String text, int format, long before, long after) {
        assertTrue(text, text.equals(mHome.getString(format, UtilsHelper.getReadableSize(before)))
                || text.equals(mHome.getString(format, UtilsHelper.getReadableSize(after))));
    }

    @Test
    public void homeIsFilledFromStation() {
        assertEquals(2f, ((RatingBar) mHome.findViewById(R.id.battery_rating)).getRating(), 0f);
        String free = Host.text(mHome, R.id.space_free), used = Host.text(mHome, R.id.space_used);
        long now = Device.getInstance().getFreeSpace(), total = Device.getInstance().getTotalSpace();
        assertShows(free, R.string.storage_available, mFree, now);
        assertShows(used, R.string.storage_used, total - mFree, total - now);
    }

    /** Checks the next screen the home screen started. */
    private Intent opens(Class<?> screen) {
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void screensOpenFromHome() {
        Class<?>[] tiles = { PhotoCollectionActivity.class, VideoCollectionActivity.class, MusicCollectionActivity.class,
                DocumentCollectionActivity.class, FavoritesCollectionActivity.class, AllFilesCollectionActivity.class };
        GridView grid = (GridView) mHome.findViewById(R.id.collection_grid);
        for (int i = 0; i < tiles.length; i++) {
            grid.performItemClick(null, i, i);
            opens(tiles[i]);
        }
        mHome.findViewById(R.id.imageViewSetting).performClick();
        opens(SettingActivity.class);
        mHome.findViewById(R.id.bottom_layout).performClick();
        assertEquals(2, opens(StatusActivity.class).getIntExtra("battery", -1));
    }
}
