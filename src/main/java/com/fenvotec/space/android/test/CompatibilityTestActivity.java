/*
 * Provides a small test screen whose three buttons work on the device filesystem: open the
 * read/write test, request a media scan, or open the file browser. Each click is refused with a
 * log line unless the filesystem is mounted, and a firmware version other than the expected one is
 * reported without blocking the command. Between onStart and onStop the screen binds to
 * MediaScannerService and registers mOnScanListener, so scan start, progress, errors and
 * completion appear in the log. A receiver registered from onResume to onPause logs mount, unmount
 * and accessory detach broadcasts.
 */
package com.fenvotec.space.android.test;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvotec.space.android.AllFilesCollectionActivity;
import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.providers.media.MediaScannerService;
import com.fenvotec.space.android.providers.media.OnScanListener;

public class CompatibilityTestActivity extends TestActivity {
        /**
         * Non-null only after onServiceConnected has run and before onServiceDisconnected or
         * onStop clears it. It is checked before each use because the connection is reported
         * asynchronously after bindService.
         */
        private MediaScannerService mService;
    Device mDevice;
    private final String CMD_1 = "Read/Write Test";
    private final String CMD_2 = "Scan";    
    private final String CMD_3 = "File Explorer";
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent it) {
            String action = it.getAction();
            if ("com.fenvotec.space.android.action.filesystem_mounted".equals(action)) {
                sendLog("Filesystem mount ok.");
            }
            else if ("com.fenvotec.space.android.action.filesystem_unmounted".equals(action) || UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                sendLog("Disconnected.");
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = Device.getInstance();
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        
        // Unlike the command screen, the log view here spans the full width.
        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mInfo = new TextView(this);
        tv_lp.setMargins(10, 0, 10, 10);
        mInfo.setLayoutParams(tv_lp);
        mInfo.setTextSize(18);

        
        Button cmd_1 = newButton(CMD_1, mListener);        
        ll.addView(cmd_1);
        
        Button cmd_2 = newButton(CMD_2, mListener);        
        ll.addView(cmd_2);
        
        Button cmd_3 = newButton(CMD_3, mListener);
        ll.addView(cmd_3);
              
        ll.addView(mInfo);
        
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(lp);
        scroll.addView(ll);
        setContentView(scroll);
       
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MediaScannerService.class);
        // mBound comes from bindService's return value rather than the later callback, so onStop
        // can unbind even if onServiceConnected has not run yet.
        mBound = bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }
    
    // Listen for filesystem mount/unmount and accessory detach
    @Override
    protected void onResume()
    {
        super.onResume();
        
        IntentFilter filter = new IntentFilter("com.fenvotec.space.android.action.filesystem_unmounted");
        filter.addAction("com.fenvotec.space.android.action.filesystem_mounted");
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(mReceiver, filter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }
    private View.OnClickListener mListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
           String cmd = (String)v.getTag();
           sendLog("sendCommand: " + cmd);
           // Every command needs a mounted filesystem. The firmware comparison that follows only
           // warns.
           if (!mDevice.isFSmounted()) {
               sendLog("File system mount fail.");
               return;
           } else {
               String fwVer = mDevice.getFirmwareVersion();
               // On a mismatch, both the expected and the current version are logged, and the
               // chosen command still runs.
               if (!"1.0.0.620".equalsIgnoreCase(fwVer)) {
                   sendLog("Please use firmware version: 1.0.0.620.");
                   sendLog("Current firmware version: " + fwVer);
               }
           }
           if (CMD_1.equalsIgnoreCase(cmd)) {
                    // Read/Write Test opens the factory test screen without finishing this one, so
                    // back navigation returns here.
                    Intent it = new Intent(CompatibilityTestActivity.this,FactoryTestActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
           } else if (CMD_2.equalsIgnoreCase(cmd)) {
               // A scan is requested by broadcast, with the manual extra set to true, rather than
               // through mService. Its progress reaches the log only through mOnScanListener while
               // the service is bound.
               final Intent intent = new Intent("fenvotec.action.SCAN");
               intent.putExtra("manual", true);
               sendBroadcast(intent);
           } else if (CMD_3.equalsIgnoreCase(cmd)) {
               Intent it = new Intent(CompatibilityTestActivity.this,AllFilesCollectionActivity.class);
               it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(it);
           }
        }
        };
        
        @Override
        protected void onStop() {
            super.onStop();
            // mBound turns true when bindService succeeds in onStart, so unbindService runs for
            // every binding made there, whether or not the connection has been reported.
            if (mBound) {
                // The listener is unregistered before unbinding, so no callback into this activity
                // stays registered on the service after onStop.
                if (mService != null) {
                    mService.unregisterScanListener(mOnScanListener);
                    mService = null;
                }
                unbindService(conn);
                mBound = false;
            }
        }
        /**
         * Set from bindService in onStart and again in onServiceConnected. It is cleared only in
         * onStop.
         */
        private boolean mBound = false;
        private ServiceConnection conn = new ServiceConnection() {            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to MediaScannerService.LocalBinder to reach the service
                // object directly.
                MediaScannerService.LocalBinder binder = (MediaScannerService.LocalBinder) service;
                mService = binder.getService();
                mService.registerScanListener(mOnScanListener);
                // Logs the current scan status right away, since a scan may already be running
                // before this listener was registered.
                checkScanStatus();
                mBound = true;
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped. mBound stays true, so onStop still calls
                // unbindService.
                mService = null;
            }
        };
        private void checkScanStatus() {
            // Does nothing while unbound. Otherwise it logs one of two lines depending on whether
            // the service reports the SCANNING status.
            if (mService != null)
                sendLog((mService.getScanStatus() == MediaScannerService.Status.SCANNING) ? "Scaning" : "Not Scaning");
        }
        public OnScanListener mOnScanListener = new OnScanListener(){

            @Override
            public void onScanStart() {
                sendLog("scan started");
            }

            @Override
            public void onScanProgressUpdate(int percent) {
                sendLog("scan progress: " + percent + "%");
            }

            @Override
            public void onScanError(String msg, int code) {
                sendLog("scan error, code:" + code + " msg:"+ msg);
            }

            @Override
            public void onScanComplete() {                                                
                // Completion always writes a 100% line, whatever percentage the last progress
                // callback reported.
                sendLog("scan progress: 100%");
                sendLog("scan completed");
            }
            
        };
}
