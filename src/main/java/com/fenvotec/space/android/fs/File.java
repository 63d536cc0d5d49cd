package com.fenvotec.space.android.fs;

import java.io.IOException;

/**
 * A file either on the Space station or on the phone, chosen by the constructor flag, which
 * children and parents inherit. A phone file behaves as java.io.File on the same path. A Space
 * file has an absolute path inside the station's file system ("/" is its root, "//" is folded)
 * and reaches the station through the natives of lib fs-jni, which fail softly (false, null, 0)
 * while the file system is not mounted.
 */
public class File {
    public static final String separator = "/";

    /**
     * Reports the progress of a copy in percent, or its failure.
     */
    public interface OnCopyListener {
        void onProgressUpdate(int percent);

        void onError(String msg);
    }

    private final boolean mIsSpace;
    // Holds the path. For a Space file it only normalises the path and is never used on the disk.
    private final java.io.File mFile;

    public File(String path, boolean isSpace) {
        mIsSpace = isSpace;
        mFile = new java.io.File(isSpace ? "/" + path : path);
    }

    public File(String dirPath, String name, boolean isSpace) {
        this(new java.io.File(dirPath, name).getPath(), isSpace);
    }

    public File(File dir, String name, boolean isSpace) {
        this(dir.getPath(), name, isSpace);
    }

    public boolean isSpaceFile() {
        return mIsSpace;
    }

    public String getPath() {
        return mFile.getPath();
    }

    public String getAbsolutePath() {
        return mIsSpace ? mFile.getPath() : mFile.getAbsolutePath();
    }

    /**
     * @return the last path segment, "" for the root
     */
    public String getName() {
        return mFile.getName();
    }

    /**
     * @return the parent path, null for the root
     */
    public String getParent() {
        return mFile.getParent();
    }

    public File getParentFile() {
        String parent = getParent();
        return (parent == null) ? null : new File(parent, mIsSpace);
    }

    public boolean exists() {
        return mIsSpace ? (nStat(getPath()) != null) : mFile.exists();
    }

    public boolean isDirectory() {
        if (!mIsSpace) {
            return mFile.isDirectory();
        }
        long[] st = nStat(getPath());
        return st != null && st[0] == 2;
    }

    public boolean isFile() {
        if (!mIsSpace) {
            return mFile.isFile();
        }
        long[] st = nStat(getPath());
        return st != null && st[0] == 1;
    }

    /**
     * @return the length in bytes, 0 when the file does not exist
     */
    public long length() {
        if (!mIsSpace) {
            return mFile.length();
        }
        long[] st = nStat(getPath());
        return (st == null) ? 0 : st[1];
    }

    /**
     * @return the modification time in milliseconds, 0 when the file does not exist
     */
    public long lastModified() {
        if (!mIsSpace) {
            return mFile.lastModified();
        }
        long[] st = nStat(getPath());
        return (st == null) ? 0 : st[2];
    }

    /**
     * Deletes a file or an empty folder.
     */
    public boolean delete() {
        return mIsSpace ? nDelete(getPath()) : mFile.delete();
    }

    public boolean mkdir() {
        return mIsSpace ? nMkdir(getPath()) : mFile.mkdir();
    }

    /**
     * Creates this folder and any missing parents; false when it already exists.
     */
    public boolean mkdirs() {
        if (!mIsSpace) {
            return mFile.mkdirs();
        }
        if (exists()) {
            return false;
        }
        File parent = getParentFile();
        return (parent == null || parent.mkdirs() || parent.exists()) && mkdir();
    }

    /**
     * @return true when the file was created, false when it already existed
     */
    public boolean createNewFile() throws IOException {
        return mIsSpace ? nCreate(getPath()) : mFile.createNewFile();
    }

    /**
     * Renames within one storage; callers check that both files are on the same one.
     */
    public boolean renameTo(File dest) {
        return mIsSpace ? nRename(getPath(), dest.getPath()) : mFile.renameTo(dest.mFile);
    }

    /**
     * @return the child names, or null when this is not a readable folder
     */
    public String[] list() {
        return mIsSpace ? nList(getPath()) : mFile.list();
    }

    /**
     * @return the children on the same storage, or null when this is not a readable folder
     */
    public File[] listFiles() {
        String[] names = list();
        if (names == null) {
            return null;
        }
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(this, names[i], mIsSpace);
        }
        return files;
    }

    /**
     * Orders by path, then phone before Space, so 0 means the same file on the same storage.
     */
    public int compareTo(File another) {
        int ret = getAbsolutePath().compareTo(another.getAbsolutePath());
        return (ret != 0) ? ret : Boolean.compare(mIsSpace, another.mIsSpace);
    }

    /**
     * Called on every read of a Space stream. The station keeps no access times, so nothing is
     * recorded.
     */
    public void updateAccessTime(long millis) {
    }

    // Space file natives (lib fs-jni). fileOpen takes mode 1 read only, 2 write (create, truncate)
    // or 3 read and write (create, keep the content), and returns an fd or a negative value; len is
    // ignored. fileRead and fileWrite start at index 0 of buf and return the byte count (0 at the
    // end of the file) or a negative value.

    static native int fileOpen(String path, int len, byte mode);

    static native int fileRead(int fd, long offset, byte[] buf, int len);

    static native int fileWrite(int fd, long offset, byte[] buf, int len);

    static native int fileClose(int fd);

    // {type (1 file, 2 folder, 0 other), length, modification time in ms}, or null when missing
    private static native long[] nStat(String path);

    private static native String[] nList(String path);

    private static native boolean nMkdir(String path);

    private static native boolean nDelete(String path);

    private static native boolean nRename(String from, String to);

    private static native boolean nCreate(String path);
}
