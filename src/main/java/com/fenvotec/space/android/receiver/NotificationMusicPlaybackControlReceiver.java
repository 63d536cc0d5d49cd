/*
 * Turns a broadcast from the music playback notification into one call on the application's shared
 * MusicService, chosen by an integer extra.
 */
package com.fenvotec.space.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.service.MusicService;

public class NotificationMusicPlaybackControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MusicService musicService = SpaceApplication.getApplication(context).getMusicService();
		// A missing extra yields 0, which matches no case, so the broadcast falls to the default
		// branch and is ignored, as is any code outside 2 to 5.
		int musicControlType = intent.getIntExtra("musicControlRequestCode", 0);
		// Request codes sent by the playback notification buttons
		switch (musicControlType) {
		case 2:
			musicService.decideBackStep();
			break;
		case 4:
			musicService.decideNextStep();
			break;
		case 3:
			musicService.toggleMediaPlayer();
			break;
		case 5:
			musicService.removeNotification();
			break;
		default:
			break;
		}
	}

}
