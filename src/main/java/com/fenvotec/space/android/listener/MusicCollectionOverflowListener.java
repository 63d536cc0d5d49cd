/*
 * Handles taps on a grid item's overflow popup in the music collection. It first gathers the file
 * paths the item covers: all tracks of an artist or album, a single song's path, or a playlist's
 * paths. It then runs the chosen action: add to Favorites, add to a playlist, share, delete or
 * clear, or remove the playlist. The work runs on the activity's background handler, and UI
 * changes are posted to its main handler. The gathered paths stay in mFilepathList so that
 * actionConfirmed, called back by FileDeleteDialogFragment, deletes the same files.
 */
package com.fenvotec.space.android.listener;

import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.MusicCollectionActivity;
import com.fenvotec.space.android.adapter.MusicCollectionGridViewAdapter;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fragment.AddToPlaylistDialogFragment;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class MusicCollectionOverflowListener implements AdapterView.OnItemClickListener,
		FileDeleteDialogFragment.DeleteConfirmedListener {

	/**
	 * Set only in onItemClick; actionConfirmed relies on it, so a tap must come before any delete
	 * confirmation.
	 */
	private MusicCollectionActivity mContext;
	private String mNameOrFilepath;
	private List<String> mFilepathList;
	/**
	 * A field so the Runnable posted from addToFavorites can read the final count.
	 */
	private int mInsertedCount;

	public MusicCollectionOverflowListener(String nameOrFilepath) {

		mNameOrFilepath = nameOrFilepath;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

		// The tapped view's context must be a MusicCollectionActivity, or this cast throws
		// ClassCastException.
		mContext = (MusicCollectionActivity) (view.getContext());
		final MusicCollectionGridViewAdapter adapter = mContext.getCurrentGridViewAdapter();
		// A 10 ms fade-in gives brief visual feedback for the tap.
		Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
		fadeInAnimation.setDuration(10);
		view.startAnimation(fadeInAnimation);

		if (adapter != null && adapter.getPopupWindow() != null) {
			adapter.getPopupWindow().dismiss();
		}

		// The progress bar is shown before the background work starts, and each action method
		// hides it again.
		adapter.getParentFragment().setProgressBarVisibility(true);

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				MetaData[] metaDataArray = mContext.getMusicMetaData();
				SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(mContext);
				String deviceId = Device.getInstance().getDeviceId();
				mFilepathList = new ArrayList<String>();

				// Category: 0 artists, 1 albums, 2 songs, 3 playlists
				switch (adapter.getCategoryId()) {
					// Artist matching uses exact equals, so an item named X collects the path of
					// every MetaData whose artist is exactly X.
					case 0:
						for (int i = 0; i < metaDataArray.length; i++) {
							if (mNameOrFilepath.equals(metaDataArray[i].getArtist())) {
								mFilepathList.add(metaDataArray[i].getFilepath());
							}
						}
						break;
					case 1:
						for (int i = 0; i < metaDataArray.length; i++) {
							if (mNameOrFilepath.equals(metaDataArray[i].getAlbum())) {
								mFilepathList.add(metaDataArray[i].getFilepath());
							}
						}
						break;
					// For a song, the item's own string is its file path.
					case 2:
						mFilepathList.add(mNameOrFilepath);
						break;
					case 3:
						// Replaces the freshly created list with the helper's result for this
						// device and playlist.
						mFilepathList = playlistOpenHelper.getFilepathListByPlaylist(deviceId, mNameOrFilepath);
						break;
					default:
						break;
				}

				// The "Favorites" playlist has no add-to-Favorites entry, so its menu is shifted
				// by one. Position 2 shares for other items but deletes or clears for "Favorites",
				// and position 4 does nothing for "Favorites".
				switch (position) {
					case 0:
						if (!mNameOrFilepath.equals("Favorites")) {
							addToFavorites(adapter, playlistOpenHelper);
						} else {
							showAddToPlaylist(adapter);
						}
						break;
					case 1:
						if (!mNameOrFilepath.equals("Favorites")) {
							showAddToPlaylist(adapter);
						} else {
							share(adapter);
						}
						break;
					case 2:
						if (!mNameOrFilepath.equals("Favorites")) {
							share(adapter);
						} else {
							deleteOrClearPlaylist(adapter, deviceId);
						}
						break;
					case 3:
						if (!mNameOrFilepath.equals("Favorites")) {
							deleteOrClearPlaylist(adapter, deviceId);
						} else {
							removePlaylist(adapter, deviceId);
						}
						break;
					case 4:
						if (!mNameOrFilepath.equals("Favorites")) {
							removePlaylist(adapter, deviceId);
						}
						break;
					default:
						break;
				}
			}
		};
		mContext.getHandler().post(runnable);
	}

	private void showAddToPlaylist(final MusicCollectionGridViewAdapter adapter) {

		// Capturing the list locally keeps this dialog on these paths, even if a later tap assigns
		// a new list to mFilepathList before the post runs.
		final List<String> filepathList = mFilepathList;
		mContext.getMainHandler().post(new Runnable() {

			@Override
			public void run() {

				adapter.getParentFragment().setProgressBarVisibility(false);
				AddToPlaylistDialogFragment.showAddToPlaylistDialog(mContext, filepathList, adapter);
			}
		});
	}

	private void addToFavorites(final MusicCollectionGridViewAdapter adapter,
			final SpacePlaylistOpenHelper playlistOpenHelper) {

		// Reset per call and counts only inserts that report true, so 5 paths with 3 successful
		// inserts report 3.
		mInsertedCount = 0;

		for (String filepath : mFilepathList) {
			if (playlistOpenHelper.insertFilepathToPlaylist(mContext.getSpaceDeviceId(), "Favorites", filepath)) {
				mInsertedCount++;
			}
		}

		mContext.getMainHandler().post(new Runnable() {

			@Override
			public void run() {

				adapter.getParentFragment().setProgressBarVisibility(false);
				adapter.addedToPlaylist(mInsertedCount, "Favorites");
			}
		});
	}

	private void share(final MusicCollectionGridViewAdapter adapter) {

		if (adapter.getIsForSpace()) {
			final ArrayList<File> files = new ArrayList<File>();

			for (String filepath : mFilepathList) {
				File file = new File(filepath, true);
				files.add(file);
			}

			mContext.getMainHandler().post(new Runnable() {

				@Override
				public void run() {

					adapter.getParentFragment().setProgressBarVisibility(false);
					FileHelper.shareFiles(mContext, files, null);
				}
			});
		} else {
			ArrayList<Uri> files = new ArrayList<Uri>();

			for (String filepath : mFilepathList) {
				java.io.File file = new java.io.File(filepath);
				Uri uri = Uri.fromFile(file);
				files.add(uri);
			}

			adapter.getParentFragment().setProgressBarVisibility(false);
			Utils.shareLocalFiles(mContext, "audio/*", files);
		}
	}

	private void deleteOrClearPlaylist(final MusicCollectionGridViewAdapter adapter, final String deviceId) {

		// Category 3 is playlists: clear the playlist instead of deleting files
		if (3 != adapter.getCategoryId()) {
			// For artists, albums and songs, only the confirmation dialog is shown here; files are
			// deleted later in actionConfirmed with this listener.
			mContext.getMainHandler().post(new Runnable() {

				@Override
				public void run() {

					adapter.getParentFragment().setProgressBarVisibility(false);
					FileDeleteDialogFragment fragment = new FileDeleteDialogFragment();
					fragment.setActivityParams(MusicCollectionOverflowListener.this);
					fragment.show(mContext.getFragmentManager(), "Dialog");
				}
			});
		} else {
			Utils.clearPlaylist(mContext, mNameOrFilepath, deviceId);
			mContext.getMainHandler().post(new Runnable() {

				@Override
				public void run() {

					adapter.getParentFragment().setProgressBarVisibility(false);
					mContext.refreshViewPagerAdapter(false);
				}
			});
		}
	}

	private void removePlaylist(final MusicCollectionGridViewAdapter adapter, final String deviceId) {

		// The playlist's entries are cleared before the playlist itself is removed, and the pager
		// is refreshed afterwards on the main thread.
		Utils.clearPlaylist(mContext, mNameOrFilepath, deviceId);
		Utils.removePlaylist(mContext, mNameOrFilepath, deviceId);
		mContext.getMainHandler().post(new Runnable() {

			@Override
			public void run() {

				adapter.getParentFragment().setProgressBarVisibility(false);
				mContext.refreshViewPagerAdapter(false);
			}
		});
	}

	@Override
	public void actionConfirmed(boolean confirmed) {

		// A declined confirmation does nothing and leaves the progress bar as it is.
		if (confirmed) {
			final MusicCollectionGridViewAdapter adapter = mContext.getCurrentGridViewAdapter();
			adapter.getParentFragment().setProgressBarVisibility(true);
			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					// Metadata is removed from the music service before the files are deleted,
					// using the paths gathered on the last tap.
					for (String filepath : mFilepathList) {
						// Remove current deleting file's meta data
						mContext.getMusicService().removeMetaDataFromList(filepath);
					}

					Utils.deleteFiles(mContext, adapter.getIsForSpace(), adapter.getDeviceId(), mFilepathList);
					// The activity's metadata is cleared after deletion and before the refresh is
					// posted to the main handler.
					mContext.setMusicMetaData(null);

					mContext.getMainHandler().post(new Runnable() {

						@Override
						public void run() {

							mContext.refreshViewPagerAdapter(false);
						}
					});
				}
			};
			mContext.getHandler().post(runnable);
		}
	}
}
