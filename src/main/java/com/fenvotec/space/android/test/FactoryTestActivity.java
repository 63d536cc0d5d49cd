/*
 * Runs a factory test on an attached storage device: it gathers device details into a Properties
 * map, writes a 20 MiB test file in 64 KiB blocks, reads it back, and checks both throughputs
 * against per-class thresholds. A passing run then writes a report file to the device and may also
 * run a fast-charge current check. startTest collects the details and starts a WriteRunnable
 * thread. Its result message reaches mHandler, which starts a ReadRunnable thread, and the read
 * result leads to saveTestResult and possibly the charge Runnable. Worker threads touch views only
 * by posting messages to mHandler, and they share mProp, mDeviceClass and the speed strings with
 * the UI thread.
 */
package com.fenvotec.space.android.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;
import com.fenvotec.space.android.fs.SpaceOutputStream;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class FactoryTestActivity extends Activity {

    /**
     * Tag for the SpaceLog errors written when a write or read attempt throws.
     */
    static final String TAG = FactoryTestActivity.class.getSimpleName();
    static final boolean mFactoryTest = true;

    /**
     * Report path in the root of the device filesystem, opened through SpaceFile; each save
     * deletes and rewrites it.
     */
    static final String RESULT_FILE = "/AndroidPhoneTestReport.txt";
    /**
     * Report keys; saveTestResult writes them as key="value" lines in the order declared here,
     * with TestResult last.
     */
    static final String KEY_NAME = "DeviceName";
    static final String KEY_VERSION = "DeviceVersion";
    static final String KEY_OS_VERSION = "OsVersion";
    static final String KEY_ID = "DeviceSerialNumber";
    static final String KEY_CAPACITY = "SdCapacity";
    static final String KEY_CLASS = "SdClass";
    static final String KEY_READ_SPEED = "ReadSpeed";
    static final String KEY_WRITE_SPEED = "WriteSpeed";
    static final String KEY_RESULT = "TestResult";

    /**
     * Test codes carried in arg1 of result messages; FULL_TEST is also used as the message "what"
     * for live current readings from the charge loop.
     */
    static final int READ_TEST = 103;
    static final int WRITE_TEST = 104;
    static final int FAST_CHARGE_TEST = 105;
    static final int FULL_TEST = 106;

    TextView mCurrent;
    TextView mLog;
    TextView mInfo;
    Button mStart;

    /**
     * Set by startTest and cleared when a final result is handled; while set, updateUI keeps Start
     * disabled.
     */
    boolean mTesting = false;
    /**
     * Class code from the device: 2, 3 or 4 map to Class 4, 6 and 10 labels, and any other value
     * is replaced by 2 before the speed checks run.
     */
    int mDeviceClass = 0;
    Properties mProp;
    Device mDevice;
    /**
     * 20 MiB = 20,971,520 bytes, an exact multiple of every block size below, so 64 KiB blocks
     * take 320 writes and the countdown ends at exactly zero.
     */
    final long TEST_SIZE = 20 * 1024 * 1024;
    final int TEST_16K = 16 * 1024;
    final int TEST_32K = 32 * 1024;
    final int TEST_64K = 64 * 1024;
    final int TEST_128K = 128 * 1024;

    /**
     * Block size handed to both runnables; it is never reassigned in this class, so tests always
     * use 64 KiB blocks.
     */
    private int mClustSize = TEST_64K;

    /**
     * Speed thresholds in bytes per second for checkSpeed, e.g. SPEED_2560K = 2,621,440 and
     * SPEED_5M = 5,242,880.
     */
    final long SPEED_2560K = 2560 * 1024;
    final long SPEED_4M = 4 * 1024 * 1024;
    final long SPEED_5M = 5 * 1024 * 1024;
    final long SPEED_6M = 6 * 1024 * 1024;
    final long SPEED_10M = 10 * 1024 * 1024;
    final long SPEED_20M = 20 * 1024 * 1024;

    /**
     * Compared with the milliamp value that readCurrentNow parses from the sysfs file below.
     */
    final int FAST_CHARGE_CURRENT = 900;//mA
    final String CURRENT_NOW = "/sys/class/power_supply/battery/current_now";
    final String CURRENT_AVG = "/sys/class/power_supply/battery/current_avg";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProp = new Properties();
        mDevice = Device.getInstance();

        // The shortcut is requested only when this extra is set and the launcher query finds no
        // existing entry with the app's title.
        if (getIntent().getBooleanExtra("add_shortcut", false)) {
            if (!hasShortcut(this)) {
                addShortcut();
            }
        }

        setContentView(R.layout.activity_factorytest);
        mStart = (Button)findViewById(R.id.start_test);
        mStart.setText("Start");
        mLog = (TextView)findViewById(R.id.log);
        mInfo = (TextView)findViewById(R.id.info);
        mInfo.setText("Plug in the device to test.");
        mCurrent = (TextView)findViewById(R.id.current);
        mCurrent.setText("Current now: 0");
        mStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startTest();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing null lets updateUI choose between "Ready for Test" and a disabled button from
        // the current mount state.
        updateUI(null);
        updateCurrent(readCurrentNow());
        // Listens for filesystem mount and unmount, device attach and USB accessory detach;
        // unregistering in onPause means these events are only handled while the activity is in
        // the foreground.
        IntentFilter filter = new IntentFilter("com.fenvotec.space.android.action.filesystem_unmounted");
        filter.addAction("com.fenvotec.space.android.action.filesystem_mounted");
        filter.addAction("com.fenvotec.space.android.action.SS_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    private void sendLog(String log) {
        // Message code 102 makes mHandler prepend obj to the log view, so worker threads can log
        // without touching views.
        Message m = Message.obtain(mHandler, 102);
        m.obj = log;
        mHandler.sendMessage(m);
    }

    private void sendResult(int test_type, boolean result) {
        // Message code 107 carries the test type in arg1 and pass (1) or fail (0) in arg2.
        Message msg = Message.obtain(mHandler, 107);
        msg.arg1 = test_type;
        msg.arg2 = result ? 1 : 0;
        mHandler.sendMessage(msg);
    }

    /**
     * Used by the charge loop to post each current reading with what = FULL_TEST.
     */
    private void sendData(int what, int data1, int data2) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = data1;
        msg.arg2 = data2;
        mHandler.sendMessage(msg);
    }

    /**
     * A non-empty msg is always shown. Start is enabled only when the filesystem is mounted and no
     * test is running, and "Ready for Test" is shown only when no msg was given.
     */
    private void updateUI(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            mInfo.setText(msg);
        }
        if (mDevice.isFSmounted() && !mTesting) {
            if (TextUtils.isEmpty(msg)) {
                mInfo.setText("Ready for Test");
            }
            mStart.setEnabled(true);
        } else {
            mStart.setEnabled(false);
        }
    }

    private void updateCurrent(int current) {
        if (mCurrent != null) {
            mCurrent.setText("Current now: " + current + " mA");
        }
    }

    /**
     * Reads at most 20 chars from the sysfs current file and keeps only the digits, so "850\n"
     * gives 850 and a leading minus sign is dropped. It returns 0 when the file can't be read, has
     * no digits, or parsing throws.
     */
    private int readCurrentNow() {
        int current = 0;
        FileReader reader = null;
        try {
            reader = new FileReader(new File(CURRENT_NOW));
            char[] cbuf = new char[20];
            int len = reader.read(cbuf, 0, cbuf.length);
            if (len > 0) {
                // keep only the digits of the sysfs value
                char[] temp = new char[len];
                int count = 0;
                for (int i = 0; i < len; i++) {
                    if ((cbuf[i] >= '0' && cbuf[i] <= '9')) {
                        temp[count] = cbuf[i];
                        count++;
                    }
                }
                String s = String.valueOf(temp, 0, count);
                // An empty digit string passes isDigitsOnly, so parseInt throws and the catch
                // leaves current at 0.
                if (TextUtils.isDigitsOnly(s)) {
                    current = Integer.parseInt(s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return current;
    }

    /**
     * Broadcasts an install-shortcut request titled with the app name plus " Test"; the shortcut
     * launches this activity with the MAIN action, and "duplicate" is false.
     */
    private void addShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name) + " Test");
        shortcut.putExtra("duplicate", false);

        String action = "android.intent.action.MAIN";
        Intent respondIntent = new Intent(this, this.getClass());
        respondIntent.setAction(action);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, respondIntent);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.space_launcher_icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        sendBroadcast(shortcut);
    }

    /**
     * Looks up the app label, then counts rows with that title in the launcher favorites provider,
     * choosing the provider URI by SDK level below or from 8. It returns false when the query
     * yields no cursor.
     */
    private boolean hasShortcut(Context context) {
        boolean result = false;
        String title = null;
        try {
            final PackageManager pm = context.getPackageManager();
            title = pm.getApplicationLabel(pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {
        }

        final String AUTHORITY;
        if (Build.VERSION.SDK_INT < 8) {
            AUTHORITY = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            AUTHORITY = "content://com.android.launcher2.settings/favorites?notify=true";
        }
        Uri CONTENT_URI = Uri.parse(AUTHORITY);

        Cursor cursor = context.getContentResolver().query(
                CONTENT_URI, null, "title=?",
                new String[] {
                    title
                }, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Non-positive speeds print as "0 Byte/s"; other values are formatted by Utils and given a
     * "/s" suffix.
     */
    private String getSpeedString(Context context, long bytesPerSec) {
        String s;
        if (bytesPerSec > 0) {
            String size = Utils.getFileSizeString(context, bytesPerSec);
            s = size + "/s";
        } else {
            s = "0 Byte/s";
        }
        return s;
    }

    /**
     * The speed must strictly exceed the threshold. For reads, class 2 needs over 5 MiB/s, class 3
     * over 20 MiB/s and class 4 over 6 MiB/s. For writes the limits are 2.5, 5 and 4 MiB/s. Any
     * other class or readOrWrite value fails.
     */
    private boolean checkSpeed(long speed, int sdClass, int readOrWrite) {
        boolean ok = true;
        if (readOrWrite == 0) {//0:Read
            switch (sdClass) {
                case 2:
                    if (speed <= SPEED_5M) {
                        ok = false;
                    }
                    break;
                case 3:
                    if (speed <= SPEED_20M) {
                        ok = false;
                    }
                    break;
                case 4:
                    if (speed <= SPEED_6M) {
                        ok = false;
                    }
                    break;
                default:
                    ok = false;
                    break;
            }
        } else if (readOrWrite == 1) {//1:write
            switch (sdClass) {
                case 2:
                    if (speed <= SPEED_2560K) {
                        ok = false;
                    }
                    break;
                case 3:
                    if (speed <= SPEED_5M) {
                        ok = false;
                    }
                    break;
                case 4:
                    if (speed <= SPEED_4M) {
                        ok = false;
                    }
                    break;
                default:
                    ok = false;
                    break;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Returns key="value" plus a newline for the report and logs the same text without the
     * newline. An empty key returns null.
     */
    private String buildResultString(String key, String value) {
        String s;
        if (TextUtils.isEmpty(key)) {
            s = null;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(key).append("=\"").append(value).append("\"");
            sendLog(sb.toString());

            sb.append("\n");
            s = sb.toString();
        }
        return s;
    }

    /**
     * Called on the UI thread with "PASS" or "Fail". It returns false if mProp is null or an
     * IOException occurs, and true once all nine lines are written.
     */
    private boolean saveTestResult(String result) {
        if (mProp == null) {
            return false;
        }
        // The second argument is true here and in every other SpaceFile created in this class.
        SpaceFile file = new SpaceFile(RESULT_FILE, true);
        if (file.exists()) {
            file.delete();
        }
        SpaceOutputStream out = null;
        try {
            out = new SpaceOutputStream(file);
            PrintWriter writer = new PrintWriter(out, true);
            writer.print(buildResultString(KEY_NAME, (String)mProp.get(KEY_NAME)));
            writer.print(buildResultString(KEY_VERSION, (String)mProp.get(KEY_VERSION)));
            writer.print(buildResultString(KEY_OS_VERSION, (String)mProp.get(KEY_OS_VERSION)));
            writer.print(buildResultString(KEY_ID, (String)mProp.get(KEY_ID)));
            writer.print(buildResultString(KEY_CAPACITY, (String)mProp.get(KEY_CAPACITY)));
            writer.print(buildResultString(KEY_CLASS, (String)mProp.get(KEY_CLASS)));
            writer.print(buildResultString(KEY_READ_SPEED, (String)mProp.get(KEY_READ_SPEED)));
            writer.print(buildResultString(KEY_WRITE_SPEED, (String)mProp.get(KEY_WRITE_SPEED)));
            writer.print(buildResultString(KEY_RESULT, result));
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Asks the device to switch to fast charging, then polls the current every 500 ms for up to 10
     * s and posts each reading so the label updates. Polling stops early once a reading exceeds
     * 900 mA. A final, fresh reading of at least 900 mA decides the result.
     */
    Runnable charge = new Runnable() {

        @Override
        public void run() {
            boolean ret = mDevice.switchToFastCharge();
            sendLog("Switch to fast charge mode. " + (ret ? "Success" : "Fail."));
            long t1 = SystemClock.elapsedRealtime() + 10 * 1000;
            while (t1 > SystemClock.elapsedRealtime()) {
                int current = readCurrentNow();
                sendData(FULL_TEST, current, 0);
                if (current > FAST_CHARGE_CURRENT) {
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            int current = readCurrentNow();
            sendLog("Current now: " + current + " mA.");
            sendResult(FAST_CHARGE_TEST, (current >= FAST_CHARGE_CURRENT));
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may update views. It also chains the tests: write result, then read, then save, then
     * optional charge test.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 102:
                    // Newest log line goes on top.
                    mLog.setText(((String)msg.obj) + "\n" + mLog.getText());
                    break;
                case 107:
                    // A passing write starts the read test with the same size and block size; a
                    // failed write ends the run and saves a "Fail" report.
                    if (msg.arg1 == WRITE_TEST) {
                        if (msg.arg2 == 1) {
                            new Thread(new ReadRunnable(TEST_SIZE, mClustSize), "Read Test")
                                    .start();
                        } else if (msg.arg2 == 0) {
                            mTesting = false;
                            saveTestResult("Fail");
                            updateUI("Write Test Fail");
                        }
                    } else if (msg.arg1 == READ_TEST) {
                        // The "PASS" report is saved before the optional charge test, so a later
                        // charge failure does not change the file.
                        if (msg.arg2 == 1) {
                            sendLog("Saving test result to device");
                            saveTestResult("PASS");
                            // On one manufacturer's devices, when the sysfs file exists and reads
                            // between 1 and 2999 mA, the charge thread starts. The break leaves
                            // mTesting set until the FAST_CHARGE_TEST result arrives.
                            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                                File currentFile = new File(CURRENT_NOW);
                                if (currentFile.exists()) {
                                    int current = readCurrentNow();
                                    if (current > 0 && current < 3000) {
                                        new Thread(charge, "Charge").start();
                                        break;
                                    }
                                }
                            }

                            mTesting = false;
                            updateUI("PASS");
                        } else if (msg.arg2 == 0) {
                            mTesting = false;
                            saveTestResult("Fail");
                            updateUI("Read Test Fail");
                        }
                    } else if (msg.arg1 == FAST_CHARGE_TEST) {
                        // Refreshes the label with a new reading before showing the charge test
                        // outcome.
                        updateCurrent(readCurrentNow());
                        if (msg.arg2 == 1) {
                            mTesting = false;
                            updateUI("PASS");
                        } else if (msg.arg2 == 0) {
                            mTesting = false;
                            updateUI("Fast Charge Test Fail");
                        }
                    }
                    break;
                case FULL_TEST:
                    updateCurrent(msg.arg1);
                    break;
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String aciton = intent.getAction();
            // On a mount the current is refreshed and a test starts automatically. An attach alone
            // only refreshes the current label.
            if ("com.fenvotec.space.android.action.filesystem_mounted".equals(aciton)
                    || "com.fenvotec.space.android.action.SS_ATTACHED".equals(aciton)) {
                updateCurrent(readCurrentNow());
                if ("com.fenvotec.space.android.action.filesystem_mounted".equals(aciton)) {
                    updateUI("Ready for Test");
                    startTest();
                }
            } else if ("com.fenvotec.space.android.action.filesystem_unmounted".equals(aciton)
                    || "android.hardware.usb.action.USB_ACCESSORY_DETACHED".equals(aciton)) {
                // updateUI also disables Start here, because the filesystem is no longer mounted.
                updateUI("No device attached.");
            }
        }
    };

    /**
     * Marks a test as running, rebuilds the device properties with "unknown" or default fallbacks
     * for empty values, and starts the write thread. The read speed, write speed and result are
     * filled in later by the runnables and saveTestResult.
     */
    private void startTest() {
        mTesting = true;
        mStart.setEnabled(false);
        if (mProp != null) {
            mProp = new Properties();
        }
        mProp.clear();
        String version = mDevice.getFirmwareVersion();
        sendLog("FW version: " + version);
        sendLog("Cluster size: "
                + Utils.getFileSizeString(this, mDevice.getFsInfo().mClusterSize));

        if (TextUtils.isEmpty(version)) {
            mProp.put(KEY_VERSION, "unknown");
        } else {
            mProp.put(KEY_VERSION, version);
        }
        String name = mDevice.getDeviceName();
        if (TextUtils.isEmpty(name)) {
            mProp.put(KEY_NAME, "Space Station");
        } else {
            mProp.put(KEY_NAME, name);
        }

        // Example: code 4 is stored as "Class 10" and later checked against the 6 MiB/s read and 4
        // MiB/s write thresholds.
        mDeviceClass = mDevice.getDeviceClass();
        if (mDeviceClass == 2) {
            mProp.put(KEY_CLASS, "Class 4");
        } else if (mDeviceClass == 4) {
            mProp.put(KEY_CLASS, "Class 10");
        } else if (mDeviceClass == 3) {
            mProp.put(KEY_CLASS, "Class 6");
        } else {
            // An unrecognized class is tested against the class 2 thresholds but reported as
            // "unknown".
            mDeviceClass = 2;
            mProp.put(KEY_CLASS, "unknown");
        }

        String id = mDevice.getDeviceId();
        if (TextUtils.isEmpty(id)) {
            mProp.put(KEY_ID, "unknown");
        } else {
            mProp.put(KEY_ID, id);
        }

        mProp.put(KEY_OS_VERSION, Build.VERSION.RELEASE);
        mProp.put(KEY_CAPACITY, Utils.getFileSizeString(this, mDevice.getTotalSpace()));

        sendLog("Start to Test.");
        updateUI("Testing...");
        // The write result comes back through sendResult, and the handler then starts the read
        // test.
        new Thread(new WriteRunnable(TEST_SIZE, mClustSize)).start();
    }

    /**
     * Makes up to two attempts. Each attempt writes a new "<millis>.test" file in the filesystem
     * root and times it. The passing file is left in place for ReadRunnable to find by its length.
     */
    class WriteRunnable implements Runnable {

        private long mTestSize = 0;
        private int mTestUnit = 0;

        public WriteRunnable(long testSize, int unit) {
            mTestSize = testSize;
            mTestUnit = unit;

        }

        @Override
        public void run() {
            int retry = 2;
            boolean result = true;
            while (retry > 0) {
                retry--;
                // A zero or negative size or block size fails at once, with no retry.
                if (mTestSize <= 0 || mTestUnit <= 0) {
                    sendLog("Write test fail.");
                    sendResult(WRITE_TEST, false);
                    return;
                }

                SpaceFile file = new SpaceFile("/" + System.currentTimeMillis() + ".test", true);
                if (file.exists()) {
                    file.delete();
                }
                long t1 = SystemClock.elapsedRealtime();
                long t2 = t1;
                long cost = 0;
                SpaceOutputStream out = null;

                try {
                    // A new byte array is zero-filled, so the test file contains only zero bytes.
                    byte[] buffer = new byte[mTestUnit];
                    out = new SpaceOutputStream(file);
                    long testSize = mTestSize;
                    while (testSize > 0) {
                        out.write(buffer);
                        testSize -= buffer.length;
                    }
                    out.flush();
                    out.close();
                    out = null;

                    // A length that does not match the requested size counts as a failed attempt
                    // even when no exception was thrown.
                    if (file.length() != mTestSize) {
                        result = false;
                    }
                    t2 = SystemClock.elapsedRealtime();
                } catch (Exception e) {
                    SpaceLog.e(TAG, "" + e.toString());
                    result = false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // Speed is bytes × 1000 / ms. Example: 20,971,520 bytes in 4000 ms gives 5,242,880
                // B/s, which passes class 2 (over 2,621,440) but fails class 3, whose limit is
                // exactly 5,242,880. After an exception, t2 still equals t1, but result is false,
                // so no speed is computed.
                cost = (t2 - t1);
                if (result) {
                    long speed = (mTestSize * 1000) / cost;
                    String speedStr = getSpeedString(FactoryTestActivity.this,
                            (mTestSize * 1000) / cost);
                    sendLog("Write " + Utils.getFileSizeString(FactoryTestActivity.this, mTestSize)
                            + " in " + cost + " ms.");
                    sendLog("Write test block size: "
                            + Utils.getFileSizeString(FactoryTestActivity.this, mTestUnit) + " "
                            + speedStr);

                    result = checkSpeed(speed, mDeviceClass, 1);

                    // Stored even when the speed check fails, so a second attempt overwrites the
                    // first attempt's value.
                    mProp.put(KEY_WRITE_SPEED, speedStr);
                }

                // The first failure resets result and tries again; a second failure breaks out to
                // the final sendResult with false.
                if (!result) {
                    if (retry > 0) {
                        sendLog("Write test again.");
                        result = true;
                        continue;
                    } else {
                        sendLog("Write test fail.");
                        break;
                    }
                }
                sendResult(WRITE_TEST, result);
                return;
            }

            sendResult(WRITE_TEST, result);
        }
    }

    /**
     * Finds a ".test" file of exactly the test size in the root, reads it back in blocks, and
     * times the read. The file is deleted only after the read passes. It also makes up to two
     * attempts.
     */
    class ReadRunnable implements Runnable {

        private long mTestSize = 0;
        private int mTestUnit = 0;

        public ReadRunnable(long testSize, int unit) {
            mTestSize = testSize;
            mTestUnit = unit;
        }

        @Override
        public void run() {
            int retry = 2;
            boolean result = true;
            while (retry > 0) {
                retry--;
                if (mTestSize <= 0 || mTestUnit <= 0) {
                    sendLog("Read test fail.");
                    sendResult(READ_TEST, false);
                    return;
                }

                // Stops at the first ".test" file of the right length. If none match, file ends as
                // the last ".test" name seen and is rejected by the length check below.
                String[] files = new SpaceFile("/", true).list();
                SpaceFile file = null;
                for (String name : files) {
                    if (name.endsWith(".test")) {
                        file = new SpaceFile("/", name, true);
                        if (file.length() == mTestSize) {
                            break;
                        }
                    }
                }

                if (file != null && file.exists() && file.length() == mTestSize) {
                    long t1 = SystemClock.elapsedRealtime();
                    long t2 = t1;
                    long cost = 0;
                    SpaceInputStream in = null;
                    try {
                        byte[] buf = new byte[mTestUnit];
                        in = new SpaceInputStream(file);
                        long testSize = mTestSize;
                        // Subtracts each read's byte count until the full test size has been
                        // consumed.
                        while (testSize > 0) {
                            testSize -= in.read(buf);
                        }
                        in.close();
                        in = null;
                        if (file.length() != mTestSize) {
                            result = false;
                        }
                        t2 = SystemClock.elapsedRealtime();
                    } catch (Exception e) {
                        SpaceLog.e(TAG, "" + e.toString());
                        result = false;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    cost = (t2 - t1);

                    if (result) {
                        // Example: 20,971,520 bytes read in 3000 ms gives 6,990,506 B/s, which
                        // passes class 4 (over 6 MiB/s) but fails class 3 (over 20 MiB/s).
                        long speed = (mTestSize * 1000) / cost;
                        String speedStr = getSpeedString(FactoryTestActivity.this,
                                (mTestSize * 1000) / cost);
                        sendLog("Read " + Utils.getFileSizeString(FactoryTestActivity.this,
                                mTestSize) + " in " + cost + " ms.");
                        sendLog("Read test block size: "
                                + Utils.getFileSizeString(FactoryTestActivity.this, mTestUnit) + " "
                                + speedStr);

                        // Stored before the check, so a failed attempt's speed is still recorded
                        // until a retry replaces it.
                        mProp.put(KEY_READ_SPEED, speedStr);

                        result = checkSpeed(speed, mDeviceClass, 0);
                    }

                    if (!result) {
                        if (retry > 0) {
                            sendLog("Read test again");
                            result = true;
                            continue;
                        } else {
                            sendLog("Read test fail.");
                            break;
                        }
                    }
                    // The test file is removed only on a passing read; after a failed read it
                    // stays on the device.
                    if (file != null) {
                        file.delete();
                    }
                    sendResult(READ_TEST, result);
                    return;
                } else {
                    // Having no matching file ends the read test at once without a retry.
                    sendLog("Write test fail. write file not exist.");
                    sendResult(READ_TEST, false);
                    return;
                }
            }

            sendResult(READ_TEST, result);
        }
    }
}
