/*
 * Handles the launch intent for an attached USB accessory. When the action is the
 * accessory-attached one, it rebroadcasts the accessory under a custom action so other components
 * can pick it up. It finishes itself only when an accessory came with the intent and the USB
 * manager reports permission for it; otherwise the activity stays open.
 */
package com.fenvotec.space.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.fenvotec.space.android.utility.SpaceLog;

public class AccessoryLaunch extends Activity {
	private static final String TAG = AccessoryLaunch.class.getSimpleName(); 
	private UsbManager mUsbManager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        UsbAccessory accessory = null;
        Intent it = getIntent(); 

        if(it != null) {
            String action = it.getAction(); 
            SpaceLog.i(TAG,"onCreate " + action);
        	// Any other action is only logged, so accessory stays null and the permission check
        	// below is skipped.
        	if(UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals( action)) {
                accessory = it.getParcelableExtra(UsbManager.EXTRA_ACCESSORY); 
    			Intent sendIt = new Intent("com.fenvotec.space.android.action.SS_ATTACHED");
    			// The broadcast carries the same accessory object under the standard
    			// EXTRA_ACCESSORY key, so receivers read it exactly as they would from the system
    			// intent.
    			sendIt.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
    			sendBroadcast(sendIt);
        	}
        } else {
        	SpaceLog.i(TAG,"onCreate");
        }
        
        if(mUsbManager != null) {
        	// Without an accessory or without permission, nothing here finishes the activity.
        	if(accessory != null) {
	        	if(mUsbManager.hasPermission(accessory)) {
	        		// Permission is granted. Finish it.
	        		SpaceLog.i(TAG,"onCreate has Permission. Finish it.");
	        		finish();
	        	}
        	}
        }
    }

}
