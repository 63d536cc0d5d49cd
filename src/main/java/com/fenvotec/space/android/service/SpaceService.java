/*
 * Keeps the shared Device connected to a USB accessory while the service lives, driven by
 * broadcasts. It opens the accessory when created, and again on an attach action or a granted
 * permission, but only if Device is not already connected; it closes it on either detach action.
 * Each successful open takes a sleep lock and posts message 1 to mHandler. One second later the
 * handler mounts the filesystem, handles a mount failure or checks storage, and then releases that
 * lock. Losing power starts a background battery query when a matching accessory is still listed.
 */
package com.fenvotec.space.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

public class SpaceService extends Service {
    public static final String TAG = SpaceService.class.getSimpleName();

    private Device mDevice;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        SpaceLog.v(TAG, "onCreate");
        // One receiver handles the custom permission, attach and detach actions, the system
        // accessory-detach action and power disconnection.
        IntentFilter filter = new IntentFilter("com.fenvotec.space.android.action.SS_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction("com.fenvotec.space.android.action.SS_ATTACHED");
        filter.addAction("com.fenvotec.space.android.action.SS_DEATTACHED");
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver the
        // custom actions to it, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbReceiver, filter);
        }
        
        mDevice = Device.getInstance();
        
        // Tries to connect at start with a null accessory, before any attach broadcast; the
        // receiver retries later on attach or on a permission grant.
        openAccessory(null);
    }
    
    @Override
    public void onDestroy() {
        SpaceLog.v(TAG, "onDestroy");
        super.onDestroy();
        
        unregisterReceiver(mUsbReceiver);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SpaceLog.v(TAG, "onStartCommand " + (intent != null ? intent.getAction() : ""));
        super.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system restart the service after it is killed, possibly with a
        // null intent, which the log line above allows for.
        return START_STICKY;
    }
    
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null when the intent carries no accessory extra, such as on power disconnection.
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            SpaceLog.v(TAG, "onReceive " + action + " " + accessory);
            if ( "com.fenvotec.space.android.action.SS_PERMISSION".equals(action)) {
                synchronized (this) {
                    // Tells the rest of the app that the permission request is over, with the
                    // asked flag false, whether or not permission was granted.
                    Intent mLaunchItent = new Intent("com.fenvotec.space.android.action.accessory_permission");
                    mLaunchItent.putExtra("com.fenvotec.space.android.action.accessory_permission_asked", false);
                    SpaceService.this.sendBroadcast( mLaunchItent );
                    
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Opens only when not connected, so a repeated grant or attach does not
                        // open twice.
                        if( !mDevice.isConnected() ){
                            openAccessory(accessory);
                        }
                    } else {
                        SpaceLog.w(TAG, "Permission denied for accessory " + accessory);
                    }
                }
            } else if ("com.fenvotec.space.android.action.SS_ATTACHED".equals(action)) {
                if( !mDevice.isConnected() ){
                    openAccessory(accessory);
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action) 
                    || "com.fenvotec.space.android.action.SS_DEATTACHED".equals(action)) {
                // Both the system and the custom detach actions close the accessory, and only when
                // connected.
                if( mDevice.isConnected() ){
                    closeAccessory();
                }
            }else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                // Looks for the first attached accessory that Device recognises; the battery query
                // runs only if one is still listed after power is lost.
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                if( usbManager != null ){
                    UsbAccessory[] accessories = usbManager.getAccessoryList();
                    UsbAccessory mLastAccessory = null;
                    if (accessories != null) {
                        for (UsbAccessory acccessory : accessories) {
                            if (Device.isFenvotecAccessory(acccessory)) {
                                mLastAccessory = acccessory;
                                break;
                            }
                        }
                    } 
                    
                    if( mLastAccessory != null ){
                        SpaceLog.w(TAG, "accessory is disconnect.");
                        // Query the battery level off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mDevice.getBatteryLevel();
                            }
                        }).start();
                    }
                }
            }
        }
    };

    private boolean openAccessory(UsbAccessory accessory) {
        SpaceLog.i(TAG, "openAccessory");
        boolean result = true;
        // A negative descriptor means the open failed and nothing else is done; otherwise Device
        // is initialised with it.
        int fd = mDevice.openAccessory(accessory);
        if( fd < 0 ){
            result = false;
        }else{
            mDevice.init(fd);
            
            // The lock is released by mHandler when message 1 runs one second later, so it covers
            // the mount and storage checks.
            mDevice.acquireSleepLock(TAG, 1);
            mHandler.sendEmptyMessageDelayed( 1, 1000 );
        }
        
        return result;
    }
        
    private void closeAccessory() {
        SpaceLog.i(TAG, "closeAccessory");
        // The filesystem is unmounted while the accessory is still open; then the accessory is
        // closed, Device is deinitialised, and finally other components are told the filesystem is
        // gone.
        mDevice.unmountFS();
        mDevice.closeAccessory();
        mDevice.deinit();
        
        sendBroadcast(new Intent("com.fenvotec.space.android.action.filesystem_unmounted"));
    }

    /**
     * Created without a Looper argument during service construction, so its messages run on the
     * main thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if( mDevice != null ){
                    if( mDevice.isConnected() ){
                        // On mount failure a passcode only leads to a log entry; otherwise the
                        // alert activity is launched with code 101. After a successful mount,
                        // isStorageLow is called only when isStorageFull returns false.
                        if( !mDevice.mountFS() ){
                            if( mDevice.isPasscodeOn() ){
                                SpaceLog.i(TAG, "Passcoce on.");
                            }else{
                                Utils.launchAlertActivity( SpaceService.this, 101);
                            }
                        }else if( !mDevice.isStorageFull(true) ){
                            mDevice.isStorageLow(104857600L, true);
                        }
                    }
                    
                    // Released whether or not the device is still connected, balancing the acquire
                    // in openAccessory.
                    mDevice.releaseSleepLock(TAG, 1);
                }
            }
        }
    };
}
