/*
 * Shows the device's documents in a tab pager and lets the user select, favorite, share, rename
 * and delete them. The document list and the favorite list are kept in static arrays that every
 * instance shares. loadDocumentMetaData fills the document array, and checkIfFavorite then builds
 * the favorite array from the same MetaData objects. Actions read the current tab's adapter
 * selection, do their work in a Runnable posted to mHandler, and post any UI work to mMainHandler.
 * After most actions the cached document array is set to null so the next load queries the media
 * store again. mCategoryLocationRecorder keeps a scroll position for each tab.
 */
package com.fenvotec.space.android;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.adapter.DocumentCollectionListViewAdapter;
import com.fenvotec.space.android.adapter.DocumentCollectionPagerAdapter;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.fragment.DocumentCollectionFragment;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fragment.FileRenameDialogFragment;
import com.fenvotec.space.android.fragment.SortMenuDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.utility.ViewServer;
import com.fenvotec.space.android.view.SlidingTabLayout;
import com.fenvotec.space.android.view.StoppableViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class DocumentCollectionActivity extends AbstractSpaceActivity implements FileDeleteDialogFragment.DeleteConfirmedListener 
{
	/**
	 * Used as the log tag and as the name of the Flurry timed event that runs from onCreate to
	 * onDestroy.
	 */
	private static final String TAG = DocumentCollectionActivity.class.getSimpleName();

	private DocumentCollectionPagerAdapter mViewPagerAdapter;
    
    /**
     * Maps a tab index to a Point whose x is the last viewed item position and whose y is that
     * item's top offset.
     */
    private SparseArray<Point> mCategoryLocationRecorder;
    
    /**
     * The fields are static, so the cache outlives one activity instance and is shared by all
     * instances; onCreate clears both arrays so a new screen always reloads.
     */
    private static MetaData[] mDocumentMetaDataArray = null;
    /**
     * Holds the same MetaData objects as mDocumentMetaDataArray (see checkIfFavorite), so changing
     * an entry through one array also changes it in the other.
     */
    private static MetaData[] mFavoriteDocumentMetaDataArray = null;
    private PopupWindow mPopupWindowMenu;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    // Android requires requestFeature before setContentView; calling it after the content is
	    // set throws.
	    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    setContentView(R.layout.activity_document_collection);
	    
		// Registers the window with ViewServer; onDestroy removes it so the activity is not held
		// after it is destroyed.
		ViewServer.get(this).addWindow(this);

	    // The second argument starts a timed event, which FlurryAgent.endTimedEvent(TAG) in
	    // onDestroy closes.
	    FlurryAgent.logEvent(TAG, true);
	    
		mDocumentMetaDataArray = null;
		mFavoriteDocumentMetaDataArray = null;
		
		mThemeColor = getResources().getColor(R.color.light_orange);
	    
	    mImageViewMainIcon = (ImageView) findViewById(R.id.imageViewMainIcon);
	    mImageViewVerticalBar = (ImageView) findViewById(R.id.imageViewVerticalBar);
	    mImageViewDropdownIndicator = (ImageView) findViewById(R.id.imageViewDropdownIndicator);
	    mTextViewMainTitle = (TextView) findViewById(R.id.textViewMainTitle);
	        
	    updateTitleText(getResources().getString(R.string.documents));
	    
	    mImageViewOverflow = (ImageView) findViewById(R.id.imageViewOverflow);
        mImageViewOverflow.setColorFilter(mThemeColor);
        
        mImageViewDeleteIcon = (ImageView) findViewById(R.id.imageViewDeleteIcon);
        mImageViewFavorIcon = (ImageView) findViewById(R.id.imageViewFavorIcon);
        mImageViewRenameIcon = (ImageView) findViewById(R.id.imageViewRenameIcon);
        mImageViewShareIcon = (ImageView) findViewById(R.id.imageViewShareIcon);
        
        mViewPager = (StoppableViewPager) findViewById(R.id.viewpager);
        mViewPagerAdapter = new DocumentCollectionPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mViewPagerAdapter);
        
        // The capacity comes from the pager's tab count. Keys 0 to 5 each start at (0, 0).
        // SparseArray keeps its keys sorted, so the order of these puts does not matter.
        mCategoryLocationRecorder = new SparseArray<Point>(mViewPagerAdapter.getCount());
        mCategoryLocationRecorder.put(0, new Point(0, 0));
        mCategoryLocationRecorder.put(4, new Point(0, 0));
        mCategoryLocationRecorder.put(1, new Point(0, 0));
        mCategoryLocationRecorder.put(5, new Point(0, 0));
        mCategoryLocationRecorder.put(2, new Point(0, 0));
        mCategoryLocationRecorder.put(3, new Point(0, 0));

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(mThemeColor);
        mSlidingTabLayout.setViewPager(mViewPager);
        // Passes the inherited selection flag, which is normally false when the activity is
        // created, so the tabs start in normal mode.
        mSlidingTabLayout.setIsSelectionMode(mIsSelectionMode);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		ViewServer.get(this).removeWindow(this);
		FlurryAgent.endTimedEvent(TAG);
		
	}
	
    /**
     * Loads and sorts the documents only when the cache is null, so repeated calls reuse the
     * loaded array until an action clears it. The work runs later on mHandler, so the array may
     * still be null when this method returns.
     */
    public void loadDocumentMetaData()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run() {

				if(null == mDocumentMetaDataArray)
				{
					final int selectedDirectory = SharedPreferencesUtils.getSelectedDirectory(DocumentCollectionActivity.this);
					// Queries the media store for the directory chosen in shared preferences;
					// mIsForSpace picks the space or the local file set.
					mDocumentMetaDataArray = MediaStoreManager.loadDocumentData(DocumentCollectionActivity.this, selectedDirectory, true, mIsForSpace);
					// Sorts in place with PinyinComparator, and the tabs rely on that order;
					// rename sorts again after a display name changes.
					Arrays.sort(mDocumentMetaDataArray, new PinyinComparator());
				}
			}
		};
		
		mHandler.post(runnable);

	}
	
	/**
	 * Must run after loadDocumentMetaData has filled the array, because it reads
	 * mDocumentMetaDataArray. Both runnables go to the same mHandler, so posting this one second
	 * keeps that order.
	 */
	public void checkIfFavorite()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run() 
			{
				SpaceFavoriteOpenHelper favoriteOpenHelper = SpaceFavoriteOpenHelper.getInstance(DocumentCollectionActivity.this);
				List<MetaData> favoriteList = new ArrayList<MetaData>();
				for(int i = 0; i < mDocumentMetaDataArray.length; i++)
				{
					// Checks each file path against the favorite database for this device; entries
					// that are not favorites keep their current flag.
					boolean isFavorite = favoriteOpenHelper.checkIsFavoriteByFilepath(mDeviceId, mDocumentMetaDataArray[i].getFilepath());
					if(isFavorite)
					{
						mDocumentMetaDataArray[i].setIsFavorite(true);
						favoriteList.add(mDocumentMetaDataArray[i]);
					}
				}
				// For example, 10 documents with 3 favorite paths give a 3-element array that
				// holds the same objects as the document array.
				mFavoriteDocumentMetaDataArray = favoriteList.toArray(new MetaData[favoriteList.size()]);
			}
		};
		
		mHandler.post(runnable);
	}
	
	/**
	 * Called by the fragments to save where the user scrolled in a tab, so the grid can go back to
	 * that spot later.
	 */
	public void setGridViewPosition(int categoryId, int lastViewedPosition, int topOffset)
	{
		mCategoryLocationRecorder.put(categoryId, new Point(lastViewedPosition, topOffset));
	}
	
	/**
	 * Returns the adapter of the fragment at the pager's current index. The value can be null:
	 * other callers here check for that first.
	 */
	public DocumentCollectionListViewAdapter getCurrentAdapter()
	{
		DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
		DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
		
		return adapter;
	}
	
	public void setMetaDataArray(MetaData[] documentMetaData)
	{
		mDocumentMetaDataArray = documentMetaData;
	}
	
	public MetaData[] getDocumentMetaData()
	{
		return mDocumentMetaDataArray;
	}
    
	public MetaData[] getFavoriteDocumentMetaData()
	{
		return mFavoriteDocumentMetaDataArray;
	}
	
    @Override
	public void selectAllThumbnails()
    {
		// The progress bar is shown first on the calling thread and hidden again in the inner
		// runnable once the list has been updated.
		final DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
		currentFragment.setProgressBarVisibility(true);
		final DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
		Runnable selectAllRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
		    	// The second argument selects every item. The selection and the UI are updated
		    	// on mMainHandler, where the list reads them.
		    	mMainHandler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						adapter.setSelectionModeParams(mIsSelectionMode, true);
						adapter.notifyDataSetChanged();
						// Updates the selection set after notifyDataSetChanged. The title then
						// shows the adapter's full count: for example, 12 items shows "12".
						adapter.checkSelectedSet();
						updateTitleText(Integer.toString(adapter.getCount()));
						currentFragment.setProgressBarVisibility(false);
					}
				});
			}
		};
		
		mHandler.post(selectAllRunnable);
    }

    @Override
	public void deselectAllThumbnails()
    {
    	// Clears every selection without a background step and resets the title counter to "0".
    	// disableActionTabs turns off the bottom actions because nothing is selected.
    	DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
    	DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
		adapter.setSelectionModeParams(mIsSelectionMode, false);
		adapter.notifyDataSetChanged();
		disableActionTabs();
		updateTitleText("0");
    }

	/**
	 * Opens the popup with two items, "select" at position 0 and "sort" at position 1.
	 * OverflowMenuOnItemClickListener switches on those positions, so their order must match.
	 * Nothing opens if the current tab has no adapter yet.
	 */
	public void onClickOverflowMenu(View v)
    {
		DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
		DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
		
		if(adapter != null)
		{
			List<String> optionList = new ArrayList<String>();
			optionList.add(getResources().getString(R.string.select));
			optionList.add(getResources().getString(R.string.sort));
			mPopupWindowMenu = Utils.popupWindowMenu(this, optionList, new OverflowMenuOnItemClickListener());
		    // Shows the popup below the overflow icon, moved 5 pixels to the left.
		    mPopupWindowMenu.showAsDropDown(v, -5, 0);
		}
    }
    
    /**
     * In selection mode the back control leaves selection mode and clears the current tab's
     * selection instead of closing the screen. Only outside selection mode does it finish the
     * activity.
     */
    public void onClickBackToMain(View v)
    {
    	if(mIsSelectionMode)
    	{
    		setOverheadControlBar(false, getString(R.string.documents));
    		
			DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
			DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
			if(adapter != null)
			{
				adapter.setSelectionModeParams(mIsSelectionMode, false);
		    	adapter.notifyDataSetChanged();
			}
    	}
    	else
    	{
    		finish();
    	}
    }
	
	// Items in the pop-up window menu
	private static class OverflowMenuOnItemClickListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The class is static and keeps no reference to the activity, so it gets the activity
			// from the clicked row's context and reads its fields through that.
			final DocumentCollectionActivity context = (DocumentCollectionActivity)view.getContext();
			Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
			// A 10 ms fade-in gives brief touch feedback before the popup is dismissed.
			fadeInAnimation.setDuration(10);
			view.startAnimation(fadeInAnimation);
			
			context.mPopupWindowMenu.dismiss();

			switch(position)
			{
			case 0:
				// Turns on selection mode. The adapter is then given the mode with nothing
				// selected, so every item starts unchecked.
				context.setOverheadControlBar(true, null);
				
				DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) context.mViewPagerAdapter.getItem(context.mViewPager.getCurrentItem());
				DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
				if(adapter != null)
				{
					adapter.setSelectionModeParams(context.mIsSelectionMode, false);
					adapter.notifyDataSetChanged();
				}
				break;
				
			case 1:
			{
				SortMenuDialogFragment fragment = SortMenuDialogFragment.newInstance(context.mThemeColor);
	    		// Offers only alphabetical sorting and marks the option stored under
	    		// "documentsSortOption" as the current one.
	    		fragment.setSortOptions(Constants.SORT_MENU_ONLY_ALPHABET, SharedPreferencesUtils.getSortOption(context, "documentsSortOption"));
				fragment.show(context.getFragmentManager(), "Dialog");
    			break;
			}
			default:
				break;
			}
		}
	}
	
	//Clicked the my favor button on the bottom dock
	public void onClickFavorAction(View v)
	{
		// The pager's current index is used as the category id to find the fragment.
		final int categoryId = mViewPager.getCurrentItem();
		final DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(categoryId);
		final DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
		
		currentFragment.setProgressBarVisibility(true);

        // Blocks selection clicks and the action tabs while the database work runs, so the user
        // cannot change the selection in the middle of the update.
        setClickabilitySelectionMode(false);
        disableActionTabs();
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Get favorite db
				SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(getApplicationContext()); 
				
				Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
				if(!adapter.getIsReverseSelection())
				{
					for(String filepath : selectedThumbnails)
					{
						// With an explicit selection the whole set is switched one way. If every
						// selected item is a favorite, all are removed. If none is, all are added.
						// A mixed selection, such as 2 favorites and 1 non-favorite, changes
						// nothing.
						if(adapter.getSelectedFavoriteCount() > 0 && adapter.getSelectedNotFavoriteCount() == 0)
						{
							favoriteOpener.deleteFavoriteByFilepath(mDeviceId, filepath);
						}
						else if (adapter.getSelectedFavoriteCount() == 0 && adapter.getSelectedNotFavoriteCount() > 0)
						{
							favoriteOpener.insertOrReplaceFavoriteByFilepath(mDeviceId, filepath);
						}
					}
				}
				else 
				{
					// In reverse selection the set holds the excluded paths, and each other item
					// is toggled on its own flag. For example, with 5 items and 1 path in the set,
					// the other 4 each flip.
					int total = adapter.getCount();
					for(int i = 0; i < total; i++)
					{
						MetaData data = adapter.getItem(i);
						String filepath = data.getFilepath();
						if(!selectedThumbnails.contains(filepath))
						{
							if(data.getIsFavorite())
							{
								favoriteOpener.deleteFavoriteByFilepath(mDeviceId, filepath);
							}
							else 
							{
								favoriteOpener.insertOrReplaceFavoriteByFilepath(mDeviceId, filepath);
							}
						}
					}
				}
				
				// Update meta data
				DocumentCollectionActivity.mDocumentMetaDataArray = null;
			}
		};
		mHandler.post(runnable);

		// Runs on the calling thread right after the post, without waiting for the runnable to
		// finish.
		mViewPagerAdapter.refreshFragment();

	}

	public void onClickShareAction(View v)
	{
		final int categoryId = mViewPager.getCurrentItem();
		final DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(categoryId);
		currentFragment.setProgressBarVisibility(true);
		// mIsForSpace decides between sharing space File objects and sharing plain file Uris.
		if(mIsForSpace)
		{
			sharingSpace(currentFragment);
		}
		else 
		{
			sharingLocally(currentFragment);
		}
	}
	
	/**
	 * Collects the files to share on mHandler, then hides the progress bar and starts sharing on
	 * mMainHandler. The tabs are refreshed only when sharing reports success; a failure is only
	 * logged.
	 */
	private void sharingSpace(final DocumentCollectionFragment currentFragment)
	{
		final DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
		final ArrayList<File> files = new ArrayList<File>();
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
				if(!adapter.getIsReverseSelection())
				{
					for(String filepath : selectedThumbnails)
					{
						// The second argument is always true here, unlike rename, which passes
						// mIsForSpace.
						File file = new File(filepath, true);
						files.add(file);
					}
				}
				else 
				{
					int total = adapter.getCount();
					for(int i = 0; i < total; i++)
					{
						// In reverse selection the paths in the set are skipped and every other
						// adapter item is shared.
						String filepath = adapter.getItem(i).getFilepath();
						if(!selectedThumbnails.contains(filepath))
						{
							File file = new File(filepath, true);
							files.add(file);
						}
					}
					
				}
				
                mMainHandler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						currentFragment.setProgressBarVisibility(false);
						FileHelper.shareFiles(DocumentCollectionActivity.this, files, new OnActionListener()
						{
							@Override
							public void onActionSuccess(Object obj) 
							{
								refreshViewPagerAdapter();
							}

							@Override
							public void onActionFail(Exception e) 
							{
								SpaceLog.w(TAG, e.getMessage());
							}
						});
					}
				});
			}
		};
		
		mHandler.post(runnable);
	}
	
	private void sharingLocally(final DocumentCollectionFragment currentFragment)
	{
		final DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
		final ArrayList<Uri> files = new ArrayList<Uri>();
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
				if(!adapter.getIsReverseSelection())
				{
					for(String filepath : selectedThumbnails)
					{
						java.io.File file = new java.io.File(filepath);
						Uri uri = Uri.fromFile(file);
						files.add(uri);
					}
				}
				else 
				{
					int total = adapter.getCount();
					for(int i = 0; i < total; i++)
					{
						String filepath = adapter.getItem(i).getFilepath();
						if(!selectedThumbnails.contains(filepath))
						{
							java.io.File file = new java.io.File(filepath);
							Uri uri = Uri.fromFile(file);
							files.add(uri);
						}
					}
					
				}
				
				mMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						currentFragment.setProgressBarVisibility(false);
						Utils.shareLocalFiles(DocumentCollectionActivity.this, "*/*", files);
						refreshViewPagerAdapter();
					}
				});
			}
		};
		
		mHandler.post(runnable);
	}
	
	/**
	 * Renames a single file: it takes the first path the selection yields. In normal mode that is
	 * the first path from the set's iteration order. In reverse mode it is the first adapter item
	 * not in the set.
	 */
	public void onClickRenameAction(View v)
	{
		int categoryId = mViewPager.getCurrentItem();
		final DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(categoryId);
		final DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
		
		Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
		File file = null;
		if(adapter.getIsReverseSelection())
		{
			int total = adapter.getCount();
			for(int i = 0; i < total; i++)
			{
				String filepath = adapter.getItem(i).getFilepath();
				if(!selectedThumbnails.contains(filepath))
				{
					file = new File(filepath, mIsForSpace);
					break;
				}
			}
		}
		else 
		{
			for(String filepath : selectedThumbnails)
			{
				file = new File(filepath, mIsForSpace);
				break;
			}
		}
		
		// The old path is kept in a final variable so the callback can find the matching entry
		// after the dialog changes the file.
		final String filepath = file.getAbsolutePath();
		
		FileRenameDialogFragment fragment = new FileRenameDialogFragment();
		fragment.setActivityParams(file, new FileRenameDialogFragment.FileChangeListener()
		{
			@Override
			public void onFileChanged(final String newFilepath, final String newDisplayName) 
			{
				currentFragment.setProgressBarVisibility(true);

				mHandler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						MetaData metaDataArray[] = null;
						
						// Update meta data and favorites if needed
						switch(adapter.getCategoryId())
						{
						case 0: 
							metaDataArray = mDocumentMetaDataArray;
							break;
						case 1:
							metaDataArray = mFavoriteDocumentMetaDataArray;
							break;
						default:
							break;
						}
						
						for(int i = 0; i < metaDataArray.length; i++)
						{
							if(metaDataArray[i].getFilepath().equals(filepath))
							{
								metaDataArray[i].setFilepath(newFilepath);
								metaDataArray[i].setDisplayName(newDisplayName);
								
								SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(getApplicationContext());
								// A favorite is stored by path, so the old row is deleted and the
								// new path inserted to keep the file a favorite after the rename.
								if(favoriteOpener.checkIsFavoriteByFilepath(mDeviceId, filepath))
								{
									favoriteOpener.deleteFavoriteByFilepath(mDeviceId, filepath);
									favoriteOpener.insertOrReplaceFavoriteByFilepath(mDeviceId, newFilepath);
								}
								
								break;
							}
						}
						
						// Sorts again because the new display name can move the entry.
						Arrays.sort(metaDataArray, new PinyinComparator());
						
						mMainHandler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								mViewPagerAdapter.refreshFragment();
							}
						});
					}
				});
			}
		});
		fragment.show(mFragmentManager, "Dialog");
	}
	
	/**
	 * Only shows the confirmation dialog. The deletion itself happens in actionConfirmed, which
	 * the dialog calls with this activity as its listener.
	 */
	public void onClickDeleteAction(View v)
	{
		FileDeleteDialogFragment fragment = new FileDeleteDialogFragment();
		fragment.setActivityParams(this);
		fragment.show(mFragmentManager, "Dialog");
	}
	
	@Override
	public void actionConfirmed(boolean isConfirmed) 
	{
		// A false argument, meaning the user cancelled, leaves files and UI unchanged.
		if(isConfirmed)
		{
			final int categoryId = mViewPager.getCurrentItem();
			final DocumentCollectionFragment currentFragment = (DocumentCollectionFragment) mViewPagerAdapter.getItem(categoryId);
			final DocumentCollectionListViewAdapter adapter = currentFragment.getAdapter();
			
			currentFragment.setProgressBarVisibility(true);

	        setClickabilitySelectionMode(false);
	        disableActionTabs();
	        
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					
					Set<String> selectedThumbnails = adapter.getSelectedThumbnails();
					
					if(!adapter.getIsReverseSelection())
					{
						for(String filepath : selectedThumbnails)
						{
							// For each target, three steps run in order: the file is deleted, its
							// media store entry is removed, and Utils.deleteFromTables removes it
							// from the app's tables for this device.
							SpaceFile file = new SpaceFile(filepath, mIsForSpace);
							
							file.delete();
							
							MediaStoreManager.removeEntryByFilepath(getApplicationContext(), filepath, mIsForSpace);
							
							Utils.deleteFromTables(getApplicationContext(), mDeviceId, filepath);
						}
					}
					else 
					{
						// In reverse selection every adapter item whose path is not in the set is
						// deleted.
						int total = adapter.getCount();
						
						for(int i = 0; i < total; i++)
						{
							String filepath = adapter.getItem(i).getFilepath();
							if(!selectedThumbnails.contains(filepath))
							{
								SpaceFile file = new SpaceFile(filepath, mIsForSpace);
								
								file.delete();
								
								MediaStoreManager.removeEntryByFilepath(getApplicationContext(), filepath, mIsForSpace);
								
								Utils.deleteFromTables(getApplicationContext(), mDeviceId, filepath);
							}
						}
					}
				}
			};
			mHandler.post(runnable);
			// The cache is cleared on the calling thread right after the post, so the next
			// loadDocumentMetaData reads the media store again.
			DocumentCollectionActivity.mDocumentMetaDataArray = null;
			
			mViewPagerAdapter.refreshFragment();
			
		}
	}
	
	/**
	 * Passed to share callbacks so that they can refresh the tabs.
	 */
	public void refreshViewPagerAdapter()
	{
		mViewPagerAdapter.refreshFragment();
	}

	
}
