/*
 * Shown while the device's file system is not mounted, it closes itself as soon as a mount is
 * detected. If it was opened from the welcome flow, MainActivity is started first. The mount
 * receiver is active only between onResume and onPause, and Back sends the user to the home screen
 * instead of returning to earlier screens.
 */
package com.fenvotec.space.android.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.MainActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.Utils;

public class DisconnectActivity extends Activity {

    private boolean mFromWelcome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.disconnect_layout);

        Intent intent = getIntent();
        mFromWelcome = intent.getBooleanExtra("from_welcome", false);

        if (!SettingPrefHelper.isOnboarded(this)) {
            // The bar is shown only before onboarding is complete.
            findViewById(R.id.disconnect_bar).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        IntentFilter intentFilter = new IntentFilter(
                "com.fenvotec.space.android.action.filesystem_mounted");
        // Of the receivers of an ordered broadcast, those with higher priority are called first.
        intentFilter.setPriority(1000);
        registerReceiver(mMountEventReceiver, intentFilter);

        // Checked after registering, so a mount is caught whether it happened before or after this
        // point, and handled as the receiver handles it.
        if (Device.getInstance().isFSmounted()) {
            // Calling onReceive with a null intent is fine because the receiver never reads its
            // intent.
            mMountEventReceiver.onReceive(this, null);
        }
    }

    private final BroadcastReceiver mMountEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            if (mFromWelcome) {
                Intent intent = new Intent(DisconnectActivity.this,
                        MainActivity.class);
                startActivity(intent);
            }

            finish();
        }
    };

    public void onClickBack(View v) {
        finish();
    }

    @Override
    protected void onPause() {

        super.onPause();

        unregisterReceiver(mMountEventReceiver);
    }

    @Override
    public void onBackPressed() {

        // Going to the home screen leaves this screen in place, so the app cannot be used until
        // storage is mounted. onClickBack closes it instead.
        Utils.goToAndroidHome(this);
    }
}
