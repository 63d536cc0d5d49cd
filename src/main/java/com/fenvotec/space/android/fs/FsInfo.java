package com.fenvotec.space.android.fs;

/**
 * Space file system figures, built and filled by the native Device.getFsInfoImpl().
 */
public class FsInfo {
    // bytes per cluster
    public int mClusterSize;
    // free clusters
    public int mFreeCluster;
}
