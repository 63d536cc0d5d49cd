/*
 * Shows the app's version name and code, plus the device storage's total size, firmware version
 * and ID. The device values are read on a background LoadTask and shown once it finishes. A
 * LoadTask runs at creation when the device is connected, and again on each mount, unmount or
 * attach broadcast received while the screen is resumed. License, terms and privacy addresses come
 * from the launching intent and open in a web view screen when tapped.
 */
package com.fenvotec.space.android.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.utility.UtilsHelper;

public class AboutActivity extends AbstractSpaceActivity {

    private TextView mAppVersionView;
    private TextView mStorageView;
    private TextView mFirmWareView;
    private TextView mHardWareView;

    private String mStorage;
    private String mFirmWare;
    private String mHardWare;
    private TextView mTextViewMainTitle;

    /**
     * These may be null when the launching intent lacks the extras; the enter* handlers then do
     * nothing.
     */
    private String mLisence;
    private String mTermsOfService;
    private String mPravicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        mTextViewMainTitle = (TextView)findViewById(R.id.textViewMainTitle);
        mTextViewMainTitle.setText(R.string.about);

        mAppVersionView = (TextView) findViewById(R.id.app_version);
        mStorageView = (TextView) findViewById(R.id.total_storage);
        mFirmWareView = (TextView) findViewById(R.id.firmware_version);
        mHardWareView = (TextView) findViewById(R.id.hardware_id);

        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            mAppVersionView
                    .setText(info.versionName + "(" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            /* if not found, do not set text */
        }

        // When the device is not connected at creation, the device fields stay empty until a
        // broadcast triggers a load.
        if (Device.getInstance().isConnected()) {
            new LoadTask().execute();
        }

        Intent intent = getIntent();
        mLisence = intent.getStringExtra("lisence");
        mTermsOfService = intent.getStringExtra("terms");
        mPravicy = intent.getStringExtra("privacy");
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mMountEventReceiver);
    }

    @Override
    protected void onResume() {

        super.onResume();

        IntentFilter intentFilter = new IntentFilter(
                "com.fenvotec.space.android.action.filesystem_unmounted");
        intentFilter
                .addAction("com.fenvotec.space.android.action.filesystem_mounted");
        intentFilter.addAction("com.fenvotec.space.android.action.SS_ATTACHED");
        registerReceiver(mMountEventReceiver, intentFilter);
    }

    private final BroadcastReceiver mMountEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            // Reloads on any of the registered actions, unmount included, with no connection
            // check.
            new LoadTask().execute();
        }
    };

    public void onClickBackToMain(View v) {
        finish();
    }

    @Override
    public void selectAllThumbnails() {
    }

    @Override
    public void deselectAllThumbnails() {
    }

    public void enterLicense(View view){
        if(!TextUtils.isEmpty(mLisence)) {
            Intent intent = new Intent("com.fenvotec.space.android.setting.WEBVIEW");
            intent.putExtra("url", mLisence);
            startActivity(intent);
        }
    }

    public void enterTermsService(View view){
        if(!TextUtils.isEmpty(mTermsOfService)) {
            Intent intent = new Intent("com.fenvotec.space.android.setting.WEBVIEW");
            intent.putExtra("url", mTermsOfService);
            startActivity(intent);
        }
    }

    public void enterPrivacy(View view){
        if(!TextUtils.isEmpty(mPravicy)) {
            Intent intent = new Intent("com.fenvotec.space.android.setting.WEBVIEW");
            intent.putExtra("url", mPravicy);
            startActivity(intent);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            Device device = Device.getInstance();
            mStorage = UtilsHelper.getReadableSize(device.getTotalSpace());
            mFirmWare = device.getFirmwareVersion();
            mHardWare = device.getDeviceId();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mStorageView.setText(mStorage);
            mFirmWareView.setText(mFirmWare);
            mHardWareView.setText(mHardWare);
            return;
        }
    }

}
