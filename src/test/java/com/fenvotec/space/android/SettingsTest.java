/*
 * Checks the settings screen, the sleep-mode picker, the clear-cache notice and the alarm that
 * puts an idle station to sleep. setUp gives every test a fresh station; the tests then write
 * preferences through SettingPrefHelper, build activities and drive their lifecycle, because
 * summaries are refreshed on resume and choices are saved on pause. The last test reads
 * AlarmManager through its shadow to show that a resumed activity holds off sleep.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.fenvotec.space.android.setting.ResetActivity;
import com.fenvotec.space.android.setting.SettingActivity;
import com.fenvotec.space.android.setting.SleepModeActivity;
import com.fenvotec.space.android.setting.beans.RegisterInfo;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings screen, sleep mode and the station's idle sleep. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same application context the app uses for its preferences, so values saved here are the
     * ones the screens read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.station();
    }

    private static CharSequence summary(SettingActivity settings, String key) {
        // The preferences live in a PreferenceFragment placed in R.id.content, so summaries are
        // read from that fragment by preference key.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content)).findPreference(key).getSummary();
    }

    /** The summaries show the saved sleep time, and a registration only for the connected station's id. */
    @Test
    public void settingsShowSleepTimeAndRegistration() throws Exception {
        SettingPrefHelper.saveSleepTime(app, 10);
        // A registration saved under an id other than the connected station's, which must not
        // count as registered.
        SettingPrefHelper.saveRegisterInfo(app, new RegisterInfo(), "OTHER");
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals("10 minutes", summary(settings.get(), "sleep_mode"));
        Host.attach();
        // Summaries are refreshed on resume, so pause and resume make the screen read the newly
        // attached station.
        settings.pause().resume();
        assertEquals("Not registered", summary(settings.get(), "device_regist"));
        SettingPrefHelper.saveRegisterInfo(app, new RegisterInfo(), "SPACE0001");
        // After the registration is saved under the connected station's id, a resume shows it as
        // registered.
        settings.pause().resume();
        assertEquals("Registered", summary(settings.get(), "device_regist"));
    }

    /** The sleep row lists R.array.sleep_values with the current time (3 by default) checked; a click is saved. */
    @Test
    public void sleepModeSavesChosenMinutes() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        ActivityController<SleepModeActivity> sleep =
                Robolectric.buildActivity(SleepModeActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        ListView list = (ListView) sleep.get().findViewById(android.R.id.list);
        assertEquals(app.getResources().getIntArray(R.array.sleep_values).length, list.getCount());
        // With nothing saved, the checked row is 3 minutes.
        assertEquals("3 minutes", list.getItemAtPosition(list.getCheckedItemPosition()));
        assertEquals("10 minutes", list.getItemAtPosition(3));
        list.performItemClick(null, 3, 3);
        // The choice is saved when the screen pauses, so the preference is read only after
        // pause().
        sleep.pause();
        assertEquals(10, SettingPrefHelper.getSleepTime(app));
    }

    /** Unplugged, clear cache says so in a dialog that Back closes. */
    @Test
    public void clearCacheWhileUnpluggedShowsClosableNotice() {
        ResetActivity reset = Robolectric.setupActivity(ResetActivity.class);
        // clearCache is called as a click handler without a view; with no station attached it
        // shows a notice instead of clearing.
        reset.clearCache(null);
        Host.idle(0);
        DialogFragment notice = (DialogFragment) reset.getFragmentManager().findFragmentByTag("Dialog");
        // Back on the dialog dismisses it, and after the looper idles the fragment is removed from
        // the manager.
        notice.getDialog().onBackPressed();
        Host.idle(0);
        assertFalse(notice.isAdded());
    }

    /** With the last lock gone the alarm is set for the sleep time; it puts the station to sleep only when no lock is held. */
    @Test
    public void idleStationSleepsWhenNoLockIsHeld() throws Exception {
        // Attaching with no screen in front holds no lock, so the sleep alarm is scheduled
        // straight away.
        Host.attach();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The default sleep time of 3 minutes gives a trigger 180000 ms ahead, within 1000 ms.
        assertEquals(3 * 60000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Resuming any activity takes a lock and cancels the alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        // Firing the old alarm while the screen is still resumed must not sleep; the short wait
        // gives background work time to act before the check.
        alarm.operation.send();
        Host.idle(0);
        Thread.sleep(500);
        assertTrue(Device.getInstance().isFSmounted());
        screen.pause();
        // Pausing releases the lock and schedules a new alarm; firing that one unmounts the
        // station.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.until(() -> !Device.getInstance().isFSmounted());
    }
}
