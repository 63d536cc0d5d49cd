/*
 * Opens the to_clear_space_android database at version 1 and defines the six tables it creates:
 * thumbnail data, favorites, playlist entries, playlist names, a bitmap cache and a recent list.
 * The context and the writable database handle are static, so every instance and subclass shares
 * one connection, opened by the first constructor call. Column name constants are reused across
 * tables, so changing one renames that column in every table that includes it. Opening the handle
 * makes the framework run onCreate when the file is new, and onUpgrade makes no schema changes.
 */
package com.fenvotec.space.android.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvotec.space.android.utility.SpaceLog;

public class ToClearSpaceOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Log output from this class is tagged with SpaceOpenHelper's simple name.
	 */
	private static final String TAG = SpaceOpenHelper.class.getSimpleName();
	
	/**
	 * Overwritten by each constructor call with the context passed in.
	 */
	protected static Context mContext = null;
	/**
	 * Null until the first constructor runs, then reused by all instances.
	 */
	protected static SQLiteDatabase mDb = null;
	
	public static final String DATABASE_NAME = "to_clear_space_android";
	/**
	 * Raising this makes the framework call onUpgrade on existing files, which as written adds no
	 * tables or columns.
	 */
	protected static final int DATABASE_VERSION = 1;
	
	protected static final String THUMBNAIL_DATA_TABLE = "thumbnail_data_table";
	public static final String KEY_ID = "key_id";
	public static final String FILE_PATH = "file_path";
	public static final String DATE_MODIFIED = "date_modified";
	public static final String MEDIA_TYPE = "media_type";
	public static final String IS_FAVORITE = "is_favorite";
	public static final String CATEGORY_ID = "category_id";
	public static final String VIDEO_DURATION = "video_duration";
	
	/**
	 * Only this table uses "if not exists"; the other create statements raise an error if their
	 * table already exists. Columns declared long get NUMERIC affinity in SQLite, since that type
	 * name contains none of the keywords that select integer, text, blob or real affinity.
	 */
	protected static final String THUMBNAIL_DATA_TABLE_CREATE = 
			"create table if not exists "
					+ THUMBNAIL_DATA_TABLE 
					+ " (" 
					+ KEY_ID	+ " integer primary key autoincrement, "
					+ FILE_PATH + " text not null, "
					+ DATE_MODIFIED + " long not null, "
					+ MEDIA_TYPE + " integer not null, "
					+ IS_FAVORITE + " integer not null, "
					+ CATEGORY_ID + " integer not null, "
					+ VIDEO_DURATION + " long);";
	
	/**
	 * Each drop statement uses "if exists", so running it when its table is absent is not an
	 * error.
	 */
	protected static final String THUMBNAIL_DATA_TABLE_DROP = 
			"drop table if exists " + THUMBNAIL_DATA_TABLE;
	
	// Favorite table
	protected static final String FAVORITE_TABLE = "favorite_table";
	public static final String DEVICE_ID = "device_id";
	public static final String DISPLAY_NAME = "display_name";
	public static final String FILE_SIZE = "file_size";
	public static final String DURATION = "duration";
	public static final String IS_PRESENT = "is_present";
	
	/**
	 * Unlike the thumbnail table, rows here carry a device id, and only path, device id, media
	 * type and is_present are required.
	 */
	protected static final String FAVORITE_TABLE_CREATE = 
			"create table "
					+ FAVORITE_TABLE 
					+ " (" 
					+ KEY_ID + " integer primary key autoincrement, "
					+ FILE_PATH + " text not null, "
					+ DEVICE_ID + " text not null, "
					+ DISPLAY_NAME + " text, "
					+ DATE_MODIFIED + " long, "
					+ FILE_SIZE + " long, "
					+ VIDEO_DURATION + " long, "
					+ MEDIA_TYPE + " integer not null, "
					+ IS_PRESENT + " integer not null);"; 
	
	protected static final String FAVORITE_TABLE_DROP = 
			"drop table if exists " + FAVORITE_TABLE;
	
	// PlayList table
	protected static final String PLAYLIST_TABLE = "playlist_table";
	public static final String PLAYLIST_ID = "playlist_id";
	public static final String ARTIST_NAME = "artist_name";
	public static final String ALBUM_NAME = "album_name";
	public static final String TRACK_ID = "track_id";
	public static final String MUSIC_DURATION = "music_duration";
	
	/**
	 * playlist_id is stored as text and is required on every entry, as are the path, device id,
	 * display name and music duration.
	 */
	protected static final String PLAYLIST_TABLE_CREATE = 
			"create table "
					+ PLAYLIST_TABLE 
					+ " (" 
					+ KEY_ID + " integer primary key autoincrement, "
					+ FILE_PATH + " text not null, "
					+ PLAYLIST_ID + " text not null, "
					+ DEVICE_ID + " text not null, "
					+ ARTIST_NAME + " text, "
					+ ALBUM_NAME + " text, "
					+ TRACK_ID + " integer, "
					+ DISPLAY_NAME + " text not null, "
					+ MUSIC_DURATION + " long not null, "
					+ IS_PRESENT + " integer not null);"; 
	
	protected static final String PLAYLIST_TABLE_DROP = 
			"drop table if exists " + PLAYLIST_TABLE;
	
	// Playlist Name table
	protected static final String PLAYLIST_NAME_TABLE = "playlist_name_table";
	
	protected static final String PLAYLIST_NAME_TABLE_CREATE = 
			"create table "
					+ PLAYLIST_NAME_TABLE 
					+ " (" 
					+ KEY_ID + " integer primary key autoincrement, "
					+ PLAYLIST_ID + " text not null, "
					+ DEVICE_ID + " text not null);"; 
	
	protected static final String PLAYLIST_NAME_TABLE_DROP = 
			"drop table if exists " + PLAYLIST_NAME_TABLE;
	
	// bitmap cache table
	protected static final String BITMAP_CACHE_TABLE = "bitmap_cache_table";
	public static final String BITMAP = "bitmap";
	
	/**
	 * file_path is unique here, so inserting a second row for a path already cached fails on the
	 * constraint.
	 */
	protected static final String BITMAP_CACHE_TABLE_CREATE = 
			"create table "
					+ BITMAP_CACHE_TABLE 
					+ " (" 
					+ KEY_ID + " integer primary key autoincrement, "
					+ FILE_PATH + " text unique not null, "
					+ DATE_MODIFIED + " long not null, "
					+ BITMAP + " blob not null);"; 
	
	protected static final String BITMAP_CACHE_TABLE_DROP = 
			"drop table if exists " + BITMAP_CACHE_TABLE;
	
	// Recent list
	protected static final String RECENT_LIST_TABLE = "recent_list_table";
	public static final String RECENT_DATE = "recent_date";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String ROW_ID = "row_id";
	public static final String ALBUM_ID = "album_id";
	public static final String SONG_ID = "song_id";
	public static final String LAST_POS = "last_play_position";
	
	/**
	 * Only the id, device id, path, name, media type and both dates are required; size,
	 * dimensions, duration, music fields and last play position may be null.
	 */
	protected static final String RECENT_LIST_TABLE_CREATE = 
			"create table "
					+ RECENT_LIST_TABLE 
					+ " (" 
					+ KEY_ID + " integer primary key autoincrement, "
					+ DEVICE_ID + " text not null, "
					+ FILE_PATH + " text not null, "
					+ DISPLAY_NAME + " text not null, "
					+ MEDIA_TYPE + " integer not null, "
					+ DATE_MODIFIED + " long not null, "
					+ RECENT_DATE + " long not null, "
					+ FILE_SIZE	+ " long, "
					+ WIDTH + " integer, "
					+ HEIGHT + " integer, "
					+ DURATION + " long, "
					+ ARTIST_NAME + " text, "
					+ ALBUM_NAME + " text, "
					+ TRACK_ID + " integer, "
					+ SONG_ID + " long, "
					+ ALBUM_ID + " long, "
					+ LAST_POS + " long);"; 
	
	protected static final String RECENT_LIST_TABLE_DROP = 
			"drop table if exists " + RECENT_LIST_TABLE;
	
	// sorted list
	protected static final String MUSIC_SORTED_TABLE = "music_sorted_table";
	protected static final String MUSIC_SORTING_TABLE = "music_sorting_table";
	
	protected ToClearSpaceOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		// Double-checked so concurrent constructors open the database only once; the lock object
		// is the SpaceOpenHelper class.
		if (mDb == null) {
			synchronized (SpaceOpenHelper.class) {
				if (mDb == null) {
					// getWritableDatabase runs onCreate on a new file before returning, so the
					// tables exist once the constructor finishes.
					mDb = this.getWritableDatabase();
				}
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No table references another, so the creation order has no effect.
		db.execSQL(THUMBNAIL_DATA_TABLE_CREATE);
		
		db.execSQL(FAVORITE_TABLE_CREATE);
		
		db.execSQL(PLAYLIST_TABLE_CREATE);
		db.execSQL(PLAYLIST_NAME_TABLE_CREATE);
		
		db.execSQL(BITMAP_CACHE_TABLE_CREATE);
		
		db.execSQL(RECENT_LIST_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a lower new version than the old one is rejected, by logging and throwing
		// IllegalArgumentException; equal or higher versions return without changes.
		if (oldVersion > newVersion) {
			SpaceLog.e(TAG, "Illegal update request: can't downgrade from " + oldVersion + " to " + newVersion
					+ ". Did you forget to wipe data?");
			throw new IllegalArgumentException();
		}
	}
	
}
