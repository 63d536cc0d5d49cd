/*
 * Shows a dialog that cannot be cancelled, checks a remote JSON config for newer device firmware
 * and, if the user accepts, downloads and flashes it. onCreate builds a request body from the
 * platform, app build and device versions and sends it through a Volley queue. The response
 * listener compares versions and posts to mHandler, which makes every change to the dialog's text
 * and buttons. Accepting the offer starts UpgradeTask, which downloads the MCU image chosen by
 * mOTASlot, then the BLE image, hands each to OTAService and reports progress and results back
 * through the same handler. A result in which any part succeeded leads to the Device restart calls
 * and then to the process exiting.
 */
package com.fenvotec.space.android.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.service.OTAService;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One update session per instance. mOTASlot is written by the response listener and read later by
 * UpgradeTask, so the upgrade path relies on a response having arrived first.
 */
public class OTAFragment extends DialogFragment {
	private static final String TAG = OTAFragment.class.getSimpleName();
	private static final String OTA_TYPE = "release";
	private static final String OTA_URL = "https://space.vendor.example/clients/config.json";
    private static final String OTA_URL1 = "http://ota.vendor.example/jpm/config-debug.json";
    private static final String OTA_URL2 = "http://ota.vendor.example/jpm/config-adhoc.json";
    private static final String OTA_URL3 = "http://ota.vendor.example/jpm/config-release.json";
    private static final String OTA_URL4 = "https://space-dev.vendor.example/clients/config.json";
    private static final String OTA_URL5 = "https://space-staging.vendor.example/clients/config.json";
    private static final String OTA_URL6 = "https://space.vendor.example/clients/config.json";

	private static final String JSON_FW = "firmware";
	private static final String JSON_VER = "version";
	private static final String JSON_MIN_VER = "minVersion";
	private static final String JSON_AURL = "aURL";
	private static final String JSON_BURL = "bURL";
	private static final String JSON_FW_SIZE = "fwSize";
	private static final String JSON_CHANGE_LIST = "changeList";

	private static final String JSON_BLE_VER = "bleVersion";
	private static final String JSON_BLE_MIN_VER = "bleMinVersion";
	private static final String JSON_BLE_URL = "bleURL";
	private static final String JSON_BLE_FW_SIZE = "bleFwSize";

	/**
	 * Created in onCreate and set to null by dismiss; the retry branch checks for null, so a retry
	 * after dismiss sends nothing.
	 */
	private RequestQueue mQueue;
	/**
	 * Request body built once in onCreate and reused unchanged by every retry, so it carries the
	 * versions read at creation time.
	 */
	private JSONObject mJReq;
	private Device mDevice;
	/**
	 * Slot index from the device: 0 selects aURL and 1 selects bURL in mcuUpgrade, and a negative
	 * value ends the check as a disconnect.
	 */
	private int mOTASlot;

	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private TextView mTextViewCancel;
	private TextView mTextViewConfirm;

	/**
	 * Codes dispatched by mHandler. The values only need to be distinct. MSG_UPGRADE_DONE is also
	 * removed by the restart listeners to cancel the pending automatic restart.
	 */
	private static final int MSG_DEVICE_DISCONNNECTED = 104;
	private static final int MSG_FOUND_AVAILABLE_UPDATES = 106;
	private static final int MSG_NO_AVAILABLE_UPDATES = 105;
	private static final int MSG_UPDATE_PROGRESS = 107;
	private static final int MSG_NETWORK_ERROR = 103;
	private static final int MSG_UPGRADE_DONE = 102;
	private static final int MSG_UPGRADE_RESULT = 101;
	private static final int MSG_RETRY = 109;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back press cannot close the dialog; only the buttons wired below do.
		setCancelable(false);

		SpaceLog.d(TAG, "onCreate");
		mQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
		mDevice = Device.getInstance();
		// Released in onDestroy with the same tag and count, so the two calls must stay matched.
		mDevice.acquireSleepLock(TAG, 1);

		mJReq = new JSONObject();

