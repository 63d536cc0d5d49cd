/*
 * Shows the settings list in a preference fragment and holds the link config that its entries
 * open. The config is read from saved preferences and then always refreshed by a POST to the
 * config URI; a parsed result replaces mConfig and is saved back. A click on an entry opens a web
 * page, mail app, sub-activity, dialog or broadcast, or starts a user-manual download on a worker
 * thread. That thread posts progress, success and error to mHandler, which updates the progress
 * dialog and opens the PDF. Registration status comes from preferences; if a connected device is
 * not marked registered, the server is asked, and its callback saves the info and updates the
 * summary.
 */
package com.fenvotec.space.android.setting;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.fragment.OTAFragment;
import com.fenvotec.space.android.setting.beans.HttpDownloader;
import com.fenvotec.space.android.setting.beans.RegisterInfo;
import com.fenvotec.space.android.setting.beans.SettingConfig;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.webapi.ProductRegistrationRequestCalls;
import com.fenvotec.space.android.webapi.RequestCalls;
import com.fenvotec.space.android.webapi.RequestManager;
import com.fenvotec.space.android.webapi.SpaceJSONObject;
import com.fenvotec.space.android.webapi.SpaceVolleyError;

import java.io.File;

import org.json.JSONObject;

public class SettingActivity extends AbstractSpaceActivity {
    private static final String TAG = "SettingActivity";
    /**
     * Request code for ResetActivity; onActivityResult in the fragment matches it together with
     * RESULT_OK.
     */
    private static final int REQUEST_RESET  = 100;
    private SettingConfig mConfig;
    /**
     * The application context rather than the activity, used for preference reads and writes and
     * for the Volley request queue.
     */
    private Context mContext;
    /**
     * Kept in a field so the nested fragment can show OTAFragment through it.
     */
    protected FragmentManager mFragmentManager;
    private ProgressBar mProgressBar;
    private TextView mTextViewMainTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        mContext = this.getApplicationContext();
        mTextViewMainTitle = (TextView)findViewById(R.id.textViewMainTitle);
        mTextViewMainTitle.setText(R.string.settings);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mFragmentManager = getFragmentManager();
        // commit() is scheduled rather than run at once, so mContext set above is in place before
        // the fragment's onResume reads it.
        mFragmentManager.beginTransaction().replace(R.id.content, new PrefsFragment()).commit();

        // load saved config
        mConfig = SettingPrefHelper.loadSavedConfig(mContext);
        if (mConfig == null || TextUtils.isEmpty(mConfig.product))  {
            // no usable saved config: show progress until the server answers
            mProgressBar.setVisibility(View.VISIBLE);
        }   
        // load config from server
        loadConfig();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * No-op implementations of the thumbnail selection hooks; this screen has nothing to select.
     */
    @Override
    public void selectAllThumbnails() {}

    @Override
    public void deselectAllThumbnails() {}

    public void onClickBackToMain(View v) {
        finish();
    }

