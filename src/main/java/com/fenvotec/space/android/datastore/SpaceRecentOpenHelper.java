/*
 * Keeps a per-device list of recently opened files in recent_list_table. addToRecentList replaces
 * a path's row with a fresh one stamped with the access time, getRecentMetaDataArray returns rows
 * newest first up to a limit, and getRecentMetaDataByPath looks up a single path for the current
 * device. Rows become MetaData through cursor2MetaData, which also asks the favorite helper
 * whether each path is a favorite. Every query and write goes through the shared static mDb
 * handle.
 */
package com.fenvotec.space.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.text.TextUtils;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.model.MetaData;

import java.util.Date;

public class SpaceRecentOpenHelper extends ToClearSpaceOpenHelper {

    /**
     * Volatile so that the double-checked getInstance sees a fully built helper.
     */
    private static volatile SpaceRecentOpenHelper mInstance = null;

    /* Query Strings */
    private static final String QUERY_BY_PATH = "device_id =? AND file_path =?";
    /**
     * Same condition as QUERY_BY_PATH, used by deleteWithPath.
     */
    private static final String WHERE_CLAUSE_FILEPATH = 
                DEVICE_ID + " = ? AND file_path = ?";

    /**
     * cursor2MetaData looks columns up by name, so their order here does not matter, but each
     * named column must exist in the table or the query fails; last_play_position is the column
     * that the version 1 upgrade adds.
     */
    public static final String[] PROJECTION = {"file_path", "display_name", "media_type", "date_modified",
            "recent_date", "file_size", "width", "height", "duration", "artist_name", "album_name", "track_id",
            "song_id", "album_id", "last_play_position"};

