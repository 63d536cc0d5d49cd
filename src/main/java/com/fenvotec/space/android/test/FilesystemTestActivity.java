/*
 * Runs a set of filesystem stress and correctness tests against the device's file layer, one per
 * button, and reports results through sendLog. onCreate builds a scrolling column of buttons, two
 * number fields and an info text, and onClick sends the clicked button to one test. A test starts
 * only when the filesystem is mounted and the shared counter mLock is zero. Each test raises mLock
 * through addLock before it starts and lowers it when it ends, so a new click is refused while
 * anything runs. Most tests do their work on background threads, and the longer ones hold a single
 * screen-dim wake lock kept in one field.
 */
package com.fenvotec.space.android.test;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;
import com.fenvotec.space.android.fs.SpaceOutputStream;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.policy.CopyMoveAction;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Serves as the click listener itself, so every button built in onCreate reports to onClick.
 */
public class FilesystemTestActivity extends TestActivity implements View.OnClickListener {
    /**
     * onClick compares the clicked view's tag with these labels, case-insensitively, to choose a
     * test.
     */
    private final String CMD_01 = "Scan Disk";
    private final String CMD_02 = "Open and Read";
    private final String CMD_03 = "Full Disk Copy";
    private final String CMD_04 = "Recursive create folder";
    private final String CMD_05 = "Create Max size file";
    private final String CMD_06 = "Multi thread read";
    private final String CMD_07 = "Read Sector";
    private final String CMD_08 = "Rename issue";

    private static final String TAG = FilesystemTestActivity.class.getSimpleName();
    Device mDevice;
    EditText mEditor1;
    EditText mEditor2;
    /**
     * Holds one MD5 result per reader thread in multiThreadRead; threads lock on the list itself
     * before touching it.
     */
    ArrayList<String> mMd5s = new ArrayList<String>();
    /**
     * Counts the tests in flight; it is volatile so onClick sees the latest value without taking
     * the lock that addLock uses for updates.
     */
    private volatile int mLock;
    /**
     * Only one wake lock exists at a time; it is null whenever none is held.
     */
    PowerManager.WakeLock mWakeLock;
    /**
     * Passed as the second argument to every File, SpaceFile and Utils.deleteFile call here, so
     * all tests use the same setting.
     */
    private static final boolean mInspace = true;
    /**
     * Equals 4294967295 bytes and caps the size that createMaxSizeFile asks for, however much
     * space is free.
     */
    private static final long MAX_FILE_SIZE = 0xFFFFFFFFL;

