/*
 * Builds a scrolling test screen of labelled buttons that run commands against the shared Device
 * object and write the results to a log view. onCreate lays out the button rows and the mInfo text
 * view, and every button routes to the single mListener, which picks a command by the clicked
 * view's tag. OTA, BLE OTA and CustomTest are handled before the connection check. Every other
 * command stops with a log line when the device is not connected. A broadcast receiver, registered
 * in onResume and removed in onPause, logs mount, unmount, attach and USB accessory detach events
 * while the screen is in the foreground.
 */
package com.fenvotec.space.android.test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.ble.DeviceListActivity;
import com.fenvotec.space.android.utility.Utils;

public class CmdTestActivity extends TestActivity {
    
    /**
     * Fetched once in onCreate. Every command after the connection check in mListener reads or
     * changes the device through this reference.
     */
    Device mDevice;
    /**
     * These labels double as dispatch keys: onClick compares the clicked view's tag against them
     * with equalsIgnoreCase, so each label must stay distinct from the others even when case is
     * ignored.
     */
    private final String CMD_01 = "OTA";
    private final String CMD_02 = "Get device info";
    private final String CMD_03 = "Get filesystem info";
    private final String CMD_04 = "BLE OTA";
    private final String CMD_05 = "Passcode Test";
    private final String CMD_5 = "Get ConnectionInfo";
    private final String CMD_6 = "Clear ConnectionInfo";
    private final String CMD_16 = "Fast charge";
    private final String CMD_17 = "BLE ON/OFF";
    private final String CMD_18 = "LED ON/OFF";
    private final String CMD_19 = "Mount FS";
    private final String CMD_20 = "Unmount FS";
    private final String CMD_21 = "Format FS";
    private final String CMD_23 = "CustomTest";
    private final String CMD_24 = "FsTest";
    private final String CMD_25 = "FactoryTest";
    /**
     * Request code passed to startActivityForResult when asking the user to turn Bluetooth on, and
     * matched again in onActivityResult.
     */
    private final static int REQUEST_ENABLE_BT = 2;
    