    public static SpaceRecentOpenHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SpaceRecentOpenHelper.class) {
                if (mInstance == null) {
                    mInstance = new SpaceRecentOpenHelper(context);
                }
            }
        }
        return mInstance;
    }
    
    protected SpaceRecentOpenHelper(Context context) {
        super(context);
    }
    
    /**
     * Takes the current device's id from the Device singleton and delegates to the overload below.
     */
    public void addToRecentList(MetaData metaData, Date date){
        String devicedId = Device.getInstance().getDeviceId();
        addToRecentList(devicedId, metaData, date);
    }

    public void addToRecentList(String devicedId, MetaData metaData, Date date){
        // A null metaData is ignored, and date must be non-null because its time is read
        // unconditionally.
        if(metaData != null){
            //delete first then insert 
            mDb.delete(RECENT_LIST_TABLE, QUERY_BY_PATH, 
                    new String[]{devicedId, metaData.getFilepath()});
            Point size = metaData.getSize();            
            ContentValues values = new ContentValues();
            values.put(DEVICE_ID, devicedId);
            values.put("file_path", metaData.getFilepath());
            values.put("display_name", metaData.getDisplayName());
            values.put("media_type", metaData.getMediaType());
            values.put("date_modified", metaData.getDateModified());
            values.put("recent_date", date.getTime());
            values.put("file_size", metaData.getFileLength());
            // A missing size is stored as 0 by 0, and it comes back that way through
            // cursor2MetaData.
            values.put("width", size != null ? size.x : 0);
            values.put("height", size != null ? size.y : 0);
            values.put("duration", metaData.getDuration());
            values.put("artist_name", metaData.getArtist());
            values.put("album_name", metaData.getAlbum());
            values.put("track_id", metaData.getTrack());
            values.put("song_id", metaData.getSongId());
            values.put("album_id", metaData.getAlbumId());
            values.put("last_play_position", metaData.getLastPlayPos());
            
            try {
                mDb.insertWithOnConflict(RECENT_LIST_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);    
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
    }
    
    public MetaData getRecentMetaDataByPath(String filepath){
        MetaData metaData = null;
        // A null or empty path returns null without running a query.
        if(!TextUtils.isEmpty(filepath)){
            String devicedId = Device.getInstance().getDeviceId();
            Cursor cursor = mDb.query(RECENT_LIST_TABLE, PROJECTION, 
                    QUERY_BY_PATH, 
                    new String[]{devicedId, filepath}, null, null, null);
            if(cursor != null){
                // The result of moveToFirst is not checked: with no matching row, reading the row
                // in cursor2MetaData throws, which it catches, so null is returned; with several
                // matches only the first is used.
                cursor.moveToFirst();
                metaData = cursor2MetaData(cursor);
                cursor.close();
            }
        }
        return metaData;
    }
    
    
    public MetaData[] getRecentMetaDataArray(String devicedId, int maxRecords){
        MetaData[] metaDataArray = null;
        String groupBy = null;
        String having = null;
        
        // SQLiteDatabase.query appends this after ORDER BY, so the limit rides along with the
        // sort; with 25 rows and maxRecords 10, the 10 newest come back, and maxRecords 0 yields
        // an empty array.
        String sortOrder = "recent_date DESC" + " LIMIT " + maxRecords + " OFFSET 0";
        
        Cursor cursor = mDb.query(RECENT_LIST_TABLE, PROJECTION, 
                DEVICE_ID + " = ?",
                new String[] {
                devicedId
                }, groupBy, having, sortOrder);
        
        // Sized to the row count; a row that cursor2MetaData cannot read leaves a null element in
        // the array.
        metaDataArray = new MetaData[cursor.getCount()];
        
        int index = 0;
        try {
            while(cursor.moveToNext()){
                metaDataArray[index] = cursor2MetaData(cursor);
                index ++;
            }
        } 
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return metaDataArray;
    }
    
    /**
     * delete single record with filepath
     * 
     * @param devicedId The device id
     * @param filePath The filepath to delete
     * @return true if successfully remove the recent play
     */
    public boolean deleteWithPath(String devicedId, String filePath){
        String table = RECENT_LIST_TABLE;
        int ret = mDb.delete(table, WHERE_CLAUSE_FILEPATH, new String[]{
            devicedId,
            filePath
        });
        return ret > 0;
    }

    /**
     * clear all the record of the given device
     * 
     * @param devicedId The deviceId
     * @return true if any record was deleted
     */
    public boolean clearRecentList(String devicedId){
        String table = RECENT_LIST_TABLE;
        // Removes only the given device's rows; the lists of other devices stay.
        int ret = mDb.delete(table, DEVICE_ID + " = ?", new String[]{
                devicedId,
        });
        return ret > 0;
    }
    
    /* 
     * builds the metadata from the current cursor row, null if it can't be read
     * */
    private MetaData cursor2MetaData(Cursor cursor){
        MetaData metaData = null;
        if(cursor != null){
            try {
                // Favorite status is checked with the current device's id from Device, not the id
                // the row was queried with.
                SpaceFavoriteOpenHelper spaceFavorite = SpaceFavoriteOpenHelper.getInstance(mContext);
                String devicedId = Device.getInstance().getDeviceId();
                // Any missing column makes getColumnIndexOrThrow throw before metaData is built,
                // so null is returned.
                int file_path_idx  = cursor.getColumnIndexOrThrow("file_path");        
                int display_name_idx = cursor.getColumnIndexOrThrow("display_name");
                int media_type_idx = cursor.getColumnIndexOrThrow("media_type");        
                int date_modified_idx = cursor.getColumnIndexOrThrow("date_modified");        
                int recent_date_idx = cursor.getColumnIndexOrThrow("recent_date");        
                int file_size_idx = cursor.getColumnIndexOrThrow("file_size");                
                
                int width_idx = cursor.getColumnIndexOrThrow("width");        
                int height_idx = cursor.getColumnIndexOrThrow("height");        
                int duration_idx = cursor.getColumnIndexOrThrow("duration");        
                int artist_idx = cursor.getColumnIndexOrThrow("artist_name");        
                int album_idx = cursor.getColumnIndexOrThrow("album_name");     
                int track_idx = cursor.getColumnIndexOrThrow("track_id");
                
                int song_id_idx = cursor.getColumnIndexOrThrow("song_id");
                int album_id_idx = cursor.getColumnIndexOrThrow("album_id");
                int last_play_idx = cursor.getColumnIndexOrThrow("last_play_position"); 
                
                String filepath = cursor.getString(file_path_idx);
                metaData = new MetaData(
                        cursor.getString(display_name_idx),
                        filepath,                
                        cursor.getLong(date_modified_idx),
                        cursor.getInt(media_type_idx));
                
                metaData.setRecentDate(cursor.getLong(recent_date_idx));
                metaData.setFileLength(cursor.getLong(file_size_idx));
                metaData.setSize(cursor.getInt(width_idx), cursor.getInt(height_idx));
                metaData.setDuration(cursor.getLong(duration_idx));
                metaData.setArtist(cursor.getString(artist_idx));
                metaData.setAlbum(cursor.getString(album_idx));
                metaData.setTrack(cursor.getInt(track_idx));
                metaData.setSongId(cursor.getLong(song_id_idx));
                metaData.setAlbumId(cursor.getLong(album_id_idx));
                metaData.setIsFavorite(spaceFavorite.checkIsFavoriteByFilepath(devicedId, filepath));
                metaData.setLastPlayPos(cursor.getLong(last_play_idx));
            } 
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return metaData;
    }

}