    /**
     * Synchronized so concurrent threads that finish a test together cannot lose an update.
     */
    private synchronized void addLock(int delta) {
        mLock += delta;
    }


    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        mDevice = Device.getInstance();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);

        // Info
        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mInfo = new TextView(this);
        tv_lp.setMargins(10, 0, 10, 10);
        mInfo.setLayoutParams(tv_lp);
        mInfo.setTextSize(18);

        // Create button
        Button cmd_01 = newButton(CMD_01, this);
        Button cmd_02 = newButton(CMD_02, this);
        Button cmd_03 = newButton(CMD_03, this);
        Button cmd_04 = newButton(CMD_04, this);
        Button cmd_05 = newButton(CMD_05, this);
        Button cmd_06 = newButton(CMD_06, this);
        Button cmd_07 = newButton(CMD_07, this);
        Button cmd_08 = newButton(CMD_08, this);
        // The first field gives the start sector and the second gives the sector count; readSector
        // parses both when it runs.
        mEditor1 = newEditor(this, "0");
        mEditor2 = newEditor(this, "1");

        ll.addView(cmd_01);
        ll.addView(cmd_02);
        ll.addView(cmd_03);
        ll.addView(cmd_04);
        ll.addView(cmd_05);
        ll.addView(cmd_06);
        ll.addView(mEditor1);
        ll.addView(mEditor2);
        ll.addView(cmd_07);
        ll.addView(cmd_08);
        ll.addView(mInfo);

        // The column is taller than many screens, and the ScrollView keeps the lower rows and the
        // info text reachable.
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(lp);
        scroll.addView(ll);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on only while this screen is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Zero-pads to six digits, e.g. 42 gives "000042" and 150000 gives "150000"; wider values are
     * printed in full.
     */
    public static String stringForInt(int value) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        try {
            return formatter.format("%06d", value).toString();
        } finally {
            formatter.close();
        }
    }

    @Override
    public void onClick(View v) {
        String cmd = (String) v.getTag();
        sendLog("sendCommand: " + cmd);
        // The mount check comes first, then the busy check, so a click while a test runs never
        // starts a second test.
        if (!mDevice.isFSmounted()) {
            sendLog("Filesystem not mounted yet.");
        } else if (mLock > 0) {
            sendLog("Test is running.");
        } else if (CMD_01.equalsIgnoreCase(cmd)) {
            scanDisk();
        } else if (CMD_02.equalsIgnoreCase(cmd)) {
            openAndRead();
        } else if (CMD_03.equalsIgnoreCase(cmd)) {
            fullDiskCopy();
        } else if (CMD_04.equalsIgnoreCase(cmd)) {
            recursiveCreateFolder();
        } else if (CMD_05.equalsIgnoreCase(cmd)) {
            createMaxSizeFile();
        } else if (CMD_06.equalsIgnoreCase(cmd)) {
            multiThreadRead();
        } else if (CMD_07.equalsIgnoreCase(cmd)) {
            readSector();
        } else if (CMD_08.equalsIgnoreCase(cmd)) {
            // The folder is named after the elapsed-milliseconds clock, so each click writes into
            // a fresh folder under the root.
            final File cmddir = new File("/" + SystemClock.elapsedRealtime(), true);
            if (!cmddir.exists()) {
                cmddir.mkdir();
            }

            // This writes 10000 files, IMG_20150514_150000.jpg through IMG_20150514_159999.jpg,
            // each holding 8 zero bytes. It runs on its own thread, and files already written
            // stay when it stops early.
            addLock(1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 150000; i < 160000; i++) {
                        SpaceOutputStream output = null;
                        try {
                            output = new SpaceOutputStream(new SpaceFile(cmddir, "IMG_20150514_" + stringForInt(i) + ".jpg", mInspace));
                            byte[] buffer = new byte[8];
                            output.write(buffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Stop at the first file that cannot be written
                            sendLog("Rename issue fail.");
                            break;
                        } finally {
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Runs after a normal finish and after the early break, so a failed write
                    // still frees the busy counter.
                    addLock(-1);
                }
            }).start();
        }
    }

    /**
     * Builds a readable duration from milliseconds, e.g. 3723456 gives 3723 s and 456 ms, which
     * becomes "1 hours 2 mins 3 secs 456 ms"; zero parts are skipped, so 0 returns an empty
     * string.
     */
    private static String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long ms = timeMs % 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(" hours ");
        }
        if (minutes > 0) {
            sb.append(minutes).append(" mins ");
        }
        if (seconds > 0) {
            sb.append(seconds).append(" secs ");
        }
        if (ms > 0) {
            sb.append(ms).append(" ms");
        }
        return sb.toString();
    }

    /**
     * Produces a 244-character name: "file-" plus the timestamp zero-padded to 239 digits.
     */
    private static String maxFileName(long timestamp) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        try {
            return formatter.format("file-%0239d", timestamp).toString();
        } finally {
            formatter.close();
        }
    }

    /**
     * Also 244 characters: "folder-" plus 237 zero-padded digits.
     */
    private static String maxFolderName(long timestamp) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        try {
            return formatter.format("folder-%0237d", timestamp).toString();
        } finally {
            formatter.close();
        }
    }

    /**
     * Does nothing if a lock is already held, so nested calls share one lock rather than stacking
     * them.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * Clears the field only after a real release, so a later acquire can make a new lock.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Walks the whole tree from the root on a worker thread, counting files, folders and total
     * bytes, then logs the totals and the elapsed time.
     */
    private void scanDisk() {
        addLock(1);
        new Thread(new Runnable() {
            // The counters live on the Runnable, so only its own thread ever touches them.
            long mFiles = 0;
            long mFolders = 0;
            long mTotalsize = 0;

            @Override
            public void run() {
                long time1 = SystemClock.elapsedRealtime();
                scanFolder(new File("/", mInspace));
                sendLog("Found " + mFiles + " files.");
                sendLog("Found " + mFolders + " folders.");
                sendLog("Total file size: " + Utils.getFileSizeString(FilesystemTestActivity.this, mTotalsize));
                long time = (SystemClock.elapsedRealtime() - time1);
                sendLog("Takes " + stringForTime(time));
                addLock(-1);
            }

            private void scanFolder(File folder) {
                File[] files = folder.listFiles();
                // A folder that cannot be listed counts as empty rather than ending the scan.
                if (files == null) {
                    return;
                }

                for (File f : files) {
                    if (f.isFile()) {
                        mFiles++;
                        mTotalsize += f.length();
                    } else if (f.isDirectory()) {
                        mFolders++;
                        scanFolder(f);
                    }
                }
            }
        }).start();
    }

    /**
     * Visits every file depth-first and reads up to 16 bytes of each; the first failure stops the
     * whole walk and leads to a single fail message.
     */
    private void openAndRead() {
        addLock(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long time1 = SystemClock.elapsedRealtime();
                sendLog("open all file in disk then read first 16 bytes.");
                boolean ret = scanFolder(new File("/", mInspace));
                if (ret) {
                    long time = (SystemClock.elapsedRealtime() - time1);
                    sendLog("Takes " + stringForTime(time));
                } else {
                    sendLog("openAndRead fail.");
                }
                addLock(-1);
            }

            // Returns false as soon as any file or subfolder fails, breaking out of every level up
            // to run.
            private boolean scanFolder(File folder) {
                boolean ret = true;
                File[] files = folder.listFiles();
                if (files == null) {
                    return ret;
                }

                for (File file : files) {
                    if (file.isFile()) {
                        if (!readFile(file)) {
                            ret = false;
                            break;
                        }
                    } else if (file.isDirectory()) {
                        if (!scanFolder(file)) {
                            ret = false;
                            break;
                        }
                    }
                }
                return ret;
            }

            // A zero-length file is never opened and counts as a success.
            private boolean readFile(File file) {
                boolean ret = true;
                SpaceInputStream in = null;
                try {
                    long size = file.length();
                    if (size > 0) {
                        in = new SpaceInputStream(new SpaceFile(file.getAbsolutePath(), mInspace));
                        // For a 5-byte file this reads 5 bytes; for a 1 MB file it reads 16.
                        size = (size > 16) ? 16 : size;
                        byte[] b = new byte[(int) size];
                        int r = in.read(b);
                        // The check uses one read call, so a short read counts as a failure even
                        // if more data was there.
                        if (r != size) {
                            ret = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure while closing also fails the file, even after a good read.
                            ret = false;
                        }
                    }
                }
                return ret;
            }

        }).start();
    }

    /**
     * Prepares an empty /tmp and collects its sources on the calling thread, then hands the copy
     * to CopyMoveAction, whose listener ends the test.
     */
    private void fullDiskCopy() {
        addLock(1);
        final long time1 = SystemClock.elapsedRealtime();
        sendLog("copy all the file in disk to /tmp");
        ArrayList<File> from = new ArrayList<File>();
        File to = new File("/tmp", mInspace);
        if (to.exists()) {
            // The last run's copies go with their rows, and /tmp is made again below.
            Utils.deleteFile(this, mInspace, mDevice.getDeviceId(), to.getAbsolutePath());
            if (to.exists()) {
                sendLog("delete /tmp fail.");
                addLock(-1);
                return;
            }
        }
        // Each early return lowers the counter itself, because the listener that normally does it
        // is never registered.
        if (!to.mkdir()) {
            sendLog("mkdir /tmp fail.");
            addLock(-1);
            return;
        }

        File folder = new File("/", mInspace);
        File[] files = folder.listFiles();
        if (files == null) {
            addLock(-1);
            return;
        }

        // Leaves /tmp out of the sources so the destination is not copied into itself.
        for (File file : files) {
            if (!"/tmp".equals(file.getAbsolutePath())) {
                from.add(file);
            }
        }
        // Acquired only after every early return, so those paths have no wake lock to release.
        acquireWakeLock();
        CopyMoveAction.copyFiles(this, from, to, new OnActionListener() {
            @Override
            public void onActionSuccess(Object data) {
                long time = (SystemClock.elapsedRealtime() - time1);
                sendLog("Takes " + stringForTime(time));
                addLock(-1);
                releaseWakeLock();
            }

            @Override
            public void onActionFail(Exception error) {
                addLock(-1);
                releaseWakeLock();
            }
        });
    }

    /**
     * Runs on the calling thread and nests 20 folders, each with a 244-character name, stopping at
     * the first mkdir that fails.
     */
    private void recursiveCreateFolder() {
        addLock(1);
        sendLog("recursive create folders, 20 level deep.");
        int i = 0;
        boolean ret = true;
        StringBuilder sb = new StringBuilder();
        sb.append("/");
        for (; i < 20; i++) {
            sb.append(maxFolderName(SystemClock.currentTimeMicro()));
            // Logs the path length at each level: 245 after the first level and 245 times the
            // level in general, so 4900 at level 20.
            SpaceLog.d(TAG, "" + sb.toString().length());
            File f = new File(sb.toString(), mInspace);
            if (!f.mkdir()) {
                ret = false;
                break;
            }
            sb.append("/");
        }

        if (ret) {
            sendLog("recursive create folders, ok");
        } else {
            sendLog("recursive create folders, fail");
        }
        addLock(-1);
    }

    /**
     * Writes a file of the requested size in 64 KiB chunks and returns the length the filesystem
     * reports, or 0 on any exception.
     */
    private long crateFileWithSize(long size) {
        long ret = 0;
        SpaceLog.d(TAG, "crateFileWithSize " + size);
        // An existing file with the same name is deleted first, so the length measured afterwards
        // reflects only this write.
        SpaceFile file = new SpaceFile("/" + maxFileName(System.currentTimeMillis()), mInspace);
        if (file.exists()) {
            file.delete();
        }

        SpaceOutputStream out = null;
        try {
            out = new SpaceOutputStream(file);
            long totalsize = size;
            byte[] buf = new byte[64 * 1024];
            // For 100000 bytes this writes one full 65536-byte chunk, then a 34464-byte tail
            // buffer, then stops.
            while (totalsize > 0) {
                if (totalsize < buf.length) {
                    buf = new byte[(int) totalsize];
                    out.write(buf);
                    totalsize = 0;
                } else {
                    out.write(buf);
                    totalsize -= buf.length;
                }
            }
            // Closing before reading the length means the length reflects all the written data;
            // clearing out stops the finally block from closing a second time.
            out.flush();
            out.close();
            out = null;
            ret = file.length();
        } catch (Exception e) {
            SpaceLog.e(TAG, "crateFileWithSize " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Fills as much free space as allowed with one file on a worker thread, logging free space
     * before and after and the time it took.
     */
    private void createMaxSizeFile() {
        addLock(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                acquireWakeLock();
                long time1 = SystemClock.elapsedRealtime();
                long free = mDevice.getFreeSpace();
                sendLog("Current free:" + Utils.getFileSizeString(FilesystemTestActivity.this, free));
                // Uses the smaller of the free space and the cap, e.g. 10 GiB free gives a request
                // of 4294967295 bytes.
                long tow = (free < MAX_FILE_SIZE) ? free : MAX_FILE_SIZE;
                long fileSize = crateFileWithSize(tow);
                // Zero comes back both after an exception and for an empty file, so both count as
                // failure.
                if (fileSize <= 0) {
                    sendLog("createMaxSizeFile fail.");
                } else {
                    sendLog("Current free:" + Utils.getFileSizeString(FilesystemTestActivity.this, mDevice.getFreeSpace()));
                }
                long time = (SystemClock.elapsedRealtime() - time1);
                sendLog("Takes " + stringForTime(time));
                releaseWakeLock();
                addLock(-1);
            }
        }).start();
    }

    /**
     * Streams the file through MD5 in 8 KiB blocks and returns the hex digest.
     */
    private static String getFileMD5(SpaceFile file) {
        String ret = null;
        SpaceInputStream in = null;
        try {
            in = new SpaceInputStream(file);
            byte[] buffer = new byte[8192];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while (true) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                md5.update(buffer, 0, len);
            }
            // Any caught exception leaves ret null, and callers treat a null as a mismatch.
            ret = Utils.printBytesInHex(md5.digest());
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (NoSuchAlgorithmException e4) {
            e4.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Depth-first search for the first file larger than 1 MiB and smaller than 20 MiB; returns
     * null if none is found.
     */
    private String findFile(File folder) {
        String ret = null;
        File[] files = folder.listFiles();
        if (files == null) {
            return ret;
        }

        for (File file : files) {
            if (file.isFile()) {
                long size = file.length();
                // Both bounds are strict, so a file of exactly 1 MiB or 20 MiB is skipped.
                if ((size > 1024 * 1024) && (size < 20 * 1024 * 1024)) {
                    ret = file.getAbsolutePath();
                    break;
                }
            } else if (file.isDirectory()) {
                ret = findFile(file);
                if (!TextUtils.isEmpty(ret)) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Hashes one mid-sized file on four threads at once to check that concurrent reads return the
     * same bytes; nothing starts if no such file exists.
     */
    private void multiThreadRead() {
        String path = findFile(new File("/", mInspace));
        sendLog("Generate md5 for " + path);
        if (!TextUtils.isEmpty(path)) {
            // Cleared before any thread starts, so results from an earlier run cannot mix in.
            mMd5s.clear();
            Runnable md5 = new Runnable() {
                @Override
                public void run() {
                    sendLog("Generate md5 in " + Thread.currentThread().getName());
                    final String md5str = getFileMD5(new SpaceFile(path, mInspace));
                    synchronized (mMd5s) {
                        mMd5s.add(md5str);
                        // The comparison runs once, when the list reaches three entries.
                        if (mMd5s.size() == 3) {
                            String first = mMd5s.get(0);
                            boolean thesame = true;
                            for (String str : mMd5s) {
                                // A null first entry marks the run as a failure even if all the
                                // entries are null.
                                if (first == null || !first.equals(str)) {
                                    thesame = false;
                                    break;
                                }
                            }
                            if (thesame) {
                                sendLog("multiThreadRead success.");
                            } else {
                                sendLog("multiThreadRead fail.");
                            }
                        }
                    }
                    addLock(-1);
                }
            };
            // The counter is raised by four before any thread starts, so a click cannot slip in
            // while the threads are starting.
            addLock(4);
            new Thread(md5).start();
            new Thread(md5).start();
            new Thread(md5).start();
            new Thread(md5).start();
        }
    }

    /**
     * Reads the sector range from the two fields, falls back to start 0 and count 1 when a field
     * is empty or not a number, and logs the bytes in hex.
     */
    private void readSector() {
        String st = null;
        if (mEditor1 != null) {
            st = mEditor1.getText().toString();
        }
        String rt = null;
        if (mEditor2 != null) {
            rt = mEditor2.getText().toString();
        }

        int second = 0;
        int rebt = 1;

        if (!TextUtils.isEmpty(st)) {
            try {
                second = Integer.parseInt(st);
            } catch (NumberFormatException e) {
                second = 0;
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(rt)) {
            try {
                rebt = Integer.parseInt(rt);
            } catch (NumberFormatException e) {
                rebt = 1;
                e.printStackTrace();
            }
        }

        // A negative start becomes 0, and a count of zero or less becomes 1.
        second = (second < 0) ? 0 : second;
        rebt = (rebt <= 0) ? 1 : rebt;

        // Uses 512 bytes per sector, e.g. a count of 4 gives a 2048-byte buffer.
        byte[] buf = new byte[rebt * 512];
        sendLog("read sector from " + second + " count:" + rebt);
        int ret = Device.readSector(buf, second, rebt);
        // The bytes are printed only when readSector returns 0; any other result logs nothing
        // further.
        if (ret == 0) {
            sendLog(Utils.printBytesInHex(TAG, buf, 16));
        }
    }
}
