/*
 * Wraps a native USB-accessory driver. It finds and opens a matching accessory through UsbManager,
 * hands the file descriptor to native code through init, and then exposes filesystem, passcode,
 * firmware-update, BLE and power calls. Most of those calls return a failure value unless
 * bConnected is set, and filesystem calls also depend on bMount, which mountFS sets and unmountFS,
 * formatFS and sleep clear. A sleep-lock registry controls an ALARM_ALERT alarm sent to
 * SpaceReceiver: while any lock bit is set the alarm is cancelled, and when the last lock is
 * released it is re-armed from the sleep-time setting. Connection and mount state are guarded by
 * the object monitor and lock state by mLock, and code needing both takes the object monitor
 * first.
 */
package com.fenvotec.space.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenvotec.space.android.fs.FsInfo;
import com.fenvotec.space.android.receiver.SpaceReceiver;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.util.HashMap;
import java.util.Set;

public class Device {

    /**
     * Shared instance; it is replaced by any constructor call with a non-null context, or created
     * without a context by getInstance when none exists yet.
     */
    private static Device instance = null;
    private final static String TAG = Device.class.getSimpleName();

    private boolean bConnected = false;
    private boolean bMount = false;

    /**
     * Descriptor obtained from UsbManager.openAccessory; it is kept so the raw fd handed out stays
     * open, and it is closed before a new one is opened or in closeAccessory.
     */
    private ParcelFileDescriptor mFileDescriptor;
    /**
     * Set once a permission request has been sent and cleared when permission is found, so
     * repeated openAccessory calls without permission send no further requests.
     */
    private boolean mPermissionRequestPending;
    private Context mContext;

    /**
     * Bitmask of NORMAL_SLEEP_LOCK and ACTIVITY_SLEEP_LOCK, where zero means nothing forbids
     * sleep; read and written only under mLock.
     */
    private int mSleepLock = 0;
    private final Object mLock = new Object();
    /**
     * Counted locks keyed by tag; an entry is removed once its count drops to zero, so the map is
     * non-empty only while some tag still holds a lock.
     */
    private final HashMap<String, SleepLock> mSleepLocks = new HashMap<String, SleepLock>();

    /**
     * Only the low 16 bits of a level select the lock type, so a level of 0x10001 is treated as
     * NORMAL_SLEEP_LOCK.
     */
    public static final int SLEEP_LOCK_LEVEL_MASK = 0xffff;
    public static final int NORMAL_SLEEP_LOCK = 0x1;
    public static final int ACTIVITY_SLEEP_LOCK = 0x2;

    /**
     * With a non-null context the new object replaces the shared instance and setJNIEnv is called;
     * with null, neither happens.
     */
    public Device(Context context) {
        mContext = context;

        if (mContext != null) {
            instance = this;

            setJNIEnv();
        }
    }

    /**
     * Double-checked creation; a Device made here has no context, so openAccessory returns -1 and
     * broadcasts, alerts and sleep alarms are skipped.
     */
    public static Device getInstance() {
        if (instance == null) {
            synchronized (Device.class) {
                if (instance == null) {
                    instance = new Device(null);
                }
            }
        }
        return instance;
    }

    public boolean isConnected() {
        return bConnected;
    }

    // accessory control methods

    public boolean init(int fd) {
        // Native init runs only when not yet connected, so a repeated call with another fd keeps
        // the existing connection and returns true. Any connected result drops every sleep lock
        // and cancels the sleep alarm, giving each connection a fresh lock state.
        synchronized (this) {
            if (!bConnected) {
                bConnected = initAccessoryFd(fd);
            }

            if (bConnected) {
                releaseAllSleepLock();
            }

            return bConnected;
        }
    }

    public boolean deinit() {
        synchronized (this) {
            // The connection flag and all sleep locks are cleared whatever the native call
            // returns, and the method always returns true.
            deinitAccessoryFd();

            bConnected = false;

            releaseAllSleepLock();

            return true;
        }
    }

