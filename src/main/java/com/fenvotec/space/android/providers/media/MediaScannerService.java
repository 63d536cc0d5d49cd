package com.fenvotec.space.android.providers.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.fenvotec.space.android.C;
import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.MimeTypeHelper;
import com.fenvotec.space.android.utility.SpaceLog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import fenvotec.media.MediaMetadataRetriever;
import fenvotec.provider.MediaStore;

/**
 * Fills the station's media store. The app asks by broadcast: fenvotec.action.SCAN rescans the
 * whole station, fenvotec.action.SCAN_FILE updates the files and folders listed in its extras
 * add_file, add_dir, del_file and del_dir, and a mount rescans when SettingPrefHelper marks the
 * station as needing it. The receiver is registered at process start by MediaProvider and runs the
 * scans one after another on one worker thread, so they run whether or not the service is bound.
 * Each scan ends with the broadcast fenvotec.action.MEDIA_SCANNER_FINISHED. Binding gives the
 * state of the running scan and the listeners of full scans.
 */
public class MediaScannerService extends Service {
    private static final String TAG = MediaScannerService.class.getSimpleName();
    private static final String ACTION_SCAN_FILE = "fenvotec.action.SCAN_FILE";
    private static final Uri URI = MediaStore.Files.EXTERNAL_CONTENT_URI;
    /** Rows whose path starts with the argument, given twice. */
    private static final String UNDER = "substr(_data, 1, length(?)) = ?";

    public enum Status {
        IDLE, SCANNING
    }

    public class LocalBinder extends Binder {
        public MediaScannerService getService() {
            return MediaScannerService.this;
        }
    }

    private static Handler sHandler;
    private static Context sContext;
    private static volatile MediaScannerService sService;
    private static volatile Status sStatus = Status.IDLE;
    private static volatile boolean sNeedProgress;
    private static volatile int sPercent;

