/*
 * Settings screen with two destructive actions, clearing the cache and a factory reset. Both first
 * require a mounted device filesystem and no media scan in progress, then ask for confirmation.
 * Clearing runs ClearTask, which deletes cache and external file folders and extra database files,
 * flags everything for rescanning, shows a checkmark and closes the screen. Factory reset first
 * sends an unregister request if registration info is saved, then runs ResetTask to format the
 * device filesystem and wipe app data. A single mAlertDialog slot holds whichever dialog is
 * current, and each step dismisses the previous one before replacing it.
 */
package com.fenvotec.space.android.setting;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.datastore.SpaceSyncFileOpenHelper;
import com.fenvotec.space.android.fragment.TwoButtonDialogFragment;
import com.fenvotec.space.android.providers.media.MediaScannerService;
import com.fenvotec.space.android.setting.beans.RegisterInfo;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.DialogHelper;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.webapi.ProductRegistrationRequestCalls;
import com.fenvotec.space.android.webapi.SpaceJSONObject;
import com.fenvotec.space.android.webapi.SpaceVolleyError;

import java.io.File;

public class ResetActivity extends AbstractSpaceActivity {
    private static final String TAG = ResetActivity.class.getSimpleName();
    private TextView mTextViewMainTitle;
    private DialogFragment mAlertDialog;
    private ProgressDialog mLoadingDialog;
    private Context mContext;
    private Device mDevice;
    private MediaScannerService mMediaScannerService;
    /**
     * Fired once, 1000 ms after the clear-cache checkmark dialog appears; it closes that dialog
     * and the activity.
     */
    private Handler mClearSuccessHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mAlertDialog.dismiss();
            finish();
        }

    };
    /**
     * mMediaScannerService is null until binding completes and again after a disconnect;
     * isScanRunning reads null as "not scanning".
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MediaScannerService.LocalBinder binder = (MediaScannerService.LocalBinder) service;
            mMediaScannerService = (MediaScannerService) binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mMediaScannerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_layout);
        mContext = getApplicationContext();
        mDevice = Device.getInstance();
        mTextViewMainTitle = (TextView) findViewById(R.id.textViewMainTitle);
        mTextViewMainTitle.setText(R.string.reset);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding in onResume and unbinding in onPause keeps exactly one binding per visible
        // period.
        Intent intent = new Intent(this, MediaScannerService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    public void onClickBackToMain(View v) {
        finish();
    }

    /**
     * Music is paused before anything else. Then one of three dialogs is chosen: device
     * disconnected, scan running (feature disabled), or a confirmation that starts ClearTask on
     * OK.
     */
    public void clearCache(View view) {
        stopMusicPlayer();
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        if (!mDevice.isFSmounted()) {
            mAlertDialog = buildAlertDialog(R.string.clear_cache, R.string.msgs_device_disconnect);
        } else if(isScanRunning()) {
            mAlertDialog = DialogHelper.createOneButtonDialog(R.string.ok,
                    R.string.feature_disabled, R.string.msgs_scan_ongoing);
        } else {
            mAlertDialog = DialogHelper.createTwoButtonsQuestionDialog(R.string.ok,
                    R.string.cancel, R.string.clear_cache, R.string.clear_cache_desc,
                    new TwoButtonDialogFragment.DialogClickListener() {
                        public void isConfirmed(boolean isOk) {
                            if (isOk)
                                new ClearTask().execute();
                        }
                    });
        }
        // Every branch above assigns mAlertDialog, so it is never null here.
        mAlertDialog.show(mFragmentManager, "Dialog");      
    }
    private void stopMusicPlayer() {
        // mMusicService is not set in this class; the null check covers the case where it is
        // unset.
        if (mMusicService != null) {
            mMusicService.pauseMediaPlayer();
        }
    }

    /**
     * Same gating as clearCache, but music is not paused, and confirming leads to unregisterDevice
     * instead.
     */
    public void factoryReset(View view) {
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        if (!mDevice.isFSmounted()) {
            mAlertDialog = buildAlertDialog(R.string.factory_reset, R.string.msgs_device_disconnect);
        } else if(isScanRunning()) {
            mAlertDialog = DialogHelper.createOneButtonDialog(R.string.ok,
                    R.string.feature_disabled, R.string.msgs_scan_ongoing);
        } else {
            mAlertDialog = DialogHelper.createTwoButtonsQuestionDialog(R.string.ok,
                    R.string.cancel, R.string.factory_reset,
                    R.string.actions_ask_undone_operation_msg,
                    new TwoButtonDialogFragment.DialogClickListener() {
                        public void isConfirmed(boolean isOk) {
                            if (isOk)
                                unregisterDevice();
                        }
                    });
        }
        mAlertDialog.show(mFragmentManager, "Dialog");
    }
    /**
     * Shows a no-button "reset ongoing" dialog that stays up until ResetTask finishes. The saved
     * registration is looked up with mDeviceId, while the unregister request sends
     * mDevice.getDeviceId(). With no saved registration, the reset starts at once.
     */
    private void unregisterDevice() {
        mAlertDialog = null;
        mAlertDialog = buildAlertDialog(R.string.factory_reset, R.string.msgs_factory_reset_ongoing);
        mAlertDialog.show(mFragmentManager, "Dialog");
        
        RegisterInfo regInfo = SettingPrefHelper.loadRegister(mContext, mDeviceId);
        if (regInfo != null) {
            ProductRegistrationRequestCalls.unregister(mDevice.getDeviceId(), regInfo.email, this, this);
        } else {
            new ResetTask().execute();
        }
        
       
    }
    private class ClearTask extends AsyncTask<Void, Void, Boolean>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismisses the confirmation dialog before replacing it with the progress dialog.
            if (mAlertDialog != null)
                mAlertDialog.dismiss();
            mAlertDialog = null;
            mAlertDialog = buildAlertDialog(R.string.clear_cache, R.string.msgs_clear_cache_ongoing); 
            mAlertDialog.show(mFragmentManager, "Dialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File tmpFile;
            // Uses external cache when external storage is mounted or built in, otherwise internal
            // cache. The result of this first delete is ignored.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {
                tmpFile = mContext.getExternalCacheDir();
            } else {
                tmpFile = mContext.getCacheDir();
            }
            
            FileHelper.deleteFolder(tmpFile);
            
            tmpFile = Utils.getExternalFileDir(mContext);
            // Sync records are cleared only when the external files folder was actually deleted.
            if (FileHelper.deleteFolder(tmpFile)) {
                SpaceSyncFileOpenHelper spaceSyncFileOpenHelper = SpaceSyncFileOpenHelper
                        .getInstance(ResetActivity.this);
                spaceSyncFileOpenHelper.clearSyncToPath(tmpFile.getAbsolutePath() + "%");
            }
            
            File dbFile = mContext.getDatabasePath("space_android");
            File dbFileDirs = dbFile.getParentFile();
            // A missing database folder ends the task with false; onPostExecute then just
            // dismisses the progress dialog and the screen stays open.
            if (!dbFileDirs.exists()) {
                return false;
            }
            
            File files[] = dbFileDirs.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Keeps every file whose name begins with "space_android", such as
                    // "space_android" and "space_android-journal", and deletes all others. A
                    // failed delete is only logged.
                    if (f != null && f.isFile() && !f.getName().startsWith("space_android")) {
                        if (!f.delete()) {
                            SpaceLog.e(TAG, "delete " + f.getName() + " fail.");
                        }
                    }
                }
                // Runs only when the folder listing succeeded; a null listing skips it but still
                // returns true.
                SettingPrefHelper.setAllNeedScan(ResetActivity.this);
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (mAlertDialog != null)
                mAlertDialog.dismiss();
            SpaceLog.d(TAG, "onPostExecute " + result);
            // Only success sets RESULT_OK and schedules the delayed close. A false result gives no
            // message after the progress dialog goes away.
            if(result) { 
                setResult(RESULT_OK);
                mAlertDialog = DialogHelper.createImageDialog(R.drawable.button_checkmark);
                mAlertDialog.show(mFragmentManager, "Dialog");
                mClearSuccessHandler.sendEmptyMessageDelayed(0, 1000);               
            } 
        }
    };
    private class ResetTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();            
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; a failed format skips the data wipe and reports failure.
            boolean isSuccess = mDevice.formatFS();
            SpaceLog.d(TAG, "Format filesystem " + isSuccess);
            if (!isSuccess) {
                return false;
            } else {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // Erases this app's own data on the device, equivalent to clearing app data from
                // the system settings.
                am.clearApplicationUserData(ResetActivity.this.getPackageName(), null);                
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mAlertDialog != null)
                mAlertDialog.dismiss(); 
            mAlertDialog = null;
            // Picks the success or failure text for the final factory-reset dialog.
            int resId = result.booleanValue() ? R.string.msgs_factory_reset_success
                    : R.string.msgs_factory_reset_fail;
            mAlertDialog = buildAlertDialog(R.string.factory_reset, resId);
            mAlertDialog.show(mFragmentManager, "Dialog");
        }
    }

    /**
     * No-button dialog, used for every progress message and for the disconnected and reset-result
     * messages.
     */
    private DialogFragment buildAlertDialog(int titleID, int msgID) {
        return DialogHelper.createNoButtonDialog(titleID, msgID);
    }

    @Override
    public void selectAllThumbnails() {

    }

    @Override
    public void deselectAllThumbnails() {

    }

    /**
     * Reached after the unregister request. Any outcome, not only 200, continues to ResetTask, so
     * a failed unregister does not block the reset.
     */
    @Override
    public void responseCallback(int httpCode, SpaceJSONObject response,
            SpaceVolleyError error) {
        super.responseCallback(httpCode, response, error);
        if (httpCode == 200) {
            SpaceLog.d(TAG,"Device unregistered.");
        }
        new ResetTask().execute();
    }
    private boolean isScanRunning() {
        return mMediaScannerService != null
                && mMediaScannerService.getScanStatus() == MediaScannerService.Status.SCANNING;
    }

}
