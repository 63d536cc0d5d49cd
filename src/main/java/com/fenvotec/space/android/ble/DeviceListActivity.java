/*
 * Runs a timed scan for as long as the screen is in front. onResume clears the list and calls
 * scan(true), onPause calls scan(false), and scan(true) also posts a stop after SCAN_PERIOD. Scan
 * results arrive off the UI thread and are moved onto it. There the RSSI map both drops repeated
 * devices and keeps each one's latest reading, which getView shows. When BLE is missing, onCreate
 * finishes before building the adapter, and both lifecycle hooks check for that null adapter.
 */
package com.fenvotec.space.android.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.utility.SpaceLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Test screen of the command console: lists the Bluetooth LE devices found by a scan of ten
 * seconds, with name, address and signal strength. A tap closes it: no BLE OTA step takes the
 * chosen device yet.
 */
public class DeviceListActivity extends Activity {
    private static final String TAG = DeviceListActivity.class.getSimpleName();
    /**
     * In milliseconds: 10000 ms gives the ten-second scan.
     */
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<BluetoothDevice> mDeviceAdapter;
    /**
     * The latest RSSI per address; its keys are exactly the addresses already in the adapter.
     */
    private final Map<String, Integer> mRssi = new HashMap<String, Integer>();
    private final Handler mHandler = new Handler();
    private TextView mTitle;
    /**
     * Reflects startLeScan's result, so a failed start never leads to stopLeScan.
     */
    private boolean mScanning;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Scan callbacks do not arrive on the UI thread, so the map and adapter are changed
            // only after posting to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // put returns the previous reading, and null means a first sighting. A device
                    // seen at -70 and then at -60 is added once, and its row then shows -60.
                    if (mRssi.put(device.getAddress(), rssi) == null) {
                        mDeviceAdapter.add(device);
                    }
                    mDeviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            scan(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without the feature or an adapter, the screen closes before any layout or adapter is
        // built.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_device_list);
        mTitle = (TextView) findViewById(R.id.title_devices);
        mDeviceAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.listview_device_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused and only their three texts are rewritten.
                View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.listview_device_item, parent, false);
                BluetoothDevice device = getItem(position);
                ((TextView) v.findViewById(R.id.name)).setText(device.getName());
                ((TextView) v.findViewById(R.id.address)).setText(device.getAddress());
                ((TextView) v.findViewById(R.id.rssi)).setText(mRssi.get(device.getAddress()) + " dBm");
                return v;
            }
        };
        ListView listView = (ListView) findViewById(R.id.new_devices);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan is stopped before closing so no callback outlives the screen.
                scan(false);
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only when onCreate finished early for missing BLE.
        if (mDeviceAdapter != null) {
            // Each return to the front starts from an empty list and a new ten-second scan.
            mDeviceAdapter.clear();
            mRssi.clear();
            scan(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDeviceAdapter != null) {
            scan(false);
        }
    }

    private void scan(boolean enable) {
        // Removing any pending stop first means a new scan gets a full period, and a manual stop
        // leaves no stale timer.
        mHandler.removeCallbacks(mStopScan);
        if (enable) {
            // The stop timer is posted even if startLeScan fails; it then finds mScanning false
            // and does nothing.
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        SpaceLog.d(TAG, "scanning " + mScanning);
        // The title shows the scan state after every start or stop, including the timed one.
        mTitle.setText(mScanning ? R.string.scanning : R.string.select_device);
    }
}
