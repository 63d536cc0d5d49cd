/*
 * Shows a list of new-feature entries read from preferences. The get-started button records that
 * they were seen, then opens the main screen if the device file system is mounted, or the
 * disconnect screen if it is not, and closes this screen.
 */
package com.fenvotec.space.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.WhatsNewListAdapter;
import com.fenvotec.space.android.setting.DisconnectActivity;
import com.fenvotec.space.android.setting.beans.WhatsNewSettingPrefHelper;

import java.util.ArrayList;

public class WhatsNewActivity extends AbstractSpaceActivity{
	private static final String TAG = WhatsNewActivity.class.getSimpleName();

	private WhatsNewListAdapter mListAdapter;
	private ListView mListView;

	/**
	 * One row of the list: an image resource id, a title and a description, which the adapter
	 * binds to the ListView.
	 */
	public static class WhatsNewNode {
		public int imageResource;
		public String title;
		public String description;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whats_new);
		mListView = (ListView)findViewById(R.id.listView);
		setUpWhatsNewAndAdapter();
	}

	private void setUpWhatsNewAndAdapter() {
		// The list comes from WhatsNewSettingPrefHelper using this activity as context; the
		// adapter keeps it for the life of the screen.
		ArrayList<WhatsNewNode> array = WhatsNewSettingPrefHelper.getWhatsNewlist(this);
		mListAdapter = new WhatsNewListAdapter(this, array);
		mListView.setAdapter(mListAdapter);
	}

	public void onClickGetStarted(View v) {
		// Both flags are written before any navigation, so they are stored even though this
		// activity finishes at the end of the method.
		WhatsNewSettingPrefHelper.saveUpgraded(this, false);
		WhatsNewSettingPrefHelper.setNewFeaturesSeen(this);

		if(Device.getInstance().isFSmounted()){
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, DisconnectActivity.class);
			// The "from_welcome" extra is the only difference between this launch and other
			// launches of DisconnectActivity from here.
			intent.putExtra("from_welcome", true);
			startActivity(intent);
		}
		// Finishing removes this screen from the back stack, so Back from the next screen does not
		// return here.
		finish();
	}

	/**
	 * Required by the abstract base; the popup listener there calls these, and this screen has no
	 * thumbnails to select.
	 */
	@Override
	public void selectAllThumbnails() {

	}
	@Override
	public void deselectAllThumbnails() {

	}
}
