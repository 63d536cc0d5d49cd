package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenvotec.space.android.setting.DisconnectActivity;
import com.fenvotec.space.android.setting.WelcomeActivity;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.setting.beans.WhatsNewSettingPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Welcome routing, what's new and the disconnected screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        Host.station();
    }

    /** Starts the welcome screen and returns what it opened within the given time. */
    private Intent launch(long millis) {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Host.idle(millis);
        return shadowOf(welcome).peekNextStartedActivity();
    }

    /** The next screen's class; with fromWelcome, that it was opened from the welcome flow. */
    private static void assertOpens(Class<?> screen, Activity from, boolean fromWelcome) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(fromWelcome, next.getBooleanExtra("from_welcome", false));
    }

    /** The station is plugged in during the splash: still one onboarding screen. */
    @Test
    public void firstRunShowsOnboarding() throws Exception {
        assertNull(launch(500));
        Host.attach();
        Host.idle(1000);
        assertOpens(OnboardingActivity.class, welcome, false);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /** An older version recorded its code before this one was installed. */
    private void upgrade() {
        WhatsNewSettingPrefHelper.isUpgraded(app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
    }

    /** The upgraded app shows what's new and counts as onboarded. */
    @Test
    public void upgradeShowsWhatsNew() {
        upgrade();
        launch(1000);
        assertOpens(WhatsNewActivity.class, welcome, false);
        assertTrue(SettingPrefHelper.isOnboarded(app));
    }

    @Test
    public void unmountedShowsDisconnectAtOnce() {
        SettingPrefHelper.saveOnboarding(app, true);
        launch(0);
        assertOpens(DisconnectActivity.class, welcome, true);
    }

    @Test
    public void mountedShowsMainAfterDelay() throws Exception {
        Host.attach();
        assertNull(launch(900));
        Host.idle(100);
        assertOpens(MainActivity.class, welcome, false);
    }

    /** Unplugged during the splash: one disconnect screen, and no home screen later. */
    @Test
    public void unplugDuringSplashShowsOnlyDisconnect() throws Exception {
        SettingPrefHelper.saveOnboarding(app, true);
        Host.attach();
        assertNull(launch(500));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, Host.ACCESSORY));
        Host.idle(2000);
        assertOpens(DisconnectActivity.class, welcome, true);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /** While the permission prompt is up nothing opens; the station's mount runs the routing again. */
    @Test
    public void mountRoutesAgainAfterPermissionPrompt() throws Exception {
        upgrade();
        assertNull(launch(0));
        app.sendBroadcast(new Intent(C.ACTION_ACCESSORY_PERMISSION).putExtra(C.ACTION_ACCESSORY_PERMISSION_ASKED, true));
        Host.idle(1000);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        Host.attach();
        assertOpens(WhatsNewActivity.class, welcome, false);
    }

    /** Two features listed; get started opens Disconnect while unmounted, Main once mounted. */
    @Test
    public void whatsNewListsFeaturesThenGetsStarted() throws Exception {
        WhatsNewActivity whatsNew = Robolectric.setupActivity(WhatsNewActivity.class);
        ListView list = (ListView) whatsNew.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        ((ViewGroup) list.getParent()).getChildAt(2).performClick();
        assertOpens(DisconnectActivity.class, whatsNew, true);
        Host.attach();
        whatsNew = Robolectric.setupActivity(WhatsNewActivity.class);
        ((ViewGroup) whatsNew.findViewById(R.id.listView).getParent()).getChildAt(2).performClick();
        assertOpens(MainActivity.class, whatsNew, false);
    }

    @Test
    public void disconnectOpensMainOnMount() throws Exception {
        Intent intent = new Intent(app, DisconnectActivity.class).putExtra("from_welcome", true);
        DisconnectActivity disconnect = Robolectric.buildActivity(DisconnectActivity.class, intent).setup().get();
        Host.attach();
        assertOpens(MainActivity.class, disconnect, false);
        assertTrue(disconnect.isFinishing());
        // back to the app once the station is mounted
        assertOpens(MainActivity.class, Robolectric.buildActivity(DisconnectActivity.class, intent).setup().get(), false);
    }
}
