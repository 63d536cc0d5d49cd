/*
 * Shows a music collection as a list or a grid for one category taken from the fragment arguments:
 * artists (0), albums (1), a category 2 whose rows start playback, or playlists (3). onStart
 * detaches the adapters and calls organizeMusicMetaData. That method posts work to the activity's
 * handler, which groups the activity's metadata into sorted names and per-name maps. It then posts
 * to the main handler to attach the adapter and restore the saved scroll position. The adapter
 * reads those maps back through the public getters. Row clicks run a lookup on the same handler
 * and then open a sub-level screen or the player from the main handler.
 */
package com.fenvotec.space.android.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvotec.space.android.MusicCollectionActivity;
import com.fenvotec.space.android.MusicCollectionSubLevelActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.adapter.MusicCollectionGridViewAdapter;
import com.fenvotec.space.android.datastore.SpacePlaylistNameOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicCollectionFragment extends SpaceFragment {
	private static final String TAG = MusicCollectionFragment.class.getSimpleName();

	private GridView mGridview;
	private IndexableListView mListView;
	/**
	 * True shows the IndexableListView and false shows the GridView. Each organize run resets it
	 * to true, and only categories 0 and 1 replace that with the stored preference, so the other
	 * categories always use the list.
	 */
	private boolean mDisplayListView;
	private MusicCollectionActivity mContext;
	/**
	 * Read from the "categoryId" argument. It decides how organizeMusicMetaData groups the data
	 * and what onItemClick does with a row.
	 */
	private int mCategoryId;
	private MusicCollectionGridViewAdapter mGridviewAdapter;
	/**
	 * For categories 0 and 1, the distinct artist or album names sorted with PinyinComparator. For
	 * category 3, the playlist names in the order the database helper returns them.
	 */
	private String[] mArtistOrAlbumOrPlaylistArray;
	private ImageView mImageViewEmptyState;
	private TextView mTextViewEmptyState;

	/**
	 * Maps each artist or album name to the first MetaData met for it in the activity's array.
	 */
	private Map<String, MetaData> mArtistOrAlbumMap;
	/**
	 * Number of songs per name. For playlists it is the number of stored file paths, not the
	 * number of those paths found in the metadata.
	 */
	private Map<String, Integer> mArtistOrAlbumOrPlaylistSongCountMap;
	/**
	 * Artist name to its distinct album names. It is filled only for category 0.
	 */
	private Map<String, Set<String>> mArtistAlbumSongMap;
	private MetaData[] mArtistOrAlbumSongsArray;

	private SpaceRecentOpenHelper mRecentOpenHelper;


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The hosting activity must be a MusicCollectionActivity, or this cast throws.
		mContext = (MusicCollectionActivity) getActivity();
		
		Bundle args = getArguments();
		// Arguments must be present, because getInt is called on them without a null check.
		mCategoryId = args.getInt("categoryId");
    	
		View containerView = inflater.inflate(R.layout.fragment_music_collection_gridview, container, false);

		mListView = (IndexableListView) containerView.findViewById(R.id.indexableListView);
		mGridview = (GridView) containerView.findViewById(R.id.gridview);
	    mImageViewEmptyState = (ImageView) containerView.findViewById(R.id.imageViewEmptyState);
	    mTextViewEmptyState = (TextView) containerView.findViewById(R.id.textViewEmptyState);


		mListView.setColors(getResources().getColor(R.color.pink_red));
		mListView.setFastScrollEnabled(true);

		
		// One listener serves both views. When scrolling starts or stops it saves the position,
		// and any scroll turns thumbnail updates back on.
		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				setGridViewPosition();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mGridviewAdapter != null) {
					mGridviewAdapter.setDoNotUpdateThumbnails(false);
				}
			}
		};
		mListView.setOnScrollListener(scrollListener);
		mGridview.setOnScrollListener(scrollListener);


	    // organizeMusicMetaData does nothing until this progress bar is set, so it can only work
	    // after the view has been created.
	    mProgressBar = (ProgressBar) containerView.findViewById(R.id.progressBar);
		mRecentOpenHelper = SpaceRecentOpenHelper.getInstance(mContext);


	    return containerView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		SpaceLog.d(TAG, "onStart is being called...");

		// Detaching the adapters forces the later main-thread step to take its reattach branch,
		// which also recomputes the empty state.
		if (mGridview != null) {
			mGridview.setAdapter(null);
		}

		if (mListView != null) {
			mListView.setAdapter(null);
		}


		// False lets the adapter update thumbnails on this refresh.
		organizeMusicMetaData(false);
	}
    
  	/**
  	 * Each category shows the progress bar and posts its lookup to the activity's handler. The
  	 * progress bar is hidden again from the main handler once the next screen or the player is
  	 * launched.
  	 */
  	public void onItemClick(final int position) {
  		final MetaData[] metaDataArray = mContext.getMusicMetaData();
  		switch (mCategoryId) {
  		// Songs of the tapped artist are grouped by album, and the album names are sorted. Each
  		// album is emitted as a header MetaData (mediaType 2, track = song count, ids from its
  		// first song) followed by its songs. Example: songs A/track 2, B/track 1, A/track 1 give
  		// [header A (2), A1, A2, header B (1), B1].
  		case 0: // artists
  			mProgressBar.setVisibility(View.VISIBLE); 
  			
    		Runnable passArtistInfoRunnable = new Runnable() {
    			@Override
    			public void run() {
    				// position is a display position: the adapter maps it onto the sorted name
    				// array built by organizeMusicMetaData, as the row did.
    				String artistName = (String) mGridviewAdapter.getItem(position);
    				ArrayList<MetaData> metaDataList = new ArrayList<MetaData>();
    				
    				List<String> albumList = new ArrayList<String>();
    				Map<String, List<MetaData>> albumSongsMap = new HashMap<String, List<MetaData>>();
    				MetaData metaData;
    				String currArtist;
    				String currAlbum;
    				List<MetaData> songList;
    				
    				for (int i = 0; i < metaDataArray.length; i++) {
    					metaData = metaDataArray[i];
    					currArtist = metaData.getArtist();

    					//check if the current artist = artist clicked
    					if (currArtist.equals(artistName)) {
    						currAlbum = metaData.getAlbum();
    						// The first song of an album starts its list directly. Later songs go
    						// through addToListBasedOnTrack, so the first song is also
    						// track-ordered against them.
    						if (!albumList.contains(currAlbum)) {
    							albumList.add(currAlbum);
    							songList = new ArrayList<MetaData>();
    							songList.add(metaData);
    							albumSongsMap.put(currAlbum, songList);
    						} else {
								songList = albumSongsMap.get(currAlbum);
    							addToListBasedOnTrack(songList, metaData);
    						}
    					}
    				}

    				String[] albumArray = albumList.toArray(new String[albumList.size()]);
    				Arrays.sort(albumArray, new PinyinComparator());

					String currAlbumDisplay;
					for (int i = 0; i < albumArray.length; i++) {
						currAlbumDisplay = albumArray[i];
						songList = albumSongsMap.get(albumArray[i]);

						MetaData artistNameMetaData = (new MetaData.Builder().setDisplayName(currAlbumDisplay).setFilepath(currAlbumDisplay).setArtist(artistName)
								.setAlbum(currAlbumDisplay).setTrack(songList.size()).setDuration(0L)
								.setSongId(songList.get(0).getSongId()).setAlbumId(songList.get(0).getAlbumId())
								.setMediaType(2).build());
						metaDataList.add(artistNameMetaData);
						metaDataList.addAll(songList);
    				}

    				// Sub-level category 4 needs no name, so null is passed.
    				launchSubLevelActivity(4, null, metaDataList);
    			}
    		};
    		mContext.getHandler().post(passArtistInfoRunnable);
			break;
    	case 1: // albums
  			mProgressBar.setVisibility(View.VISIBLE);
    			
    		Runnable passAlbumInfoRunnable = new Runnable() {
    			@Override
    			public void run() {
    				// Every song whose album name equals the tapped one is collected in track
    				// order and opened as sub-level category 5.
    				String albumName = (String) mGridviewAdapter.getItem(position);
    				MetaData metaData;
    				String currAlbum;
    				ArrayList<MetaData> metaDataList = new ArrayList<MetaData>();
    				
    				for (int i = 0; i < metaDataArray.length; i++) {
    					metaData = metaDataArray[i];
    					currAlbum = metaData.getAlbum();
    					if (currAlbum.equals(albumName)) {
							addToListBasedOnTrack(metaDataList, metaData);
    					}
    				}

    				launchSubLevelActivity(5, null, metaDataList);
    			}
    		};
    		mContext.getHandler().post(passAlbumInfoRunnable);
			break;
    	case 2:
    		mProgressBar.setVisibility(View.VISIBLE);

    		Runnable addToRecentListRunnable = new Runnable() {
    			@Override
    			public void run() {
    				// The row's song is found in metaDataArray, and that array and index are handed
    				// to the player after the recent-list write.
    				final int index = Arrays.asList(metaDataArray).indexOf(mGridviewAdapter.getItem(position));
    				mRecentOpenHelper.addToRecentList(mContext.getSpaceDeviceId(), metaDataArray[index], new Date());
    				// Only the view and activity work is posted back to the main handler, and it
    				// runs after the recent-list write above.
    				mContext.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							mProgressBar.setVisibility(View.GONE);
							Utils.launchMusicPlayerActivity(mContext, metaDataArray, index);
						}
					});
    			}
    		};
    		mContext.getHandler().post(addToRecentListRunnable);
    		break;
    	case 3: // playlists
    		mProgressBar.setVisibility(View.VISIBLE);
  			
    		Runnable passPlaylistInfoRunnable = new Runnable() {
    			@Override
    			public void run() {
    				// Unlike the other cases, the name is read from the fragment's array by
    				// position, not through the adapter.
    				String playlistName = mArtistOrAlbumOrPlaylistArray[position];
    				SpacePlaylistOpenHelper spacePlaylistOpenHelper = SpacePlaylistOpenHelper.getInstance(mContext);
    				List<String> filepathList = spacePlaylistOpenHelper.getFilepathListByPlaylist(mContext.getSpaceDeviceId(),
							playlistName);
    				ArrayList<MetaData> metaDataList = new ArrayList<MetaData>();
    				
    				MetaData metaData;
    				String filepath;
    				for (int i = 0; i < metaDataArray.length; i++) {
    					metaData = metaDataArray[i];
    					filepath = metaData.getFilepath();
    					// Songs are kept in track order from the metadata, not in the order stored
    					// for the playlist.
    					if (filepathList.contains(filepath)) {
							addToListBasedOnTrack(metaDataList, metaData);
    					}
    				}
    				
    				// Passes the playlist name along with sub-level category 6.
    				launchSubLevelActivity(6, playlistName, metaDataList);
    			}
    		};
    		mContext.getHandler().post(passPlaylistInfoRunnable);
			break;
    	default:
    		break;
  		}
  	}
  	
  	/**
  	 * Posts to the main handler, hides the progress bar and starts the sub-level activity. It
  	 * passes the category id, the optional name and the collected songs as a parcelable list.
  	 */
  	private void launchSubLevelActivity(final int subCategoryId, final String artistOrAlbumOrPlaylistName, final ArrayList<MetaData> metaDataList) {
	  	mContext.getMainHandler().post(new Runnable() {
	  		@Override
	  		public void run() {
	  			mProgressBar.setVisibility(View.GONE);

				Intent intent = new Intent(getActivity(), MusicCollectionSubLevelActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("categoryId", subCategoryId);
				intent.putExtra("artistOrAlbumOrPlaylistName", artistOrAlbumOrPlaylistName);
				intent.putParcelableArrayListExtra("music_meta_data", metaDataList);
				startActivity(intent);
	  		}
		});
  	}

  	// Keeps songs ordered by track number; songs without a track number are appended
  	private void addToListBasedOnTrack(List<MetaData> metaDataList, MetaData metaData) {
		if (metaData.getTrack() != 0) {
			boolean foundSpot = false;
			for (MetaData metaDataItem : metaDataList) {
				// The new song goes before the first entry that has no track number or has a track
				// at least as large. Tracked songs therefore stay ahead of untracked ones, and
				// ties put the newer song first. Example: [1, 3, 0] plus track 2 gives [1, 2, 3,
				// 0].
				if (metaDataItem.getTrack() == 0 || metaData.getTrack() <= metaDataItem.getTrack()) {
					metaDataList.add(metaDataList.indexOf(metaDataItem), metaData);
					foundSpot = true;
					break;
				}
			}
			// No such entry exists, so the song has the largest track so far and goes last.
			if (!foundSpot) {
				metaDataList.add(metaData);
			}
		} else {
			metaDataList.add(metaData);
		}
	}
  	
	public void organizeMusicMetaData(final boolean doNotUpdateThumbnails) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		    // Selection is turned off and the tabs are disabled while data is rebuilt.
		    // Clickability is turned back on in the main-thread step.
		    mContext.setClickabilitySelectionMode(false);
		    mContext.disableActionTabs();
			// Metadata and favourites are loaded before the grouping work is posted. That work
			// then reads the array through getMusicMetaData.
			mContext.loadMusicMetaData();
			mContext.checkIfFavorite();

	  		Runnable retrievalRunnable = new Runnable() {
	  			@Override
	  			public void run() {
	  				mDisplayListView = true;
	  				MetaData[] metaDataArray = mContext.getMusicMetaData();
		  			// The maps are rebuilt from scratch each run, so names from an earlier run
		  			// don't linger.
		  			mArtistOrAlbumMap = new HashMap<String, MetaData>();
		  			mArtistOrAlbumOrPlaylistSongCountMap = new HashMap<String, Integer>();
		  			mArtistAlbumSongMap = new HashMap<String, Set<String>>();
	  				Object[] artistOrAlbumOrPlaylistStringArray;
	  				
	  				switch (mCategoryId) {
	  				case 0: // artists
	  					mDisplayListView = SharedPreferencesUtils.getDisplayListView(mContext);
	  					
	  					List<String> artistStringList = new ArrayList<String>();
	  					String currArtist;
	  					Set<String> albumSet;
		  				// The first song by an artist stores its MetaData, a count of 1 and a new
		  				// album set, and later songs add to both. Example: songs by X on albums P,
		  				// P, Q give a count of 3 and the set {P, Q}, so getArtistAlbumCount
		  				// returns 2.
		  				for (int i = 0; i < metaDataArray.length; i++) {
		  					currArtist = metaDataArray[i].getArtist();
		  					String currAlbum = metaDataArray[i].getAlbum();
		  					if (!mArtistOrAlbumMap.containsKey(currArtist)) {
			  					mArtistOrAlbumMap.put(currArtist, metaDataArray[i]);
			  					mArtistOrAlbumOrPlaylistSongCountMap.put(currArtist, 1);
			  					albumSet = new HashSet<String>();
			  					albumSet.add(currAlbum);
			  					mArtistAlbumSongMap.put(currArtist, albumSet);
			  					artistStringList.add(currArtist);
		  					} else {
		  						mArtistOrAlbumOrPlaylistSongCountMap.put(currArtist, mArtistOrAlbumOrPlaylistSongCountMap.get(currArtist) + 1);
		  						albumSet = mArtistAlbumSongMap.get(currArtist);
		  						albumSet.add(currAlbum);
		  					}
		  				}
		  				
		  				// toArray yields Object[], so the names are copied into a String[] before
		  				// sorting. The sort replaces the first-seen order.
		  				artistOrAlbumOrPlaylistStringArray = artistStringList.toArray();
		  				mArtistOrAlbumOrPlaylistArray = Arrays.copyOf(artistOrAlbumOrPlaylistStringArray, artistOrAlbumOrPlaylistStringArray.length, String[].class);
		  				Arrays.sort(mArtistOrAlbumOrPlaylistArray, new PinyinComparator());
	  					break;
	  				case 1: // albums
	  					mDisplayListView = SharedPreferencesUtils.getDisplayListView(mContext);
	  					List<String> albumStringList = new ArrayList<String>();
	  					String currAlbum;
	  					mArtistOrAlbumMap.clear();
	  					
		  				for (int i = 0; i < metaDataArray.length; i++) {
		  					currAlbum = metaDataArray[i].getAlbum();
		  					if (!mArtistOrAlbumMap.containsKey(currAlbum)) {
			  					mArtistOrAlbumMap.put(currAlbum, metaDataArray[i]);
			  					mArtistOrAlbumOrPlaylistSongCountMap.put(currAlbum, 1);
			  					albumStringList.add(currAlbum);
		  					} else {
		  						mArtistOrAlbumOrPlaylistSongCountMap.put(currAlbum, mArtistOrAlbumOrPlaylistSongCountMap.get(currAlbum) + 1);
		  					}
		  				}
		  				
		  				artistOrAlbumOrPlaylistStringArray = albumStringList.toArray();
		  				mArtistOrAlbumOrPlaylistArray = Arrays.copyOf(artistOrAlbumOrPlaylistStringArray, artistOrAlbumOrPlaylistStringArray.length, String[].class);
		  				Arrays.sort(mArtistOrAlbumOrPlaylistArray, new PinyinComparator());

	  					break;
	  				case 3: // playlists
	  					SpacePlaylistNameOpenHelper spacePlaylistNameOpenHelper = SpacePlaylistNameOpenHelper.getInstance(mContext);
	  					SpacePlaylistOpenHelper spacePlaylistOpenHelper = SpacePlaylistOpenHelper.getInstance(mContext);
	  					int songCount;
	  					// Playlist names come straight from the name database, and each count is
	  					// the size of that playlist's stored file path list.
	  					mArtistOrAlbumOrPlaylistArray = spacePlaylistNameOpenHelper.getAllPlaylistNames(mContext.getSpaceDeviceId(), false);
						for (int i = 0; i < mArtistOrAlbumOrPlaylistArray.length; i++) {
							List<String> filepathList = spacePlaylistOpenHelper.getFilepathListByPlaylist(mContext.getSpaceDeviceId(),
									mArtistOrAlbumOrPlaylistArray[i]);
							songCount = filepathList.size();
							mArtistOrAlbumOrPlaylistSongCountMap.put(mArtistOrAlbumOrPlaylistArray[i], songCount);
		  				}

	  					break;
	  				default:
	  					break;
	  				}

	  				// On the first run there is no adapter, so toggleLisViewVisibility creates and
	  				// attaches one. Later runs reuse the adapter and reapply its thumbnail,
	  				// selection and sort settings before refreshing it.
	  				mContext.getMainHandler().post(new Runnable() {
	  					@Override
	  					public void run() {
	  						if (mGridviewAdapter == null) {
	  							toggleLisViewVisibility(mDisplayListView);
	  						} else {
	  							Point positionInfo = processPositionInfo();
		  						mGridviewAdapter.setDoNotUpdateThumbnails(doNotUpdateThumbnails);
		  						mGridviewAdapter.setSelectionModeParams(false, false);
		  						mGridviewAdapter.setSortOption(mContext);
		  						
		  						if (mDisplayListView) {
			  						// If the adapter is already attached it is only notified.
			  						// Otherwise, for example after onStart detached it, it is
			  						// reattached and the empty state is recomputed.
			  						if (mGridviewAdapter == mListView.getAdapter()) {
			  							mGridviewAdapter.notifyDataSetChanged();
			  						} else {
			  							mListView.setAdapter(mGridviewAdapter);
										updateEmptyState();
			  						}
			  						// x is the saved first visible position and y its pixel offset
			  						// from the top, both stored per category by the activity.
			  						mListView.setSelectionFromTop(positionInfo.x, positionInfo.y);
		  						} else {
		  							if (mGridviewAdapter == mGridview.getAdapter()) {
			  							mGridviewAdapter.notifyDataSetChanged();
			  						} else {
			  							mGridview.setAdapter(mGridviewAdapter);
										updateEmptyState();
		  							}
		  							// The grid restores only the position, without the offset.
		  							mGridview.setSelection(positionInfo.x);
		  						}
	
								mContext.setOverheadControlBar(false, mContext.getString(R.string.music));
		  						mContext.setClickabilitySelectionMode(true);
	  							mProgressBar.setVisibility(View.GONE);
		  					}
	  					}
	  				});
	  			}
	  		};
	  		mContext.getHandler().post(retrievalRunnable);
		}
  	}

  	/**
  	 * Builds a new adapter each call for the requested layout, hides the other view and restores
  	 * the saved position. It then hands visibility to updateEmptyState, which can hide both views
  	 * when there is nothing to show.
  	 */
  	public void toggleLisViewVisibility(boolean display) {
		mDisplayListView = display;
  		Point positionInfo = processPositionInfo();
  		
  		mGridviewAdapter = new MusicCollectionGridViewAdapter(mContext, this, mCategoryId, mDisplayListView);
  		mGridviewAdapter.setSortOption(mContext);
  		if (display) {
  			mGridview.setVisibility(View.GONE);
			// Playlists are shown without the index, and the other categories keep it.
			if (3 == mCategoryId) {
				mListView.setWithoutIndex(true);
			} else {
				mListView.setWithoutIndex(false);
			}
  			mListView.setVisibility(View.VISIBLE);
  			mListView.setAdapter(mGridviewAdapter);
  			mListView.setSelectionFromTop(positionInfo.x, positionInfo.y);
  		} else {
  			mListView.setVisibility(View.GONE);
  			mGridview.setVisibility(View.VISIBLE);
  			mGridview.setAdapter(mGridviewAdapter);
  			mGridview.setSelection(positionInfo.x);
  		}

		updateEmptyState();

  		mContext.setOverheadControlBar(false, mContext.getString(R.string.music));
		mContext.setClickabilitySelectionMode(true);
		mProgressBar.setVisibility(View.GONE);
  	}
  	
  	/**
  	 * Uses the activity's saved position for this category, or (0, 0) when there is no activity.
  	 */
  	private Point processPositionInfo() {
  		Point positionInfo;
  		if (mContext != null) {
  			positionInfo = mContext.getGridViewPosition(mCategoryId);
  		} else {
  			positionInfo = new Point(0, 0);
  		}
		
  		return positionInfo;
  	}

  	/**
  	 * Saves the first visible position and the top of the first child view. That top is negative
  	 * when the row is partly scrolled off, so setSelectionFromTop can return to the same pixel.
  	 * With no children the offset is 0.
  	 */
  	public void setGridViewPosition() {
  		int lastViewedPosition;
  		View v;

  		if (mDisplayListView) {
  			lastViewedPosition = mListView.getFirstVisiblePosition();
  			v = mListView.getChildAt(0);
  		} else {
  			lastViewedPosition = mGridview.getFirstVisiblePosition();
  			v = mGridview.getChildAt(0);
  		}

  		int topOffset;
  		if (v == null) {
  			topOffset = 0;
  		} else {
  			topOffset = v.getTop();
  		}

  		mContext.setGridViewPosition(mCategoryId, lastViewedPosition, topOffset);
	}
  	
  	public MusicCollectionGridViewAdapter getAdapter() {
  		return mGridviewAdapter;
  	}

  	public MetaData getMetaDataByArtistOrAlbumMap(String artistOrAlbumName) {
  		return mArtistOrAlbumMap.get(artistOrAlbumName);
  	}
  	
  	/**
  	 * The name must be a key from the last organize run, because a missing key fails when the
  	 * result is unboxed to int.
  	 */
  	public int getArtistOrAlbumOrPlaylistSongCount(String artistOrAlbumOrPlaylistName) {
  		return mArtistOrAlbumOrPlaylistSongCountMap.get(artistOrAlbumOrPlaylistName);
  	}

	/**
	 * Only artist names from a category 0 run have entries here.
	 */
	public int getArtistAlbumCount(String artistOrAlbumName) {
		return mArtistAlbumSongMap.get(artistOrAlbumName).size();
	}
  	
  	public String[] getArtistOrAlbumOrPlaylistArray() {
  		return mArtistOrAlbumOrPlaylistArray;
  	}
  	
  	public MetaData[] getArtistOrAlbumSongsArray() {
  		return mArtistOrAlbumSongsArray;
  	}

	/**
	 * Requires the adapter to exist. A non-zero count shows the view matching mDisplayListView. A
	 * zero count hides both views and shows the empty-state image and text instead.
	 */
	public void updateEmptyState() {
		if (mGridviewAdapter.getCount() != 0) {
			if (mDisplayListView) {
				mListView.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			} else {
				mListView.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}

			mImageViewEmptyState.setVisibility(View.GONE);
			mTextViewEmptyState.setVisibility(View.GONE);
		} else {
			mImageViewEmptyState.setImageResource(R.drawable.empty_state_music);
			mTextViewEmptyState.setText(getString(R.string.empty_state_music));
			mListView.setVisibility(View.GONE);
			mGridview.setVisibility(View.GONE);
			mImageViewEmptyState.setVisibility(View.VISIBLE);
			mTextViewEmptyState.setVisibility(View.VISIBLE);
		}
	}
}