    private final IBinder mBinder = new LocalBinder();
    private final CopyOnWriteArrayList<OnScanListener> mListeners = new CopyOnWriteArrayList<OnScanListener>();

    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
    }

    @Override
    public void onDestroy() {
        sService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public Status getScanStatus() {
        return sStatus;
    }

    public static boolean isScanning() {
        return sStatus == Status.SCANNING;
    }

    /**
     * True while the running scan is a full one, whose progress the home screen shows.
     */
    public boolean needProgress() {
        return sNeedProgress;
    }

    public int getScanPercent() {
        return sPercent;
    }

    public void registerScanListener(OnScanListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterScanListener(OnScanListener listener) {
        mListeners.remove(listener);
    }

    private static List<OnScanListener> listeners() {
        MediaScannerService service = sService;
        return service == null ? Collections.<OnScanListener>emptyList() : service.mListeners;
    }

    /**
     * Starts the worker and registers the receiver of scan requests, once per application (a
     * Robolectric run makes one per test, and each gets its own worker).
     */
    static synchronized void listen(Context ctx) {
        final Context context = ctx.getApplicationContext();
        if (context == sContext) {
            return;
        }
        sContext = context;
        if (sHandler != null) {
            sHandler.getLooper().quitSafely();
        }
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        sHandler = new Handler(thread.getLooper());
        IntentFilter filter = new IntentFilter("fenvotec.action.SCAN");
        filter.addAction(ACTION_SCAN_FILE);
        filter.addAction(C.ACTION_FS_MOUNTED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, final Intent intent) {
                if (C.ACTION_FS_MOUNTED.equals(intent.getAction())) {
                    MediaProvider.sDeviceId = null;
                }
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scan(context, intent);
                    }
                });
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static void scan(Context context, Intent intent) {
        String action = intent.getAction();
        boolean full = !ACTION_SCAN_FILE.equals(action);
        Device device = Device.getInstance();
        String deviceId = device.getDeviceId();
        if (C.ACTION_FS_MOUNTED.equals(action) && !SettingPrefHelper.isNeedScan(context, deviceId)) {
            return;
        }
        if (!device.isFSmounted()) {
            SpaceLog.w(TAG, action + ": not mounted");
            if (full) {
                for (OnScanListener listener : listeners()) {
                    listener.onScanError("file system not mounted", -1);
                }
            }
            return;
        }
        SpaceLog.i(TAG, "scan " + action);
        sPercent = 0;
        sNeedProgress = full;
        sStatus = Status.SCANNING;
        if (full) {
            for (OnScanListener listener : listeners()) {
                listener.onScanStart();
            }
        }
        String error = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (full) {
                scanDir(resolver, "/", true);
                SettingPrefHelper.setNeedScan(context, deviceId, false);
            } else {
                scanFiles(resolver, intent);
            }
        } catch (Exception e) {
            SpaceLog.e(TAG, "scan failed", e);
            error = e.toString();
        }
        // Idle before onScanComplete, so that the home screen shows the storage figures again.
        sStatus = Status.IDLE;
        if (full) {
            for (OnScanListener listener : listeners()) {
                if (error == null) {
                    listener.onScanComplete();
                } else {
                    listener.onScanError(error, -1);
                }
            }
        }
        context.sendBroadcast(new Intent("fenvotec.action.MEDIA_SCANNER_FINISHED"));
    }

    /**
     * Removals first, then additions. A del_file and an add_file list of the same length come
     * from Utils.updateMetaDataTables: for a rename or move, which may not be done yet on the
     * station, the row moves to its new path and keeps its metadata, replacing the row of a file
     * that the move overwrote. A del_dir that still exists held moved files and is scanned again.
     */
    private static void scanFiles(ContentResolver resolver, Intent intent) {
        ArrayList<String> delFiles = intent.getStringArrayListExtra("del_file");
        ArrayList<String> addFiles = intent.getStringArrayListExtra("add_file");
        ArrayList<String> delDirs = intent.getStringArrayListExtra("del_dir");
        ArrayList<String> addDirs = intent.getStringArrayListExtra("add_dir");
        if (delFiles != null) {
            boolean rename = addFiles != null && addFiles.size() == delFiles.size();
            for (int i = 0; i < delFiles.size(); i++) {
                String[] args = new String[] { delFiles.get(i) };
                if (!rename) {
                    resolver.delete(URI, "_data = ?", args);
                } else {
                    String path = addFiles.get(i);
                    resolver.delete(URI, "_data = ?", new String[] { path });
                    ContentValues values = new ContentValues();
                    values.put("_data", path);
                    values.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
                    resolver.update(URI, values, "_data = ?", args);
                }
            }
        }
        if (delDirs != null) {
            for (String dir : delDirs) {
                if (new File(dir, true).isDirectory()) {
                    scanDir(resolver, dir, false);
                } else {
                    String prefix = dir.endsWith("/") ? dir : dir + "/";
                    resolver.delete(URI, UNDER, new String[] { prefix, prefix });
                }
            }
        }
        if (addFiles != null) {
            for (String path : addFiles) {
                File file = new File(path, true);
                if (file.isDirectory()) {
                    scanDir(resolver, path, false);
                } else if (file.exists()) {
                    long id = -1;
                    Cursor cursor = resolver.query(URI, new String[] { "_id" }, "_data = ?",
                            new String[] { path }, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            id = cursor.getLong(0);
                        }
                        cursor.close();
                    }
                    put(resolver, file, id);
                }
            }
        }
        if (addDirs != null) {
            for (String dir : addDirs) {
                scanDir(resolver, dir, false);
            }
        }
    }

    /**
     * Brings the rows under dir in line with its files: new and changed files are read, rows of
     * files gone are deleted, unchanged files (same date and size) are left as they are.
     */
    private static void scanDir(ContentResolver resolver, String dir, boolean progress) {
        String prefix = dir.endsWith("/") ? dir : dir + "/";
        HashMap<String, long[]> rows = new HashMap<String, long[]>();
        Cursor cursor = resolver.query(URI, new String[] { "_data", "_id", "date_modified", "_size" },
                UNDER, new String[] { prefix, prefix }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(0), new long[] { cursor.getLong(1), cursor.getLong(2), cursor.getLong(3) });
            }
            cursor.close();
        }
        List<File> files = new ArrayList<File>();
        walk(new File(dir, true), files);
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            long[] row = rows.remove(file.getAbsolutePath());
            if (row == null || row[1] != file.lastModified() / 1000 || row[2] != file.length()) {
                put(resolver, file, row == null ? -1 : row[0]);
            }
            int percent = (i + 1) * 100 / files.size();
            if (progress && percent != sPercent) {
                sPercent = percent;
                for (OnScanListener listener : listeners()) {
                    listener.onScanProgressUpdate(percent);
                }
            }
        }
        for (long[] row : rows.values()) {
            resolver.delete(URI, "_id = ?", new String[] { String.valueOf(row[0]) });
        }
    }

    private static void walk(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, out);
            } else {
                out.add(child);
            }
        }
    }

    /**
     * Inserts the file's row, or replaces row id when it is not -1.
     */
    private static void put(ContentResolver resolver, File file, long id) {
        ContentValues values = read(file);
        if (id < 0) {
            resolver.insert(URI, values);
        } else {
            resolver.update(URI, values, "_id = ?", new String[] { String.valueOf(id) });
        }
    }

    /**
     * The file's row. Metadata that cannot be read is left out, so the file still gets its row.
     * Numbers from the retriever are stored as its strings: the INTEGER columns convert them.
     */
    private static ContentValues read(File file) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        int type = getMediaType(path);
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("media_type", type);
        values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        try {
            if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream in = new BufferedInputStream(new SpaceInputStream(new SpaceFile(path, true)), 64 * 1024);
                try {
                    BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
                if (options.outWidth > 0) {
                    values.put("width", options.outWidth);
                    values.put("height", options.outHeight);
                }
            } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                    || type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                values.put("duration", retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    values.put("width", retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    values.put("height", retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } else {
                    String title = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (title != null) {
                        values.put("title", title);
                    }
                    String album = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    values.put("album", album);
                    values.put("album_id", album == null ? 0 : album.hashCode() & 0x7fffffff);
                    values.put("artist", retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    // "3/12" is track 3 of 12
                    String track = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    values.put("track", track == null ? null : track.split("/")[0].trim());
                }
            }
        } catch (Exception e) {
            SpaceLog.w(TAG, "no metadata for " + path, e);
        }
        return values;
    }

    /**
     * 5 for the document extensions that MediaStoreManager.SELECTION_DOCUMENT matches, else by
     * MIME type: 1 image, 2 audio, 3 video, 0 anything else.
     */
    static int getMediaType(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.matches(".*\\.(txt|pdf|docx?|xlsx?|pptx?)")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT;
        }
        String mime = MimeTypeHelper.getMimeTypeForFile(lower);
        if (mime == null) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        return mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }
}
