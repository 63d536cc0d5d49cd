package com.fenvotec.space.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvotec.space.android.R;

/**
 * Stores playlist names per device. Favorites is never stored as a row here; it is added to the
 * names on read.
 */
public class SpacePlaylistNameOpenHelper extends ToClearSpaceOpenHelper {
    
    private static volatile SpacePlaylistNameOpenHelper mInstance = null;

    /* Result Columns*/
    private static final String[] RESULT_COLUMNS = new String[] {
        DEVICE_ID,
        "playlist_id"
    };
    
    /* Favorite playlist */
    public static final String FAVORITE_PLAYLIST = "Favorites";
    
    /**
     * The context passed by the first caller is the one the instance keeps.
     */
    public static SpacePlaylistNameOpenHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SpaceFavoriteOpenHelper.class) {
                if (mInstance == null) {
                    mInstance = new SpacePlaylistNameOpenHelper(context);
                }
            }
        }
        return mInstance;
    }

    private SpacePlaylistNameOpenHelper(Context context) {
        super(context);
    }
    
    
    
    /** Get the playlist Names in a list
     * 
     * @param deviceId The device id
     * @param isForCreate The playlist is for create new playlist 
     * @return The playlist name array
     */
    public String[] getAllPlaylistNames(String deviceId, boolean isForCreate) {
        // Result layout with isForCreate is [new-playlist label, Favorites, stored names...], and
        // without it [Favorites, stored names...]. Two stored names give a length of 4 or 3.
        String[] playlistNames = null;
        // Distinct query, so a name stored more than once appears once. The array is sized from
        // this distinct count.
        Cursor cursor = mDb.query(true, PLAYLIST_NAME_TABLE, new String[] {
                "playlist_id"
        }, DEVICE_ID + "=?", new String[] {
                deviceId
        }, null, null, null, null);

        try {
            int index = 0;
            if (isForCreate) {
                playlistNames = new String[cursor.getCount() + 2];
                playlistNames[index ++] = mContext.getString(R.string.new_playlist);
                playlistNames[index ++] = FAVORITE_PLAYLIST;
            } else {
                playlistNames = new String[cursor.getCount() + 1];
                playlistNames[index ++] = FAVORITE_PLAYLIST;
            }
            // Throws if the column is missing from the result.
            int playlist_name_idx = cursor.getColumnIndexOrThrow("playlist_id");
            while(cursor.moveToNext()) {
                playlistNames[index ++] = cursor.getString(playlist_name_idx);
            }
        } 
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return playlistNames;
    }

    /**
     * insert the new playlist name to the database 
     * 
     * @param deviceId The device id
     * @param newName The name for the new playlist
     * @return true if the name has been inserted
     */
    public boolean insertNewPlaylist(String deviceId, String newName) {
        // Returns false only when the name already exists for the device or is Favorites.
        boolean isSuccess = false;
        // Favorites always counts as existing, so it can never be inserted as a name row.
        boolean isExisted = checkAlreadyExists(deviceId, newName);
        if (isExisted) {
            return isSuccess;
        }    

        ContentValues values = new ContentValues();
        values.put(DEVICE_ID, deviceId);
        values.put("playlist_id", newName);
        
        mDb.insertWithOnConflict(PLAYLIST_NAME_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        isSuccess = true;
        return isSuccess;
    }
    

    /**
     * Check if the input name existed in the database 
     * @param deviceId The device id
     * @param playlistName The check name of playlist
     * @return true if the name exists or is the favorite playlist
     */
    private boolean checkAlreadyExists(String deviceId, String playlistName) {
        
        //exclude the favorite playlist
        if (FAVORITE_PLAYLIST.equals(playlistName)) return true;
        
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        Cursor cursor = mDb.query(PLAYLIST_NAME_TABLE, RESULT_COLUMNS,
                DEVICE_ID + " = ? AND playlist_id = ?", 
                new String[] {deviceId, playlistName}, groupBy, having, sortOrder);
        try {
            // Any matching row for this device and name means it exists.
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /** delete the playlist name from the database
     * 
     * @param deviceId The device id
     * @param playlistName The playlist name which will be deleted
     * @return true if a row was deleted
     */
    public boolean deletePlaylist(String deviceId, String playlistName) {
        // Only the name row is removed. Entries of that playlist in the playlist table stay until
        // SpacePlaylistOpenHelper.deleteByPlaylist removes them.
        String where = DEVICE_ID + " = ? AND playlist_id = ?";
        int ret = mDb.delete(PLAYLIST_NAME_TABLE, where , new String[] {
                deviceId,
                playlistName
        });

        return ret > 0;
    }
    
}
