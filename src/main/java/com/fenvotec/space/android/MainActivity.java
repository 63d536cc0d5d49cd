/*
 * Home screen that shows a grid of six collection entries, each opening its own activity, a list
 * of recently opened files for the current device, and a footer with battery level and storage
 * usage. Device readings are taken in a background runnable and posted as messages to
 * mMainHandler, whose handleMessage updates the views on the main looper. Between onResume and
 * onPause the activity binds to MediaScannerService and registers as its scan listener. Scan
 * callbacks are turned into handler messages, and while a scan that wants progress is running, the
 * footer shows the scan percentage instead of storage figures. A camera capture is written to a
 * file under external DCIM and, on success, synced into /DCIM of the space file system.
 */
package com.fenvotec.space.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.media.MediaFile;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.fragment.TwoButtonDialogFragment;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.providers.media.MediaScannerService;
import com.fenvotec.space.android.providers.media.OnScanListener;
import com.fenvotec.space.android.setting.SettingActivity;
import com.fenvotec.space.android.thread.HandlerThreadPoolManager;
import com.fenvotec.space.android.utility.DialogHelper;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.utility.UtilsHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * MainActivity responsible for showing main feature list including photo, video,
 * music, document, favorite and all files.
 * Multi-media function will switch to media activity to display video, image..etc.
 */
