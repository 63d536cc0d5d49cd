/*
 * Lists playlist names in an add-to-playlist dialog, and each row's TextView is cached in a
 * ViewHolder stored in the view's tag. Tapping row 0 opens a CreateNewPlaylistDialogFragment wired
 * to the same listener. Tapping any other row passes that row's name to the
 * AddToPlaylistDialogFragment through newPlaylistCreated.
 */
package com.fenvotec.space.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fragment.AddToPlaylistDialogFragment;
import com.fenvotec.space.android.fragment.CreateNewPlaylistDialogFragment;

public class MusicPlaylistDialogAdapter extends BaseAdapter {

	private static class ViewHolder {
		TextView mTextView;
	}

	private FragmentActivity mContext;
	private String[] mPlaylists;
	private AddToPlaylistDialogFragment mNewPlaylistCreatedListener;

	public MusicPlaylistDialogAdapter(FragmentActivity context,
			String[] playlists, AddToPlaylistDialogFragment newPlaylistCreatedListener) {
		mContext = context;
		mPlaylists = playlists;
		mNewPlaylistCreatedListener = newPlaylistCreatedListener;
	}

	@Override
	public int getCount() {
		// A null array yields zero rows, and getItem then returns null.
		return (mPlaylists != null) ? mPlaylists.length : 0;
	}

	@Override
	public String getItem(int position) {
		return (mPlaylists != null) ? mPlaylists[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Display music playlist data

		ViewHolder holder; 
		// The holder comes from the tag only for recycled views, and the inflate-and-tag branch
		// below relies on the same null check.
		if (convertView == null) {
			holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_playlist_item, parent, false);
			holder.mTextView = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		}

		final String playlistId = getItem(position);
		holder.mTextView.setText(playlistId);

		// The listener is rebuilt on every bind so that position and playlistId match the current
		// row, not the row the recycled view showed before.
		holder.mTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The first entry creates a new playlist
				if (position == 0) {

					FragmentManager fm = mContext.getSupportFragmentManager();
					CreateNewPlaylistDialogFragment createNewPlaylistDialog = new
							CreateNewPlaylistDialogFragment();

					// Assign listener
					createNewPlaylistDialog.setNewPlaylistCreatedListener(mNewPlaylistCreatedListener);
					// Position 0 never reaches newPlaylistCreated; its text serves only as the
					// label for this action.
					createNewPlaylistDialog.show(fm, "fragment_new_playlist");
				} else {
					mNewPlaylistCreatedListener.newPlaylistCreated(playlistId);
				}
			}
		});
		return convertView;
	}
}
