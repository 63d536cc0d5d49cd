/*
 * Exercises the app's screens end to end. Each test prepares a station through Host, opens or
 * builds an activity with Robolectric, then clicks views and checks what is shown or which
 * activity is started next. The helpers share one pattern: started() takes the next intent from
 * the application-wide queue, build() runs a full setup lifecycle, and main() mounts the Device
 * singleton before MainActivity is created, so that its files are present when the home screen
 * loads. Tests that open a confirmation dialog go through confirm(), which idles the looper before
 * clicking.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFile;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.space.android.activity.AlertActivity;
import com.fenvotec.space.android.activity.ExoPlayerActivity;
import com.fenvotec.space.android.activity.HTMLViewerActivity;
import com.fenvotec.space.android.ble.DeviceListActivity;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.setting.DisconnectActivity;
import com.fenvotec.space.android.setting.RegisterWelcomeActivity;
import com.fenvotec.space.android.setting.WelcomeActivity;
import com.fenvotec.space.android.test.CmdTestActivity;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

/** Storage alerts, onboarding, the photo viewer, the video player, the text viewer, the registration form's links and the BLE device list. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The next activity the app started. */
    private static Intent started() {
        // The queue belongs to the whole application, so intents started by any activity land
        // here. Each call removes the intent it returns, so a second call gives the following
        // intent, or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so views exist and
        // listeners are attached before the test clicks anything.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the confirm button of the dialog on screen. */
    private static void confirm() {
        // The dialog is shown from posted work. Idling 100 ms first lets it appear; otherwise
        // getLatestDialog could return an older dialog or null.
        Host.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewConfirm).performClick();
    }

    /** The home screen over a mounted station holding the given files. */
    private static MainActivity main(String... pathsAndTexts) throws Exception {
        // The files must exist before start and mount so that the home screen sees them. Asserting
        // init and mount here makes a failed mount stop the test at this point rather than show up
        // later as a wrong screen.
        Host.station(pathsAndTexts);
        Host.start();
        assertTrue(Device.getInstance().init(1) && Device.getInstance().mountFS());
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void unmountableStorageIsFormattedFromAlert() throws Exception {
        Host.station();
        // a plain file where the storage should be: the station cannot mount it
        File storage = Host.onStation("");
        // The && stops the test if either the delete or the create fails, since the rest only
        // means something with a plain file in place.
        assertTrue(storage.delete() && storage.createNewFile());
        Host.attach();
        AlertActivity alert = Host.next(AlertActivity.class);
        // The extra is read with a default of 0, so an alert started without "alert_id" fails this
        // check.
        assertEquals(101, alert.getIntent().getIntExtra("alert_id", 0));
        assertEquals(alert.getString(R.string.msgs_format_as_fat32), Host.text(alert, R.id.message));
        // The right button does not format at once: it opens a confirmation dialog, and only that
        // dialog's confirm goes on.
        alert.findViewById(R.id.btn_right).performClick();
        confirm();
        // Formatting completes off the main thread, and the alert finishes when it is done, so the
        // storage is checked only after isFinishing turns true.
        Host.until(alert::isFinishing);
        // A successful format leaves an empty directory where the plain file was, and the device
        // reports the filesystem as mounted again.
        assertTrue(storage.isDirectory() && storage.list().length == 0 && Device.getInstance().isFSmounted());
    }

    @Test
    public void lowAndFullStorageAlertsWarn() throws Exception {
        Host.station();
        Device device = Device.getInstance();
        // Long.MAX_VALUE as the first argument makes the low-storage check report true on a fresh
        // station; the test expects that call to also start the low alert read next.
        assertTrue(device.init(1) && device.mountFS() && device.isStorageLow(Long.MAX_VALUE, true));
        AlertActivity low = Host.next(AlertActivity.class);
        assertEquals(low.getString(R.string.msgs_storage_low), Host.text(low, R.id.message));
        // The full check is made with the filesystem unmounted, and the test expects it to report
        // full in that state.
        device.unmountFS();
        assertTrue(device.isStorageFull(true));
        AlertActivity full = Host.next(AlertActivity.class);
        assertEquals(full.getString(R.string.msgs_storage_full), Host.text(full, R.id.message));
        // The full alert offers a single button: the left one is GONE and the right one closes the
        // screen.
        assertEquals(View.GONE, full.findViewById(R.id.btn_left).getVisibility());
        full.findViewById(R.id.btn_right).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void onboardingHasFourPagesThenGetStarted() throws Exception {
        Host.station();
        Robolectric.setupActivity(WelcomeActivity.class);
        // WelcomeActivity starts onboarding from delayed work; 1000 ms of looper time lets that
        // start run.
        Host.idle(1000);
        OnboardingActivity onboarding = Host.next(OnboardingActivity.class);
        assertEquals(4, ((ViewPager) onboarding.findViewById(R.id.imagesView)).getAdapter().getCount());
        int[] indicators = { R.id.pageIndicater0, R.id.pageIndicater1, R.id.pageIndicater2, R.id.pageIndicater3 };
        for (int i = 0; i < 4; i++) {
            ImageView indicator = (ImageView) onboarding.findViewById(indicators[i]);
            // Only indicator 0 uses the big drawable, marking the first page as current; the other
            // three use the small one.
            assertEquals(i == 0 ? R.drawable.page_indicator_big : R.drawable.page_indicator_small, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
        onboarding.findViewById(R.id.get_started_button).performClick();
        // With no station attached yet, "get started" leads to DisconnectActivity.
        assertEquals(DisconnectActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(Device.getInstance().init(1) && Device.getInstance().mountFS());
        // A fresh onboarding built from the same intent, once the device is initialised and
        // mounted, leads to MainActivity, so the destination depends on the device state.
        build(OnboardingActivity.class, onboarding.getIntent()).findViewById(R.id.get_started_button).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void photoDisplayShowsStationPhotoAndFavoursSharesDeletes() throws Exception {
        String path = "/DCIM/a.jpg";
        MainActivity main = main();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A black 40x30 JPEG encoded on the host; the width check below reads the 40 back from the
        // decoded bitmap.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        Host.put(path, jpg.toByteArray());
        Utils.launchPhotoDisplay(main, path);
        PhotoDisplayActivity photo = Host.next(PhotoDisplayActivity.class);
        ImageView image = (ImageView) photo.findViewById(R.id.imageViewPhotoDisplay);
        // The photo is decoded off the main thread, so the test waits until a BitmapDrawable
        // replaces whatever placeholder was set.
        Host.until(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The info line shows only the file name, not the folder.
        assertEquals("a.jpg", Host.text(photo, R.id.textViewPhotoDisplayInfo));

        photo.findViewById(R.id.imageViewPhotoDisplayFavor).performClick();
        // The favourite is written asynchronously to the favourites database, keyed by the
        // station's device id and the file path.
        Host.until(() -> SpaceFavoriteOpenHelper.getInstance(photo).checkIsFavoriteByFilepath(photo.getSpaceDeviceId(), path));
        photo.findViewById(R.id.imageViewPhotoDisplayShare).performClick();
        // peekNextStartedActivity does not consume the intent, so started() on the next line can
        // still take and check it.
        Host.until(() -> shadowOf(photo).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        photo.findViewById(R.id.imageViewPhotoDisplayDelete).performClick();
        // Delete asks for confirmation first; after confirming, the screen finishes and the file
        // is gone from the station directory.
        confirm();
        Host.until(photo::isFinishing);
        assertFalse(Host.onStation(path).exists());
    }

    @Test
    public void videoPlaysFromStreamServerAndKeepsResumePoint() throws Exception {
        String path = "/Movies/v.mp4";
        MainActivity main = main(path, "video");
        // The shadow media player only prepares sources it has info for, so a 60000 ms clip is
        // registered under the stream URL that the app builds for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8080/Movies/v.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A saved resume point of 20000 ms, which the player is expected to seek to.
        SharedPreferencesUtils.saveVideoPausePosition(main, path, 20000);
        Utils.launchExoplayer(main, path);
        ActivityController<ExoPlayerActivity> controller = Robolectric.buildActivity(ExoPlayerActivity.class, started()).setup();
        // Android creates the surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.get().findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // 5000 ms of looper time advance the shadow player's clock from the resume point.
        Host.idle(5000);
        assertTrue(controller.get().isPlaying());
        controller.pause();
        // Playback started at 20000 ms and ran 5000 ms, so pausing saves about 25000; the 1000 ms
        // delta absorbs clock steps.
        assertEquals(25000, SharedPreferencesUtils.getVideoPausePosition(main, path), 1000);
    }

    @Test
    public void textFileOpensInViewerThroughStreamServer() throws Exception {
        String path = "/Docs/a.txt";
        MainActivity main = main(path, "hello");
        // Text files are handed to the viewer as a URL on the app's stream server rather than read
        // into memory; the WebView loads that URL for the path.
        Utils.openFile(main, path, MediaFile.getMimeTypeForFile(path), true);
        HTMLViewerActivity viewer = Host.next(HTMLViewerActivity.class);
        assertEquals("http://127.0.0.1:8080/Docs/a.txt", shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void registrationLinkOpensViewer() throws Exception {
        Host.station();
        String privacy = "https://space.vendor.example/privacy";
        // The privacy URL reaches the screen only through the "privacy" extra; "service" is filled
        // in so both links can be built.
        RegisterWelcomeActivity register = build(RegisterWelcomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterWelcomeActivity.class).putExtra("privacy", privacy).putExtra("service", "x"));
        TextView links = (TextView) register.findViewById(R.id.accept_privacy);
        Spanned text = (Spanned) links.getText();
        // Calls the first clickable span directly, which belongs to the privacy link in the accept
        // text.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(links);
        Intent web = started();
        // Resolving the started intent shows it is handled by the app's own HTML viewer rather
        // than by an outside browser.
        assertEquals(HTMLViewerActivity.class.getName(), register.getPackageManager().resolveActivity(web, 0).activityInfo.name);
        HTMLViewerActivity viewer = build(HTMLViewerActivity.class, web);
        // The viewer loads exactly the URL passed as the extra, unchanged.
        assertEquals(privacy, shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void bleDeviceListNeedsBleAndListsScannedDevice() throws Exception {
        Host.station();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled so the only thing missing in the first half is the BLE system
        // feature.
        shadowOf(adapter).setEnabled(true);
        CmdTestActivity cmd = Robolectric.setupActivity(CmdTestActivity.class);
        // The BLE OTA entry is found by its view tag, not by an id.
        cmd.getWindow().getDecorView().findViewWithTag("BLE OTA").performClick();
        DeviceListActivity none = Host.next(DeviceListActivity.class);
        assertTrue(none.isFinishing());
        // Without FEATURE_BLUETOOTH_LE the list finishes at once and shows the "not supported"
        // toast.
        assertEquals(none.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With the feature set, a new instance built from the same intent stays open and starts
        // scanning, as the title shows.
        DeviceListActivity list = build(DeviceListActivity.class, none.getIntent());
        assertEquals(list.getString(R.string.scanning), Host.text(list, R.id.title_devices));
        // Delivers one scan result through the single registered LE callback, with an RSSI of -60
        // and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, new byte[0]);
        ListView devices = (ListView) list.findViewById(R.id.new_devices);
        // getView builds the first row directly, since the ListView is never laid out in the test.
        View item = devices.getAdapter().getView(0, null, devices);
        assertEquals("00:11:22:33:44:55", Host.text(item, R.id.address));
        // The row shows the RSSI as the number followed by " dBm".
        assertEquals("-60 dBm", Host.text(item, R.id.rssi));
    }
}