    /**
     * Matches manufacturer and model case-insensitively; a null accessory or a null field gives
     * false, since equalsIgnoreCase on a literal returns false for null.
     */
    public static boolean isFenvotecAccessory(UsbAccessory accessory) {
        boolean bFenvotec = false;
        if (accessory != null) {
            String manulfacturer = accessory.getManufacturer();
            String model = accessory.getModel();
            SpaceLog.d(TAG, "manulfacturer:" + manulfacturer + " model:" + model + " Serial:" + accessory.getSerial());
            if ("fenvotec".equalsIgnoreCase(manulfacturer) && "spacestation".equalsIgnoreCase(model)) {
                bFenvotec = true;
            }
        }
        return bFenvotec;
    }

    public int openAccessory(UsbAccessory accessory) {
        if (mContext == null) {
            return -1;
        }

        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return -1;
        }

        // The loop body runs at most once: with no accessory passed in, it takes the first
        // attached accessory that passes the manufacturer and model check, or leaves acc null.
        UsbAccessory acc = accessory;
        try {
            while (acc == null) {
                UsbAccessory[] accessories = usbManager.getAccessoryList();
                if (accessories == null) {
                    break;
                }

                for (UsbAccessory candidate : accessories) {
                    if (isFenvotecAccessory(candidate)) {
                        acc = candidate;
                        break;
                    }
                }

                break;
            }

            if (acc != null) {
                // With permission, the earlier descriptor is closed before reopening and the raw
                // fd is returned; a null descriptor from UsbManager falls through to -1.
                if (usbManager.hasPermission(acc)) {
                    mPermissionRequestPending = false;

                    if (mFileDescriptor != null) {
                        mFileDescriptor.close();
                    }

                    SpaceLog.i(TAG, "openAccessory " + acc);
                    mFileDescriptor = usbManager.openAccessory(acc);
                    if (mFileDescriptor != null) {
                        return mFileDescriptor.getFd();
                    } else {
                        SpaceLog.e(TAG, "openAccessory fail.");
                    }
                } else {
                    SpaceLog.i(TAG, "No permission for " + acc);

                    // Without permission, one broadcast announces the request and UsbManager is
                    // asked once, with the result delivered as a broadcast to the action in the
                    // PendingIntent; this call still returns -1.
                    if (!mPermissionRequestPending) {
                        Intent mLaunchItent = new Intent("com.fenvotec.space.android.action.accessory_permission");
                        mLaunchItent.putExtra("com.fenvotec.space.android.action.accessory_permission_asked", true);
                        mContext.sendBroadcast(mLaunchItent);

                        PendingIntent intent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.fenvotec.space.android.action.SS_PERMISSION"), 0);
                        usbManager.requestPermission(acc, intent);

                        mPermissionRequestPending = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from closing the old descriptor, drops the descriptor
            // reference and the method returns -1.
            mFileDescriptor = null;
            SpaceLog.e(TAG, "openAccessory fail", e);
        }

        return -1;
    }

    public boolean closeAccessory() {
        // The finally block nulls the descriptor on every path, so the next openAccessory always
        // opens afresh; true only when an existing descriptor closed without error.
        try {
            SpaceLog.i(TAG, "closeAccessory");
            if (mFileDescriptor == null) {
                return false;
            }

            mFileDescriptor.close();
            return true;
        } catch (Exception e) {
            SpaceLog.e(TAG, "closeAccessory fail", e);
        } finally {
            mFileDescriptor = null;
        }
        return false;
    }

    public int eventNotify(int event) {
        SpaceLog.i(TAG, "eventNotify " + event);

        // Event 1 only broadcasts the detached action and returns 0; any other event value retries
        // openAccessory with auto-discovery and returns its fd or -1.
        if (event == 1) { /* deattached */
            if (mContext != null) {
                mContext.sendBroadcast(new Intent("com.fenvotec.space.android.action.SS_DEATTACHED"));
            }
        } else {
            return openAccessory(null);
        }

        return 0;
    }

    // filesystem control methods
    public boolean isFSmounted() {
        return bMount;
    }

    public boolean mountFS() {
        synchronized (this) {
            // A native mount result of 0 means success. The mounted broadcast is sent on every
            // call that finds the filesystem mounted, including repeat calls.
            if (!bMount) {
                SpaceLog.i(TAG, "mountFS");
                bMount = (0 == mountimpl());
            }

            if (bMount && mContext != null) {
                mContext.sendBroadcast(new Intent("com.fenvotec.space.android.action.filesystem_mounted"));
            }
            return bMount;
        }
    }

    public void unmountFS() {
        synchronized (this) {
            // The flag is cleared whatever unmountimpl returns.
            unmountimpl();
            bMount = false;
        }
    }

    public boolean formatFS() {
        synchronized (this) {
            // Formatting needs a connection but not a mount; success leaves the filesystem
            // unmounted, so mountFS must run again before space queries return non-zero values.
            if (bConnected) {
                if (0 == formatimpl()) {
                    SpaceLog.i(TAG, "formatFS success.");
                    bMount = false;
                    return true;
                }

                SpaceLog.e(TAG, "formatFS fail.");
            }

            return false;
        }
    }

    public long getTotalSpace() {
        synchronized (this) {
            // Returns 0 instead of calling native code while unmounted.
            if (!bMount) {
                SpaceLog.e(TAG, "getTotalSpace fail. filesystem not mounted yet.");
                return 0;
            }

            return getTotal();
        }
    }

    public long getFreeSpace() {
        synchronized (this) {
            if (!bMount) {
                return 0;
            }

            FsInfo info = getFsInfoImpl();
            // The cast makes the multiplication run in long arithmetic, so 4096-byte clusters
            // times 1,000,000 free clusters gives 4,096,000,000 without wrapping past the int
            // range.
            return (long) info.mClusterSize * info.mFreeCluster; // bytes
        }
    }

    public FsInfo getFsInfo() {
        synchronized (this) {
            // A null result here means not mounted, so callers must check it before reading
            // fields.
            if (!bMount) {
                return null;
            }

            return getFsInfoImpl();
        }
    }

    public boolean isStorageLow(long warning_bytes, boolean showAlert) {
        boolean ret = false;
        // A non-positive threshold never reports low. Because getFreeSpace returns 0 when
        // unmounted, any positive threshold reports low while unmounted. Example: 500,000 free
        // bytes against a 1,048,576 threshold gives true.
        if (warning_bytes <= 0) {
            return ret;
        }

        if (getFreeSpace() < warning_bytes) {
            ret = true;
        }

        if (ret && showAlert) {
            Utils.launchAlertActivity(mContext, 102);
        }

        return ret;
    }

    public boolean isStorageFull(boolean showAlert) {
        // Passes showAlert as false so the low-storage alert is suppressed and only the
        // full-storage alert can appear; the threshold is 1,048,576 bytes.
        boolean ret = isStorageLow(1024 * 1024, false); // 1MB threshold
        if (ret && showAlert) {
            Utils.launchAlertActivity(mContext, 106);
        }
        return ret;
    }

    // device control and status interface

    public int getBatteryLevel() {
        // Returns 0 when disconnected, unlike most status calls here, which return -1 or null.
        return bConnected ? getBatteryLevelImpl() : 0;
    }

    public int getFirmwareState() {
        return bConnected ? getFirmwareStateImpl() : -1;
    }

    public String getFirmwareVersion() {
        return bConnected ? getFirmwareVersionImpl() : null;
    }

    public String getHardwareVersion() {
        return bConnected ? getHardwareVersionImpl() : null;
    }

    public String getDeviceId() {
        // Falls back to the fixed default id when disconnected or when native code gives null or
        // an empty string, so this never returns null.
        String id = null;
        if (bConnected) {
            id = getDeviceIdImpl();
        }
        if (TextUtils.isEmpty(id)) {
            id = "defaultDeviceId";
        }
        return id;
    }

    public String getDeviceName() {
        // Trailing whitespace is stripped, so "Box  " becomes "Box" while leading and inner spaces
        // stay; disconnected gives null.
        return bConnected ? getDeviceNameImpl().replaceAll("\\s+$", "") : null;
    }

    public int getDeviceClass() {
        return bConnected ? getDeviceClassImpl() : -1;
    }

    public int restart() {
        return bConnected ? restartImpl() : -1;
    }

    public int reset() {
        return bConnected ? resetImpl() : -1;
    }

    public int resetPasscode() {
        return bConnected ? resetPasscodeImpl() : -1;
    }

    public int verifyPasscode(byte[] passcode) {
        // The passcode length is taken from the array itself, so the whole array is sent.
        return (bConnected && passcode != null) ? verifyPasscodeImpl(passcode, passcode.length) : -1;
    }

    public int setPasscode(byte[] oldPasscode, byte[] newPasscode) {
        if (!bConnected || newPasscode == null) {
            return -1;
        }

        // A null old passcode is passed to native code as null with length 0.
        return (oldPasscode != null) ? setPasscodeImpl(oldPasscode, oldPasscode.length, newPasscode, newPasscode.length) : setPasscodeImpl(null, 0, newPasscode, newPasscode.length);
    }

    public int disablePasscode() {
        return bConnected ? disablePasscodeProtectImpl() : -1;
    }

    public String findBackPasscode(String email) {
        return (bConnected && !TextUtils.isEmpty(email)) ? findBackPasscodeImpl(email, email.length()) : null;
    }

    public String getEmail() {
        return bConnected ? getEmailImpl() : null;
    }

    public int setEmail(String email) {
        return (bConnected && !TextUtils.isEmpty(email)) ? setEmailImpl(email) : -1;
    }

    public int getAvailableOTASlot() {
        return bConnected ? getAvailableOTASlotImpl() : -1;
    }

    public int sendOTAPackage(byte[] buf) {
        return (bConnected && buf != null) ? sendOTAPackageImpl(buf) : -1;
    }

    public int sendOTAPackageDone() {
        return bConnected ? sendOTAPackageDoneImpl() : -1;
    }

    public int getConnectionFlag() {
        if (!bConnected) {
            return -1;
        }

        byte[] identifer = Utils.buildIdentifier();
        // A null identifier from Utils is passed on with length 0.
        return getConnectionInfoImpl(identifer, (identifer != null) ? identifer.length : 0);
    }

    public int clearConnectionFlag() {
        if (!bConnected) {
            return -1;
        }

        byte[] identifier = Utils.buildIdentifier();
        // Passes false as the first native argument together with an identifier built the same way
        // as in getConnectionFlag.
        return setConnectionInfoImpl(false, identifier, (identifier != null) ? identifier.length : 0);
    }

    public boolean switchToFastCharge() {
        // Boolean wrappers like this one treat a native return of 0 as success, while the is...On
        // queries below treat any positive value as on.
        return (bConnected && switchToFastChargeImpl() == 0);
    }

    public boolean enableBLE(boolean bEnabled) {
        return (bConnected && enableBLEImpl(bEnabled) == 0);
    }

    public boolean enableMarqueeLED(boolean bEnabled) {
        return (bConnected && enableMarqueeLEDImpl(bEnabled) == 0);
    }

    public boolean isPasscodeOn() {
        return (bConnected && isPasscodeOnImpl() > 0);
    }

    public boolean isBLEOn() {
        return (bConnected && isBLEOnImpl() > 0);
    }

    public boolean isMarqueeLEDOn() {
        return (bConnected && isMarqueeLEDOnImpl() > 0);
    }

    public String getBLEAddress() {
        return bConnected ? getBLEAddressImpl() : null;
    }

    public String getBLEFWVersion() {
        return bConnected ? getBLEFWVersionImpl() : null;
    }

    public boolean startBleUpgrade(int total, int type) {
        // Each BLE upgrade step reports true only when connected and the native call returns 0.
        if (bConnected && startBleUpgradeImpl(total, type) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean finishBleUpgrade() {
        if (bConnected && finishBleUpgradeImpl() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean sendBleUpgradePackage(int offset, byte[] data, int len) {
        if (bConnected && sendBleUpgradePackageImpl(offset, data, len) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean verifyBleUpgrade() {
        if (bConnected && verifyBleUpgradeImpl() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public int readTestFlag() {
        return bConnected ? readTestFlagImpl() : -1;
    }

    public int test1(int arg1, String arg2) {
        return bConnected ? test1Impl(arg1, arg2) : -1;
    }

    /**
     * Returns false without touching state when disconnected. For NORMAL_SLEEP_LOCK, tags are
     * counted, so acquiring tag "a" twice gives count 2 and needs two releases.
     * ACTIVITY_SLEEP_LOCK is a single bit with no count, and other levels change nothing. In every
     * connected case a non-zero mask then cancels the sleep alarm.
     */
    public boolean acquireSleepLock(String tag, int level) {
        boolean success = true;

        do {
            if (!isConnected()) {
                success = false;
                break;
            }

            synchronized (mLock) {
                switch (level & SLEEP_LOCK_LEVEL_MASK) {
                case NORMAL_SLEEP_LOCK: {
                    // An empty or null tag throws instead of returning false, and the exception
                    // leaves the synchronized block and reaches the caller.
                    if (TextUtils.isEmpty(tag)) {
                        throw new IllegalArgumentException("Must specify a valid wake lock tag.");
                    }

                    SleepLock lock = mSleepLocks.get(tag);
                    if (lock == null) {
                        lock = new SleepLock(tag);
                        mSleepLocks.put(tag, lock);
                    }

                    if (tag.equals(lock.tag)) {
                        success = lock.acquire();
                    }

                    // Size 1 means this tag is the only entry, so the NORMAL bit is set when the
                    // map goes from empty to one entry; it is never cleared here.
                    if (mSleepLocks.size() == 1) {
                        disableSleepTimer(mContext);

                        mSleepLock |= NORMAL_SLEEP_LOCK;
                    }
                }
                    break;
                case ACTIVITY_SLEEP_LOCK: {
                    mSleepLock |= ACTIVITY_SLEEP_LOCK;
                }
                    break;
                default:
                    break;
                }

                SpaceLog.v(TAG, "acquireSleeplock mSleepLock:0x" + Integer.toHexString(mSleepLock));

                // forbidSleep cancels the pending sleep alarm, so no sleep timer runs while any
                // bit is set.
                if (mSleepLock > 0) {
                    forbidSleep();
                }
            }
        } while (false);

        return success;
    }

    /**
     * Returns false when disconnected, when a NORMAL tag has no entry, or when ACTIVITY is
     * released while not held. Trace: tag "a" is held once; releasing it makes count 0, so the
     * entry is removed and the empty map clears the NORMAL bit. If ACTIVITY is not held, the mask
     * is then 0 and the sleep alarm is re-armed. An unrecognized level changes nothing but still
     * returns true.
     */
    public boolean releaseSleepLock(String tag, int level) {
        boolean success = false;

        do {
            if (!isConnected()) {
                break;
            }

            synchronized (mLock) {
                switch (level & SLEEP_LOCK_LEVEL_MASK) {
                case NORMAL_SLEEP_LOCK: {
                    if (TextUtils.isEmpty(tag)) {
                        throw new IllegalArgumentException("Must specify a valid wake lock tag.");
                    }

                    SleepLock lock = mSleepLocks.get(tag);
                    if (lock == null) {
                        SpaceLog.w(TAG, "sleeplock with tag:" + tag + " has been released.");
                        return success;
                    }

                    if (tag.equals(lock.tag)) {
                        success = lock.release();
                    }

                    // Removing the entry at count zero keeps the map size equal to the number of
                    // tags still held.
                    if (!lock.islock()) {
                        mSleepLocks.remove(tag);
                    }

                    if (mSleepLocks.size() <= 0) {
                        mSleepLock &= ~NORMAL_SLEEP_LOCK;
                    }
                }
                    break;
                case ACTIVITY_SLEEP_LOCK: {
                    if ((mSleepLock & ACTIVITY_SLEEP_LOCK) == ACTIVITY_SLEEP_LOCK) {
                        mSleepLock &= ~ACTIVITY_SLEEP_LOCK;
                    } else {
                        // One ACTIVITY release clears the bit no matter how many ACTIVITY acquires
                        // came before.
                        return success;
                    }
                }
                    break;
                default:
                    break;
                }

                SpaceLog.v(TAG, "releaseSleeplock mSleepLock:0x" + Integer.toHexString(mSleepLock));

                // Only a release that leaves the mask at zero restarts the alarm, using the
                // current sleep-time setting.
                if (mSleepLock == 0) {
                    updateSleepTimer();
                }

                success = true;
            }
        } while (false);

        return success;
    }

    /**
     * Cancels the sleep alarm, logs every tag still held with its count, then forgets all locks;
     * the alarm stays cancelled until updateSleepTimer runs again. Both callers hold the object
     * monitor before taking mLock here, the same order sleep uses.
     */
    private boolean releaseAllSleepLock() {
        synchronized (mLock) {
            disableSleepTimer(mContext);
            if ((mSleepLock & NORMAL_SLEEP_LOCK) == NORMAL_SLEEP_LOCK) {
                Set<String> keySet = mSleepLocks.keySet();
                if (keySet != null) {
                    for (String tag : keySet) {
                        SleepLock lock = mSleepLocks.get(tag);
                        if (lock.islock()) {
                            SpaceLog.w(TAG, "TAG:" + lock.tag + "(" + lock.count + ") is holding the lock.");
                        }
                    }
                }
            }

            if ((mSleepLock & ACTIVITY_SLEEP_LOCK) == ACTIVITY_SLEEP_LOCK) {
                SpaceLog.w(TAG, "ACTIVITY_SLEEP_LOCK is on hold.");
            }

            mSleepLocks.clear();
            mSleepLock = 0;

            return true;
        }
    }

    public boolean sleep() {
        boolean success = true;

        do {
            // When disconnected, nothing happens and true is returned; when connected, sleep
            // proceeds only with a zero lock mask, otherwise false.
            if (!isConnected()) {
                break;
            }

            // Same lock order as init and deinit: this first, then mLock.
            synchronized (this) {
                synchronized (mLock) {
                    if (mSleepLock == 0) {
                        success = sleepInternal();
                    } else {
                        success = false;
                    }
                }
            }
        } while (false);

        return success;
    }

    private boolean sleepInternal() {
        SpaceLog.methodEnter();
        // unmountFS re-enters the object monitor already held by sleep, which Java's reentrant
        // monitors allow; the result is true whether or not the fast-charge switch succeeds.
        unmountFS();

        if (switchToFastCharge()) {
            SpaceLog.i(TAG, "Go to sleep.");
        }

        return true;
    }

    private boolean forbidSleep() {
        SpaceLog.methodEnter();
        disableSleepTimer(mContext);
        return true;
    }

    public void updateSleepTimer() {
        if (mContext != null) {
            // Cancelling before arming replaces any pending alarm, so the deadline always counts
            // from this call.
            disableSleepTimer(mContext);
            enableSleepTimer(mContext);
        }
    }

    private void enableSleepTimer(Context context) {
        if (context != null) {
            SpaceLog.methodEnter();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent sender_intent = new Intent("com.fenvotec.space.android.action.ALARM_ALERT");
            sender_intent.setClass(context, SpaceReceiver.class);
            // Request code 0 plus the same action and component as in disableSleepTimer make both
            // PendingIntents match, which is what lets cancel remove this alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, sender_intent, 0);

            long sleep_mins = SettingPrefHelper.getSleepTime(context);
            // Converts minutes to milliseconds on the elapsed-realtime clock, so 5 minutes gives a
            // target 300,000 ms from now. setWindow lets delivery fall anywhere in the 30,000 ms
            // after that, and the WAKEUP type wakes the device to deliver it.
            long nexttime = SystemClock.elapsedRealtime() + sleep_mins * 60 * 1000;
            SpaceLog.d(TAG, "start SleepTimer sleep_mins:" + sleep_mins);
            am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, nexttime, 30000L, sender);
        }
    }

    private void disableSleepTimer(Context context) {
        if (context != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent sender_intent = new Intent("com.fenvotec.space.android.action.ALARM_ALERT");
            sender_intent.setClass(context, SpaceReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, sender_intent, 0);
            am.cancel(sender);
        }
    }

    /**
     * Per-tag nesting counter touched only under mLock by the enclosing object; it does no locking
     * itself.
     */
    class SleepLock {
        private final String tag;
        private int count;

        public SleepLock(String tag) {
            this.tag = tag;
            count = 0;
        }

        public boolean acquire() {
            boolean success = true;

            count++;

            return success;
        }

        public boolean release() {
            boolean success = false;
            // Releasing at count zero returns false and leaves the count at 0, so it never goes
            // negative.
            if (count > 0) {
                count--;
                success = true;
            }

            return success;
        }

        public boolean islock() {
            return count > 0;
        }
    }

    // jni interface

    public static native int writeSector(byte[] buf, int offset, int length);

    public static native int readSector(byte[] buf, int offset, int length);

    private native boolean initAccessoryFd(int fd);

    private native boolean deinitAccessoryFd();

    /**
     * A return of 0 means mounted; mountFS treats any other value as failure.
     */
    private native int mountimpl();

    private native int unmountimpl();

    private native int formatimpl();

    private native long getTotal();

    private native FsInfo getFsInfoImpl();

    private static native int getBatteryLevelImpl();

    private static native int getFirmwareStateImpl();

    private static native int getConnectionInfoImpl(byte[] identifier, int size);

    private static native int setConnectionInfoImpl(boolean clear, byte[] identifier, int size);

    private static native String getDeviceIdImpl();

    private static native int getDeviceClassImpl();

    private static native String getFirmwareVersionImpl();

    private static native String getHardwareVersionImpl();

    private static native String getDeviceNameImpl();

    private static native int restartImpl();

    private static native int resetImpl();

    private static native int resetPasscodeImpl();

    private static native int verifyPasscodeImpl(byte[] passcode, int len);

    private native int setPasscodeImpl(byte[] passcode, int len, byte[] newpasscode, int newlen);

    private static native String findBackPasscodeImpl(String email, int len);

    private static native int getAvailableOTASlotImpl();

    private static native int sendOTAPackageImpl(byte[] buf);

    private static native int sendOTAPackageDoneImpl();

    private static native int isPasscodeOnImpl();

    private static native int disablePasscodeProtectImpl();

    private static native int switchToFastChargeImpl();

    private static native int enableBLEImpl(boolean bEnable);

    private static native int enableMarqueeLEDImpl(boolean bEnable);

    private static native int isBLEOnImpl();

    private static native int isMarqueeLEDOnImpl();

    private static native String getEmailImpl();

    private static native int setEmailImpl(String email);

    private native int startBleUpgradeImpl(int total, int type);

    private native int finishBleUpgradeImpl();

    private native int verifyBleUpgradeImpl();

    private native int sendBleUpgradePackageImpl(int offset, byte[] data, int len);

    private static native String getBLEAddressImpl();

    private static native String getBLEFWVersionImpl();

    private static native int setSleeplockImpl(int mSleepLock);

    private native int readTestFlagImpl();

    private native int test1Impl(int arg1, String arg2);

    /**
     * Called from the constructor only when a context is supplied.
     */
    public native void setJNIEnv();
}
