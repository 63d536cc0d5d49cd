/*
 * Shows the songs of one artist, album or playlist, chosen by the "categoryId" intent extra, with
 * the songs passed in the "music_meta_data" parcelable list. onCreate sets up the header for that
 * category and picks the adapter, and onResume attaches the adapter once and only refreshes it
 * after that. The header's overflow button opens a popup menu, and its clicks go to a static
 * nested listener that reaches this activity's fields through the clicked view's context. Playlist
 * and file work is posted to mHandler, and the UI follow-up is posted to mMainHandler.
 */
package com.fenvotec.space.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.AbstractArtistOrAlbumSongsAdapter;
import com.fenvotec.space.android.adapter.MusicCollectionAlbumOrPlaylistAdapter;
import com.fenvotec.space.android.adapter.MusicCollectionArtistAdapter;
import com.fenvotec.space.android.datastore.SpacePlaylistNameOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fragment.AddToPlaylistDialogFragment;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity passes itself as the listener to AddToPlaylistDialogFragment, and addToFavorites
 * also calls addedToPlaylist directly, so both paths end in the same toast.
 */
public class MusicCollectionSubLevelActivity extends AbstractSpaceActivity
									implements AddToPlaylistDialogFragment.AddedToPlaylistListener {
	public static final String KEY_DELETED				= "keyDeleted";
	public static final String KEY_FAVOR_STATE_CHANGED	= "keyFavorStateChanged";
	
	/**
	 * The concrete adapter depends on the category, and the menu's share actions go through it.
	 */
	private AbstractArtistOrAlbumSongsAdapter mAdapter;

	private ImageView mImageViewAlbumThumbnail;
	private TextView mTextViewAlbumTitle;
	private TextView mTextViewAlbumSubtitle;
	private TextView mTextViewAlbumThirdline;
	private ImageView mImageViewAlbumOverflow;
	private LinearLayout mLinearLayoutAlbumOrPlaylistTitles;
	private ListView mListView;

	private ImageView mImageViewEmptyState;
	private TextView mTextViewEmptyState;
	
	/**
	 * Holds the songs on screen, and every menu action takes its file paths from here;
	 * updateSecondLine and updateThirdLine replace it.
	 */
	private ArrayList<MetaData> mMetaDataList;
	/**
	 * Set only for category 6, from the "artistOrAlbumOrPlaylistName" extra, and the value
	 * "Favorites" gets special menu and removal handling.
	 */
	private String mPlaylistId;
	/**
	 * Kept in a field so the menu listener can dismiss it after a click.
	 */
	private PopupWindow mAlbumPopupWindownMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, or Android throws when the feature is
		// requested.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_music_collection_sublevel);

		mImageViewAlbumThumbnail = (ImageView)findViewById(R.id.imageViewAlbumThumbnail);

		mTextViewAlbumTitle = (TextView)findViewById(R.id.textViewAlbumTitle);
		mTextViewAlbumSubtitle = (TextView)findViewById(R.id.textViewAlbumSubtitle);		
		mTextViewAlbumThirdline = (TextView)findViewById(R.id.textViewAlbumThirdLine);
		mImageViewAlbumOverflow = (ImageView)findViewById(R.id.imageViewAlbumOverflow);
		mLinearLayoutAlbumOrPlaylistTitles = (LinearLayout)findViewById(R.id.layoutAlbumOrPlaylistTitles);
		mListView = (ListView)findViewById(R.id.listViewArtistOrAlbumSongs);

		mImageViewEmptyState = (ImageView)findViewById(R.id.imageViewEmptyState);
		mTextViewEmptyState = (TextView)findViewById(R.id.textViewEmptyState);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		// category ids: 4 = artist, 5 = album, 6 = playlist
		mCategoryId = getIntent().getIntExtra("categoryId", 4);
		mMetaDataList = getIntent().getParcelableArrayListExtra("music_meta_data");
		switch (mCategoryId) {
		case 5:
			mImageViewAlbumThumbnail.setVisibility(View.VISIBLE);
			mImageViewAlbumOverflow.setVisibility(View.VISIBLE);
			mLinearLayoutAlbumOrPlaylistTitles.setVisibility(View.VISIBLE);
			
			// The album header takes the album and artist of the first song, so this case needs at
			// least one entry in the list.
			MetaData metaData = mMetaDataList.get(0);
			String album = metaData.getAlbum();

			mTextViewAlbumTitle.setText(album);
			mTextViewAlbumSubtitle.setText(metaData.getArtist());
			// This uses songs_postfix for any count; the singular form is only picked later by
			// updateThirdLine.
			mTextViewAlbumThirdline.setText(mMetaDataList.size() + " " + getResources().getString(R.string.songs_postfix));
			mAdapter = new MusicCollectionAlbumOrPlaylistAdapter(this, mMetaDataList, mCategoryId);
			// Loads the first song's artwork into the thumbnail, sized to 80 dp through
			// Utils.dpToPx and centre-cropped, with the placeholder shown until it loads.
			Picasso.with(this).load(metaData, mIsForSpace)
						.resize(Utils.dpToPx(this, 80, true), Utils.dpToPx(this, 80, false))
						.centerCrop()
						.placeholder(R.drawable.music_icon_placeholder)
						.into(mImageViewAlbumThumbnail);
			break;
		case 4:
			// Artist view shows only the song list, with no header.
			mImageViewAlbumThumbnail.setVisibility(View.GONE);
			mImageViewAlbumOverflow.setVisibility(View.GONE);
			mLinearLayoutAlbumOrPlaylistTitles.setVisibility(View.GONE);
			mAdapter = new MusicCollectionArtistAdapter(this, mMetaDataList);
			break;
		case 6:
			mImageViewAlbumThumbnail.setVisibility(View.VISIBLE);
			mImageViewAlbumOverflow.setVisibility(View.VISIBLE);
			mLinearLayoutAlbumOrPlaylistTitles.setVisibility(View.VISIBLE);
			mPlaylistId = getIntent().getStringExtra("artistOrAlbumOrPlaylistName");
			// Favorites gets a star icon, and other playlists keep the layout's default image.
			if ("Favorites".equals(mPlaylistId)) {
				mImageViewAlbumThumbnail.setImageResource(R.drawable.inset_star_gold);
			}
			mTextViewAlbumTitle.setText(mPlaylistId);
			mTextViewAlbumSubtitle.setText(mMetaDataList.size() + " " + getResources().getString(R.string.songs_postfix));
			// A playlist header uses only two lines: the name and the song count.
			mTextViewAlbumThirdline.setVisibility(View.GONE);
			mAdapter = new MusicCollectionAlbumOrPlaylistAdapter(this, mMetaDataList, mCategoryId, mPlaylistId);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The first resume attaches the adapter and sets the empty state, and later resumes only
		// ask the adapter to redraw its current data.
		if (mListView.getAdapter() == null) {
			mListView.setAdapter(mAdapter);
			updateEmptyState();
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Cancels pending Picasso requests that carry this tag, so none finish after the activity
		// stops.
		Picasso.with(this).cancelTag("picassoTagMusicSubThumbnail");
	}
	
	/**
	 * Replaces the song list and writes its count to the subtitle, with null counting as 0. For an
	 * album, the subtitle holds the artist, so calling this there overwrites it.
	 */
	public void updateSecondLine(ArrayList<MetaData> metaDataArray) {
		mMetaDataList = metaDataArray;
		int count;
		if (mMetaDataList != null) {
			count = mMetaDataList.size();
		} else {
			count = 0;
		}
		
		if (mTextViewAlbumSubtitle != null) {
			// A count of 1 uses song_postfix, and any other count uses songs_postfix. For example,
			// 1 gives "1 " + song_postfix and 3 gives "3 " + songs_postfix.
			mTextViewAlbumSubtitle.setText(count + " "
										+ ((count == 1) ? getString(R.string.song_postfix) : getString(R.string.songs_postfix)));
		}
	}
	
	/**
	 * Same as updateSecondLine but writes to the third line, which holds the count in the album
	 * header.
	 */
	public void updateThirdLine(ArrayList<MetaData> metaDataArray) {
		mMetaDataList = metaDataArray;
		int count;
		if (mMetaDataList != null) {
			count = mMetaDataList.size();
		} else {
			count = 0;
		}
		
		if (mTextViewAlbumThirdline != null) {
			mTextViewAlbumThirdline.setText(count + " "
											+ ((count == 1) ? getString(R.string.song_postfix) : getString(R.string.songs_postfix)));
		}
	}
	
	public void onClickAlbumOverflowMenu(View view) {
		// Ignored while selection mode is on.
		if (!mIsSelectionMode) {
			List<String> optionStringArray;
			if (mCategoryId == 6) {
				// For Favorites, the first option is removed, so each position in the listener is
				// one lower than for other playlists. Its switch maps Favorites position 0 to
				// add-to-playlist, 1 to share and 2 to clear.
				if (mPlaylistId.equals("Favorites")) {
					optionStringArray = Utils.getMusicOverflowOptions(this, getString(R.string.action_clear_playlist));
					optionStringArray.remove(0);
				} else {
					optionStringArray = Utils.getMusicOverflowOptions(this, getString(R.string.action_remove_playlist));
				}
			} else {
				optionStringArray = Utils.getMusicOverflowOptions(this, getString(R.string.action_delete));
			}
			
			mAlbumPopupWindownMenu = Utils.popupWindowMenu(this, optionStringArray, new AlbumMenuOnItemClickListener());
			// Drops the menu under the overflow button, shifted 5 px to the left.
			mAlbumPopupWindownMenu.showAsDropDown(view, -5, 0);
		}
	}

	/**
	 * Being static, it holds no activity reference and casts the clicked view's context instead,
	 * so the popup's rows must be built with this activity as their context. mInsertedCount is
	 * written in the mHandler runnable and read in the mMainHandler runnable, and is reset on each
	 * run.
	 */
	private static class AlbumMenuOnItemClickListener implements AdapterView.OnItemClickListener {
		private int mInsertedCount;
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			final MusicCollectionSubLevelActivity context = (MusicCollectionSubLevelActivity)view.getContext();

			// A 10 ms fade gives brief click feedback before the popup closes.
			Animation anim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);   
			anim.setDuration(10);
			view.startAnimation(anim);
			
			context.mAlbumPopupWindownMenu.dismiss();
			
			// Every action applies to all listed songs, not to a selection.
			List<String> selectedFileArray = new ArrayList<String>();
			for (MetaData metaData : context.mMetaDataList) {
				selectedFileArray.add(metaData.getFilepath());
			}
			
			switch (context.mCategoryId) {
			case 6:
				switch(position) {
				case 0: // add all the files into the Favorites playlist
					if (!context.mPlaylistId.equals("Favorites")) {
						addToFavorites(context, selectedFileArray);
					} else {
						// or add the Favorites songs to a playlist
						AddToPlaylistDialogFragment.showAddToPlaylistDialog(context, selectedFileArray, context);
					}
					break;
				case 1: // Add to a playlist
					if (!context.mPlaylistId.equals("Favorites")) {
						AddToPlaylistDialogFragment.showAddToPlaylistDialog(context, selectedFileArray, context);
					} else {
						// share the favorites playlist
						share(context, selectedFileArray);
					}
					break;
				case 2: // share all the songs in this playlist
					if (!context.mPlaylistId.equals("Favorites")) {
						share(context, selectedFileArray);
					} else {
						// Clear the favorites playlist
						removeFromPlaylist(context);
					}
					break;
				// For Favorites, position 3 does nothing because that menu has only three entries.
				case 3: // Remove the playlist
					if (!context.mPlaylistId.equals("Favorites")) {
						removeFromPlaylist(context);
					}
					break;
				}
				break;
			// Any category other than 6 uses the full four-entry menu: favorite, add to playlist,
			// share, delete.
			default: // Artist & Album
				switch(position) {
				case 0: // mark all the songs as Favorite
					addToFavorites(context, selectedFileArray);
					break;
				case 1: // add the songs into a playlist
					AddToPlaylistDialogFragment.showAddToPlaylistDialog(context, selectedFileArray, context);
					break;
				case 2: // share all the songs
					share(context, selectedFileArray);
					break;
				case 3: // delete all the songs
					delete(context, selectedFileArray);
					break;
				}
				break;
			}
		}
		
		private void share(final MusicCollectionSubLevelActivity context, final List<String> selectedFileArray) {
			// mIsForSpace chooses between the adapter's space sharing and local sharing.
			if (context.mIsForSpace) {
				context.mAdapter.sharingSpace(context, selectedFileArray);
			} else {
				context.mAdapter.sharingLocally(context, selectedFileArray);
			}
		}
		
		/**
		 * Shows the progress bar and inserts each path into Favorites, counting only the inserts
		 * that return true. For example, 5 paths with 2 returning false toast "3 … Favorites". The
		 * bar is hidden again in the mMainHandler runnable.
		 */
		private void addToFavorites(final MusicCollectionSubLevelActivity context, final List<String> filepathList) {
			context.mProgressBar.setVisibility(View.VISIBLE);
			context.mHandler.post(new Runnable() {
				@Override
				public void run() {
					final SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(context);
					final String deviceId = Device.getInstance().getDeviceId();

					mInsertedCount = 0;
					for (String filepath : filepathList) {
						if (playlistOpenHelper.insertFilepathToPlaylist(deviceId, "Favorites", filepath)) {
							mInsertedCount++;
						}
					}
					
					context.mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							((MusicCollectionSubLevelActivity) context).mProgressBar.setVisibility(View.GONE);
							context.addedToPlaylist(mInsertedCount, "Favorites");
						}
					});
				}
			});
		}
		
		/**
		 * Deletes every listed path from the current playlist, and for any playlist but Favorites
		 * also deletes the playlist name. The activity then finishes, or for Favorites it stays
		 * open with an emptied list and a count of 0.
		 */
		private void removeFromPlaylist(final MusicCollectionSubLevelActivity context) {
			context.mProgressBar.setVisibility(View.VISIBLE);
			context.mHandler.post(new Runnable() {
				@Override
				public void run() {
					final SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(context);
					final SpacePlaylistNameOpenHelper playlistNameOpenHelper = SpacePlaylistNameOpenHelper.getInstance(context);
					final String deviceId = Device.getInstance().getDeviceId();
					for (MetaData metaData : context.mMetaDataList) {
						playlistOpenHelper.deleteFromPlaylist(deviceId, context.mPlaylistId, metaData.getFilepath());
					}
					if (!context.mPlaylistId.equals("Favorites")) {
						playlistNameOpenHelper.deletePlaylist(deviceId, context.mPlaylistId);
					}
					
					context.mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							((MusicCollectionSubLevelActivity) context).mProgressBar.setVisibility(View.GONE);
							context.onClickAlwaysOnBarClose(null);
							if (!context.mPlaylistId.equals("Favorites")) {
								context.finish();
							} else {
								// The adapter was built on this same list object, so clearing it
								// and calling notifyDataSetChanged empties the rows.
								context.mMetaDataList.clear();
								context.mAdapter.notifyDataSetChanged();
							}
							// Passing the current list keeps mMetaDataList set and shows its count.
							context.updateSecondLine(context.mMetaDataList);
						}
					});
				}
			});
		}
		
		/**
		 * Nothing happens unless the dialog reports yes. Then the files are deleted through
		 * Utils.deleteFiles and the activity finishes, since its list no longer matches storage.
		 */
		private void delete(final MusicCollectionSubLevelActivity context, final List<String> filepathList) {
			FileDeleteDialogFragment dialog = new FileDeleteDialogFragment();
			dialog.setActivityParams(new FileDeleteDialogFragment.DeleteConfirmedListener() {
				@Override
				public void actionConfirmed(boolean isYes) {
					if (isYes) {
						context.setProgressBarVisible(true);
						context.getHandler().post(new Runnable() {
							@Override
							public void run() {
								context.onClickAlwaysOnBarClose(null);
								Utils.deleteFiles(context, context.mIsForSpace, context.mDeviceId, filepathList);
								context.getMainHandler().post(new Runnable() {
									@Override
									public void run() {
										context.finish();								
									}
								});
							}
						});
					}
				}
			});
			// The dialog is shown under the fragment manager tag "Dialog".
			dialog.show(context.getFragmentManager(), "Dialog");
		}	
	}
	
	/**
	 * Selection does not apply to this screen, so both selection callbacks do nothing.
	 */
	@Override
	public void selectAllThumbnails() {
	}

	@Override
	public void deselectAllThumbnails() {
	}
	
	public AbstractArtistOrAlbumSongsAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Called from the delete flow to show the progress bar before the deletion is posted.
	 */
	@Override
	public void setProgressBarVisible(boolean isVisible) {
		if (isVisible) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	public ArrayList<MetaData> getMusicMetaDataList() {
		return mMetaDataList;
	}
	
	public String getPlaylistId() {
		return mPlaylistId;
	}

	@Override
	public void addedToPlaylist(int count, String playlist) {
		Toast.makeText(this, count + " " + getResources().getString(R.string.song_added_to) + " " + playlist, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows the list when the adapter has rows. Otherwise it hides the list and shows the playlist
	 * empty-state image and text, which are used for every category.
	 */
	public void updateEmptyState() {
		if (mAdapter.getCount() != 0) {
			mListView.setVisibility(View.VISIBLE);
			mImageViewEmptyState.setVisibility(View.GONE);
			mTextViewEmptyState.setVisibility(View.GONE);
		} else {
			mImageViewEmptyState.setImageResource(R.drawable.empty_state_playlist);
			mTextViewEmptyState.setText(getString(R.string.empty_state_playlist));
			
			mListView.setVisibility(View.GONE);
			mImageViewEmptyState.setVisibility(View.VISIBLE);
			mTextViewEmptyState.setVisibility(View.VISIBLE);
		}
	}
}
