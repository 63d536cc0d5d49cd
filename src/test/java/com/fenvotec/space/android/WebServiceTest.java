/*
 * Exercises the jobs that talk to a local web service: the settings screen's config, manual, about
 * and feedback rows, product registration, factory reset, the firmware update dialog and the OTA
 * tool. serve starts the service once for the class on a temporary copy of its data and installs a
 * SecurityManager that turns process exit into a counted exception; unserve undoes both and
 * deletes the copy. Tests open settings through settings, pick preference rows with tap, click
 * other views by their text, and reach dialogs through the fragment tagged Dialog. Host.until
 * waits for background work, and files under Host.STATION show what reached the station.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.space.android.setting.AboutActivity;
import com.fenvotec.space.android.setting.RegisterWelcomeActivity;
import com.fenvotec.space.android.setting.RegisteredActivity;
import com.fenvotec.space.android.setting.ResetActivity;
import com.fenvotec.space.android.setting.SettingActivity;
import com.fenvotec.space.android.setting.beans.RegisterInfo;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.test.OTAActivity;
import com.fenvotec.space.android.webapi.ProductRegistrationRequestCalls;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import vendor.WebService;

/** The jobs that call the vendor's web service, on its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Root of the temporary data copy; a test that changes a firmware image here must restore it,
     * since the copy lasts for the whole class.
     */
    private static Path sData;
    /**
     * Counts exit attempts blocked by the security manager; volatile because the exit can come
     * from a worker thread while the test thread polls the count.
     */
    private static volatile int sExits;

    @BeforeClass
    public static void serve() throws Exception {
        // a copy of the service's data, so that a test can change an image on the server
        Path from = Paths.get("stubs/webservice/data");
        // Created under target, so the copy stays inside the build directory until unserve removes
        // it.
        sData = Files.createTempDirectory(Paths.get("target"), "webservice");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so every directory exists in
            // the copy before its files are copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, sData.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        WebService.start(sData.toFile());
        // the app ends its process after a firmware update: keep the test JVM
        System.setSecurityManager(new SecurityManager() {
            // Leaving this empty lets every other permission through, so the manager blocks
            // nothing but exit.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Counting before throwing lets a test see the attempt even when the exception is
                // caught somewhere inside the app.
                sExits++;
                // Throwing aborts System.exit in its caller, which keeps the test JVM alive.
                throw new SecurityException("exit");
            }
        });
    }

    @AfterClass
    public static void unserve() throws Exception {
        // The manager is removed first, so the rest of the build runs with exits allowed again.
        System.setSecurityManager(null);
        WebService.stop();
        try (Stream<Path> paths = Files.walk(sData)) {
            // Reverse order visits children before their directory, so each directory is empty
            // when its turn to be deleted comes.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.station();
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] image(String name) throws Exception {
        return read(sData.resolve("firmware/" + name).toFile());
    }

    private static SettingActivity settings() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The screen fetches its config in the background; a non-empty manual entry in the saved
        // config shows the fetch finished, so rows that use it can be tapped.
        Host.until(() -> !SettingPrefHelper.loadSavedConfig(settings).manual.isEmpty());
        return settings;
    }

    private static void tap(SettingActivity settings, String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Rows are matched by key and clicked by position; a key with no row clicks nothing, and
        // the later wait or assertion fails instead.
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        Host.idle(100);
    }

    /** Clicks the view showing the text, or the clickable row holding it. */
    private static void click(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Only the first match counts; the walk up the parents stops at the first view with a
        // click listener, so a label inside a clickable row clicks the row, and a label with no
        // clickable ancestor ends in a cast failure at the root.
        View view = views.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.idle(100);
    }

    private static Dialog dialog(Activity activity) {
        // A missing fragment yields null here and the cast throws, so this is called only after
        // the dialog has been opened.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Dialog")).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static SettingActivity attachedSettings() throws Exception {
        // Attaching comes before the screen is built, so the screen starts with the station
        // already present.
        Host.attach();
        return settings();
    }

    private static Dialog firmwareUpdate(SettingActivity settings) {
        tap(settings, "firmware_update");
        return dialog(settings);
    }

    @Test
    public void settingsLoadConfigAndOpenManual() throws Exception {
        SettingActivity settings = settings();
        tap(settings, "user_manual");
        // The manual is downloaded before it is opened, so the view intent appears only
        // afterwards, and its file must match the server's manual.pdf byte for byte.
        Host.until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(read(sData.resolve("manual.pdf").toFile()), read(new File(view.getData().getPath())));
        // with no mail app, Send feedback leaves the screen as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(settings, "send_feedback");
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aboutShowsStationAndOpensLinks() throws Exception {
        SettingActivity settings = attachedSettings();
        tap(settings, "device_about");
        AboutActivity about = Host.next(AboutActivity.class);
        TextView firmware = (TextView) about.findViewById(R.id.firmware_version);
        // The firmware version fills in after a station read, hence the wait; the hardware id is
        // checked only once it has arrived.
        Host.until(() -> "1.0.0.620".equals(firmware.getText().toString()));
        assertEquals("SPACE0001", Host.text(about, R.id.hardware_id));
        click(about, R.string.licence);
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals("com.fenvotec.space.android.setting.WEBVIEW", web.getAction());
        // The licence row opens the in-app web view action, passing the page URL with its license
        // anchor as the url extra.
        assertEquals("https://space.vendor.example/info.html#license", web.getStringExtra("url"));
    }

    private static void register(RegisterWelcomeActivity form, String name, String email) {
        ((EditText) form.findViewById(R.id.fullname_edit).findViewById(R.id.edit_text)).setText(name);
        ((EditText) form.findViewById(R.id.email_edit).findViewById(R.id.edit_text)).setText(email);
        form.findViewById(R.id.register_button).performClick();
    }

    @Test
    public void registrationIsStoredAndShown() throws Exception {
        Host.attach();
        // The controller is kept, unlike in settings(), so the screen can be paused and resumed
        // later.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        Host.until(() -> !SettingPrefHelper.loadSavedConfig(settings).manual.isEmpty());
        tap(settings, "device_regist");
        RegisterWelcomeActivity form = Host.next(RegisterWelcomeActivity.class);
        register(form, "Ann Lee", "ann@example.com");
        RegisteredActivity registered = Host.next(RegisteredActivity.class);
        // A successful submit finishes the form, opens the registered screen, and leaves the name
        // on the server under the device serial.
        assertTrue(form.isFinishing());
        assertEquals("Ann Lee", WebService.registration("SPACE0001").get("name"));
        // its last view closes it
        ViewGroup content = (ViewGroup) ((ViewGroup) registered.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertTrue(registered.isFinishing());
        // back on the settings screen, the check call finds and saves the registration
        controller.pause().resume();
        // The registration row's summary becomes the registered text once the check finishes; the
        // email is then stored locally under the serial.
        Preference row = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content)).findPreference("device_regist");
        Host.until(() -> settings.getString(R.string.registered).equals(row.getSummary()));
        assertEquals("ann@example.com", SettingPrefHelper.loadRegister(settings, "SPACE0001").email);
    }

    @Test
    public void invalidEmailIsRefused() throws Exception {
        Host.attach();
        RegisterWelcomeActivity form = Robolectric.buildActivity(RegisterWelcomeActivity.class).setup().get();
        register(form, "Ann Lee", "ann@example");
        // This address is refused with the invalid_email toast, shown as the latest toast right
        // after the click.
        assertEquals(form.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void factoryResetUnregistersAndFormats() throws Exception {
        // One file on the station lets the final check show that the reset emptied it.
        Host.put("/a.txt", new byte[1]);
        Host.attach();
        // registered before, on the server and on the phone
        Application app = RuntimeEnvironment.getApplication();
        // The callback does nothing; the wait below for the server record confirms the
        // registration.
        ProductRegistrationRequestCalls.registerDevice("ann@example.com", "Ann Lee", "", "SPACE0001", (code, response, error) -> {
        }, app);
        Host.until(() -> WebService.registration("SPACE0001") != null);
        RegisterInfo info = new RegisterInfo();
        info.email = "ann@example.com";
        // Saved locally too, so the reset finds the device registered on both sides.
        SettingPrefHelper.saveRegisterInfo(app, info, "SPACE0001");
        Host.scanned();
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
        click(reset, R.string.factory_reset);
        // Confirming in the dialog starts the reset; the wait ends once app user data is cleared,
        // and by then the server record must be gone and the station root empty.
        dialog(reset).findViewById(R.id.textViewConfirm).performClick();
        ActivityManager am = (ActivityManager) reset.getSystemService(Activity.ACTIVITY_SERVICE);
        Host.until(() -> shadowOf(am).isApplicationUserDataCleared());
        assertNull(WebService.registration("SPACE0001"));
        assertEquals(0, Host.onStation("/").list().length);
    }

    @Test
    public void firmwareUpdateSendsBothImagesAndRestarts() throws Exception {
        Dialog dialog = firmwareUpdate(attachedSettings());
        Host.until(() -> text(dialog, R.id.textViewMessage).contains("1.0.0.3"));
        assertTrue(text(dialog, R.id.textViewMessage).contains("1.0.0.700"));
        dialog.findViewById(R.id.textViewConfirm).performClick();
        Host.until(() -> text(dialog, R.id.textViewMessage).contains(dialog.getContext().getString(R.string.msgs_upgrade_success)));
        // 512-byte packages, the last one padded with zeros
        assertArrayEquals(Arrays.copyOf(image("mcu-a-1.0.0.700.bin"), 1536), read(new File(Host.STATION, "ota.bin")));
        assertArrayEquals(Arrays.copyOf(image("ble-1.0.0.3.bin"), 1024), read(new File(Host.STATION, "ble.bin")));
        // After success the same confirm button restarts the app; the security manager turns the
        // exit into a SecurityException, and a count one higher shows exactly one exit was tried.
        int exits = sExits;
        try {
            dialog.findViewById(R.id.textViewConfirm).performClick();
            fail("no restart");
        } catch (SecurityException e) {
            assertEquals(exits + 1, sExits);
        }
    }

    @Test
    public void networkErrorOffersRetry() throws Exception {
        SettingActivity settings = attachedSettings();
        // With the service down the version check fails and the confirm button turns to Retry;
        // finally restarts the service even if the wait throws, so later tests find it running.
        WebService.stop();
        Dialog dialog;
        try {
            dialog = firmwareUpdate(settings);
            Host.until(() -> dialog.getContext().getString(R.string.retry).equals(text(dialog, R.id.textViewConfirm)));
        } finally {
            WebService.start(sData.toFile());
        }
        dialog.findViewById(R.id.textViewConfirm).performClick();
        Host.until(() -> text(dialog, R.id.textViewMessage).contains("1.0.0.700"));
        assertTrue(dialog.findViewById(R.id.textViewConfirm).isEnabled());
    }

    @Test
    public void downloadOfOtherSizeFails() throws Exception {
        Dialog dialog = firmwareUpdate(attachedSettings());
        Host.until(() -> text(dialog, R.id.textViewMessage).contains("1.0.0.700"));
        // the image changes on the server after the offer
        File mcu = sData.resolve("firmware/mcu-a-1.0.0.700.bin").toFile();
        byte[] bytes = read(mcu);
        // Truncating the server image to 1000 bytes makes the download differ in size from the
        // offered image, so the update must fail.
        Files.write(mcu.toPath(), Arrays.copyOf(bytes, 1000));
        try {
            dialog.findViewById(R.id.textViewConfirm).performClick();
            Host.until(() -> text(dialog, R.id.textViewMessage).contains(dialog.getContext().getString(R.string.msgs_upgrade_fail)));
        } finally {
            // Restoring the bytes in finally keeps the shared data copy whole for later tests.
            Files.write(mcu.toPath(), bytes);
        }
        // A failed download leaves no ota.bin on the station.
        assertFalse(new File(Host.STATION, "ota.bin").exists());
    }

    @Test
    public void otaToolDownloadsAndFlashes() throws Exception {
        Host.attach();
        OTAActivity tool = Robolectric.buildActivity(OTAActivity.class).setup().get();
        tool.findViewById(R.id.ota_check).performClick();
        ListView list = (ListView) tool.findViewById(R.id.package_list);
        // The list fills after the check; the MCU image must be its first entry.
        Host.until(() -> list.getCount() > 0 && "mcu-a-1.0.0.700.bin".equals(list.getItemAtPosition(0)));
        // the config, and so the image links in it, came over TLS
        assertTrue(Host.text(tool, R.id.ota_info).contains("aURL: https://ota.vendor.example/firmware/"));
        int exits = sExits;
        // Picking the entry downloads and flashes it, then tries to exit; a higher exit count ends
        // the wait, and ota.bin must then hold the image padded to 1536 bytes.
        list.performItemClick(null, 0, 0);
        Host.until(() -> sExits > exits);
        assertArrayEquals(Arrays.copyOf(image("mcu-a-1.0.0.700.bin"), 1536), read(new File(Host.STATION, "ota.bin")));
    }
}