		if (mJReq != null)
		{
			try {
				mJReq.put("platform", "Android");
				mJReq.put("platform_version", Build.VERSION.RELEASE);

				final PackageManager pm = getActivity().getPackageManager();
				// If package info is missing, the catch skips the remaining puts, so hardware,
				// firmware and config_type are left out of the body.
				PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
				mJReq.put("app_version", info.versionName);
				mJReq.put("build_version", info.versionCode);

				if ( mDevice != null )
				{
					mJReq.put("hardware", mDevice.getHardwareVersion());
					mJReq.put("firmware", mDevice.getFirmwareVersion());
				}
				mJReq.put("config_type", OTA_TYPE);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// With a non-null body Volley sends this as a POST. Both the success and the error outcome
		// end in a handler message, which keeps all dialog updates in one place.
		JsonObjectRequest  req = new JsonObjectRequest(OTA_URL,
				mJReq, mRspListener, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						SpaceLog.e(TAG, error.toString());
						sendResult(MSG_NETWORK_ERROR, null);

					}
				} );

		mQueue.add( req );
		mQueue.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The screen stays awake only while the fragment is resumed, so a long flash is not cut
		// short by the screen timeout; this undoes what onResume adds.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDevice.releaseSleepLock(TAG, 1);
		if (mQueue != null) {
			mQueue.stop();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Only calls that go through dismiss() reach this; the buttons use
		// dismissAllowingStateLoss, which does not, so on those paths the queue is left to
		// onDestroy.
		mQueue.stop();
		mQueue = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestFeature must run before the dialog's content is set, which is why it comes first
		// here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);

		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		// The initial text reflects only the connection state; the request already sent in
		// onCreate replaces it once a handler message arrives.
		if ( mDevice.isConnected() ) {
			sb.append(getActivity().getText(R.string.msgs_checking_upgrade));
		}
		else {
			sb.append(getActivity().getText(R.string.msgs_device_disconnect));
		}
		sb.append("\n");

		View view = inflater.inflate(R.layout.dialog_fragment_two_button, container);
		mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		mTextViewTitle.setText(R.string.firmware_update);

		mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
		mTextViewMessage.setText(sb.toString());
		mTextViewConfirm = (TextView) view.findViewById(R.id.textViewConfirm);
		// The confirm view starts as a Cancel button and the cancel view is hidden; handler
		// branches later relabel and rewire both.
		mTextViewConfirm.setText(android.R.string.cancel);

		mTextViewConfirm.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
		mTextViewCancel.setVisibility(View.GONE);
		return view;
	}

