/*
 * Lets a tester fetch an OTA config over HTTPS, download the firmware package that matches the
 * device's free OTA slot, and flash any file in the OTA folder. The check request is a Volley JSON
 * request; its response picks package A or B by slot and starts one or two DownloadTask instances
 * that write into the OTA folder and refresh the file list when they succeed. Tapping a listed
 * file starts an OTAService on that path, whose callbacks report progress and, on success, restart
 * the device and exit the process. All log text and progress go through mHandler as messages, so
 * background callbacks touch the views only from the thread that created the Handler.
 */
package com.fenvotec.space.android.test;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

public class OTAActivity extends Activity {

    private static final String TAG = OTAActivity.class.getSimpleName();

    private Device mDevice;
    private TextView mInfo;
    private RequestQueue mQueue;
    private ProgressBar mProgressBar;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;

    /**
     * Slot 0 means package A and 1 means package B; any other value is treated as unknown. Both
     * updateInfo and each config response overwrite it.
     */
    private int mOTASlot;

    /**
     * Keys of the config JSON: the "firmware" object holds the two package URLs and the two
     * version strings.
     */
    final static String JSON_FW = "firmware";
    static final String JSON_MIN_VER = "minVersion";
    static final String JSON_VER = "version";
    static final String JSON_AURL = "aURL";
    static final String JSON_BURL = "bURL";

    final String OTAURL1 = "https://ota.vendor.example/jpm/config-debug.json";
    final String OTAURL2 = "https://ota.vendor.example/jpm/config-adhoc.json";
    final String OTAURL3 = "https://ota.vendor.example/jpm/config-release.json";