    /**
     * Static, as the framework requires of an added fragment, so it reaches the activity's
     * mConfig, mSleepTime and methods through getActivity().
     */
    public static class PrefsFragment extends PreferenceFragment implements RequestCalls.RequestCallback {
        private Preference mSleepPref;
        private Preference mRegistPref;
        /**
         * Set in onResume from the connected device; responseCallback saves register info under
         * this id.
         */
        private String mDeviceId;
        /**
         * Decides both the summary text and whether a click on the register entry opens
         * RegisterWelcomeActivity.
         */
        private boolean mIsRegisted;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preference);
            mSleepPref = findPreference("sleep_mode");
            mRegistPref = findPreference("device_regist");
        }

        @Override
        public void onResume() {
            super.onResume();
            SettingActivity a = (SettingActivity) getActivity();

            // update sleep mode
            a.mSleepTime = SettingPrefHelper.getSleepTime(a.mContext);
            // The minutes string is filled with the number, e.g. a sleep time of 5 gives the
            // minutes text for 5.
            mSleepPref.setSummary(getString(R.string.minutes, a.mSleepTime));
            // update regist mode
            if (Device.getInstance().isConnected()) {
                mDeviceId = Device.getInstance().getDeviceId();
                mIsRegisted = SettingPrefHelper.isRegisted(a.mContext, mDeviceId);
                // Only a device not marked registered locally is checked with the server. The
                // answer arrives later in responseCallback, so until then the summary below shows
                // unregistered.
                if (!mIsRegisted) {
                    ProductRegistrationRequestCalls.checkIfDeviceRegistered(mDeviceId, this,
                    		a.getApplicationContext());
                }
            } else {
                // With no connected device the entry counts as unregistered, so a click opens the
                // registration screen.
                mIsRegisted = false;
            }
            int registSummaryRes = mIsRegisted ? R.string.registered : R.string.unregistered;
            mRegistPref.setSummary(registSummaryRes);
            SpaceLog.d(TAG, "onResume:" + a.mSleepTime + " IsRegisted:" + mIsRegisted);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference) {
            SettingActivity a = (SettingActivity) getActivity();
            SettingConfig mConfig = a.mConfig;
            // Set only by the help and other_products branches and opened in the web view action
            // after the chain; the other branches act directly.
            String url = null;
            if ("help".equals(preference.getKey())) {
                url = mConfig.help;
            } else if ("user_manual".equals(preference.getKey())) {
                a.viewUserManual(mConfig.manual);
            } else if ("send_feedback".equals(preference.getKey())) {
                // With no feedback address in the config, the click does nothing.
                if (!TextUtils.isEmpty(mConfig.feedbackEmail)) {
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    SpaceLog.d(TAG, "mConfig.feedbackEmail:" + mConfig.feedbackEmail);
                    // ACTION_SENDTO with a mailto URI targets apps that handle email; the subject
                    // comes from the config and the body is empty. If no app handles it, the error
                    // is only logged.
                    data.setData(Uri.parse("mailto:" + mConfig.feedbackEmail));
                    data.putExtra(Intent.EXTRA_SUBJECT, mConfig.feedbackSubject);
                    data.putExtra(Intent.EXTRA_TEXT, "");
                    try {
                        startActivity(data);
                    } catch (ActivityNotFoundException e) {
                        SpaceLog.e(TAG, e.toString());
                    }
                }
            } else if ("other_products".equals(preference.getKey())) {
                url = mConfig.product;
            } else if ("device_about".equals(preference.getKey())) {
                a.gotoAbout(mConfig.lisence, mConfig.termsService, mConfig.privacy);
            } else if ("device_regist".equals(preference.getKey())) {
                // A click on an already registered entry does nothing.
                if (!mIsRegisted) {
                    Intent intent = new Intent(a, RegisterWelcomeActivity.class);
                    intent.putExtra("privacy", mConfig.privacy);
                    intent.putExtra("service", mConfig.termsService);
                    startActivity(intent);
                }
            } else if ("firmware_update".equals(preference.getKey())) {
                OTAFragment fragment = new OTAFragment();
                fragment.show(a.mFragmentManager, "Dialog");
            } else if ("reset".equals(preference.getKey())) {
                Intent intent = new Intent(a, ResetActivity.class);
                // Started from the fragment, so the result comes back to the fragment's
                // onActivityResult below.
                startActivityForResult(intent, REQUEST_RESET);
            } else if ("sleep_mode".equals(preference.getKey())) {
                Intent intent = new Intent(a, SleepModeActivity.class);
                intent.putExtra("sleep_time", a.mSleepTime);
                startActivity(intent);
            } else if ("data_sync".equals(preference.getKey())) {
                Intent intent = new Intent("fenvotec.action.SCAN");
                // The manual flag marks this scan as started by the user from settings.
                intent.putExtra("manual", true);
                a.sendBroadcast(intent);
            }
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent("com.fenvotec.space.android.setting.WEBVIEW");
                intent.putExtra("url", url);
                startActivity(intent);
            }
            // The default handling still runs after the key-specific action above.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void responseCallback(int httpCode, SpaceJSONObject response, SpaceVolleyError error) {
            // The preference's context is the activity; getActivity() is null once detached.
            Context mContext = mRegistPref.getContext();
            // Only 422 and 401 errors are shown to the user; other failures pass silently.
            if (error != null && (httpCode == 422 || httpCode == 401)) {
                Toast.makeText(mContext, error.retrieveStringError(), Toast.LENGTH_SHORT).show();
            }
            // Only a 200 answer with isRegistered equal to 1 changes state: the fields are saved
            // under mDeviceId and the summary flips; any other answer leaves it unregistered.
            if (200 == httpCode && response.getInt("isRegistered") == 1) {
                RegisterInfo info = new RegisterInfo();
                info.name = response.getString("name");
                info.email = response.getString("email");
                info.phone = response.getString("phone");
                info.zipcode = response.getString("zipcode");
                mIsRegisted = true;
                SettingPrefHelper.saveRegisterInfo(mContext, info, mDeviceId);
                mRegistPref.setSummary(R.string.registered);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            SpaceLog.d(TAG, "onActivityResult:" + resultCode + " requestCode:" + requestCode);
            // A confirmed reset closes this activity and ends the whole process.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_RESET) {
                getActivity().finish();
                System.exit(0);
            }
        }
    }

    /**
     * Message codes sent from the manual download thread to mHandler.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_SUCCESS = 2;
    private static final int MSG_ERROR = 3;

    private ProgressDialog mLoadingDialog;
    /**
     * Set when the user cancels the loading dialog, so an error reported afterwards shows no
     * toast.
     */
    private boolean mUserCancel = false;
    /**
     * The latest downloader, kept so the dialog's cancel listener can stop it.
     */
    private HttpDownloader manualDownloader;
    /**
     * Written by the fragment's onResume and passed to SleepModeActivity as the current value.
     */
    private int mSleepTime;

    /**
     * Created with the activity on the main thread, so download callbacks sent from the worker
     * thread are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PROGRESS:
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    int percent = msg.arg1;
                    // arg1 carries the percent, e.g. 42 shows the loading text with "42%".
                    mLoadingDialog.setMessage(getString(R.string.loading, percent + "%"));
                }
                break;
            case MSG_SUCCESS: {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                String filePath = (String) msg.obj;
                File file = new File(filePath);
                // If the file is missing, the dialog is only dismissed and nothing opens.
                if (file.exists()) {
                    Uri path = Uri.fromFile(file);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(path, "application/pdf");
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        // Shown when no installed app can view PDFs.
                        Toast.makeText(SettingActivity.this, R.string.no_pdf_app,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case MSG_ERROR:
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                if (!mUserCancel) {
                    Toast.makeText(getApplicationContext(), R.string.retry_later, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns a listener that saves the auto camera sync flag each time the switch changes, using
     * the context passed in.
     */
    public static CompoundButton.OnCheckedChangeListener getCameraSyncOnCheckChangeListener(final Context context) {
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SettingPrefHelper.saveAutoCameraSync(context, isChecked);
            }
        };
        return listener;
    }

    /**
     * Passes the three config links to AboutActivity under the keys it reads.
     */
    private void gotoAbout(String lisence, String termsService, String privacy) {
        Intent intent = new Intent(this, AboutActivity.class);
        intent.putExtra("lisence", lisence);
        intent.putExtra("terms", termsService);
        intent.putExtra("privacy", privacy);
        startActivity(intent);
    }

    private void viewUserManual(final String manualUrl) {
        // The dialog is created once and reused on later calls; the settings below are applied
        // again each time.
        if (mLoadingDialog == null) {
            String text = getString(R.string.loading, "0%");
            mLoadingDialog = ProgressDialog.show(this, "", text);
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mUserCancel = true;
                if (manualDownloader != null) {
                    manualDownloader.stop();
                }
            }
        });
        // Reset before each download, so a cancel from an earlier one doesn't hide this download's
        // error.
        mUserCancel = false;
        mLoadingDialog.show();
        // The manual is written to manual.pdf in a Space folder on external storage; mkdir creates
        // only that one level.
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Space";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        final String userManual = dirPath + "/manual.pdf";
        final HttpDownloader downloader = new HttpDownloader(manualUrl, userManual);
        manualDownloader = downloader;
        // The download runs off the UI thread; its listener only posts messages, and mHandler does
        // the dialog and intent work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.setDownloadProgressLisenter(new HttpDownloader.DownloadProgressLisenter() {
                    @Override
                    public void onDownlaodStart() {}

                    @Override
                    public void onSuccess() {
                        Message msg = mHandler.obtainMessage(MSG_SUCCESS);
                        msg.obj = userManual;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onProgress(int percent) {
                        Message msg = mHandler.obtainMessage(MSG_PROGRESS);
                        msg.arg1 = percent;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError() {
                        mHandler.sendEmptyMessage(MSG_ERROR);
                    }
                });
                downloader.startDownload();
            }
        }).start();
    }

    /**
     * POSTs to the config URI with no body. A response that SettingConfig.fromJson turns into null
     * keeps the current config, while a parsed one replaces it and is saved.
     */
    private void loadConfig() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                SettingPrefHelper.getConfigUri(),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SettingConfig config = SettingConfig.fromJson(response);
                SpaceLog.d(TAG, "get config from server:" + config);
                if (config != null) {
                    mConfig = config;
                    SettingPrefHelper.saveConfig(mContext, config);
                }
                mProgressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpaceLog.e(TAG, error.toString());
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // Tagged "get_config" in the shared request queue.
        RequestManager.getInstance(mContext).addToRequestQueue(jsonObjectRequest, "get_config");
    }
}
