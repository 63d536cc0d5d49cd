package com.fenvotec.space.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.utility.SpaceLog;

/**
 * Answers fenvotec.provider.MediaStore from SQLite: one table of station files, with the Images
 * and Audio URIs as views of it by media type. Each station has its own database. Selections and
 * sort orders are used as the callers write them: the selection is wrapped in parentheses and the
 * sort order may carry LIMIT and OFFSET, so a caller can close the parenthesis to add a GROUP BY.
 */
public class MediaProvider extends ContentProvider {
    private static final String TAG = MediaProvider.class.getSimpleName();
    private static final String TABLE = "files";

    /** The station whose database is open; cleared on each mount, then read again. */
    static volatile String sDeviceId;

    private SQLiteOpenHelper mHelper;
    private String mName;

    @Override
    public boolean onCreate() {
        MediaScannerService.listen(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        String type = typeWhere(uri);
        if (type != null) {
            builder.appendWhere(type);
        }
        return builder.query(db(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db().insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db().delete(TABLE, where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db().update(TABLE, values, where(uri, selection), selectionArgs);
    }

    private static String where(Uri uri, String selection) {
        String type = typeWhere(uri);
        if (type == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? type : type + " AND (" + selection + ")";
    }

    /**
     * .../external/file is every row, .../external/images/media and .../external/audio/media one
     * media type.
     */
    private static String typeWhere(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        return "images".equals(kind) ? "media_type = 1" : "audio".equals(kind) ? "media_type = 2" : null;
    }

    /**
     * ResetActivity deletes the database file to clear the store, so a missing file gets a new
     * database.
     */
    private synchronized SQLiteDatabase db() {
        if (sDeviceId == null) {
            sDeviceId = Device.getInstance().getDeviceId();
        }
        String name = "fenvotec_media_" + sDeviceId + ".db";
        if (mHelper != null && (!name.equals(mName) || !getContext().getDatabasePath(name).exists())) {
            mHelper.close();
            mHelper = null;
        }
        if (mHelper == null) {
            SpaceLog.d(TAG, "open " + name);
            mName = name;
            mHelper = new SQLiteOpenHelper(getContext(), name, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " _data TEXT, _display_name TEXT, _size INTEGER, date_modified INTEGER,"
                            + " media_type INTEGER, title TEXT, artist TEXT, album TEXT,"
                            + " album_id INTEGER, track INTEGER, duration INTEGER, width INTEGER,"
                            + " height INTEGER)");
                    db.execSQL("CREATE INDEX path ON " + TABLE + " (_data)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return mHelper.getWritableDatabase();
    }
}
