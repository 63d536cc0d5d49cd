/*
 * Finishes the activity given at construction whenever any broadcast arrives, unless that activity
 * is currently playing media.
 */
package com.fenvotec.space.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvotec.space.android.MusicPlaybackActivity;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.activity.ExoPlayerActivity;
import com.fenvotec.space.android.utility.SpaceLog;

public class WakeAndFinishBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = WakeAndFinishBroadcastReceiver.class.getSimpleName();

	private AbstractSpaceActivity mContext;

	public WakeAndFinishBroadcastReceiver(final AbstractSpaceActivity context) {
		mContext = context;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			// The activity is kept open only if it is a MusicPlaybackActivity whose music service
			// is playing, or an ExoPlayerActivity reporting isPlaying; any other activity type is
			// always finished.
			if (!(mContext instanceof MusicPlaybackActivity && mContext.getMusicService().isPlaying())
					&& !(mContext instanceof ExoPlayerActivity && ((ExoPlayerActivity) mContext).isPlaying())) {
				mContext.finish();
			}
		} catch (NullPointerException e) {
			SpaceLog.w(TAG, e.toString());
		}
	}
}