	private final OnClickListener mCloseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissAllowingStateLoss();
		}
	};

	/**
	 * Routed through the handler rather than sending a request here, so the checking text and the
	 * disabled button are in place before the new request goes out.
	 */
	private final OnClickListener mRetryListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendResult(MSG_RETRY, null);
		}
	};


	/**
	 * Used when both parts succeeded: it checks the BLE image, applies the MCU image through
	 * restart, then ends the process. Removing MSG_UPGRADE_DONE first stops the delayed automatic
	 * path from running the same steps.
	 */
	private final OnClickListener mRestartListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mHandler.removeMessages(MSG_UPGRADE_DONE);
			if ( !mDevice.verifyBleUpgrade() ) {
				SpaceLog.e(TAG, "verifyBleUpgrade fail.");
			}
			if ( mDevice.restart() != 0 ) {
				SpaceLog.e(TAG, "Apply mcu upgrade fail.");
			}
			SpaceLog.w(TAG, "App will restart.");
			System.exit(0);
		}
	};

	/**
	 * MCU-only variant: applies the MCU image and exits without the BLE check.
	 */
	private final OnClickListener mMcuRestartListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mHandler.removeMessages(MSG_UPGRADE_DONE);
			if ( mDevice.restart() != 0 ) {
				SpaceLog.e(TAG, "Apply mcu upgrade fail.");
			}
			SpaceLog.w(TAG, "App will restart.");
			System.exit(0);
		}
	};

	/**
	 * BLE-only variant: checks the BLE image and exits without calling restart.
	 */
	private final OnClickListener mBleRestartListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mHandler.removeMessages(MSG_UPGRADE_DONE);
			if ( !mDevice.verifyBleUpgrade() ) {
				SpaceLog.e(TAG, "verifyBleUpgrade fail.");
			}
			SpaceLog.w(TAG, "App will restart.");
			System.exit(0);
		}
	};

	/**
	 * Called by Volley with the parsed body. A missing firmware object or any of the four version
	 * keys throws JSONException and is shown as a network error.
	 */
	Listener<JSONObject> mRspListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			try {
				JSONObject obj = response.getJSONObject(JSON_FW);
				if ( obj == null ) {
					sendResult(MSG_NETWORK_ERROR, null);
					return;
				}

				String ver = obj.getString(JSON_VER);
				String minver = obj.getString(JSON_MIN_VER);
				String blever = obj.getString(JSON_BLE_VER);
				String bleminver = obj.getString(JSON_BLE_MIN_VER);

				SpaceLog.d("Space", "version:  " + ver);
				SpaceLog.d("Space", "minVersion:  " + minver);
				SpaceLog.d("Space", "bleVersion:  " + blever);
				SpaceLog.d("Space", "bleMinVersion:  " + bleminver);

				// Queried before any comparison, so a device with no usable slot ends the check
				// even when only BLE would update.
				mOTASlot = mDevice.getAvailableOTASlot();
				if(mOTASlot < 0) {
					sendResult(MSG_DEVICE_DISCONNNECTED, null);
					return;
				}

				String curVer = mDevice.getFirmwareVersion();
				String curbleVer = mDevice.getBLEFWVersion();
				SpaceLog.d("Space", "curVer   : " + curVer);
				SpaceLog.d("Space", "curbleVer: " + curbleVer);

				// An update counts only if the offered version is newer and the current one is at
				// least the minimum. For example, ver 1.2.0, curVer 1.1.5 and minver 1.0.0 give
				// i=1 and j=1, so newfw=1; with curVer 0.9.9, j=-1 and the MCU update is withheld.
				int i = compareVersion(ver, curVer);
				int j = compareVersion(curVer, minver);

				// The BLE check works the same way, but on the last part only: bleVer 2.0.7
				// against curbleVer 1.0.5 gives k=1 from 7 > 5.
				int k = compareBleVersion(blever, curbleVer);
				int m = compareBleVersion(curbleVer, bleminver);

				int newfw = (i>0 && j>=0) ? 1 : 0;
				int newblefw = (k>0 && m>=0) ? 1 : 0;
				SpaceLog.d(TAG, "compareVersion " + i + " " + j);
				SpaceLog.d(TAG, "compareVersion " + k + " " + m);

				if( newfw + newblefw == 0 ) {
					sendResult(MSG_NO_AVAILABLE_UPDATES, null);
					return;
				}

				// arg1 and arg2 carry the 1/0 flags and obj carries the firmware object, so the
				// handler can build the offer text and the task without reading the response
				// again.
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_FOUND_AVAILABLE_UPDATES;
				msg.arg1 = newfw;
				msg.arg2 = newblefw;
				msg.obj = obj;
				mHandler.sendMessage(msg);

			} catch (JSONException e) {
				e.printStackTrace();
				sendResult(MSG_NETWORK_ERROR, null);
			}
		}
	};

	/**
	 * Every caller in this file passes null, so these result codes carry no text in obj.
	 */
	private void sendResult(int what, String message) {
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.obj = message;
		mHandler.sendMessage(msg);
	}

	/**
	 * Arguments use 1 for success, 0 for failure and -1 for not attempted. Callers pass 100 ms
	 * after success and 500 ms after failure, so the result lands behind progress messages that
	 * were sent at once.
	 */
	private void sendUpgradeResultDelayed(int mcuresult, int bleresult, long delayMillis) {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_UPGRADE_RESULT;
		msg.arg1 = mcuresult;
		msg.arg2 = bleresult;
		mHandler.sendMessageDelayed(msg, delayMillis);
	}

	private void sendUpgradeDoneDelayed(int mcuresult, int bleresult, long delayMillis) {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_UPGRADE_DONE;
		msg.arg1 = mcuresult;
		msg.arg2 = bleresult;
		mHandler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Every caller passes max 100, and the handler divides by arg2, so max must never be zero.
	 */
	private void updateProgress(int progress, int max) {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_UPDATE_PROGRESS;
		msg.arg1 = progress;
		msg.arg2 = max;
		mHandler.sendMessage(msg);
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. Messages posted from
	 * UpgradeTask or OTAService callbacks are handled there, and every message ends by showing the
	 * dialog again.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment is detached are dropped.
			if (getActivity() == null) {
				return;
			}
			Context ctx = getActivity().getApplicationContext();
			StringBuilder sb = new StringBuilder();

			sb.append("\n");
			switch (msg.what) {

			case MSG_UPDATE_PROGRESS:
			{
				// Callers already scale arg1 to 0..100, so with arg2 at 100 the value prints
				// unchanged: 37 gives 37 %.
				sb.append(msg.arg1*100/msg.arg2);
				sb.append(" %");
				sb.append("\n");
				mTextViewMessage.setText(sb.toString());

				// Keeps the button inactive while flashing; only the result or error branches
				// enable it again.
				mTextViewConfirm.setEnabled(false);
			}
			break;

			case MSG_DEVICE_DISCONNNECTED:
			{
				sb.append(ctx.getText(R.string.msgs_device_disconnect));
				sb.append("\n");
				mTextViewMessage.setText(sb.toString());
				mTextViewConfirm.setEnabled(true);
				mTextViewConfirm.setText(R.string.ok);
				mTextViewConfirm.setOnClickListener(mCloseListener);
			}
			break;

			case MSG_NETWORK_ERROR:
			{
				sb.append(ctx.getText(R.string.msgs_network_error));
				sb.append("\n");
				mTextViewMessage.setText(sb.toString());
				mTextViewConfirm.setEnabled(true);
				mTextViewConfirm.setText(R.string.retry);
				// After a network error the confirm button retries, and the cancel view appears as
				// a way to close the dialog.
				mTextViewConfirm.setOnClickListener(mRetryListener);
				if ( mTextViewCancel != null ) {
					mTextViewCancel.setVisibility(View.VISIBLE);
					mTextViewCancel.setText(R.string.cancel);
					mTextViewCancel.setOnClickListener(mCloseListener);
				}
			}
			break;

			case MSG_RETRY: {
				sb.append(ctx.getText(R.string.msgs_checking_upgrade));
				sb.append("\n");
				mTextViewMessage.setText(sb.toString());
				mTextViewConfirm.setEnabled(false);

				// A null queue means the dialog was dismissed, so no new request is sent.
				if (mQueue != null) {
					JsonObjectRequest req = new JsonObjectRequest(OTA_URL,
							mJReq, mRspListener, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									SpaceLog.e(TAG, error.toString());
									sendResult(MSG_NETWORK_ERROR, null);

								}
							} );

					mQueue.add( req );
					mQueue.start();
				}
			}
			break;

			// Both codes first show the no-updates text with an OK that closes. The found case
			// then replaces the text and the confirm action, while the label stays OK.
			case MSG_NO_AVAILABLE_UPDATES:
			case MSG_FOUND_AVAILABLE_UPDATES:
			{
				sb.append(ctx.getText(R.string.msgs_no_available_updates));
				sb.append("\n");

				mTextViewMessage.setText(sb.toString());
				mTextViewConfirm.setEnabled(true);
				mTextViewConfirm.setText(R.string.ok);
				mTextViewConfirm.setOnClickListener(mCloseListener);

				if ( msg.what == MSG_NO_AVAILABLE_UPDATES ) {
					break;
				}

				sb = new StringBuilder();
				sb.append("\n");
				final JSONObject obj = (JSONObject) msg.obj;
				final boolean mcu = msg.arg1 == 1;
				final boolean ble = msg.arg2 == 1;

				final boolean upgradeMcu = mcu;
				final boolean upgradeBle = ble;

				String ver;
				// A missing version key ends the text at that point, but the upgrade is still
				// offered.
				try {
					if(mcu) {
						sb.append(ctx.getString(R.string.msgs_upgrade_notice));
						sb.append("\n");
						ver = obj.getString(JSON_VER);
						sb.append(ver);
						sb.append("\n");
					}
					if(ble) {
						sb.append(ctx.getString(R.string.msgs_upgrade_ble_notice));
						sb.append("\n");
						ver = obj.getString(JSON_BLE_VER);
						sb.append(ver);
						sb.append("\n");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if ( mTextViewCancel != null ) {
					mTextViewCancel.setVisibility(View.VISIBLE);
					mTextViewCancel.setText(R.string.cancel);
					mTextViewCancel.setOnClickListener(mCloseListener);
				}
				mTextViewMessage.setText(sb.toString());
				// Confirm starts the task and at once shows 0 %, which also disables the button
				// until a result message arrives.
				mTextViewConfirm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new UpgradeTask(obj, upgradeMcu, upgradeBle).execute("");
						updateProgress(0, 100);
					}
				});
			}
			break;

			// Arrives 5 s after a result in which some part reported 1, unless a restart button
			// was pressed first. It runs the apply steps only for the parts that reported 1, then
			// ends the process.
			case MSG_UPGRADE_DONE:
			{
				if(msg.arg2 == 1 && !mDevice.verifyBleUpgrade() ) {
					SpaceLog.e(TAG, "verifyBleUpgrade fail.");
				}
				if(msg.arg1 == 1 && mDevice.restart() != 0 ) {
					SpaceLog.e(TAG, "Apply mcu upgrade fail.");
				}
				if ( OTAFragment.this != null ) {
					dismissAllowingStateLoss();
				}
				SpaceLog.w(TAG, "App will restart.");
				System.exit(0);
			}
			break;

			// Only 0 maps to false, so -1 (not attempted) counts as success: an MCU-only success
			// (1, -1) shows the success text. With (1, 0) the fail text is shown, yet a restart is
			// still scheduled and the MCU restart listener is used. If no part reported 1, OK just
			// closes and the app keeps running.
			case MSG_UPGRADE_RESULT:
			{
				SpaceLog.i(TAG, "MSG_UPGRADE_RESULT mcu:" + msg.arg1 + " ble:" +msg.arg2);
				boolean mcuresult = msg.arg1 == 0?false:true;
				boolean bleresult = msg.arg2 == 0?false:true;
				boolean fwresult = mcuresult && bleresult;
				if( fwresult ) {
					sb.append(ctx.getText(R.string.msgs_upgrade_success));
				}
				else {
					sb.append(ctx.getText(R.string.msgs_upgrade_fail));
				}
				sb.append("\n");

				mTextViewConfirm.setEnabled(true);
				mTextViewConfirm.setText(R.string.ok);
				if(msg.arg1 == 1 || msg.arg2 == 1) {
					sendUpgradeDoneDelayed(msg.arg1, msg.arg2, 5*1000);
					mTextViewConfirm.setOnClickListener(mRestartListener);

					if(msg.arg1 == 1 && msg.arg2 == 1) {
						mTextViewConfirm.setOnClickListener(mRestartListener);
					}
					else if(msg.arg1 == 1) {
						mTextViewConfirm.setOnClickListener(mMcuRestartListener);
					}
					else if(msg.arg2 == 1) {
						mTextViewConfirm.setOnClickListener(mBleRestartListener);
					}
				}
				else {
					mTextViewConfirm.setOnClickListener(mCloseListener);
				}
				mTextViewMessage.setText(sb.toString());
			}
			break;

			default:
				break;
			}
			getDialog().show();
		}
	};

	/**
	 * Returns 1, -1 or 0 by comparing dot-separated integer parts from left to right. A 0 also
	 * covers empty input, a different number of parts and non-numeric parts, so 1.2 against 1.2.0,
	 * or 1.2a against 1.1, counts as equal.
	 */
	private int compareVersion(String ver1, String ver2) {
		if ( TextUtils.isEmpty(ver1) || TextUtils.isEmpty(ver2) ) {
			return 0;
		}

		if ( ver1.equals(ver2 ) ) {
			return 0;
		}

		String regex = "\\.";
		String[] v1 = ver1.split(regex);
		String[] v2 = ver2.split(regex);
		if ( v1.length != v2.length ) {
			return 0;
		}

		try {
			for (int i = 0; i < v1.length; i++) {
				int n1 = Integer.parseInt(v1[i]);
				int n2 = Integer.parseInt(v2[i]);
				if (n1 > n2) {
					return 1;
				} else if (n1 < n2) {
					return -1;
				}
			}
		}
		catch(NumberFormatException e1) {
			return 0;
		}
		return 0;
	}

	// Only the last version component is compared.
	private int compareBleVersion(String ver1, String ver2) {
		// Empty input or equal strings give 0, and callers treat 0 as not newer.
		if ( TextUtils.isEmpty(ver1) || TextUtils.isEmpty(ver2) ) {
			return 0;
		}

		if ( ver1.equals(ver2 ) ) {
			return 0;
		}

		String regex = "\\.";
		String[] v1 = ver1.split(regex);
		String[] v2 = ver2.split(regex);
		// A string made only of dots splits into an empty array, which lands here.
		if ( v1.length <= 0 || v2.length <= 0 ) {
			return 0;
		}

		// Part counts must still match, so 1.0.5 against 1.5 gives 0 even though the last parts
		// differ.
		if ( v1.length != v2.length ) {
			return 0;
		}
		try {
			// Starts at the last index, so the body runs exactly once: 3.1.9 against 4.2.4 gives 1
			// from 9 > 4 alone.
			for (int i = v1.length-1; i < v1.length; i++) {
				int n1 = Integer.parseInt(v1[i]);
				int n2 = Integer.parseInt(v2[i]);
				if (n1 > n2) {
					return 1;
				} else if (n1 < n2) {
					return -1;
				}
			}
		}
		catch(NumberFormatException e1) {
			return 0;
		}

		return 0;
	}

	/**
	 * Runs the MCU step and then the BLE step one after the other. The BLE step starts from the
	 * MCU listener's success or failure callback, so it still runs after a failed MCU flash, and
	 * its message carries both outcomes.
	 */
	private class UpgradeTask extends AsyncTask<String, Void, String> {
		final JSONObject mJobj;
		final boolean mMcu;
		final boolean mBle;
		final int mMcuMaxProgress;
		final int mBleMaxProgress;

		public UpgradeTask(JSONObject obj, boolean mcu, boolean ble) {
			mJobj = obj;
			mMcu = mcu;
			mBle = ble;
			SpaceLog.d(TAG, "UpgradeTask mcu:" + mcu + " ble:" + ble);

			// When both parts run, each owns half the progress bar: MCU maps to 0..50 and BLE to
			// 50..100. A part running alone spans 0..100.
			if(mMcu && mBle) {
				mMcuMaxProgress = 50;
				mBleMaxProgress = 50;
			}
			else {
				mBleMaxProgress = mBle?100:0;
				mMcuMaxProgress = mMcu?100:0;
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... urls) {
			// Only the first download runs on this background thread. The BLE step, started from
			// the MCU callback, runs on whichever thread invokes that callback.
			if ( mMcu ) {
				mcuUpgrade(new OTAService.OTAListener() {

					@Override
					public void onSuccess() {
						if(mBle) {
							bleUpgrade(1);
						}
						else {
							sendUpgradeResultDelayed(1, -1, 100);
						}
					}

					@Override
					public void onProgressUpate(int value, int max) {
						// Example: value 30 of max 60 with mMcuMaxProgress 50 gives 1500/60 = 25.
						int progress = (value*mMcuMaxProgress)/max;
						SpaceLog.d(TAG,  "MCU onProgressUpate: " + progress );
						updateProgress(progress, 100);
					}

					@Override
					public void onFail(String message) {
						if(mBle) {
							bleUpgrade(0);
						}
						else {
							sendUpgradeResultDelayed(0, -1, 500);
						}
					}
				});
			}
			else if(mBle){
				// -1 marks the MCU part as not attempted.
				bleUpgrade(-1);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

		}
		/**
		 * mcuresult (1, 0 or -1) is carried into every BLE outcome so the handler gets both
		 * results in one message. Progress first jumps to mMcuMaxProgress: 50 when both parts run,
		 * 0 when BLE runs alone.
		 */
		private void bleUpgrade(final int mcuresult) {
			updateProgress(mMcuMaxProgress, 100);

			String bleUrl;
			String file;
			int bleFwSize;
			try {
				bleUrl = mJobj.getString(JSON_BLE_URL);
				bleFwSize = mJobj.getInt(JSON_BLE_FW_SIZE);
			} catch (JSONException e) {
				sendUpgradeResultDelayed(mcuresult, 0, 100);
				e.printStackTrace();
				return;
			}
			file = downloadUrl(bleUrl, bleFwSize);

			if ( !TextUtils.isEmpty(file) ){
				// The second argument is 1 here and 0 in mcuUpgrade; otherwise the two flash calls
				// are set up the same way.
				OTAService ota = new OTAService(file, 1);
				ota.setOTAListener(new OTAService.OTAListener() {
					@Override
					public void onSuccess() {
						sendUpgradeResultDelayed(mcuresult, 1, 100);
					}
					@Override
					public void onProgressUpate(int value, int max) {
						// Offset by the MCU share: value 10 of 20 with 50/50 shares gives 25 + 50
						// = 75.
						int progress = (value*mBleMaxProgress)/max + mMcuMaxProgress;
						SpaceLog.d(TAG,  "BLE onProgressUpate: " + progress );
						updateProgress(progress, 100);
					}

					@Override
					public void onFail(String message) {
						sendUpgradeResultDelayed(mcuresult, 0, 500);
					}
				});
				ota.start();
			}
			else
			{
				sendUpgradeResultDelayed(mcuresult, 0, 100);
			}
		}

		/**
		 * Failures before flashing go to the listener's onFail, so they take the same path as a
		 * failed flash, including starting BLE when both parts were requested.
		 */
		private void mcuUpgrade(OTAService.OTAListener listener) {
			String url;
			int fwSize;
			try {
				// Any slot other than 0 or 1 fails the MCU step without a download.
				if(mOTASlot == 0 ) {
					url = mJobj.getString(JSON_AURL);
				}
				else if ( mOTASlot == 1 ) {
					url = mJobj.getString(JSON_BURL);
				}
				else {
					listener.onFail("get ota slot fail.");
					return;
				}
				fwSize = mJobj.getInt(JSON_FW_SIZE);
			} catch (JSONException e) {
				listener.onFail(e.toString());
				e.printStackTrace();
				return;
			}
			String file;
			file = downloadUrl(url, fwSize);
			if ( TextUtils.isEmpty(file) ){
				listener.onFail("download fw fail.");
			}
			else {
				OTAService ota = new OTAService(file, 0);
				ota.setOTAListener(listener);
				ota.start();
			}
		}

		/**
		 * Returns the saved file's path only when both the Content-Length header and the written
		 * file size equal requiresize. A size mismatch or any exception returns null, which
		 * callers treat as a failed download.
		 */
		private String downloadUrl(String url, int requiresize) {
			InputStream is = null;
			FileOutputStream out = null;
			File file = null;
			HttpURLConnection conn = null;

			try {
				String[] temp = url.split("/");
				String filename;
				// The last path segment names the cache file, skipping one trailing slash:
				// .../fw/app.bin gives app.bin and .../fw/app/ gives app.
				if ( url.endsWith("/") ) {
					filename = temp[temp.length-2];
				}
				else {
					filename = temp[temp.length-1];
				}

				URL link = new URL(url);
				conn = (HttpURLConnection) link.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect(); 
				int response = conn.getResponseCode(); 
				SpaceLog.d(TAG, "The response is: " + response); 
				long cl = conn.getContentLength();
				// Checked before reading, so a response of the wrong size, or -1 when no length is
				// sent, is rejected before any file is written.
				if ( requiresize != cl ) {
					return null;
				}
				is = conn.getInputStream(); 
				file = new File(Utils.getExternalCacheDir(getActivity().getApplicationContext()), filename);
				// An earlier file with the same name is replaced rather than appended to.
				if(file.exists()) {
					file.delete();
				}
				file.createNewFile();

				out = new FileOutputStream(file);

				byte[] data = new byte[8192];
				int len;
				while((len = is.read(data, 0, data.length)) > 0) {
					out.write(data, 0, len);
				}

				out.flush();
				out.close();

				cl = file.length();

				// The second check catches a short transfer, because a stream that ends early just
				// leaves the loop without an exception.
				if ( requiresize != cl ) {
					return null;
				}

				return file.getAbsolutePath();
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Releases the stream, the file and the connection on every path, including the
				// early returns after the size checks.
				try {
					if (is != null)
						is.close();
					if (out != null)
						out.close();
					if (conn != null)
						conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
}
