/*
 * Copies files onto the device storage and keeps a sync database and progress counters up to date.
 * Each start first passes through onStartCommand on the main thread, which sets the camera-sync
 * and stop flags, or adds more files on a separate thread. The intent is then handled in
 * onHandleIntent on the IntentService worker thread. There the destination folder is chosen, the
 * shared fromFiles queue is filled and then drained one file at a time, each file being recorded
 * in the database before copyToSpace runs. Progress is broadcast and mirrored into
 * SpaceApplication only during a camera sync, and a gallery scan of the destination is broadcast
 * when the loop ends.
 */
package com.fenvotec.space.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.SpaceSyncFileOpenHelper;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.SpaceLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncService extends IntentService {
    private final String TAG = SyncService.class.getSimpleName();
    /**
     * Retries allowed after a failed copy: with 1, a file gets at most two attempts before it is
     * marked with state 0.
     */
    private final int MAX_RETRIES = 1;

    /**
     * Queue of files still to copy, shared by the worker thread, the threads started by
     * addMoreFilesToSync and stopSync on the main thread; the fromFile* helpers lock on it.
     */
    private List<File> fromFiles = new ArrayList<File>();

    /**
     * Both counters are copied into SpaceApplication and broadcast, but only while mIsCameraSync
     * is true.
     */
    private int mTotalFilesToSync = 0;
    private int mProgressCount = 0;

    /**
     * Both flags are written in onStartCommand when an intent arrives, not when the worker reaches
     * that intent.
     */
    private boolean mIsCameraSync = false;
    private boolean mStopService = false;


    public SyncService() {
        super(SyncService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Default destination, kept if a given sync_to folder cannot be created or turns out not
        // to be a directory.
        File todir = new File("/DCIM", true);

        // if action is sync_more_file, just return as add more file and launch this service are sync in onStartCommand
        if(intent != null && !intent.getAction().equals("com.fenvotec.space.android.action.sync_more_file")){
            if(intent.getAction().equals("com.fenvotec.space.android.action.sync_file_stop")) {

                // By the time this runs, onStartCommand has already called stopSync; this clears
                // anything queued since then.
                fromFileClear();
            } else {
                String to = intent.getStringExtra("sync_to");
                boolean ret;
                if (!TextUtils.isEmpty(to)) {
                    File temp = new File(to, true);
                    ret = true;
                    if (!temp.exists()) {
                        // A failed mkdir leaves ret false, so todir stays /DCIM.
                        ret = temp.mkdir();
                    }
                    if (ret && temp.isDirectory()) {
                        todir = temp;
                    }
                } else {
                    // Without sync_to, the target is a per-day subfolder of /DCIM named by
                    // "yyMMdd" (two digits each for year, month and day), so /DCIM itself must
                    // exist first.
                    if (!todir.exists()) {
                        ret = todir.mkdir();
                    }
                    DateFormat fmt = new DateFormat();
                    CharSequence name = fmt.format("yyMMdd", new Date(System.currentTimeMillis()));
                    todir = new File("/DCIM", name.toString(), true);
                    if (!todir.exists()) {
                        todir.mkdir();
                    }
                }

                String file = intent.getStringExtra("sync_file");
                if (!TextUtils.isEmpty(file)) {
                    // fromFileAdd drops paths that do not exist, so bad extras are skipped
                    // silently.
                    fromFileAdd(new File(file, false));
                }

                ArrayList<String> files = intent.getStringArrayListExtra("sync_files");
                if (files != null) {
                    for (String path : files) {
                        if (!TextUtils.isEmpty(path)) {
                            fromFileAdd(new File(path, false));
                        }
                    }
                }

                String dir = intent.getStringExtra("sync_dir");
                if (!TextUtils.isEmpty(dir)) {
                    File tempdir = new File(dir, false);
                    if (tempdir.exists()) {
                        // Only the folder's direct entries are queued; nothing recurses into
                        // subfolders.
                        File[] dirFiles = tempdir.listFiles();
                        for (File f : dirFiles) {
                            fromFileAdd(f);
                        }
                    }
                }

                if (fromFiles.size() > 0) {
                    SpaceSyncFileOpenHelper helper = SpaceSyncFileOpenHelper.getInstance(this);
                    try {
                        // Sets the total from the queue size before draining starts, so the total
                        // counts the files queued at this point.
                        initilizeCameraSyncVariables();

                        // The queue is re-checked each pass because addMoreFilesToSync can append
                        // and stopSync can clear it while the loop runs.
                        while (!isFromFileEmpty()) {
                            if (!Device.getInstance().isFSmounted()) {
                                // Returning here still runs the finally block, so the gallery scan
                                // is broadcast even when storage goes away mid-sync.
                                return;
                            }

                            if (mStopService && mIsCameraSync) {
                                stopSync();
                                break;
                            }

                            File tmp_file;
                            SpaceFile from_file = new SpaceFile(fromFileRemove(0));
                            String to_file_name = from_file.getName();

                            // A file whose last recorded sync reached state 1 is not copied again,
                            // but it still counts toward progress so the counter can reach the
                            // total.
                            String toPath = helper.querySyncToPath(from_file.getAbsolutePath());
                            //check if the file is already synced with the same filename
                            if(toPath != null && helper.queryState(from_file.getAbsolutePath(), toPath) == 1){ //1 = FILE_SYNC_STATE_SUCCESS
                                sendProgress();
                                continue;
                            }

                            if (!FileHelper.checkFileName(to_file_name)) {
                                String ext = FileHelper.getExtension(to_file_name);
                                // A name that FileHelper.checkFileName rejects is replaced by the
                                // current time in milliseconds plus the original extension.
                                to_file_name = System.currentTimeMillis() + "."
                                        + ext;
                            }

                            tmp_file = FileHelper.createUniqueFile(new File(
                                    todir.getAbsolutePath(), to_file_name, todir.isSpaceFile()));
                            SpaceFile to_file = new SpaceFile(tmp_file);

                            // add the file to database
                            if (helper.insert(from_file, to_file, 0) < 0) {
                                SpaceLog.e(TAG, "insert into SyncFileOpenHelper fail.");
                            }
                            // The call returns once copyTo returns, and the next file is then
                            // taken from the queue.
                            copyToSpace(from_file, to_file, false, helper, 0);


                        }
                    } finally {
                        // refresh gallery
                        Intent scanIntent = new Intent("fenvotec.action.SCAN_FILE");
                        ArrayList<String> dirs = new ArrayList<String>();
                        dirs.add(todir.getAbsolutePath());
                        scanIntent.putExtra("add_dir", dirs);
                        sendBroadcast(scanIntent);
                        SpaceLog.d(TAG, "onHandleIntent exit");
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the service, the same lock addMoreFilesToSync holds while it raises the
     * total, so a broadcast never pairs a new total with a half-updated state. resetMaxSync is
     * true whenever the total may have changed.
     */
    private synchronized void sendProgressBroadcast(boolean moreFilesAddedToSync) {
        Intent progressIntent = new Intent("fenvotec.action.MEDIA_SCANNER_PROGRESS_SCAN");
        progressIntent.putExtra("totalFilesToSync", mTotalFilesToSync);
        progressIntent.putExtra("progressCountSync", mProgressCount);
        progressIntent.putExtra("resetMaxSync", moreFilesAddedToSync);
        sendBroadcast(progressIntent);
    }

    /**
     *
     * @param from_file
     *            src of the file
     * @param to_file
     *            dst of the file
     * @param append
     * @param syncHelper
     * @param retry
     *            how many retries have been done so far
     */
    private void copyToSpace(SpaceFile from_file, final SpaceFile to_file,
                             boolean append, final SpaceSyncFileOpenHelper syncHelper, final int retry) {
        try {
            from_file.copyTo(to_file, append, new File.OnCopyListener() {

                @Override
                public void onProgressUpdate(int progress) {

                    // State 1 is written only when the copy reports 100 and both lengths match; a
                    // length mismatch leaves state 0 but still advances progress.
                    if (progress == 100) {
                        if (to_file.length() == from_file.length()) {
                            syncHelper.updateState(from_file
                                            .getAbsolutePath(), to_file
                                            .getAbsolutePath(),
                                    1);

                        }

                        sendProgress();

                    }
                }

                @Override
                public void onError(String msg) {
                    SpaceLog.e(TAG, msg);

                    // A retry copies again into the same destination with the same append flag and
                    // an incremented count. With MAX_RETRIES at 1, the first error retries and the
                    // second marks the file failed.
                    if (retry < MAX_RETRIES) {
                        int inc_retry = retry + 1;
                        copyToSpace(from_file, to_file, append, syncHelper, inc_retry);
                    } else {

                        syncHelper.updateState(from_file
                                        .getAbsolutePath(), to_file
                                        .getAbsolutePath(),
                                0);

                        sendProgress();

                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // add more files to current sync.
    private void addMoreFilesToSync(final ArrayList<String> morePaths){
        if (morePaths != null) {
            // launch a thread to add files
            Thread thread = new Thread(){
                @Override
                public void run() {
                    int count = 0;
                    for (String path : morePaths) {
                        if (!TextUtils.isEmpty(path)) {
                            File tempFile = new File(path, false);
                            if(tempFile.exists()){
                                fromFileAdd(tempFile);
                                ++count;
                            }
                        }
                    }
                    // add the number of newly added files
                    synchronized (SyncService.this) {
                        mTotalFilesToSync += count;
                        // Raises the total by the number of paths that existed, e.g. 3 given with
                        // 1 missing adds 2, and marks the broadcast as a reset of the maximum.
                        SpaceApplication.getApplication(SyncService.this).setTotalFilesToSync(mTotalFilesToSync);
                    }
                    sendProgressBroadcast(true);
                }
            };
            thread.start();
        }
    }

    private void initilizeCameraSyncVariables() {
        // Progress state is only set up for camera syncs, and it marks the application as syncing,
        // which onStartCommand requires before it accepts sync_more_file.
        if (mIsCameraSync) {
            mTotalFilesToSync = fromFiles.size();
            mProgressCount = 0;
            SpaceApplication spaceApplication = SpaceApplication.getApplication(this);
            spaceApplication.setIsSyncing(true);
            spaceApplication.setTotalFilesToSync(mTotalFilesToSync);
            spaceApplication.setProgressCount(mProgressCount);

            sendProgressBroadcast(true);
        }
    }

    private void sendProgress() {
        if (mIsCameraSync) {
            ++mProgressCount;
            SpaceApplication.getApplication(this).setProgressCount(mProgressCount);
            sendProgressBroadcast(false);
        }
    }

    private void stopSync() {

        SpaceLog.d(TAG, "Stop Sync Function Start");
        // Setting the flag makes a running camera sync break out of its loop, and clearing the
        // queue ends any other sync at its next emptiness check.
        mStopService = true;
        fromFileClear();

        SpaceLog.d(TAG,"Stop Sync Function End");
    }

    private void fromFileAdd(File file) {

        // Files that do not exist are never queued, so the copy loop only sees paths that existed
        // when they were added.
        if (file.exists()) {
            synchronized (fromFiles) {
                fromFiles.add(file);
                SpaceLog.d(TAG, "fromFileAdd " + file.getAbsolutePath());
            }
        }
    }

    private File fromFileRemove(int position) {
        synchronized (fromFiles) {
            return fromFiles.remove(position);
        }

    }

    private void fromFileClear(){
        synchronized (fromFiles) {
            fromFiles.clear();
        }
    }

    private boolean isFromFileEmpty() {
        synchronized (fromFiles) {
            return fromFiles.isEmpty();
        }

    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        // The argument is ignored and redelivery is always switched on, so an intent interrupted
        // by the process dying is delivered again.
        super.setIntentRedelivery(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            SpaceLog.d(TAG, "onStartCommand " + intent.getAction());
        }
        // Runs before the base class queues the intent for onHandleIntent, so a stop request takes
        // effect at once instead of waiting behind the current sync.
        if(intent.getAction().equals("com.fenvotec.space.android.action.sync_file")){
            mIsCameraSync = intent.getBooleanExtra("is_camera_sync", false);
            mStopService = false;
        } else if(intent.getAction().equals("com.fenvotec.space.android.action.sync_file_stop")) {
            stopSync();
        }else if(SpaceApplication.getApplication(this).isSyncing() && intent.getAction()
                .equals("com.fenvotec.space.android.action.sync_more_file")) {
            addMoreFilesToSync(intent.getStringArrayListExtra("sync_files"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {

        if (intent != null) {
            SpaceLog.d(TAG, "onStart " + intent.getAction());
        }

        super.onStart(intent, startId);
    }
}
