/*
 * Lists the favorite media of the current device, merging entries from the favorite table and the
 * playlist helper's favorites, sorting them with PinyinComparator and showing them in an indexable
 * list tinted purple. Database and file work runs in runnables posted to mHandler, and every view
 * change is posted back through mMainHandler. onResume triggers loadFavoriteMetaData, which builds
 * the adapter on the first load and afterwards swaps its array and leaves selection mode. The
 * unfavorite, delete and share actions read the adapter's selected paths, honoring reverse
 * selection, and unfavorite and delete then reload the list. A static array keeps the last loaded
 * result, is cleared in onCreate and is returned by getMetaDataArray.
 */
package com.fenvotec.space.android;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.FavoritesCollectionListViewAdapter;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fragment.SortMenuDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.utility.ViewServer;
import com.fenvotec.space.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Activity to show all favorites for given device. If selection mode,
 * allows deletion of favorited items, along with share option. Unselecting
 * favorite item removes it from favorites and corresponding "Favorites"
 * playlist. 
 */
public class FavoritesCollectionActivity extends AbstractSpaceActivity {
	private final static String TAG = FavoritesCollectionActivity.class.getSimpleName();

	private IndexableListView mListView;
    private FavoritesCollectionListViewAdapter mListViewAdapter;
    /**
     * Static, so one array is shared by every instance of this activity; it is null until the
     * first load finishes and is replaced wholesale on each reload.
     */
    private static MetaData[] mFavoriteMetaDataArray;

    /**
     * Created anew on each overflow click and kept only so the item listener can dismiss it.
     */
    private PopupWindow mPopupWindowMenu;
    
    private ImageView mImageViewEmptyState;
    private TextView mTextViewEmptyState;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
        setContentView(R.layout.activity_favorite_collection);
        ViewServer.get(this).addWindow(this);
        
        FlurryAgent.logEvent(TAG, true);
		
        // Clears any array left by an earlier instance, so getMetaDataArray returns null until
        // this instance's first load completes.
        mFavoriteMetaDataArray = null;
        
        // The purple theme color is reused for the overflow tint, the index bar colors and the
        // sort dialog.
        mThemeColor = getResources().getColor(R.color.purple);
		mImageViewMainIcon = (ImageView)findViewById(R.id.imageViewMainIcon);
		mImageViewVerticalBar = (ImageView)findViewById(R.id.imageViewVerticalBar);
		mImageViewDropdownIndicator = (ImageView)findViewById(R.id.imageViewDropdownIndicator);
        mTextViewMainTitle = (TextView) findViewById(R.id.textViewMainTitle);
        updateTitleText(getResources().getString(R.string.favorites));
        mImageViewOverflow = (ImageView)findViewById(R.id.imageViewOverflow);
        mImageViewOverflow.setColorFilter(mThemeColor);
        mImageViewDeleteIcon = (ImageView)findViewById(R.id.imageViewDeleteIcon);
        mImageViewFavorIcon = (ImageView)findViewById(R.id.imageViewFavorIcon);
        mImageViewShareIcon = (ImageView)findViewById(R.id.imageViewShareIcon);
        mListView = (IndexableListView)findViewById(R.id.indexableListView);
        mImageViewEmptyState = (ImageView)findViewById(R.id.imageViewEmptyState);
        mTextViewEmptyState = (TextView)findViewById(R.id.textViewEmptyState);
        
        mListView.setColors(mThemeColor);
        mListView.setFastScrollEnabled(true);
        
