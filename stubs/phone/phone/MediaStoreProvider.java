/*
 * Stand-in for the phone's own MediaStore (authority "media"), which Robolectric lacks. It answers
 * queries on content://media/<volume>/file, .../images/media, .../video/media and .../audio/media
 * over the files under one folder of this machine: the system property phone.media.root (default
 * target/phone, relative to the working directory). Each query computes the rows afresh from the
 * files (_id, _data = absolute path, _display_name, title, date_modified in seconds, _size,
 * media_type 1 image / 2 audio / 3 video / 0 other by extension; the remaining columns are null)
 * into an in-memory SQLite table and runs the caller's projection, selection and sort order on it
 * (the sort order may carry LIMIT/OFFSET, as the app's does). The app only reads the phone's
 * store, so nothing is written. The scan Android runs when an intent hands a file:// camera output
 * to another app (MediaStore.scanFile, "scan_file") answers with the file's own file:// URI, as
 * these rows keep no lasting ids.
 * The start example and the tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] TYPES = { "(?i).*\\.(jpe?g|png|gif|bmp|webp)", "(?i).*\\.(mp3|m4a|aac|ogg|wav|flac|amr)", "(?i).*\\.(mp4|3gp|mkv|webm|avi|mov)" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        int type = seg.contains("images") ? 1 : seg.contains("audio") ? 2 : seg.contains("video") ? 3 : -1;
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, date_modified INTEGER, _size INTEGER, media_type INTEGER, mime_type TEXT, width INTEGER, height INTEGER, duration INTEGER, artist TEXT, album TEXT, album_id INTEGER, track INTEGER)");
            add(db, new File(System.getProperty("phone.media.root", "target/phone")).getAbsoluteFile(), type);
            Cursor c = db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
            MatrixCursor m = new MatrixCursor(c.getColumnNames());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    int t = c.getType(i);
                    row[i] = t == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : t == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i) : c.getString(i);
                }
                m.addRow(row);
            }
            c.close();
            return m;
        } finally {
            db.close();
        }
    }

    private static void add(SQLiteDatabase db, File dir, int type) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(db, f, type);
                continue;
            }
            int t = 0;
            for (int i = 0; i < TYPES.length; i++) {
                if (f.getName().matches(TYPES[i])) {
                    t = i + 1;
                }
            }
            if (type < 0 || t == type) {
                ContentValues v = new ContentValues();
                v.put("_data", f.getPath());
                v.put("_display_name", f.getName());
                v.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
                v.put("date_modified", f.lastModified() / 1000);
                v.put("_size", f.length());
                v.put("media_type", t);
                db.insert("files", null, v);
            }
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle b = new Bundle();
        b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return b;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