public class MainActivity extends AbstractSpaceActivity implements OnScanListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Formats each recent row's open time; the pattern gives a sortable local time string.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // for recent files date
	/**
	 * Names captured photos as IMG_ followed by the capture time and .jpg, so two captures within
	 * the same second would share a name.
	 */
	private static final SimpleDateFormat TEMP_NAME_SDF = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * Message codes handled by mMainHandler: the first two are posted by updateDeviceStatus's
	 * runnable, the scan codes by the OnScanListener callbacks.
	 */
	private static final int MSG_BATTERY_LEVEL 	= 1;
	private static final int MSG_STORAGE_STATUS = 2;
	
	private static final int MSG_SCAN_START				= 3;
	private static final int MSG_SCAN_UPDATE			= 4;
	
	/**
	 * Matched in onActivityResult to recognise the camera result started by onClickCamera.
	 */
	private static final int REQUEST_IMAGE_CAPTURE 	= 10;
	
	
	private Context mContext;
	/**
	 * Assigned in onResume rather than onCreate, so the click handlers, tasks and onActivityResult
	 * rely on onResume having run first.
	 */
	private Device mDevice;
	
	private LayoutInflater	mInflater;
	private SpaceRecentOpenHelper mRecentOpenHelper;
	
	private LinearLayout mBottomLayout;
	private RatingBar mBatteryRatingBar;
	private ProgressBar mSpaceUsedBar;
	private TextView mTvStorageUsed;
	private TextView mTvStorageFree;
	
	private GridView mCollectionGrid;
	private ListView mRecentList;
	
	/**
	 * Set by onClickCamera and read back in onActivityResult to find the photo the camera wrote.
	 */
	private File mTempCamerFile;
	
	private RecentAdapter mRecentAdapter;
	/**
	 * The last storage and battery values; besides driving the footer they are passed to
	 * StatusActivity by onClickGetStatus.
	 */
	private long mUsedSpace;
	private long mFreeSpace;
	private int mBatteryLevel;
	/**
	 * Filled by initCollectionData; list order defines the grid positions that the item click
	 * listener indexes.
	 */
	private List<CollectionItem> mCollectionList = new ArrayList<CollectionItem>(6);
	private DialogFragment mAlertDialog;
	
	/**
	 * Non-null only between onServiceConnected and onPause or onServiceDisconnected;
	 * canAccessStatus treats null as not scanning.
	 */
	private MediaScannerService mMediaScannerService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_main_new);
		
		SpaceApplication.getApplication(this).setIsForSpace(true);
		mContext = getApplicationContext();
		// Created before initUI because initUI attaches it to the recent list.
		mRecentAdapter = new RecentAdapter();

		initUI();
		initHandler();
		
		mInflater = getLayoutInflater();
		
		// Needs mCollectionGrid from initUI; mInflater is set just before, so the adapter can
		// inflate rows.
		initCollectionData();
		
		mRecentOpenHelper = SpaceRecentOpenHelper.getInstance(mContext);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDevice = Device.getInstance();
		
		IntentFilter mountIntentFilter = Utils.buildMountIntentFilter();
		mountIntentFilter.addAction("fenvotec.action.MEDIA_SCANNER_FINISHED");
		// Receives mount broadcasts plus the scanner-finished action added above; it is
		// unregistered in onPause, keeping the pairing balanced.
		registerReceiver(mMountEventReceiver, mountIntentFilter);
		
		updateDeviceStatus();
		
		Intent mediaScanServiceIntent = new Intent(this, MediaScannerService.class);
    	// BIND_AUTO_CREATE starts the service when needed; listener registration waits for
    	// onServiceConnected.
    	bindService(mediaScanServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		
		// to handle recent update
		new LoadRecentTask().execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mMountEventReceiver);
		// Unregisters before unbinding so no further scan callbacks reach a paused activity, and
		// clearing the field makes canAccessStatus report idle.
		if (mMediaScannerService != null) {
			mMediaScannerService.unregisterScanListener(MainActivity.this);
			mMediaScannerService = null;
		}
		unbindService(mConnection);
	}
	
	@Override
    public void onStop() {
		super.onStop();
		// Cancels pending thumbnail loads started by RecentAdapter.getView under the same tag.
		Picasso.with(this).cancelTag("picassoTagRecentThumbnail");
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SpaceLog.d(TAG, "onActivityResult:" + resultCode + " requestCode:" + requestCode);
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
			if (mTempCamerFile != null) {
				// Requires 64 KiB of headroom over the photo size; e.g. a 3,000,000-byte photo
				// needs 3,065,536 bytes free.
				long size = mTempCamerFile.length() + 65536L;
				if (mDevice.isStorageLow(size, false)) {
					Utils.launchAlertActivity(MainActivity.this, 107);
				} else {
					com.fenvotec.space.android.fs.File srcFile = new com.fenvotec.space.android.fs.File(mTempCamerFile.getAbsolutePath(), false);
					com.fenvotec.space.android.fs.File targetFile = new com.fenvotec.space.android.fs.File("/DCIM", true);
					// mkdirs also creates any missing parents of the target directory.
					if (!targetFile.exists()) {
						targetFile.mkdirs();
					}
					FileHelper.syncFileToSpace(mContext, srcFile, targetFile);
				}
			}
        }
    }
	
	@Override
	public void selectAllThumbnails() {
	    //no-op
	}

	@Override
	public void deselectAllThumbnails() {
  	    //no-op
	}
	
	/**
	 * Refreshes the device status on mount events and when the media scanner finishes.
	 */
	private final BroadcastReceiver mMountEventReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        updateDeviceStatus();
	    }
	};
	
	private void initHandler() {
		mMainHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_BATTERY_LEVEL:
					// Maps a 0–100 percentage to rating steps 0–4 with integer division: 4 gives
					// 0, 5 gives 1, 30 gives 2, 55 gives 3, 80 and 100 give 4.
					mBatteryLevel = (msg.arg1 + 20)/25;
					mBatteryRatingBar.setRating(mBatteryLevel);
					break;
				case MSG_STORAGE_STATUS:
					Bundle bundle = msg.getData();
					mFreeSpace = bundle.getLong("free", 0);
					mUsedSpace  = bundle.getLong("used", 0);
					
					// The values are stored even when a progress scan is running, but the views
					// are left alone so the scan percentage text is not overwritten.
					if (canAccessStatus()) {
						SpaceLog.d(TAG, "MediaScanner still scanning...");
						mTvStorageFree.setText(getString(R.string.storage_available, UtilsHelper.getReadableSize(mFreeSpace)));
						mTvStorageUsed.setText(getString(R.string.storage_used, UtilsHelper.getReadableSize(mUsedSpace)));
						
						long totalSize = mFreeSpace + mUsedSpace;
						// Avoids division by zero when the device reports no space at all.
						if (totalSize > 0) {
							// Computed in long before the cast; e.g. 30 GB used and 90 GB free
							// gives 30*100/120 = 25.
							int percent = (int) (mUsedSpace * 100 / totalSize);
							mSpaceUsedBar.setProgress(percent);
						}
						
						// switch the progress bar to its active colors
						mSpaceUsedBar.setBackgroundResource(R.drawable.progress_bar_back_blue);
						// Assumes the progress drawable is a LayerDrawable whose progress layer is
						// a ScaleDrawable around a GradientDrawable; any other layout throws
						// ClassCastException.
						ScaleDrawable progress = (ScaleDrawable)((LayerDrawable) mSpaceUsedBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
		                GradientDrawable gd = (GradientDrawable) progress.getDrawable();
		                gd.setColor(getResources().getColor(R.color.bright_blue));
		                // The footer only becomes clickable once real storage figures are shown;
		                // initStatus turns this off again.
		                mBottomLayout.setClickable(true);
					}
					break;
				case MSG_SCAN_START: {
					initStatus();
					break;
				}
				case MSG_SCAN_UPDATE: {
					// During a scan the bar and the used label show the scan percentage rather
					// than storage usage.
					mSpaceUsedBar.setProgress(msg.arg1);
					mTvStorageUsed.setText(Integer.toString(msg.arg1) + getString(R.string.percentage_scanned));
					break;
				}
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Puts the footer in its scanning look: grey colors, placeholder text and no click handling,
	 * undone by the storage branch of handleMessage.
	 */
	private void initStatus() {
		mTvStorageFree.setText("");
		mTvStorageUsed.setText(R.string.initializing_scanning);
		mSpaceUsedBar.setBackgroundResource(R.drawable.progress_bar_back_grey);
		ScaleDrawable progress = (ScaleDrawable)((LayerDrawable) mSpaceUsedBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
        GradientDrawable gd = (GradientDrawable) progress.getDrawable();
        gd.setColor(getResources().getColor(R.color.valiable_grey));
		mBottomLayout.setClickable(false);
	}
	
	/**
	 * True unless a bound service reports SCANNING and also wants progress shown, in which case
	 * storage status is hidden.
	 */
	private boolean canAccessStatus() {
		return mMediaScannerService == null ||
				mMediaScannerService.getScanStatus() != MediaScannerService.Status.SCANNING ||
				!mMediaScannerService.needProgress();
	}
	
	private void initUI() {
		mCollectionGrid = (GridView) findViewById(R.id.collection_grid);
		mCollectionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// Grid position indexes mCollectionList directly, relying on the adapter showing
				// the list in the same order.
				CollectionItem item = mCollectionList.get(position);
				
				Intent musicListIntent = new Intent(mContext, item.target);
				startActivity(musicListIntent);
			}
			
		});
		
		mRecentList = (ListView) findViewById(R.id.recent_list);
		mRecentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MetaData md = mRecentAdapter.getItem(position);
				
				if (md != null) {
					// Records the open with the current time before launching; the list itself is
					// refreshed only on the next onResume.
					mRecentOpenHelper.addToRecentList(mDevice.getDeviceId(), md, new Date());
					recentItemClick(md.getMediaType(), md.getFilepath());
				}
			}
		});
		mRecentList.setAdapter(mRecentAdapter);
		
		mSpaceUsedBar = (ProgressBar) findViewById(R.id.space_progress);
		mTvStorageUsed = (TextView) findViewById(R.id.space_used);
		mTvStorageFree = (TextView) findViewById(R.id.space_free);
		
		mBatteryRatingBar = (RatingBar) findViewById(R.id.battery_rating);
		
		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
	}
	
	private void initCollectionData() {
		mCollectionList.clear();
		
		mCollectionList.add(new CollectionItem(R.string.photos, R.drawable.home_photo, PhotoCollectionActivity.class));
		mCollectionList.add(new CollectionItem(R.string.videos, R.drawable.home_video, VideoCollectionActivity.class));
		mCollectionList.add(new CollectionItem(R.string.music, R.drawable.home_music, MusicCollectionActivity.class));
		mCollectionList.add(new CollectionItem(R.string.documents, R.drawable.home_document, DocumentCollectionActivity.class));
		mCollectionList.add(new CollectionItem(R.string.favorites, R.drawable.home_favorite, FavoritesCollectionActivity.class));
		mCollectionList.add(new CollectionItem(R.string.all_files, R.drawable.home_all, AllFilesCollectionActivity.class));
		
		mCollectionGrid.setAdapter(new CollectionAdapter());
	}
	
	private void recentItemClick(int mediaType, String filePath) {
		// Chooses a viewer from the MediaStore media type; anything not video, audio or image
		// falls through to a generic open by MIME type.
		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			// video
			Utils.launchExoplayer(this, filePath);
		} else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
			// audio
			Utils.launchMusicPlayerActivity(this, filePath);
		} else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE){
			// photo
			Utils.launchPhotoDisplay(this, filePath);
		} else {
			// document and other
			Utils.openFile(this, filePath, MediaFile.getMimeTypeForFile(filePath), mIsForSpace);
		}
	}
	
	public void onClickCamera(View view) {
		// Stored in a field so onActivityResult can locate the file after the camera returns.
		mTempCamerFile = generatePicpath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri.fromFile(mTempCamerFile);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}
	
	private File generatePicpath() {
		String picName = "IMG_" + TEMP_NAME_SDF.format(new Date()) + ".jpg";
		// Only the last path level is created by mkdir, so this relies on external storage already
		// existing.
		File file = new File(Environment.getExternalStorageDirectory(), "/DCIM");
		if(!file.exists()){
			file.mkdir();
		}
		file = new File(file, picName);
		return file;
	}

	public void onClickSetting(View v) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}
	
	public void onClickGetStatus(View v) {
		// Opens the status screen only when the file system is mounted and no progress scan is
		// showing.
		if (mDevice.isFSmounted() && canAccessStatus()) {
			Intent statusIntent = new Intent(getApplicationContext(), StatusActivity.class);
			statusIntent.putExtra("battery", mBatteryLevel);
			statusIntent.putExtra("used", mUsedSpace);
			statusIntent.putExtra("free", mFreeSpace);
	    	startActivity(statusIntent);
		}
	}
	
	public void clearRecent(View v) {
		// Clearing happens only after confirmation, and the dialog cannot be dismissed without
		// choosing a button.
		mAlertDialog = DialogHelper.createTwoButtonsQuestionDialog(R.string.clear ,R.string.cancel, 
				R.string.clear_recent, R.string.clear_recent_desc, new TwoButtonDialogFragment.DialogClickListener() {

					@Override
					public void isConfirmed(boolean isConfirmed) {
						if (isConfirmed) {
							new ClearTasK().execute();
						}
					}
			
		});
		mAlertDialog.setCancelable(false);
		mAlertDialog.show(mFragmentManager, "Dialog");
	}
	
	private void updateDeviceStatus() {
		// Skips the refresh while a progress scan is shown; the runnable reads the device through
		// HandlerThreadPoolManager, not on the calling thread, and posts the results back as two
		// messages.
		if (canAccessStatus()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					int batteryLevel = mDevice.getBatteryLevel();
					Message msg1 = mMainHandler.obtainMessage();
					msg1.what = MSG_BATTERY_LEVEL;
					msg1.arg1 = batteryLevel;
					mMainHandler.sendMessage(msg1);
					
					long freeSize = mDevice.getFreeSpace();
					// Used space is derived as total minus free; the handler later adds them back
					// to get the total.
					long usedSize = mDevice.getTotalSpace() - freeSize;
					Message msg2 = mMainHandler.obtainMessage();
					msg2.what = MSG_STORAGE_STATUS;
					Bundle storageBundle = new Bundle();
					storageBundle.putLong("free", freeSize);
					storageBundle.putLong("used", usedSize);
					msg2.setData(storageBundle);
					mMainHandler.sendMessage(msg2);
				}
			};
			
			HandlerThreadPoolManager.getInstance().submitToFront(runnable);
		}
	}
	
	/**
     * Shows the scan progress if a scan is already running when MainActivity opens.
     */
	private void checkScanStatus() {
		SpaceLog.d(TAG, "checkScanStatus >>>" + mMediaScannerService);
		if (mMediaScannerService != null
				&& mMediaScannerService.getScanStatus() == MediaScannerService.Status.SCANNING
				&& mMediaScannerService.needProgress()) {
			initStatus();
			int per = mMediaScannerService.getScanPercent();
			// A percentage of zero leaves the initializing text from initStatus in place.
			if (per > 0) {
				mSpaceUsedBar.setProgress(per);
				mTvStorageUsed.setText(Integer.toString(per) + getString(R.string.percentage_scanned));
			}
		}
	}
	
	private class LoadRecentTask extends AsyncTask<Void, Void, MetaData[]> {

		@Override
		protected MetaData[] doInBackground(Void... params) {
			SpaceLog.d(TAG, "device:" + mDevice.getDeviceId());
			// Asks for up to 20 recent entries for the current device; the result may be null.
			MetaData[] recentMetaDataArray = mRecentOpenHelper.getRecentMetaDataArray(mDevice.getDeviceId(), 20);
			
			SpaceLog.d(TAG, "recentMetaDataArray:" + recentMetaDataArray);
			if (recentMetaDataArray != null) {
				SpaceLog.d(TAG, "recentMetaDataArray size:" + recentMetaDataArray.length);
			}
			
			return recentMetaDataArray;
		}
		
		@Override
		protected void onPostExecute(MetaData[] result) {
			// Runs on the main thread; updateData treats a null result as an empty list.
			mRecentAdapter.updateData(result);
		}
		
	}
	
	private class ClearTasK extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			mRecentOpenHelper.clearRecentList(mDevice.getDeviceId());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Passing null empties the list once the store has been cleared.
			mRecentAdapter.updateData(null);
		}
	}
	
	private class RecentAdapter extends BaseAdapter {
		
		private List<MetaData> mItemList = new ArrayList<MetaData>();
		
		public RecentAdapter() {
		}
		
		/**
		 * Replaces the whole contents; a null or empty array leaves the list empty, and
		 * notifyDataSetChanged redraws it.
		 */
		public void updateData(MetaData[] metas) {
			mItemList.clear();
			
			if (metas != null && metas.length > 0) {
				for (MetaData meta : metas) {
					mItemList.add(meta);
				}
			}
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public MetaData getItem(int pos) {
			return mItemList.get(pos);
		}

		@Override
		public long getItemId(int position) {
			long id = 0;
			MetaData md = getItem(position);
			if (md != null) {
				// Derives the id from the file path's hash, so distinct paths can collide.
				id = md.getFilepath().hashCode();
			}
			
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Holder pattern: views are looked up once per inflated row and reused when the
				// row is recycled.
				convertView = mInflater.inflate(R.layout.recent_filelist_item, parent, false);
				holder = new ViewHolder();
				holder.imgView = (ImageView)convertView.findViewById(R.id.image);
				holder.imgViewDogEar = (ImageView)convertView.findViewById(R.id.imageViewDogEar);
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.timeView = (TextView)convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			MetaData md = mItemList.get(position);
			if (md != null) {
				holder.timeView.setText(SDF.format(new Date(md.getRecentDate())));
				holder.nameView.setText(md.getDisplayName());
				// Recycled rows may carry the previous item's dog-ear and scale type, so both are
				// reset before the thumbnail loader runs.
				holder.imgViewDogEar.setVisibility(View.GONE);
				holder.imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// The tag matches the one cancelled in onStop.
				Utils.allTypesThumbnailLoader(mContext, holder.imgView, holder.imgViewDogEar, md, 
						mIsForSpace, "picassoTagRecentThumbnail");
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			ImageView imgView;
			ImageView imgViewDogEar;
			TextView nameView;
			TextView timeView;
		}
	}
	
	private class CollectionAdapter extends BaseAdapter {
		
		public CollectionAdapter() {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CollectionViewHolder holder;
			if (convertView == null) {
				convertView = (LinearLayout) mInflater.inflate(R.layout.collection_grid_item, parent, false);
				holder = new CollectionViewHolder();
				holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (CollectionViewHolder)convertView.getTag();
			}
			
			CollectionItem item = mCollectionList.get(position);
			if (item != null) {
				holder.iconView.setImageResource(item.icon);
				holder.nameView.setText(item.name);
			}
			
			return convertView;
		}
		
		private class CollectionViewHolder {
			ImageView iconView;
			TextView nameView;
		}

		@Override
		public int getCount() {
			return mCollectionList.size();
		}

		@Override
		public CollectionItem getItem(int position) {
			return mCollectionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids because the collection list is fixed.
			return position;
		}
	}
	
	/**
	 * name and icon are resource ids; target is the activity class the grid click starts.
	 */
	private class CollectionItem {
		int name;
		int icon;
		Class target;
		
		public CollectionItem(int name, int icon, Class target) {
			this.name = name;
			this.icon = icon;
			this.target = target;
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,	IBinder service) {
            // The cast only holds for the service's in-process LocalBinder.
            MediaScannerService.LocalBinder binder = (MediaScannerService.LocalBinder) service;
            mMediaScannerService = binder.getService();
            // Registers first, then checks status, so neither a scan already running nor one
            // starting afterwards is missed.
            mMediaScannerService.registerScanListener(MainActivity.this);
            checkScanStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	mMediaScannerService.unregisterScanListener(MainActivity.this);
        	mMediaScannerService = null;
        }
    };
    
    @Override
	public void onScanStart() {
		// Scan callbacks only post messages, leaving view updates to handleMessage on the main
		// looper.
		mMainHandler.sendEmptyMessage(MSG_SCAN_START);
	}
	
	@Override
	public void onScanProgressUpdate(int percent) {
		Message msg = mMainHandler.obtainMessage(MSG_SCAN_UPDATE);
		msg.arg1 = percent;
    	mMainHandler.sendMessage(msg);
	}

	@Override
	public void onScanComplete() {
		Message msg = mMainHandler.obtainMessage(MSG_SCAN_UPDATE);
		// Forces the bar to 100 percent, then updateDeviceStatus replaces it with storage figures
		// once the service no longer reports SCANNING.
		msg.arg1 = 100;
		mMainHandler.sendMessage(msg);
		updateDeviceStatus();
	}
    
	@Override
	public void onScanError(String error, int exception) {
		// The error text and code are not shown; a fixed short toast is displayed.
		Toast.makeText(this, "scan error occured", Toast.LENGTH_SHORT).show();
	}
}
