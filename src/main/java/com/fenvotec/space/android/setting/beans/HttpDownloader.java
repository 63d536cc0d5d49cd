/*
 * Copies the body of one HTTP GET into a file on the caller's thread. It reports start, each
 * change of percent, and then success or error to a listener that must be set before
 * startDownload. stop() may be called from another thread: the read loop checks its flag after
 * each read and turns it into an IOException, so a stop and any failure both end in onError. The
 * connection is disconnected whatever the outcome.
 */
package com.fenvotec.space.android.setting.beans;

import com.fenvotec.space.android.utility.SpaceLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file, blocking the calling thread.
 */
public class HttpDownloader {
    private static final String TAG = HttpDownloader.class.getSimpleName();

    private final String mUrl;
    private final String mDestPath;
    private DownloadProgressLisenter mListener;
    /**
     * Volatile because stop() runs on a different thread from the read loop that polls it.
     */
    private volatile boolean mStopped;

    /**
     * Called on the downloading thread.
     */
    public interface DownloadProgressLisenter {
        void onDownlaodStart();

        void onSuccess();

        /** percent is 0 to 100; 0 while the size is unknown. */
        void onProgress(int percent);

        /** Any failure, and a download stopped by stop(). */
        void onError();
    }

    public HttpDownloader(String url, String destPath) {
        mUrl = url;
        mDestPath = destPath;
    }

    public void setDownloadProgressLisenter(DownloadProgressLisenter listener) {
        mListener = listener;
    }

    /**
     * Makes a running download end with onError at its next read.
     */
    public void stop() {
        mStopped = true;
    }

    public void startDownload() {
        HttpURLConnection conn = null;
        try {
            mListener.onDownlaodStart();
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            // This is -1 when the server sends no length, and the percent then stays 0.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(mDestPath);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after a read returns, so the chunk just read is not written.
                    if (mStopped) {
                        throw new IOException("stopped");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, total 200000 and done 8192 give 819200 / 200000 = 4.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Only changes are reported, so there are at most 101 calls when the size is
                    // known and a single call of 0 when it is not.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mListener.onProgress(percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Reached only after both streams have closed without an exception.
            mListener.onSuccess();
        } catch (IOException e) {
            SpaceLog.e(TAG, "download of " + mUrl + " failed", e);
            mListener.onError();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
