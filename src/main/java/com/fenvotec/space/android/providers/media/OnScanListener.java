package com.fenvotec.space.android.providers.media;

/**
 * Progress of a full scan of the station. Called on the scanner's worker thread.
 */
public interface OnScanListener {
    void onScanStart();

    void onScanProgressUpdate(int percent);

    void onScanComplete();

    void onScanError(String error, int code);
}
