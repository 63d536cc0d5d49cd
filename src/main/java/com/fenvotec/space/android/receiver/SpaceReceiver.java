/*
 * Handles two custom broadcast actions and runs the work of each on a new background thread. The
 * alarm action puts the Device singleton to sleep. The filesystem-mounted action marks onboarding
 * as done, then prunes subdirectories of the external files directory that have not been modified
 * for over seven days, along with their sync records.
 */
package com.fenvotec.space.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.datastore.SpaceSyncFileOpenHelper;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

public class SpaceReceiver extends BroadcastReceiver {

	private static final String TAG = SpaceReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		String receiverAction = intent.getAction();
		SpaceLog.d(TAG, "onReceive " + receiverAction);
		if ("com.fenvotec.space.android.action.ALARM_ALERT".equals(receiverAction)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Device.getInstance().sleep();
				}
			}).start();
		}
		// This is a separate if, not else-if, but the two actions are distinct strings, so at most
		// one branch runs per broadcast.
		if ("com.fenvotec.space.android.action.filesystem_mounted".equals(receiverAction)) {
			SettingPrefHelper.saveOnboarding(context, true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					File tempDir = new File(Utils.getExternalFileDir(context).getAbsolutePath(), false);
					if (tempDir != null && tempDir.exists() && tempDir.isDirectory()) {
						File[] children = tempDir.listFiles();
						if (null != children) {
							for (File file : children) {
								// Only directories are pruned; plain files at the top level are
								// left in place.
								if (file.isDirectory()) {
									long lastModified = file.lastModified();
									long currentTimeMillis = System.currentTimeMillis();
									// Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000,
									// which still fits in int arithmetic before it is widened to
									// long.
									long DEFAULT_FILE_CLEAR_DURATION = 7 * 24 * 60 * 60 * 1000;
									// Example: for a folder last modified 8 days ago, adding 7
									// days still falls before now, so the folder is deleted; one
									// modified 6 days ago is kept.
									if (lastModified + DEFAULT_FILE_CLEAR_DURATION < currentTimeMillis) {
										FileHelper.deleteFolder(new java.io.File(file.getAbsolutePath()));
										// The sync records under the path are cleared whether or
										// not the delete above succeeded.
										SpaceSyncFileOpenHelper.getInstance(context).clearSyncToPath(file.getAbsolutePath() + "%");
									}
								}
							}
						}
					}
				}
			}).start();
		}
	}
}
