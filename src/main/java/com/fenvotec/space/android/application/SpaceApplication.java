/*
 * Sets up process-wide services when the app starts and hands them to the rest of the program
 * through getters on the single application object. onCreate sets the static context and starts
 * and binds the music service. It then starts the background service, opens two HTTP servers, and
 * builds the image cache and a Volley request queue. Last, it registers a listener that holds a
 * device sleep lock while any activity is resumed. Sync flags and counters are plain
 * unsynchronised fields shared through setters and getters.
 */
package com.fenvotec.space.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.http.LogServer;
import com.fenvotec.space.android.http.StreamOverHttp;
import com.fenvotec.space.android.service.MusicService;
import com.fenvotec.space.android.service.SpaceService;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.DiskLruImageCache;
import com.fenvotec.space.android.utility.SpaceLog;

import java.io.File;
import java.io.IOException;

public class SpaceApplication extends Application
{
	private static final String TAG = SpaceApplication.class.getSimpleName();

	/**
	 * Each option's value is also its index into Constants.SORT_MENU, so the labels there must
	 * follow this declaration order.
	 */
	public enum FileSortOption
	{
		SIZE_SMALL_TO_LARGE(0),
		SIZE_LARGE_TO_SMALL(1),
		DATE_MODIFIED_NEW_TO_OLD(2),
		DATE_MODIFIED_OLD_TO_NEW(3),
		ALPHABET_A_TO_Z(4),
		ALPHABET_Z_TO_A(5);

		private final int value;
		private FileSortOption(int newValue)
		{
			value = newValue;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Scans the menu labels for a match. An unmatched label yields 0 (size small to large),
		 * and a repeated label yields its last index.
		 */
		public static int getValue(String optionString)
		{
			int value = 0;
			String[] options = Constants.SORT_MENU;

			for (int i = 0; i < options.length; i++)
			{
				if (optionString.equals(options[i]))
				{
					value = i;
				}
			}

			return value;
		}

		/**
		 * Reverse of getValue(String). It throws if SORT_MENU has fewer entries than this option's
		 * index needs, for example fewer than six for ALPHABET_Z_TO_A.
		 */
		public  String getString()
        {
            String value = Constants.SORT_MENU[this.value];
            return value;
        }
	}

	private DiskLruImageCache mDiskLruImageCache;

	private MusicService mMusicService;
	private Intent mPlayIntent;
	private boolean mMusicBound;

	private boolean mIsForSpace;
	/**
	 * Sync progress shared with other components through the setters below; onCreate resets it to
	 * not syncing with zero counts.
	 */
	private boolean mIsSyncing;
	private int mTotalFilesToSync;
	private int mProgressCount;

	/**
	 * Lets code without a Context reach the application; it stays null until onCreate has run.
	 */
	private static Context mContext;

	/**
	 * A library that fails to load only prints a stack trace, so the application class still
	 * initialises.
	 */
	static
	{
		try
		{
			System.loadLibrary("fs-jni");
			System.loadLibrary("tremolo");
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}

	private ServiceConnection mMusicServiceConnection;

	private Device mDevice;

	private RequestQueue mRequestQueue;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = this;

		File cacheDir;

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			cacheDir = new File(Environment.getExternalStorageDirectory() + "/Android-BitmapCache");
		}
		else
		{
			cacheDir = new File(getFilesDir() + "/Android-BitmapCache");
		}
		cacheDir.mkdirs();

		Crashlytics.start(this);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	    FlurryAgent.setLogEvents(true);

		mDiskLruImageCache =
				new DiskLruImageCache
						(
								getApplicationContext(),
								"com.fenvotec.space.android.application",
								Integer.MAX_VALUE,
								Bitmap.CompressFormat.PNG,
								100
						);

		// onServiceConnected unwraps the service from its binder and sets the flag. An unexpected
		// disconnect clears the flag but leaves the last service reference in place.
		mMusicServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mMusicBound = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
				mMusicService = binder.getService();

