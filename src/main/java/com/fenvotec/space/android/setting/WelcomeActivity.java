/*
 * Splash screen that chooses the next screen: onboarding on a fresh install, what's new after an
 * upgrade that brings new features, a disconnect screen when the file system isn't mounted, or
 * else the main screen. Each choice except the disconnect screen opens after a delay through its
 * own Handler message, and onDestroy clears queued messages. Mount and accessory-permission
 * broadcasts can rerun the choice at once.
 */
package com.fenvotec.space.android.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.MainActivity;
import com.fenvotec.space.android.OnboardingActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.WhatsNewActivity;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.setting.beans.WhatsNewSettingPrefHelper;
import com.fenvotec.space.android.utility.Utils;

public class WelcomeActivity extends Activity {
    private static final String TAG = WelcomeActivity.class.getName();
    /**
     * Delay in milliseconds for the first setUp; runs triggered by the receiver use 0.
     */
    private static int DELAY = 1000;
    private boolean mAccessoryLaunched = false;
    
    /**
     * While a permission prompt is up, the delayed onboarding and what's-new handlers do nothing.
     * Any other broadcast matched by the filter reruns setUp with no delay, until a screen is
     * chosen.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The permission action carries this extra set to true; any broadcast without it
            // counts as a change to act on.
            if (intent.getBooleanExtra("com.fenvotec.space.android.action.accessory_permission_asked", false)) {
                mAccessoryLaunched = true;
            } else if (!isFinishing()) {
                mAccessoryLaunched = false;
                setUp(0);
            }
        }
    };
    
    /**
     * Opens the main screen; unlike the two handlers below, it does not check mAccessoryLaunched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private Handler mOnboardingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!mAccessoryLaunched) {
                Intent intent = new Intent(WelcomeActivity.this, OnboardingActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };
    
    private Handler mWhatsNewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!mAccessoryLaunched) {
                Intent intent = new Intent(WelcomeActivity.this, WhatsNewActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        // Register broadcast receivers
        IntentFilter finishedSyncFilter = Utils.buildMountIntentFilter();
        // The filter combines the mount actions from Utils with the accessory permission action.
        finishedSyncFilter.addAction("com.fenvotec.space.android.action.accessory_permission");
        registerReceiver(mBroadcastReceiver, finishedSyncFilter);
        setUp(DELAY);
    }
    
    private void setUp(int delay) {
        removeMessages();
        // Fresh install: the features are marked seen, so what's new does not follow onboarding.
        if (!SettingPrefHelper.isOnboarded(this) && !WhatsNewSettingPrefHelper.isUpgraded(this)) {
            WhatsNewSettingPrefHelper.setNewFeaturesSeen(this);
            mOnboardingHandler.sendEmptyMessageDelayed(0, delay);
        } else if (WhatsNewSettingPrefHelper.isUpgraded(this) && WhatsNewSettingPrefHelper.hasNewFeatures(this)) {
            // After an upgrade, onboarding is marked done so it is not shown later.
            SettingPrefHelper.saveOnboarding(this, true);
            mWhatsNewHandler.sendEmptyMessageDelayed(0, delay);
        } else if (!Device.getInstance().isFSmounted()) {
            Intent intent = new Intent(this, DisconnectActivity.class);
            intent.putExtra("from_welcome", true);
            startActivity(intent);
            finish();
        } else {
            // Features are marked seen before the main screen opens.
            WhatsNewSettingPrefHelper.setNewFeaturesSeen(this);
            mHandler.sendEmptyMessageDelayed(0, delay);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is removed, and queued messages are cleared so no
        // delayed screen opens after destroy.
        unregisterReceiver(mBroadcastReceiver);
        removeMessages();
    }

    /**
     * setUp runs again from the receiver: the screen it queued before is no longer the one to open.
     */
    private void removeMessages() {
        mHandler.removeMessages(0);
        mOnboardingHandler.removeMessages(0);
        mWhatsNewHandler.removeMessages(0);
    }
}