        // Any scroll, even a programmatic one, clears the adapter's do-not-update flag, so
        // thumbnails frozen for a selection redraw can refresh again once the user moves the list.
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
			 @Override
        	 public void onScrollStateChanged(AbsListView view, int scrollState) {			 
        	 }
        	 @Override
        	 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        		 if (mListViewAdapter != null) {
        			 mListViewAdapter.setDoNotUpdateThumbnails(false);
        		 }
        	 }
        };
        mListView.setOnScrollListener(onScrollListener);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
	}

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Reloads on every resume, so changes made while the activity was in the background appear
    	// when it returns.
    	loadFavoriteMetaData(false);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	// Cancels pending thumbnail requests tagged for this screen, so image loads do not
    	// continue while the activity is stopped.
    	Picasso.with(this).cancelTag("picassoTagFavoriteThumbnail");
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewServer.get(this).removeWindow(this);
        FlurryAgent.endTimedEvent(TAG);
	}
	
	/**
	 * Loads {@link MetaData} based on number of favorited items for given deviceID. 
	 * @param doNotUpdateThumbnails sets preference to disregard any updated thumbnails
	 * on onScroll().
	 */
	public void loadFavoriteMetaData(final boolean doNotUpdateThumbnails) {
		// The two handlers split the work: querying and sorting run in a runnable on mHandler, and
		// the adapter is touched only inside the runnable posted to mMainHandler. The flag passed
		// in reaches the adapter only when it already exists; the first load leaves the adapter's
		// default.
		mProgressBar.setVisibility(View.VISIBLE);
		
		Runnable loadFavoriteRunnable = new Runnable() {
			public void run() {
				List<MetaData> metaDataList = new ArrayList<MetaData>();
				SpaceFavoriteOpenHelper favoriteOpenHelper = SpaceFavoriteOpenHelper.getInstance(FavoritesCollectionActivity.this);
				SpacePlaylistOpenHelper playlistopenHelper = SpacePlaylistOpenHelper.getInstance(FavoritesCollectionActivity.this);
				
				// Favorites from both helpers are appended into one list, so a path stored in both
				// tables is listed twice.
				metaDataList.addAll(favoriteOpenHelper.loadFavoriteMetaData(mDeviceId, mIsForSpace));
				metaDataList.addAll(playlistopenHelper.loadFavoriteMetaData(mDeviceId, mIsForSpace));
				
		        // Sorting happens before the main-thread post, so the adapter always receives an
		        // already ordered array.
		        mFavoriteMetaDataArray = metaDataList.toArray(new MetaData[metaDataList.size()]);
		        Arrays.sort(mFavoriteMetaDataArray, new PinyinComparator());
				
				mMainHandler.post(new Runnable() {
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						// The first load creates the adapter and sets the empty state; later loads
						// reuse it, clear every selection, reapply the stored sort option, leave
						// selection mode through the control bar and make selection controls
						// clickable again.
						if (mListViewAdapter == null) {
		        			mListViewAdapter = new FavoritesCollectionListViewAdapter(FavoritesCollectionActivity.this, mFavoriteMetaDataArray);
		        			mListView.setAdapter(mListViewAdapter);
		        			updateEmptyState();
		        		}
		        		else {
		        			mListViewAdapter.setSelectionModeParams(false, false);
		        			mListViewAdapter.setMetaDataArray(mFavoriteMetaDataArray);
		        			mListViewAdapter.setSortOption(FavoritesCollectionActivity.this);
		        			mListViewAdapter.setDoNotUpdateThumbnails(doNotUpdateThumbnails);
		        			mListViewAdapter.notifyDataSetChanged();
		        			
		        			setClickabilitySelectionMode(true);
		        			setOverheadControlBar(false, FavoritesCollectionActivity.this.getString(R.string.favorites));
		        		}
		        		mProgressBar.setVisibility(View.GONE);
					}
				});
			}
		};
		mHandler.post(loadFavoriteRunnable);
	}
	
	public FavoritesCollectionListViewAdapter getAdapter() {
		return mListViewAdapter;
	}
	
	/**
	 * In selection mode the back control only leaves selection and redraws without selections,
	 * keeping thumbnails frozen for that redraw; otherwise it closes the activity.
	 */
	public void onClickBackToMain(View view) {
		if (mIsSelectionMode) {
			setOverheadControlBar(false, FavoritesCollectionActivity.this.getString(R.string.favorites));
			if (mListViewAdapter != null) {
				mListViewAdapter.setDoNotUpdateThumbnails(true);
				mListViewAdapter.setSelectionModeParams(mIsSelectionMode, false);
				mListViewAdapter.notifyDataSetChanged();
			}
		}
		else {
			finish();
		}
	}
	
	/**
	 * Unfavorites selected items.
	 * @param view
	 */
	public void onClickFavorAction(View view) {
		// Clickability and action tabs are disabled first so the same selection cannot be acted on
		// twice while the background work runs.
		mProgressBar.setVisibility(View.VISIBLE);
		setClickabilitySelectionMode(false);
		disableActionTabs();
		
		Runnable favorRunnable = new Runnable() {
			public void run() {
				SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(FavoritesCollectionActivity.this.getApplicationContext());
				SpacePlaylistOpenHelper playlistOpener = SpacePlaylistOpenHelper.getInstance(FavoritesCollectionActivity.this.getApplicationContext());
				Set<String> selectedThumbnails = mListViewAdapter.getSelectedThumbnails();
				
				// In normal selection the set holds the chosen paths. In reverse selection it
				// holds the excluded ones, so every list item whose path is not in the set is
				// acted on; with 5 items and 1 path in the set, 4 items are unfavorited.
				if (!mListViewAdapter.getIsReverseSelection()) {
					for (String filepath : selectedThumbnails) {
			        	favoriteOpener.deleteFavoriteByFilepath(mDeviceId, filepath);
			        	// Each path is removed from the favorite table and from the playlist named
			        	// "Favorites", so it disappears from both sources that
			        	// loadFavoriteMetaData merges.
			        	playlistOpener.deleteFromPlaylist(mDeviceId, "Favorites", filepath);
					}
				}
				else {
					int total = mListViewAdapter.getCount();
					for(int i = 0; i < total; i++) {
						MetaData data = mListViewAdapter.getItem(i);
						String filepath = data.getFilepath();
						if (!selectedThumbnails.contains(filepath)) {
							favoriteOpener.deleteFavoriteByFilepath(mDeviceId, filepath);
							playlistOpener.deleteFromPlaylist(mDeviceId, "Favorites", filepath);
						}
					}
				}
			}
		};
		
		mHandler.post(favorRunnable);
		// Called right after posting the deletion runnable, so the reload's runnable is queued on
		// mHandler behind it and reads the tables after the deletions.
		loadFavoriteMetaData(false);
	}
	
	/**
	 * Deletes selected items.
	 * @param view
	 */
	public void onClickDeleteAction(View view) {
		mProgressBar.setVisibility(View.VISIBLE);
		setClickabilitySelectionMode(false);
		disableActionTabs();
		
		Runnable deleteRunnable = new Runnable() {
			public void run() {
				Set<String> selectedThumbnails = mListViewAdapter.getSelectedThumbnails();
				
				// Same selection rule as onClickFavorAction: in reverse selection every item whose
				// path is not in the set is deleted.
				if (!mListViewAdapter.getIsReverseSelection()) {
					for (String filepath : selectedThumbnails) {
			        	// Deletes the file itself, then its media store entry, then its rows in the
			        	// tables via Utils.deleteFromTables.
			        	SpaceFile file = new SpaceFile(filepath, mIsForSpace);
			        	file.delete();
			        	MediaStoreManager.removeEntryByFilepath(FavoritesCollectionActivity.this.getApplicationContext(), filepath, mIsForSpace);
			        	
						Utils.deleteFromTables(FavoritesCollectionActivity.this.getApplicationContext(), mDeviceId, filepath);
					}
				}
				else {
					// The count and items come from the adapter as currently shown, before the
					// reload at the end of this method replaces its array.
					int total = mListViewAdapter.getCount();
					for(int i = 0; i < total; i++) {
						MetaData data = mListViewAdapter.getItem(i);
						String filepath = data.getFilepath();
						if (!selectedThumbnails.contains(filepath)) {
							SpaceFile file = new SpaceFile(filepath, mIsForSpace);
				        	file.delete();
				        	MediaStoreManager.removeEntryByFilepath(FavoritesCollectionActivity.this.getApplicationContext(), filepath, mIsForSpace);
				        	
							Utils.deleteFromTables(FavoritesCollectionActivity.this.getApplicationContext(), mDeviceId, filepath);
						}
					}
				}
			}
		};
		// The reload is posted after the deletion runnable, so the rebuilt list no longer contains
		// the deleted files' table rows.
		mHandler.post(deleteRunnable);

		loadFavoriteMetaData(false);
	}
	
	/**
	 * Calls sharingSpace() or sharingLocally() depending if device is
	 * Space or local.
	 * @param view
	 */
	public void onClickShareAction(View view) {
		// The progress bar shown here is hidden by whichever sharing method runs, in its
		// main-thread runnable just before the share starts.
		mProgressBar.setVisibility(View.VISIBLE);
		
		if (mIsForSpace) {
			sharingSpace();
		}
		else {
			sharingLocally();
		}
	}
	
	/**
	 * Passes selected items' filepaths to {@link FileHelper#shareFiles}.
	 */
	private void sharingSpace() {
		// Filled only inside the background runnable and read only in the main-thread runnable
		// that runnable posts, so the list is complete before FileHelper.shareFiles sees it.
		final ArrayList<File> files = new ArrayList<File>();
		
		Runnable sharingRunnable = new Runnable() {
			public void run() {
				Set<String> selectedThumbnails = mListViewAdapter.getSelectedThumbnails();
				if (!mListViewAdapter.getIsReverseSelection()) {
					for (String filepath : selectedThumbnails) {
						// Each path is wrapped as a Space file object, passing true, unlike
						// sharingLocally which builds plain file Uris.
						File file = new File(filepath, true);
						files.add(file);
					}
				}
				else {

					int total = mListViewAdapter.getCount();
					for(int i = 0; i < total; i++) {
						String filepath = mListViewAdapter.getItem(i).getFilepath();
						if (!selectedThumbnails.contains(filepath)) {
							File file = new File(filepath, true);
							files.add(file);
						}
					}
				}
				
				mMainHandler.post(new Runnable() {
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						FileHelper.shareFiles(FavoritesCollectionActivity.this, files, new OnActionListener() {
							
							/**
							 * Loads latest changes.
							 */
							@Override
							public void onActionSuccess(Object object) {
								// Passes true so the reload keeps thumbnails frozen on the
								// refreshed adapter until the user scrolls.
								loadFavoriteMetaData(true);
							}

							/**
							 * {@inheritDoc}
							 */
							@Override
							public void onActionFail(Exception exception) {
								SpaceLog.w(TAG, exception.getMessage());
							}
						});
					}
				});
			}
		};
		mHandler.post(sharingRunnable);
		
	}
	
	/**
	 * Shares files for local device.
	 */
	private void sharingLocally() {
		// Same selection rule and thread hand-off as sharingSpace, but each path becomes a file
		// Uri and all of them go to Utils.shareLocalFiles with a wildcard MIME type.
		final ArrayList<Uri> files = new ArrayList<Uri>();
		
		Runnable sharingRunnable = new Runnable() {
			public void run() {
				Set<String> selectedThumbnails = mListViewAdapter.getSelectedThumbnails();
				if (!mListViewAdapter.getIsReverseSelection()) {
					for (String filepath : selectedThumbnails) {
			        	java.io.File file = new java.io.File(filepath);
			        	Uri uri = Uri.fromFile(file);
						files.add(uri);
					}
				}
				else {

					int total = mListViewAdapter.getCount();
					for(int i = 0; i < total; i++) {
						String filepath = mListViewAdapter.getItem(i).getFilepath();
						if (!selectedThumbnails.contains(filepath)) {
							java.io.File file = new java.io.File(filepath);
							Uri uri = Uri.fromFile(file);
							files.add(uri);
						}
					}
				}
				
				mMainHandler.post(new Runnable() {
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						Utils.shareLocalFiles(FavoritesCollectionActivity.this, "*/*", files);
					}
				});
			}
		};
		mHandler.post(sharingRunnable);
	}
	
	/**
	 * Does nothing until the first load has created the adapter; the option order here must match
	 * the positions switched on in OverflowMenuOnItemClickListener, 0 for select and 1 for sort.
	 */
	public void onClickOverflowMenu(View view) {
		if (mListViewAdapter != null) {
			List<String> optionList = new ArrayList<String>();
			optionList.add(getResources().getString(R.string.select));
			optionList.add(getResources().getString(R.string.sort));
			
			mPopupWindowMenu = Utils.popupWindowMenu(this, optionList, new OverflowMenuOnItemClickListener());
			mPopupWindowMenu.showAsDropDown(view, -5, 0);
		}
	}
	
	@Override
	public void selectAllThumbnails() {
		// Nothing runs in the background here; the outer runnable only queues the real work on the
		// main thread, so it starts after tasks already waiting on mHandler.
		mProgressBar.setVisibility(View.VISIBLE);
		
		Runnable selectAllRunnable = new Runnable() {
			public void run() {
				// Every item is marked selected on the main thread, followed by the list redraw
				// and title update.
				
				mMainHandler.post(new Runnable() {
					public void run() {
						mListViewAdapter.setSelectionModeParams(mIsSelectionMode, true);
						mListViewAdapter.setDoNotUpdateThumbnails(true);
						mListViewAdapter.notifyDataSetChanged();
						// Called after notifyDataSetChanged has been requested; the title then
						// shows the adapter's item count, for example 12 with 12 favorites.
						mListViewAdapter.checkSelectedSet();
						
						updateTitleText(Integer.toString(mListViewAdapter.getCount()));
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}
		};
		mHandler.post(selectAllRunnable);
	}
	
	@Override
	public void deselectAllThumbnails() {
		// Runs directly on the calling thread; it clears every selection, freezes thumbnails for
		// the redraw, disables the action tabs and resets the title count to "0".
		mListViewAdapter.setDoNotUpdateThumbnails(true);
		mListViewAdapter.setSelectionModeParams(mIsSelectionMode, false);
		mListViewAdapter.notifyDataSetChanged();
		
		disableActionTabs();
		updateTitleText("0");
	}
	
	/**
	 * Shows the list, or the appropriate empty state message if the
	 * adapter is empty.
	 */
	public void updateEmptyState() {
		// Any nonzero count shows the list and hides both empty-state views; a count of zero does
		// the reverse and fills in the favorite empty-state image and text.
		if (mListViewAdapter.getCount() != 0) {
			mListView.setVisibility(View.VISIBLE);
			mImageViewEmptyState.setVisibility(View.GONE);
			mTextViewEmptyState.setVisibility(View.GONE);
		}
		else {
			mImageViewEmptyState.setImageResource(R.drawable.empty_state_favorite);
			mTextViewEmptyState.setText(getString(R.string.empty_state_favorite));
			
			mListView.setVisibility(View.GONE);
			mImageViewEmptyState.setVisibility(View.VISIBLE);
			mTextViewEmptyState.setVisibility(View.VISIBLE);
		}
	}
	
	public MetaData[] getMetaDataArray() {
		return mFavoriteMetaDataArray;
	}
	
    /**
     * Static, so it holds no reference to an activity; it gets one by casting the clicked row's
     * context, which works only when the popup rows carry this activity as their context.
     */
    private static class OverflowMenuOnItemClickListener implements AdapterView.OnItemClickListener {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	FavoritesCollectionActivity context = (FavoritesCollectionActivity)view.getContext();
            Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            // A 10 ms fade gives brief click feedback before the popup is dismissed on the next
            // line.
            fadeInAnimation.setDuration(10);
            view.startAnimation(fadeInAnimation);
            context.mPopupWindowMenu.dismiss();
            
            switch(position) {
	            case 0:
	            	// Position 0, the select option, enters selection mode with no title and
	            	// redraws with nothing selected.
	            	context.setOverheadControlBar(true, null);
					if (context.mListViewAdapter != null) {
						context.mListViewAdapter.setDoNotUpdateThumbnails(true);
						context.mListViewAdapter.setSelectionModeParams(context.mIsSelectionMode, false);
						context.mListViewAdapter.notifyDataSetChanged();
					}
	            	break;
	            case 1:
	            	SortMenuDialogFragment fragment = SortMenuDialogFragment.newInstance(context.mThemeColor);
	            	// Offers only alphabetical sorting and preselects the option stored under
	            	// "favoritesSortOption", the key used for this screen's sort choice.
	            	fragment.setSortOptions(Constants.SORT_MENU_ONLY_ALPHABET, SharedPreferencesUtils.getSortOption(context, "favoritesSortOption"));
	        		fragment.show(context.getFragmentManager(), "Dialog");
	            	break;
            }
        }
    }
}