				mMusicBound = true;
			}
		};

		bindAndStartMusicService();

		startService(new Intent(getApplicationContext(), SpaceService.class));

		// Each server has its own try, so an IOException from one does not skip creating the
		// other.
		try
		{
			new StreamOverHttp(8080);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			new LogServer(getApplicationContext(), 4321);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		mIsForSpace = true;

		mIsSyncing = false;
		mTotalFilesToSync = 0;
		mProgressCount = 0;

		// The cache holds 1024 * 1024 = 1,048,576 bytes in the app cache dir, and the queue runs
		// 30 network dispatcher threads. start() must run before queued requests are dispatched.
		Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
		Network network = new BasicNetwork(new HurlStack());
		mRequestQueue = new RequestQueue(cache, network, 30);
		mRequestQueue.start();

		mDevice = new Device(this.getApplicationContext());
		registerActivityLifecycleCallbacks(new ActivityLifeCycleListener());
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		SpaceLog.methodEnter();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();

		SpaceLog.methodEnter();
	}

	/**
	 * Builds the intent once, binds only while not marked bound, and always calls startService so
	 * the service keeps running after an unbind until stopService. mMusicBound turns true only in
	 * the asynchronous onServiceConnected, so getMusicService returns null until then.
	 */
	public void bindAndStartMusicService()
	{
		if (mPlayIntent == null)
		{
			mPlayIntent = new Intent(this, MusicService.class);
		}
		if (!mMusicBound)
		{
			bindService(mPlayIntent, mMusicServiceConnection, BIND_AUTO_CREATE);
		}
		startService(mPlayIntent);
	}

	/**
	 * Needs an earlier bind: mPlayIntent must be set and the connection registered, because
	 * unbindService throws IllegalArgumentException for an unregistered connection.
	 */
	public void stopAndUnbindMusicService()
	{
		stopService(mPlayIntent);
		unbindService(mMusicServiceConnection);
		mMusicService = null;
		// onServiceDisconnected is not called for an explicit unbind
		mMusicBound = false;
	}


	public DiskLruImageCache getBitmapCache()
	{
		return mDiskLruImageCache;
	}

	public boolean isMusicServiceBound()
	{
		return mMusicBound;
	}
	public MusicService getMusicService()
	{
		return mMusicService;
	}

	public void setIsForSpace(boolean isForSpace)
	{
		mIsForSpace = isForSpace;
	}

	public boolean isForSpace()
	{
		return mIsForSpace;
	}

	public void setIsSyncing(boolean isSyncing)
	{
		mIsSyncing = isSyncing;
	}

	public boolean isSyncing()
	{
		return mIsSyncing;
	}

	public void setTotalFilesToSync(int totalFilesToSync)
	{
		mTotalFilesToSync = totalFilesToSync;
	}

	public int getTotalFilesToSync()
	{
		return mTotalFilesToSync;
	}

	public void setProgressCount(int progressCount)
	{
		mProgressCount = progressCount;
	}

	public int getProgressCount()
	{
		return mProgressCount;
	}

	public RequestQueue getRequestQueue()
	{
		return mRequestQueue;
	}

	public static Context getContext()
	{
		return mContext;
	}

	/**
	 * Throws ClassCastException if the manifest does not declare this class as the application.
	 */
	public static SpaceApplication getApplication(Context context)
	{
		return (SpaceApplication) context.getApplicationContext();
	}

	/**
	 * Counts resumed activities. Each resume increments the count and requests the sleep lock, and
	 * the pause that brings the count to zero releases it. Example: two resumed gives 2, one
	 * paused gives 1 and the lock is kept, the other paused gives 0 and the lock is released.
	 */
	public class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks
	{
		private int mCount = 0;
		private final Object mLock = new Object();

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			synchronized (mLock)
			{
				mCount++;
				if (mCount > 0)
				{
					mDevice.acquireSleepLock(TAG, 2);
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			synchronized (mLock)
			{
				// A pause with no matching resume is ignored, so the count never drops below zero.
				if (mCount > 0)
				{
					mCount--;
					if (mCount == 0)
					{
						mDevice.releaseSleepLock(TAG, 2);
					}
				}
			}
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	}
}