    /**
     * Logs device lifecycle broadcasts. A filesystem unmount and a USB accessory detach both
     * produce the same "Disconnected." line, so the log cannot tell them apart.
     */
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
            else if ("com.fenvotec.space.android.action.SS_ATTACHED".equals(action)) {
                sendLog("Connected.");
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before any click arrives, because the listener dereferences mDevice for
        // every command past the CustomTest branch.
        mDevice = Device.getInstance();
        
        // These FILL_PARENT params are shared by the root LinearLayout and by the ScrollView that
        // wraps it below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        
        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // mInfo is not declared in this class. It is created here and added as the last child so
        // log output appears beneath all the button rows.
        mInfo = new TextView(this);
        tv_lp.setMargins(10, 0, 10, 10);
        mInfo.setLayoutParams(tv_lp);
        mInfo.setTextSize(18);
        
        // Rows are built by newGroup from two or three buttons each, and the on-screen order
        // differs from the constant numbering: OTA shares the first row with Passcode Test, and
        // BLE OTA sits beside the LED and BLE toggles.
        Button cmd_01 = newButton(CMD_01, mListener);
        Button cmd_05 = newButton(CMD_05, mListener);
        ll.addView(newGroup(cmd_01, cmd_05));
        
        Button cmd_02 = newButton(CMD_02, mListener);
        Button cmd_03 = newButton(CMD_03, mListener);
        ll.addView(newGroup(cmd_02, cmd_03));
        
        Button cmd_5 = newButton(CMD_5, mListener);
        Button cmd_6 = newButton(CMD_6, mListener);
        ll.addView(newGroup(cmd_5, cmd_6));
        
        Button cmd_16 = newButton(CMD_16, mListener);
        ll.addView(cmd_16);
        
        Button cmd_17 = newButton(CMD_17, mListener);
        Button cmd_18 = newButton(CMD_18, mListener);
        Button cmd_04 = newButton(CMD_04, mListener);
        ll.addView(newGroup(cmd_18, cmd_17, cmd_04));
        
        Button cmd_19 = newButton(CMD_19, mListener);
        Button cmd_20 = newButton(CMD_20, mListener);
        Button cmd_21 = newButton(CMD_21, mListener);
        ll.addView(newGroup(cmd_19, cmd_20, cmd_21));
        
        Button cmd_23 = newButton(CMD_23, mListener);
        Button cmd_24 = newButton(CMD_24, mListener);
        Button cmd_25 = newButton(CMD_25, mListener);
        ll.addView(newGroup(cmd_23, cmd_24, cmd_25));
        
        ll.addView(mInfo);
        
        // Wrapping the layout in a ScrollView lets the growing log run past the screen height and
        // still be reached.
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(lp);
        scroll.addView(ll);
        setContentView(scroll);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The four actions registered here are exactly the ones mReceiver tests for. Registering
        // in onResume and unregistering in onPause keeps each register and unregister paired.
        IntentFilter filter = new IntentFilter("com.fenvotec.space.android.action.filesystem_unmounted");
        filter.addAction("com.fenvotec.space.android.action.filesystem_mounted");
        filter.addAction("com.fenvotec.space.android.action.SS_ATTACHED");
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
            // The tag is expected to hold one of the label strings. A tag that matches none passes
            // the CustomTest check and falls through every later branch, so it produces only the
            // log lines.
            String cmd = (String)v.getTag();
            sendLog("sendCommand: " + cmd);
                
            if (CMD_01.equalsIgnoreCase(cmd)) {
                // Opens the OTA screen and finishes this one, so back navigation from OTA does not
                // return to this screen.
                Intent it = new Intent(CmdTestActivity.this,OTAActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);   
                finish();
                return;
                }
            
            if (CMD_04.equalsIgnoreCase(cmd)) {
                // BLE OTA needs no USB connection. If Bluetooth is off, it asks the user to enable
                // it, and the device list opens later from onActivityResult. Otherwise the device
                // list opens at once.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBluetoothAdapter.isEnabled()) {                    
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
                else
                {
                    Intent it = new Intent(CmdTestActivity.this,com.fenvotec.space.android.ble.DeviceListActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);   
                }
                return;
            }
                
                // CustomTest has no action beyond the log line.
                if (CMD_23.equalsIgnoreCase(cmd)) {
                    return;
                }
                
                // Every command below talks to the device, so all of them stop here, after the
                // "sendCommand" line, when it reports not connected.
                if (!mDevice.isConnected()) {
                    sendLog("Device connect fail.");
                    return;
                }
                
            if (CMD_02.equalsIgnoreCase(cmd)) {
                sendLog("BatteryLevel: " + mDevice.getBatteryLevel());
                sendLog("FirmwareVersion: " + mDevice.getFirmwareVersion());
                sendLog("HardwareVersion: " + mDevice.getHardwareVersion());
                sendLog("BLE FirmwareVersion: " + mDevice.getBLEFWVersion());
                sendLog("DeviceId: " + mDevice.getDeviceId());
                sendLog("FirmwareState: " + mDevice.getFirmwareState());
                sendLog("isPasscodeOn: " + mDevice.isPasscodeOn());
                sendLog("isBLEOn: " + mDevice.isBLEOn());
                sendLog("isMarqueeLEDOn: " + mDevice.isMarqueeLEDOn());
                // A slot value of 0 is shown as A and 1 as B. Any other value, for example -1, is
                // reported as unknown.
                int slot = mDevice.getAvailableOTASlot();
                if (slot == 0)
                    sendLog("AvailableOTASlot: A");
                else if (slot == 1)
                    sendLog("AvailableOTASlot: B");
                else
                    sendLog("AvailableOTASlot: unknown");
                
                return;
            }
            
            // Passcode Test opens its own screen but, unlike OTA, leaves this one running
            // underneath.
            if(CMD_05.equalsIgnoreCase(cmd)) {
                Intent it = new Intent(CmdTestActivity.this,PasscodeTestActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                return;
            }
                
                if (CMD_5.equalsIgnoreCase(cmd)) {
                    // A flag of 0 means no connection to another device has been recorded since
                    // the last plug out. Any non-zero value is reported as connected.
                    if (mDevice.getConnectionFlag() == 0) {
                        sendLog("Not connected to other device since last plug out.");
                    }
                    else {
                        sendLog("Connected to other device since last plug out.");
                    }
                    return;
                }
                
                if (CMD_6.equalsIgnoreCase(cmd)) {
                    // For this call, a return of 0 counts as success and any other value as
                    // failure.
                    if (mDevice.clearConnectionFlag() == 0)
                        sendLog("Clear connection flag success.");
                    else
                        sendLog("Clear connection flag fail.");
                    return;
                }
                
                if (CMD_16.equalsIgnoreCase(cmd)) {
                    // Whatever switchToFastCharge returns is appended to the log line as-is.
                    sendLog("Fast Charge ON: "+  mDevice.switchToFastCharge());
                    return;
                }
                
                if (CMD_17.equalsIgnoreCase(cmd)) {
                    // Toggle pattern: read the current state, log it, request the opposite state
                    // and log that call's result. The BLE address is logged afterwards, so it
                    // reflects the state after the change.
                    boolean res = mDevice.isBLEOn();
                    sendLog("BLE module is "+  (res ? "ON" : "OFF") + " now.");
                    if (res) {
                        sendLog("Power off BLE:" + mDevice.enableBLE(false));
                    }
                    else {
                        sendLog("Power on BLE:" + mDevice.enableBLE(true));
                    }
                    sendLog("BLEAddress: " + mDevice.getBLEAddress());
                    return;
                }
                
                if (CMD_18.equalsIgnoreCase(cmd)) {
                    // Same toggle pattern as the BLE command: the current LED state decides
                    // whether enableMarqueeLED receives false or true.
                    boolean res = mDevice.isMarqueeLEDOn();
                    sendLog("Marquee LED is "+  (res ? "ON" : "OFF") + " now.");
                    if (res) {
                        sendLog("Turn off Marquee LED:" + mDevice.enableMarqueeLED(false));
                    }
                    else {
                        sendLog("Turn on Marquee LED:" + mDevice.enableMarqueeLED(true));
                    }
                    return;
                }
                
                if (CMD_19.equalsIgnoreCase(cmd)) {
                    // When the filesystem is already mounted, mountFS is not called again and only
                    // a log line is written.
                    if (mDevice.isFSmounted()) {
                        sendLog("Filesystem has mounted yet.");
                        return;
                    }
                    sendLog("Mount filesystem:" + mDevice.mountFS());
                    return;
                }
                
                if (CMD_20.equalsIgnoreCase(cmd)) {
                    if (!mDevice.isFSmounted()) {
                        sendLog("Filesystem not mounted yet.");
                        return;
                    }
                    // The return of unmountFS is not used. Success is judged by asking isFSmounted
                    // again after the call.
                    mDevice.unmountFS();
                    if (!mDevice.isFSmounted()) {
                        sendLog("Unmount filesystem success.");
                    }
                    else {
                        sendLog("Unmount filesystem fail.");
                    }
                    return;
                }
                
                if (CMD_21.equalsIgnoreCase(cmd)) {
                    sendLog("Format filesystem:" + mDevice.formatFS());
                    return;
                }

                // Free and total space are read only while mounted, and each byte count is turned
                // into a readable size string by Utils.getFileSizeString.
                if (CMD_03.equalsIgnoreCase(cmd)) {
                    if (!mDevice.isFSmounted()) {
                        sendLog("Filesystem not mounted yet.");
                        return;
                    }
                    sendLog(Utils.getFileSizeString(CmdTestActivity.this, mDevice.getFreeSpace())+" Available");
                    sendLog(Utils.getFileSizeString(CmdTestActivity.this, mDevice.getTotalSpace())+" Total");
                    return;
                }
                
                if (CMD_24.equalsIgnoreCase(cmd))
                {
                    if (!mDevice.isFSmounted()) {
                        sendLog("Filesystem not mounted yet.");
                        return;
                    }
                    // FsTest and FactoryTest both require a mounted filesystem and, like OTA,
                    // finish this screen after launching their own.
                    Intent it = new Intent(CmdTestActivity.this,FilesystemTestActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);   
                    finish();
                    return;
                }
 
                if (CMD_25.equalsIgnoreCase(cmd))
                {
                    if (!mDevice.isFSmounted()) {
                        sendLog("Filesystem not mounted yet.");
                        return;
                    }
                    Intent it = new Intent(CmdTestActivity.this,FactoryTestActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);   
                    finish();
                    return;
                }
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only REQUEST_ENABLE_BT is handled here. On RESULT_OK the BLE device list opens,
                // as it does directly when Bluetooth was already on; any other result shows a
                // toast and nothing more.
                switch (requestCode) {

                case REQUEST_ENABLE_BT:

                        if (resultCode == Activity.RESULT_OK) {
                                Toast.makeText(this, "Bluetooth is on ",
                                                Toast.LENGTH_SHORT).show();
                               
                                Intent serverIntent = new Intent(CmdTestActivity.this, DeviceListActivity.class);
                    serverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(serverIntent);
                    
                        } else {
                                Toast.makeText(this, "Problem in BT Turning ON ",
                                                Toast.LENGTH_SHORT).show();
                        }
        
                        break;
        
                default:
                        break;
                }
        }
}
