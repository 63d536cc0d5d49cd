package com.fenvotec.space.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.model.MetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per device, playlist and file path, carrying a metadata snapshot taken from the media
 * store at insert time. Favorites entries live here too, under playlist_id "Favorites".
 */
public class SpacePlaylistOpenHelper extends ToClearSpaceOpenHelper {

    private static volatile SpacePlaylistOpenHelper mInstance = null;

    /* Result Columns*/
    private static final String[] RESULT_COLUMNS = new String[]{
        "file_path",
        DEVICE_ID,
        "playlist_id",
        "artist_name",
        "album_name",
        "track_id",
        "display_name",
        "music_duration"
    };
    
    /* Where Clauses */
    private static final String WHERE_CLAUSE_FILEPATH = 
            DEVICE_ID + " = ? AND playlist_id = ? AND file_path = ?";
    /**
     * Matches a file in every playlist of the device, for removal or renaming everywhere at once.
     */
    private static final String WHERE_CLAUSE_FILEPATH_ONLY = 
            DEVICE_ID + " = ? AND file_path = ?";
    

    private SpacePlaylistOpenHelper(Context context) {
        super(context);
    }

    public static SpacePlaylistOpenHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SpacePlaylistOpenHelper.class) {
                if (mInstance == null) {
                    mInstance = new SpacePlaylistOpenHelper(context);
                }
            }
        }
        return mInstance;
    }

    /** remove the filepath from the playlist
     *
     * @param deviceId The device id
     * @param playlistName playlist to be deleted from 
     * @param filepath The filepath to delete
     * @return true if the filepath removed from the playlist
     */
    public boolean deleteFromPlaylist(String deviceId, String playlistName, String filepath) {
        int ret = mDb.delete(PLAYLIST_TABLE, WHERE_CLAUSE_FILEPATH, new String[]{
                deviceId,
                playlistName,
                filepath
        });

        return ret > 0;
    }

    /** remove the all items from the given playlist 
     * 
     * @param deviceId The device id
     * @param playlistName The playlist to be deleted
     * @return true if any item was removed
     */
    public boolean deleteByPlaylist(String deviceId, String playlistName) {
        // Removes every entry of the playlist, including Favorites if that name is passed.
        int ret = mDb.delete(PLAYLIST_TABLE, 
                DEVICE_ID + " = ? AND playlist_id = ?", new String[]{
                        deviceId,
                        playlistName
        });

        return ret > 0;
    }

    /** remove the item from all the playlist 
     * 
     * @param deviceId The device id 
     * @param filepath The file to be removed
     * @return true if the filepath removed from all the playlist
     */
    public boolean deleteByFilepath(String deviceId, String filepath) {
        int ret = mDb.delete(PLAYLIST_TABLE, WHERE_CLAUSE_FILEPATH_ONLY, new String[]{
                deviceId,
                filepath
        });

        return ret > 0;
    }

    /**
     * Removes the filepath from the playlist if present, otherwise adds it
     */
    public void toggleExistenceInPlaylist(String deviceId, String playlistId, String filepath) {
        // Check and change are separate queries, so the toggle is not atomic.
        if (checkAlreadyExists(deviceId, playlistId, filepath)) {
            deleteFromPlaylist(deviceId, playlistId, filepath);
        } else {
            insertFilepathToPlaylist(deviceId, playlistId, filepath);
        }
    }

    /** Get the count of playlists 
     * 
     * @param deviceId The device id
     * @return The count
     */
    public long getPlaylistCount(String deviceId){
        //excluded the Favorites playlist 
        long counts = DatabaseUtils.longForQuery(mDb, "SELECT COUNT(DISTINCT playlist_id) FROM " 
                + PLAYLIST_TABLE + " WHERE " + DEVICE_ID + " = ? AND playlist_id != ?",
                new String[]{String.valueOf(deviceId), SpacePlaylistNameOpenHelper.FAVORITE_PLAYLIST});        
        return counts;
    }
    
    /** Get the number of items in a playlist
     * 
     * @param devicdId The device id
     * @param playlistId the playlist
     * @return the number
     */
    public long getCountByPlaylistId(String devicdId, String playlistId){
        long count = 0;
        // String.valueOf turns a null id into the text "null", so a null id counts nothing rather
        // than binding SQL null.
        count = DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM " 
                    + PLAYLIST_TABLE + " WHERE " + DEVICE_ID + " = ? AND playlist_id = ?",
                    new String[]{String.valueOf(devicdId), String.valueOf(playlistId)});
        return count;
    }
    
    /** Load all the favorite filepath , and its metadata 
     * 
     * @param deviceId The device id
     * @param isForSpace Whether the metadata is loaded for the space
     * @return The metadata list of the favorites
     */
    public List<MetaData> loadFavoriteMetaData(String deviceId, boolean isForSpace) {
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        
        List<MetaData> metaDatas = new ArrayList<MetaData>();
        
        // Only paths are read. Metadata is reloaded from the media store on every call instead of
        // using the stored columns.
        Cursor cursor = mDb.query(PLAYLIST_TABLE, new String[] {
                    "file_path"
                }, DEVICE_ID + "=? AND playlist_id=?", 
                new String[] { deviceId, SpacePlaylistNameOpenHelper.FAVORITE_PLAYLIST }, 
                groupBy, having, sortOrder);
        try {
            int filepath_index = cursor.getColumnIndex("file_path");
            while (cursor.moveToNext()) {
                String filepath = cursor.getString(filepath_index);
                // Paths whose metadata cannot be loaded are dropped, so the list can be shorter
                // than the row count.
                MetaData metaData = MediaStoreMusicManager.loadSingleMetaDataByFilepath(mContext, filepath, isForSpace);
                if (metaData != null) {
                    metaDatas.add(metaData);
                }
            }
        } 
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return metaDatas;
    }
    
    /** insert the filepath to the playlist table 
     * 
     * @param deviceId The device id
     * @param playlistId The playlist 
     * @param filepath The filepath to insert
     * @return true if the filepath has been inserted into the playlist 
     */
    public boolean insertFilepathToPlaylist(String deviceId, String playlistId, String filepath){
        boolean isExisted = false;
        // Returns false when the path is already in the playlist, or when no metadata can be
        // loaded for it.
        isExisted = checkAlreadyExists(deviceId, playlistId, filepath);
        if(isExisted){
            return false;
        }
        MetaData metaData;  
        boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
        // Takes isForSpace from the application, whereas loadFavoriteMetaData takes it as a
        // parameter.
        metaData = MediaStoreMusicManager.loadSingleMetaDataByFilepath(mContext, filepath, isForSpace);
        if (metaData != null) {
            ContentValues values = new ContentValues();
            values.put(DEVICE_ID, deviceId);
            // Stores the path reported by the metadata, while the existence check above used the
            // argument.
            values.put("file_path", metaData.getFilepath());
            values.put("display_name", metaData.getDisplayName());
            values.put("playlist_id", playlistId);
            //music info , in video and photo there may be no duration
            values.put("music_duration", metaData.getDuration());
            values.put("artist_name", metaData.getArtist());
            values.put("album_name", metaData.getAlbum());
            values.put("track_id", metaData.getTrack());
            //default the file is present in local
            values.put("is_present", 1);

            mDb.insertWithOnConflict(PLAYLIST_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Reused as the result: true once metadata was found and the insert was issued.
            isExisted = true;
        }
        
        return isExisted;
    }
    
    /**Query the filepath from the playlist table by playlist Id
     * 
     * @param playlistId The playlist id
     * @return The filepath list include in the playlistId
     */
    public List<String> getFilepathListByPlaylist(String deviceId, String playlistId) {
        List<String> filepaths = new ArrayList<String>();
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        Cursor cursor = mDb.query(PLAYLIST_TABLE, new String[] {
                    "file_path"
                }, DEVICE_ID + " = ? AND playlist_id = ?", 
                new String[] { deviceId, playlistId }, 
                groupBy, having, sortOrder);
        
        try {
            int filepath_index = cursor.getColumnIndex("file_path");
            while (cursor.moveToNext()) {
                filepaths.add(cursor.getString(filepath_index));
            }
        } 
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return filepaths;
    }

    /**
     * Updates file path
     */
    public void updateFilepath(String deviceId, String original, String updated) {
        // Renames the path in every playlist of the device. The check only avoids an update when
        // no row has the old path.
        if (checkAlreadyExists(deviceId, original)) {
            ContentValues cv = new ContentValues();
            cv.put("file_path", updated);
            mDb.update(PLAYLIST_TABLE, cv,
                    DEVICE_ID + " = ? AND file_path = ?",
                    new String[] {
                            deviceId,
                            original
                    });
        }
    }
    
    /**Check if the filepath already exists in the playlist table
     * 
     * @param deviceId The device id
     * @param filepath The check path
     * @return true if this filepath exist in the table
     */
    public boolean checkAlreadyExists(String deviceId, String filepath) {
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        // Matches the path in any playlist of the device.
        Cursor cursor = mDb.query(PLAYLIST_TABLE, RESULT_COLUMNS,
                DEVICE_ID + " = ? AND file_path = ?", 
                new String[] {deviceId, filepath}, groupBy, having, sortOrder);
        try {
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**Check if the filepath already exists in the playlist table
     * 
     * @param deviceId The device id
     * @param playlistId the playlist 
     * @param filepath The check path
     * @return true if this filepath exist in the playlistId
     */
    public boolean checkAlreadyExists(String deviceId, String playlistId, String filepath) {
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        // Same three-key match that deleteFromPlaylist uses, so a true here means that delete will
        // find a row.
        Cursor cursor = mDb.query(PLAYLIST_TABLE, RESULT_COLUMNS,
                DEVICE_ID + " = ? AND playlist_id = ? AND file_path = ?", 
                new String[] {deviceId, playlistId,
                filepath}, groupBy, having, sortOrder);
        try {
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
