/*
 * Keeps a per-device table of favorite files in SQLite and answers counts, listings and presence
 * checks against it. Writers fill each row from media store metadata, or from the file itself when
 * none is found, and set is_present to 1. The verify methods walk the matching rows, test each
 * path on disk and rewrite is_present. Counts and photo listings only see rows still marked
 * present. Every category query is built by appendDirectoryCondition, which narrows a media_type
 * clause by storage location and device id, and all calls share the one instance and the inherited
 * mDb and mContext handles.
 */
package com.fenvotec.space.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.SpaceLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SpaceFavoriteOpenHelper extends ToClearSpaceOpenHelper {

    private static final String TAG = SpaceFavoriteOpenHelper.class.getSimpleName();

    /**
     * Columns fetched by most queries; the getColumnIndexOrThrow lookups below depend on each name
     * they ask for being listed here.
     */
    private static final String[] RESULT_COLUMNS = new String[]{
            "file_path",
            "device_id",
            "display_name",
            "date_modified",
            "file_size",
            "media_type",
            "video_duration"
    };

    /**
     * Categories differ only by media_type and path: documents are 0 and music is 2. Type 3 is
     * split by whether the path contains DCIM, so a type 3 file under DCIM counts as photo/video
     * and any other type 3 file counts as a movie.
     */
    private static final String WHERE_CLAUSE_DOCUMENT = "media_type = 0";
    /**
     * Contains a top-level OR, so it only combines correctly with other conditions because
     * appendDirectoryCondition wraps every clause in parentheses.
     */
    private static final String WHERE_CLAUSE_PHOTO_VIDEO = "media_type = 1 OR (media_type = 3 AND file_path LIKE '%DCIM%')";
    private static final String WHERE_CLAUSE_PHOTO_VIDEO_ALL = "media_type = 1 OR media_type = 3";
    private static final String WHERE_CLAUSE_MOVIE = "media_type = 3 AND file_path NOT LIKE '%DCIM%'";
    private static final String WHERE_CLAUSE_MUSIC = "media_type = 2";
    /**
     * Two positional placeholders; callers must pass selectionArgs in the order device id, then
     * file path.
     */
    private static final String WHERE_CLAUSE_FILEPATH = "device_id = ? AND file_path = ?";
    /**
     * Storage filters matched by path prefix only; selectedDirectory 1, 2 and 3 in
     * appendDirectoryCondition pick the internal, SD card and USB pattern respectively.
     */
    private static final String WHERE_CLAUSE_FILEPATH_INTERNAL = "file_path LIKE '/storage/sdcard0%' OR file_path LIKE '/storage/emulated%'";
    private static final String WHERE_CLAUSE_FILEPATH_SDCARD = "file_path LIKE '/storage/%sdcard/%' OR file_path LIKE '/storage/sdcard1%'";
    private static final String WHERE_CLAUSE_FILEPATH_USB = "file_path LIKE '/storage/usbdisk%' OR file_path LIKE '/storage/UsbDrive%'";

    private static final String WHERE_CLAUSE_IS_PRESENT_TRUE = "is_present = 1";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed helper.
     */
    private static volatile SpaceFavoriteOpenHelper mInstance = null;

    private SpaceFavoriteOpenHelper(Context context) {
        super(context);
    }

    /**
     * Only the context from the first call builds the helper; later calls return the same instance
     * and ignore their argument.
     */
    public static SpaceFavoriteOpenHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SpaceFavoriteOpenHelper.class) {
                if (mInstance == null) {
                    mInstance = new SpaceFavoriteOpenHelper(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns true when at least one row matched both the device id and the path.
     */
    public boolean deleteFavoriteByFilepath(String deviceId, String filepath) {
        return mDb.delete("favorite_table", WHERE_CLAUSE_FILEPATH, new String[]{deviceId, filepath}) > 0;
    }

    /**
     * Runs one delete per path and ignores each result, so paths that were never favorites are
     * skipped silently.
     */
    public void deleteFavoriteByFilepath(String deviceId, List<String> filepathList) {
        for (String filepath : filepathList) {
            deleteFavoriteByFilepath(deviceId, filepath);
        }
    }

    /**
     * Counts only photo-collection rows, which means type 1 plus type 3 under DCIM;
     * getFavoriteCollectionFavoriteCount below counts type 1 and every type 3.
     */
    public int getPhotoCollectionFavoriteCount(int selectedDirectory, String deviceId) {
        return getFavoriteCount(WHERE_CLAUSE_PHOTO_VIDEO, selectedDirectory, deviceId);
    }

    public int getFavoriteCollectionFavoriteCount(int selectedDirectory, String deviceId) {
        return getFavoriteCount(WHERE_CLAUSE_PHOTO_VIDEO_ALL, selectedDirectory, deviceId);
    }

    public int getFavoriteMovieCount(int selectedDirectory, String deviceId) {
        return getFavoriteCount(WHERE_CLAUSE_MOVIE, selectedDirectory, deviceId);
    }

    public int getFavoriteMusicCount(int selectedDirectory, String deviceId) {
        return getFavoriteCount(WHERE_CLAUSE_MUSIC, selectedDirectory, deviceId);
    }

    public int getFavoriteDocumentCount(int selectedDirectory, String deviceId) {
        return getFavoriteCount(WHERE_CLAUSE_DOCUMENT, selectedDirectory, deviceId);
    }

    /**
     * Passes true for onlyPresentOnes, so rows that a verify method marked absent are left out of
     * every count.
     */
    private int getFavoriteCount(String whereClause, int selectedDirectory, String deviceId) {
        Cursor cursor = mDb.query(
                "favorite_table",
                RESULT_COLUMNS,
                appendDirectoryCondition(whereClause, selectedDirectory, deviceId, true),
                null,
                null,
                null,
                null
        );
        try {
            // The count is the number of rows the cursor holds; the fetched column values
            // themselves are never read.
            return cursor.getCount();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public boolean checkIsFavoriteByFilepath(String deviceId, String filepath) {
        Cursor cursor = mDb.query(
                "favorite_table",
                RESULT_COLUMNS,
                WHERE_CLAUSE_FILEPATH,
                new String[]{deviceId, filepath},
                null,
                null,
                null
        );
        try {
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Passes false for onlyPresentOnes so rows already marked absent are checked again and can be
     * marked present if the file has returned.
     */
    public void verifyFavoritePhotos(int selectedDirectory, String deviceId) {
        String whereClause = appendDirectoryCondition(WHERE_CLAUSE_PHOTO_VIDEO, selectedDirectory, deviceId, false);
        verifyFavorites(whereClause);
    }

    private void verifyFavorites(String whereClause) {
        Cursor cursor = mDb.query(
                "favorite_table",
                new String[]{
                        "file_path",
                        "device_id"
                },
                whereClause,
                null,
                null,
                null,
                null
        );
        try {
            final int filepathColumnIndex = cursor.getColumnIndexOrThrow("file_path");
            final int deviceIdColumnIndex = cursor.getColumnIndexOrThrow("device_id");

            // Read once before the loop and handed to every existence check for the rows that
            // follow.
            boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
            while (cursor.moveToNext()) {
                String filepath = cursor.getString(filepathColumnIndex);
                String deviceId = cursor.getString(deviceIdColumnIndex);
                // Each row's own device id and path are used to write back its presence, so only
                // that one row changes.
                boolean isPresent = MediaStoreManager.checkFileExistence(mContext, filepath, isForSpace);
                updatePresence(deviceId, filepath, isPresent);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Refreshes is_present for every movie row in the chosen location and returns only the ones
     * found on disk, sorted by display_name.
     */
    public List<MetaData> verifyFavoriteMovies(int selectedDirectory, String deviceId) {
        List<MetaData> favoriteMovieList = new ArrayList<MetaData>();
        Cursor cursor = mDb.query(
                "favorite_table",
                RESULT_COLUMNS,
                appendDirectoryCondition(WHERE_CLAUSE_MOVIE, selectedDirectory, deviceId, false),
                null,
                null,
                null,
                "display_name"
        );
        try {
            final int filepathColumnIndex = cursor.getColumnIndexOrThrow("file_path");
            final int displayNameColumnIndex = cursor.getColumnIndexOrThrow("display_name");
            final int mediaTypeColumnIndex = cursor.getColumnIndexOrThrow("media_type");
            final int dateModifiedColumnIndex = cursor.getColumnIndexOrThrow("date_modified");

            boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
            while (cursor.moveToNext()) {
                String filepath = cursor.getString(filepathColumnIndex);
                String displayName = cursor.getString(displayNameColumnIndex);
                long dateModified = cursor.getLong(dateModifiedColumnIndex);
                int mediaType = cursor.getInt(mediaTypeColumnIndex);
                MetaData data = new MetaData(displayName, filepath, dateModified, mediaType);
                boolean isPresent = MediaStoreManager.checkFileExistence(mContext, filepath, isForSpace);
                // The deviceId parameter equals the row's device_id here, because
                // appendDirectoryCondition filtered on it.
                updatePresence(deviceId, filepath, isPresent);
                // Absent rows stay in the table marked 0; they are only left out of the returned
                // list.
                if (isPresent) {
                    data.setIsFavorite(true);
                    favoriteMovieList.add(data);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return favoriteMovieList;
    }

    /**
     * Unlike movies and documents, the returned music entries are reloaded from the music store
     * per present path rather than built from stored columns.
     */
    public List<MetaData> verifyFavoriteMusics(int selectedDirectory, String deviceId) {
        List<MetaData> favoriteMusicList = new ArrayList<MetaData>();
        Cursor cursor = mDb.query(
                "favorite_table",
                RESULT_COLUMNS,
                appendDirectoryCondition(WHERE_CLAUSE_MUSIC, selectedDirectory, deviceId, false),
                null,
                null,
                null,
                "display_name"
        );
        try {
            boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
            final int filepathColumnIndex = cursor.getColumnIndexOrThrow("file_path");

            while (cursor.moveToNext()) {
                String filepath = cursor.getString(filepathColumnIndex);
                boolean isPresent = MediaStoreManager.checkFileExistence(mContext, filepath, isForSpace);
                updatePresence(deviceId, filepath, isPresent);
                if (isPresent) {
                    MetaData data = MediaStoreMusicManager.loadSingleMetaDataByFilepath(mContext, filepath, isForSpace);
                    data.setIsFavorite(true);
                    favoriteMusicList.add(data);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return favoriteMusicList;
    }

    /**
     * Same flow as verifyFavoriteMovies, but over media_type 0 rows.
     */
    public List<MetaData> verifyFavoriteDocuments(int selectedDirectory, String deviceId) {
        List<MetaData> favoriteDocumentList = new ArrayList<MetaData>();
        Cursor cursor = mDb.query(
                "favorite_table",
                RESULT_COLUMNS,
                appendDirectoryCondition(WHERE_CLAUSE_DOCUMENT, selectedDirectory, deviceId, false),
                null,
                null,
                null,
                "display_name"
        );
        boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
        try {
            final int filepathColumnIndex = cursor.getColumnIndexOrThrow("file_path");
            final int displayNameColumnIndex = cursor.getColumnIndexOrThrow("display_name");
            final int dateModifiedColumnIndex = cursor.getColumnIndexOrThrow("date_modified");
            final int mediaTypeColumnIndex = cursor.getColumnIndexOrThrow("media_type");
            while (cursor.moveToNext()) {
                String filepath = cursor.getString(filepathColumnIndex);
                String displayName = cursor.getString(displayNameColumnIndex);
                long dateModified = cursor.getLong(dateModifiedColumnIndex);
                int mediaType = cursor.getInt(mediaTypeColumnIndex);
                MetaData data = new MetaData(displayName, filepath, dateModified, mediaType);
                boolean isPresent = MediaStoreManager.checkFileExistence(mContext, filepath, isForSpace);
                updatePresence(deviceId, filepath, isPresent);
                if (isPresent) {
                    data.setIsFavorite(true);
                    favoriteDocumentList.add(data);
                }
            }
        } finally {
            cursor.close();
        }
        return favoriteDocumentList;
    }

    /**
     * The existence check skips the update when no row matches, and the update changes only the
     * row matching the device id and the old path.
     */
    public void updateFilepath(String deviceId, String originalFilepath, String newFilepath) {
        if (checkIsFavoriteByFilepath(deviceId, originalFilepath)) {
            ContentValues cv = new ContentValues();
            cv.put("file_path", newFilepath);
            mDb.update("favorite_table", cv, WHERE_CLAUSE_FILEPATH, new String[]{deviceId, originalFilepath});
        }
    }

    /**
     * Same as the three-argument form, but also stores the new display name.
     */
    public void updateFilepath(String deviceId, String originalFilepath, String newFilepath, String newDisplayName) {
        if (checkIsFavoriteByFilepath(deviceId, originalFilepath)) {
            ContentValues cv = new ContentValues();
            cv.put("file_path", newFilepath);
            cv.put("display_name", newDisplayName);
            mDb.update("favorite_table", cv, WHERE_CLAUSE_FILEPATH, new String[]{deviceId, originalFilepath});
        }
    }

    /**
     * Writes 1 or 0 to the one row keyed by the device id and path; a pair with no row changes
     * nothing.
     */
    private void updatePresence(String deviceId, String filepath, boolean isPresent) {
        ContentValues cv = new ContentValues();
        cv.put("is_present", isPresent ? 1 : 0);
        mDb.update("favorite_table", cv, WHERE_CLAUSE_FILEPATH, new String[]{deviceId, filepath});
    }

    /**
     * Returns the present photo/video favorite at a zero-based position in newest-first order, or
     * null when the position is past the last row.
     */
    public MetaData getFavoriteThumbnailDataByPosition(int position, int selectedDirectory, String deviceId) {
        // The LIMIT and OFFSET are appended to the order-by text. For position 4 this gives
        // "date_modified DESC LIMIT 1 OFFSET 4", which selects the fifth newest row.
        String limit = "date_modified"
                + " DESC"
                + " LIMIT 1"
                + " OFFSET " + String.valueOf(position);
        Cursor cursor = mDb.query("favorite_table", RESULT_COLUMNS,
                appendDirectoryCondition(WHERE_CLAUSE_PHOTO_VIDEO, selectedDirectory, deviceId, true), null, null, null, limit);
        MetaData metaData = null;
        try {
            if (cursor.moveToNext()) {
                final int filePathColumnIndex = cursor.getColumnIndexOrThrow("file_path");
                final int displayNameColumnIndex = cursor.getColumnIndexOrThrow("display_name");
                final int dateModifiedColumnIndex = cursor.getColumnIndexOrThrow("date_modified");
                final int mediaTypeColumnIndex = cursor.getColumnIndexOrThrow("media_type");
                String filePath = cursor.getString(filePathColumnIndex);
                String displayName = cursor.getString(displayNameColumnIndex);
                final long dateModified = cursor.getLong(dateModifiedColumnIndex);
                final int mediaType = cursor.getInt(mediaTypeColumnIndex);

                metaData = new MetaData(displayName, filePath, dateModified, mediaType);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return metaData;
    }

    /**
     * Lists every favorite path of the device with no location, type or presence filter, and
     * resolves each through the media store using the caller's isForSpace.
     */
    public List<MetaData> loadFavoriteMetaData(String deviceId, boolean isForSpace) {
        List<MetaData> metaDataList = new ArrayList<MetaData>();
        final String selection = "device_id" + "=?";
        final String[] selectionArgs = new String[]{deviceId};
        final String[] columns = new String[1];
        columns[0] = "file_path";
        Cursor cursor = mDb.query("favorite_table", columns, selection, selectionArgs, null, null, null);
        try {
            final int filepathColumnIndex = cursor.getColumnIndex("file_path");
            while (cursor.moveToNext()) {
                String filepath = cursor.getString(filepathColumnIndex);
                MetaData data = MediaStoreManager.getMetaDataByFilepath(mContext, filepath, isForSpace);
                // Paths the media store has no metadata for are dropped from the result but stay
                // in the table.
                if (data != null)
                    metaDataList.add(data);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return metaDataList;
    }

    /**
     * The page is built by appending LIMIT and OFFSET to the sort text. For start=20 and end=20
     * the text ends in "LIMIT 20 OFFSET 20", giving rows 21 to 40, so end acts as a row count
     * rather than a last index.
     */
    public List<MetaData> getPhotoCollectionFavorites(SpaceApplication.FileSortOption sortOption, int selectedDirectory, int start, int end, String deviceId, boolean readAllVideos) {
        String sortOrder;

        switch (sortOption) {
            case SIZE_SMALL_TO_LARGE:
                sortOrder = "file_size"
                        + " LIMIT " + end + " OFFSET " + String.valueOf(start);
                break;
            case SIZE_LARGE_TO_SMALL:
                sortOrder = "file_size"
                        + " DESC"
                        + " LIMIT " + end + " OFFSET " + String.valueOf(start);
                break;
            case DATE_MODIFIED_OLD_TO_NEW:
                sortOrder = "date_modified"
                        + " LIMIT " + end + " OFFSET " + String.valueOf(start);
                break;
            default:
                sortOrder = "date_modified"
                        + " DESC"
                        + " LIMIT " + end + " OFFSET " + String.valueOf(start);
                break;
        }
        // When readAllVideos is true, every type 1 and type 3 row is taken and no sort or limit is
        // passed, so start, end and sortOption have no effect and rows come in the database's own
        // order.
        Cursor cursor = mDb.query("favorite_table", RESULT_COLUMNS,
                appendDirectoryCondition(readAllVideos ? WHERE_CLAUSE_PHOTO_VIDEO_ALL : WHERE_CLAUSE_PHOTO_VIDEO, selectedDirectory, deviceId, true), null, null, null, readAllVideos ? null : sortOrder);
        List<MetaData> result = new LinkedList<MetaData>();
        try {
            final int filePathColumnIndex = cursor.getColumnIndexOrThrow("file_path");
            final int displayNameColumnIndex = cursor.getColumnIndexOrThrow("display_name");
            final int dateModifiedColumnIndex = cursor.getColumnIndexOrThrow("date_modified");
            final int mediaTypeColumnIndex = cursor.getColumnIndexOrThrow("media_type");
            int durationColumnIndex = -1;
            try {
                durationColumnIndex = cursor.getColumnIndexOrThrow("video_duration");
            } catch (IllegalArgumentException e) {
                // no duration column; durations are left unset
            }
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(filePathColumnIndex);
                String displayName = cursor.getString(displayNameColumnIndex);
                // Rows with no stored display_name get the text after the last slash, for example
                // /storage/emulated/0/DCIM/a.jpg gives a.jpg. insertOrReplaceFavoriteByFilepath
                // writes no display_name.
                if (displayName == null)
                    displayName = filePath.substring(filePath.lastIndexOf('/')+1);
                final long dateModified = cursor.getLong(dateModifiedColumnIndex);
                final int mediaType = cursor.getInt(mediaTypeColumnIndex);
                MetaData metaData = new MetaData(displayName, filePath, dateModified, mediaType);
                metaData.setIsFavorite(true);
                if (durationColumnIndex != -1) {
                    metaData.setDuration(cursor.getLong(durationColumnIndex));
                }
                result.add(metaData);
            }
        } catch (NullPointerException npe) {
            SpaceLog.e(TAG, npe.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Wraps the category clause in parentheses, adds an optional storage filter and a device id
     * filter, and can add the is_present condition. For example, "media_type = 2" with directory 2
     * and device ab becomes "(media_type = 2) AND (file_path LIKE '/storage/%sdcard/%' OR
     * file_path LIKE '/storage/sdcard1%') AND (device_id = 'ab')".
     */
    private static String appendDirectoryCondition(String where, int selectedDirectory, String deviceId, boolean onlyPresentOnes) {
        String whereClause;
        switch (selectedDirectory) {
            case 1:
                // The device id is put into the text as a quoted literal rather than a
                // placeholder, which lets the result be passed as a plain selection with null
                // arguments.
                whereClause = "(" + where + ") AND (" + WHERE_CLAUSE_FILEPATH_INTERNAL + ") AND (" + "device_id" + " = " + quoteDeviceId(deviceId) + ")";
                break;
            case 2:
                whereClause = "(" + where + ") AND (" + WHERE_CLAUSE_FILEPATH_SDCARD + ") AND (" + "device_id" + " = " + quoteDeviceId(deviceId) + ")";
                break;
            case 3:
                whereClause = "(" + where + ") AND (" + WHERE_CLAUSE_FILEPATH_USB + ") AND (" + "device_id" + " = " + quoteDeviceId(deviceId) + ")";
                break;
            // Any directory value other than 1, 2 or 3 adds no path filter, so it covers every
            // storage location.
            default:
                whereClause = "(" + where + ") AND (" + "device_id" + " = " + quoteDeviceId(deviceId) + ")";
                break;
        }
        // Counts, paging and thumbnails pass true; the verify methods pass false so that they can
        // also see absent rows.
        return onlyPresentOnes ? whereClause + " AND (" + WHERE_CLAUSE_IS_PRESENT_TRUE + ")" : whereClause;
    }

    // Builds an SQL string literal with embedded quotes escaped
    private static String quoteDeviceId(String deviceId) {
        // Doubling each single quote keeps the value inside the literal, so a'b becomes 'a''b'.
        // String.valueOf turns a null id into the text null, which is then matched as a literal
        // value.
        return "'" + String.valueOf(deviceId).replace("'", "''") + "'";
    }

    /**
     * Stores one path as a present favorite, taking its date, duration, size and type from media
     * store metadata when any is found.
     */
    public void insertOrReplaceFavoriteByFilepath(String deviceId, String filepath) {
        boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
        MetaData thumbnailData = MediaStoreManager.getMetaDataByFilepath(mContext, filepath, isForSpace);
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("file_path", filepath);
        values.put("is_present", 1);
        if (thumbnailData != null) {
            values.put("date_modified", thumbnailData.getDateModified());
            values.put("video_duration", thumbnailData.getDuration());
            values.put("file_size", thumbnailData.getFileLength());
            values.put("media_type", thumbnailData.getMediaType());
        } else {
            // With no media store entry, date and size come from the file itself and media_type is
            // set to 0, so the row is counted and listed with documents and has no duration.
            File file = new File(filepath, isForSpace);
            values.put("date_modified", file.lastModified());
            values.put("file_size", file.length());
            values.put("media_type", 0);
        }
        // CONFLICT_REPLACE removes any existing row that violates a table constraint before
        // inserting, so saving the same favorite again resets it to present.
        mDb.insertWithOnConflict("favorite_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * One insert per path, each doing its own metadata lookup.
     */
    public void insertOrReplaceFavoriteByFilepath(String deviceId, List<String> filepathList) {
        for (String filepath : filepathList) {
            insertOrReplaceFavoriteByFilepath(deviceId, filepath);
        }
    }

    /**
     * Only paths that loadMovieMetaDataArray returns metadata for get rows, and media_type is set
     * to 3 whatever the path.
     */
    public void insertOrReplaceFavoriteMovies(String deviceId, int selectedDirectory, Set<String> filepathList) {
        boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
        List<MetaData> favoriteMovieList = MediaStoreManager.loadMovieMetaDataArray(mContext, selectedDirectory, filepathList, isForSpace);
        for (MetaData data : favoriteMovieList) {
            ContentValues values = new ContentValues();
            values.put("device_id", deviceId);
            values.put("file_path", data.getFilepath());
            values.put("date_modified", data.getDateModified());
            values.put("display_name", data.getDisplayName());
            values.put("video_duration", data.getDuration());
            values.put("file_size", data.getFileLength());
            values.put("media_type", 3);
            values.put("is_present", 1);
            mDb.insertWithOnConflict("favorite_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Same as the movie insert, but with media_type 0 and no video_duration.
     */
    public void insertOrReplaceFavoriteDocuments(String deviceId, int selectedDirectory, Set<String> filepathList) {
        boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
        List<MetaData> favoriteDocumentList = MediaStoreManager.loadDocumentMetaDataArray(mContext, selectedDirectory, filepathList, isForSpace);
        for (MetaData data : favoriteDocumentList) {
            ContentValues values = new ContentValues();
            values.put("device_id", deviceId);
            values.put("file_path", data.getFilepath());
            values.put("date_modified", data.getDateModified());
            values.put("display_name", data.getDisplayName());
            values.put("file_size", data.getFileLength());
            values.put("media_type", 0);
            values.put("is_present", 1);
            mDb.insertWithOnConflict("favorite_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

    }

    /**
     * Looks up each path separately in the music store and writes it with media_type 2; the
     * selectedDirectory argument is not used here.
     */
    public void insertOrReplaceFavoriteMusics(String deviceId, int selectedDirectory, Set<String> filepathList) {
        boolean isForSpace = SpaceApplication.getApplication(mContext).isForSpace();
        for (String filepath : filepathList) {
            MetaData data = MediaStoreMusicManager.loadSingleMetaDataByFilepath(mContext, filepath, isForSpace);
            ContentValues values = new ContentValues();
            values.put("device_id", deviceId);
            values.put("file_path", data.getFilepath());
            values.put("date_modified", data.getDateModified());
            values.put("display_name", data.getDisplayName());
            values.put("file_size", data.getFileLength());
            values.put("media_type", 2);
            values.put("is_present", 1);
            mDb.insertWithOnConflict("favorite_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
