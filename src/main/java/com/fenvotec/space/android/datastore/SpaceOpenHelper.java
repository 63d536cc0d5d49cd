/*
 * Opens one SQLite database named space_android at version 3 and keeps its writable handle in a
 * static field that every subclass helper queries through. The first constructor call opens the
 * handle, which makes the platform run onCreate for a new file or onUpgrade for an older version
 * before the handle is returned. onCreate builds only the sync file table, while onUpgrade
 * migrates older files by adding a column and then dropping eight tables.
 */
package com.fenvotec.space.android.datastore;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvotec.space.android.utility.SpaceLog;

public abstract class SpaceOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = SpaceOpenHelper.class.getSimpleName();

    /* Column names */
    public static final String DEVICE_ID  = "device_id";
    public static final String KEY_ID     = "key_id";
    public static final String SYNC_STATE = "sync_state";
    public static final String FROM_PATH  = "from_path";
    public static final String TO_PATH    = "to_path";
    public static final String TO_WHERE   = "to_where";
    public static final String TIME_CREATED = "time_created";

    /* Table names */
    protected static final String FAVORITE_TABLE        = "favorite_table";
    protected static final String PLAYLIST_TABLE        = "playlist_table";
    protected static final String PLAYLIST_NAME_TABLE   = "playlist_name_table";
    protected static final String MUSIC_SORTING_TABLE   = "music_sorting_table";
    protected static final String MUSIC_SORTED_TABLE    = "music_sorted_table";
    protected static final String RECENT_LIST_TABLE     = "recent_list_table";
    protected static final String BITMAP_CACHE_TABLE    = "bitmap_cache_table";
    protected static final String SYNC_FILE_TABLE       = "sync_file_table";
    protected static final String THUMBNAIL_DATA_TABLE  = "thumbnail_data_table";
    
    /**
     * Raising this value makes the platform call onUpgrade on existing databases with their stored
     * version, so the switch there needs a case for every older version.
     */
    protected static final int DATABASE_VERSION = 3;
    
    /**
     * Static, so it is shared by all subclasses; each constructor overwrites it, so the last
     * helper built supplies the context.
     */
    protected static Context mContext = null;
    protected static SQLiteDatabase mDb = null;
    
    public static final String DATABASE_NAME        = "space_android";

    /** Database creation sql statement */
    protected static final String SYNC_FILE_TABLE_CREATE =
            "create table " + SYNC_FILE_TABLE + " ("
                + KEY_ID + " integer primary key autoincrement, "
                + DEVICE_ID + " text not null, "
                + FROM_PATH + " text not null, "
                + TO_PATH + " text not null, "
                + TO_WHERE + " integer not null, "
                + TIME_CREATED + " long not null, "
                + SYNC_STATE + " integer);";

    protected static final String SYNC_FILE_TABLE_DROP =
        "drop table if exists " + SYNC_FILE_TABLE;

    protected SpaceOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Double-checked locking on the class lock keeps two helpers built at the same time from
        // each opening a handle; later helpers skip the open and reuse the first handle.
        if (mDb == null) {
            synchronized (SpaceOpenHelper.class) {
                if (mDb == null) {
                    mDb = this.getWritableDatabase();
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the sync file table is created here; it has an autoincrement key, and time_created
        // is declared as long, which SQLite gives numeric affinity.
        db.execSQL(SYNC_FILE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            SpaceLog.e(TAG, "Illegal update request: can't downgrade from " + oldVersion
                    + " to " + newVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        SpaceLog.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);

        // Each step falls through into the next, so version 1 gets the column add and then the
        // version 2 drops.
        switch (oldVersion) {
            // Starting from version 1, the column add runs first; a failure such as the column
            // already existing is logged, and the steps go on into case 2.
            case 1:
                try {
                    db.execSQL("alter table " + RECENT_LIST_TABLE + " add last_play_position long");                    
                } catch (SQLException e) {
                    SpaceLog.w(TAG, "Exception upgrading " + DATABASE_NAME + " from v1 to v2", e);
                }
           case 2:
                try {
                    // Plain drop table throws if a table is absent, and the first failure skips
                    // every later drop in this block; the exception is logged, not rethrown, so
                    // the upgrade still completes and the file takes the new version.
                    db.execSQL("drop table " + THUMBNAIL_DATA_TABLE);
                    db.execSQL("drop table " + FAVORITE_TABLE);
                    db.execSQL("drop table " + PLAYLIST_TABLE);
                    db.execSQL("drop table " + PLAYLIST_NAME_TABLE);
                    db.execSQL("drop table " + MUSIC_SORTING_TABLE);
                    db.execSQL("drop table " + MUSIC_SORTED_TABLE);
                    db.execSQL("drop table " + BITMAP_CACHE_TABLE);
                    db.execSQL("drop table " + RECENT_LIST_TABLE);                    
                } catch (SQLException e) {
                    SpaceLog.w(TAG, "Exception upgrading " + DATABASE_NAME + " from v1 to v2", e);
                }
                // Any old version other than 1 or 2 matches no case and changes nothing.
                break;
        }
       
    }
}