    /**
     * Built once when the activity is constructed and always aimed at the release config; each
     * check click re-adds this same request object to the queue.
     */
    JsonObjectRequest mCheckUpgradeReq = new JsonObjectRequest(OTAURL3, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONObject obj;
                    String aurl;
                    String burl;
                    try {
                        // org.json getters throw JSONException when a key is absent, so a config
                        // missing any of these five keys ends in the catch below and no download
                        // starts.
                        obj = response.getJSONObject(JSON_FW);
                        aurl = obj.getString(JSON_AURL);
                        if (!TextUtils.isEmpty(aurl)) {
                            sendLog("aURL: " + aurl);
                        }

                        burl = obj.getString(JSON_BURL);
                        if (!TextUtils.isEmpty(burl)) {
                            sendLog("bURL: " + burl);
                        }

                        String ver = obj.getString(JSON_MIN_VER);
                        if (!TextUtils.isEmpty(ver)) {
                            sendLog("minVersion:  " + ver);
                        }

                        ver = obj.getString(JSON_VER);
                        if (!TextUtils.isEmpty(ver)) {
                            sendLog("version:  " + ver);
                        }

                        // The slot is read from the device again at response time instead of
                        // reusing the value cached by updateInfo.
                        mOTASlot = mDevice.getAvailableOTASlot();
                        if(mOTASlot == 0) {
                            sendLog("start to download type A package");
                            new DownloadTask().execute((aurl));
                        } else if (mOTASlot == 1) {
                            sendLog("start to download type B package");
                            new DownloadTask().execute((burl));
                        } else {
                            // For any slot other than 0 or 1, both packages are downloaded so
                            // either can be flashed later from the list.
                            sendLog("Device is not connected.");
                            // slot unknown: fetch both packages
                            new DownloadTask().execute((aurl));
                            new DownloadTask().execute((burl));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendLog("Invalid OTA config: " + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SpaceLog.e(TAG, error.toString());
                }
            });

    private String[] mFileList = new String[] {};

    /**
     * What 0x01 sets the progress bar (arg1 done, arg2 max); what 0x02 prepends obj to mInfo, so
     * the newest line is on top: text "a" plus log "b" shows "b\na".
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x01) {
                mProgressBar.setMax(msg.arg2);
                mProgressBar.setProgress(msg.arg1);
            } else if (msg.what == 0x02) {
                mInfo.setText(msg.obj + "\n" + mInfo.getText());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);

        mDevice = Device.getInstance();

        mProgressBar = (ProgressBar)findViewById(R.id.ota_progress);
        mProgressBar.setVisibility(View.GONE);

        mInfo = (TextView)findViewById(R.id.ota_info);
        Button mCheckBtn = (Button)findViewById(R.id.ota_check);
        mCheckBtn.setText("Check and download ota package");
        TextView mTextView = (TextView)findViewById(R.id.package_list_title);
        mTextView.setText("Package list (Click file to ota)");
        // updateInfo only posts the folder hint unless the device is connected, in which case it
        // also fills mInfo directly.
        updateInfo();

        // onClickCheck adds to this queue, so the check button works only after onCreate has run.
        mQueue = Volley.newRequestQueue(this);

        mListView = (ListView)findViewById(R.id.package_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps past the end of mFileList, which can be swapped for a shorter array
                // by updateList.
                if ((mFileList == null) || (position >= mFileList.length)) {
                    return;
                }

                String filename = mFileList[position];
                if (TextUtils.isEmpty(filename)) {
                    return;
                }

                mProgressBar.setVisibility(View.VISIBLE);
                OTAService mOTA = new OTAService(Utils.getOTAFilePath() + filename);
                mOTA.setOTAListener(new OTAService.OTAListener() {

                    @Override
                    public void onSuccess() {
                        sendLog("OTA SUCCESS.");
                        sendLog("It will restart app to make upgrade take effect.");
                        // A non-zero return means the restart failed; the process exits either
                        // way.
                        if (mDevice.restart() != 0) {
                            sendLog("restart device fail.");
                        }
                        System.exit(0);
                    }

                    @Override
                    public void onProgressUpate(int recevied, int total) {
                        // Routed through the Handler so the progress bar is updated from the
                        // Handler's thread whatever thread OTAService calls back on.
                        updateProgress(recevied, total);
                    }

                    @Override
                    public void onFail(String reason) {
                        sendLog("OTA FAIL.\n" + reason);
                    }
                });
                (mOTA).start();
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView empty = new TextView(this);
        empty.setLayoutParams(lp);
        empty.setText("No OTA file in folder");
        ((ViewGroup) mListView.getParent()).addView(empty);
        mListView.setEmptyView(empty);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update list with package for every resume.
        updateList(false);
    }

    /**
     * Public with a View parameter so it can serve as a click handler for the check button.
     */
    public void onClickCheck(View v) {
        mQueue.add(mCheckUpgradeReq);
    }

    /**
     * When the folder can be listed, the adapter is always rebuilt, so force only matters when
     * listing fails or the folder was just created. Example: folder present with "a.bin" gives
     * mFileList {"a.bin"} and a new adapter; folder missing creates it and keeps the old array.
     */
    private void updateList(boolean force) {
        // Update list file
        File folder = new File(Utils.getOTAFilePath());
        if (folder.exists()) {
            String[] filelist = folder.list();
            if (filelist != null) {
                mFileList = filelist;
                // The ArrayAdapter is built over the array itself, so a new array needs a new
                // adapter; notifyDataSetChanged alone would keep showing the old one.
                mAdapter = null;
            }
        } else {
            /* create the folder for future use */
            folder.mkdir();
        }

        if (force) {
            mAdapter = null;
        }

        if (mAdapter == null) {
            mAdapter = new ArrayAdapter<String>(OTAActivity.this,
                    android.R.layout.simple_list_item_1, mFileList);
            mListView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void updateProgress(int current, int total) {
        Message msg = mHandler.obtainMessage();
        msg.what = 0x01;
        msg.arg1 = current;
        msg.arg2 = total;
        mHandler.sendMessage(msg);
    }

    private void sendLog(String log) {
        Message msg = mHandler.obtainMessage();
        msg.what = 0x02;
        msg.obj = log;
        mHandler.sendMessage(msg);
    }

    /**
     * The connected branch keeps appending to the same builder, so the text set on mInfo starts
     * with the folder hint.
     */
    private void updateInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Put the update file in folder:\n");
        sb.append(Utils.getOTAFilePath());
        sendLog(sb.toString());

        if ((mInfo != null) && (mDevice.isConnected())) {
            sb.append("\nCurrent fw version: ");
            sb.append(mDevice.getFirmwareVersion());
            sb.append("\nCurrent fw state: ");
            sb.append(mDevice.getFirmwareState());
            sb.append("\n\nCurrent available OTA slot:");

            mOTASlot = mDevice.getAvailableOTASlot();

            if (mOTASlot == 0) {
                sb.append("A");
            } else if (mOTASlot == 1) {
                sb.append("B");
            } else {
                sb.append("Unknown");
            }

            mInfo.setText(sb.toString());
        }
    }

    // Uses AsyncTask to create a task away from the main UI thread. This
    // task downloads the OTA package from the URL
	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		// Downloads the OTA package from a URL
		@Override
		protected String doInBackground(String... urls) {
			// The first string in the elipsies is assumed to be an URL
			return this.downloadUrl(urls[0]);
		}

		//When the doInBackground completes it returns
		//the path of the file that was downloaded
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so updateList can touch the ListView directly; a null
			// result leaves the list as it was.
			SpaceLog.d(TAG, "The result is: "+result);
			if(!TextUtils.isEmpty(result)){
				updateList(true);
			}
		}

		/**
		 * Returns the absolute path of the saved file, or null on any failure, after deleting
		 * whatever was partly written.
		 */
		private String downloadUrl(String url) {
			InputStream input = null;
			FileOutputStream out = null;
			long filelength = 0;
			File file = null;

			try {
				String filename, temp[];
				// The file name comes from the last path segment, e.g. ".../jpm/fw.bin" saves as
				// "fw.bin" in the OTA folder.
				temp = url.split("/");
				if (url.endsWith("/")) {
					filename = temp[temp.length - 2];
				} else {
					filename = temp[temp.length - 1];
				}

				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// Read timeout 10 s, connect timeout 15 s; either timeout throws into the catch
				// below.
				connection.setReadTimeout(10000 /* milliseconds */);
				connection.setConnectTimeout(15000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
				// The status is only logged; for error statuses HttpURLConnection throws
				// IOException from getInputStream, which lands in the catch.
				int response = connection.getResponseCode();
				SpaceLog.d(TAG, "The response is: "+response);
				filelength = connection.getContentLength();

				input = connection.getInputStream();

				file = new File(Utils.getOTAFilePath(),filename);
				// A file with the same name is replaced, not appended to.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();

				out = new FileOutputStream(file);

				byte bytes[] = new byte[8192];
				int b;
				// Copies in 8192-byte chunks until read returns -1 at end of stream.
				while ((b = input.read(bytes, 0, bytes.length)) > 0) {
					out.write(bytes, 0, b);
				}

				out.flush();
				out.close();

				// The file counts as complete only if its size on disk equals the Content-Length
				// header; otherwise it is deleted and null keeps onPostExecute from refreshing the
				// list.
				if (file.length() != filelength) {
					SpaceLog.e(TAG, "download fail.");
					sendLog("download fail.");
					file.delete();
					return null;
				} else {
					SpaceLog.e(TAG, "download " + filelength + " bytes.");
					sendLog("download " + filelength + " bytes.");
				}

				return file.getAbsolutePath();

			} catch (Exception e) {
				e.printStackTrace();
				sendLog("download fail: " + e.toString());
				// file is still null when the failure happens before the target file is created,
				// e.g. while connecting.
				if (file != null) {
					file.delete();
				}
			} finally {
				// Closes whichever streams were opened, whichever way the try block was left.
				try {
					if (input != null) {
						input.close();
					}

					if (out != null) {
						out.close();
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			return null;
		}

	}
}
