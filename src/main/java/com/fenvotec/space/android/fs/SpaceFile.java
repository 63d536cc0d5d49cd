package com.fenvotec.space.android.fs;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Adds a reference-counted native handle to File: fd is -1 while closed, and openCount tracks how
 * many successful open() calls are still waiting for close().
 */
public class SpaceFile extends File {
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private int fd = -1;
    private int mode = 0;
    private int openCount = 0;

    public SpaceFile(File file) {
        super(file.getAbsolutePath(), file.isSpaceFile());
    }

    public SpaceFile(File dir, String subPath, boolean isSpace) {
        super(dir, subPath, isSpace);
    }

    public SpaceFile(String dirPath, String subPath, boolean isSpace) {
        super(dirPath, subPath, isSpace);
    }

    public SpaceFile(String path, boolean isSpace) {
        super(path, isSpace);
    }

    /**
     * @return Lock  read lock for file.
     */
    public Lock readLock() {
        return lock.readLock();
    }

    /**
     * @return Lock  write lock for file.
     */
    public Lock writeLock() {
        return lock.writeLock();
    }

    ReadWriteLock contentLock() {
        return lock;
    }

    /**
     * open or create (if necessary) file for read/write.
     * An already opened file can only be opened again in mode 1
     * when it was first opened in that mode.
     *
     * @param mode open mode
     * @return open success or not
     * @throws IOException
     */
    public synchronized boolean open(byte mode) throws IOException {
        boolean ret = false;
        // Only the first open reaches fileOpen. The mode is recorded only when a handle was
        // actually obtained.
        if (-1 == fd) {
            this.fd = fileOpen(getPath(), getPath().length(), mode);
            if (fd >= 0) {
                this.mode = mode;
            }
        } else if ( (mode != this.mode) ||
            (mode != 1)) {
            return ret;
        }
        if (fd >= 0) {
            openCount++;
            ret = true;
        }
        return ret;
    }

    /**
     * close opened file
     */
    public synchronized void close() {
        // Every successful open() must be matched by one close(). The native handle is released
        // only when the count drops back to zero.
        openCount--;
        if (openCount == 0) {
            if (fd >= 0) {
                fileClose(fd);
            }
            fd = -1;
        }
    }

    /**
     * write one byte data to file
     *
     * @param offset position that will write to.
     * @param b      data
     * @return bytes written
     * @throws IOException
     */
    public int write(long offset, byte b) throws IOException {
        if (fd < 0) {
            throw new IOException("file not opened.");
        }
        byte[] bs = {b};
        return fileWrite(fd, offset, bs, 1);
    }

    /**
     * write data to file
     *
     * @param offset position that will write to.
     * @param buf    data buffer
     * @param off    offset form data buffer
     * @param len    bytes to write
     * @return  actual bytes write to file
     * @throws IOException
     */
    public int write(long offset, byte[] buf, int off, int len) throws IOException {
        if (fd < 0) {
            throw new IOException("file not opened.");
        }
        // fileWrite always starts at index 0 of the array it gets, so a slice starting later is
        // copied out first. With off 0, the first len bytes of buf are written in place.
        if (off > 0) {
            byte[] tmp = new byte[len];
            System.arraycopy(buf, off, tmp, 0, len);
            return fileWrite(fd, offset, tmp, len);
        } else {
            return fileWrite(fd, offset, buf, len);
        }
    }

    /**
     * Read one byte
     *
     * @param offset position that will read from.
     * @return read data
     * @throws IOException
     */
    public int read(long offset) throws IOException {
        if (fd < 0) {
            throw new IOException("file not opened.");
        }
        byte[] buf = new byte[1];
        fileRead(fd, offset, buf, 1);
        // Returns the signed byte, so 0xFF comes back as -1. The count from fileRead is not
        // checked.
        return buf[0];
    }

    /**
     * read data from file
     *
     * @param offset position that will read from.
     * @param buf    buffer for storage readed data
     * @param off    offset from buffer start.
     * @param len    bytes to read
     * @return  readed byte
     * @throws IOException
     */
    public int read(long offset, byte[] buf, int off, int len) throws IOException {
        if (fd < 0) {
            throw new IOException("File not opened.");
        }
        int ret;
        if (off == 0) {
            ret = fileRead(fd, offset, buf, len);
        } else {
            // Reads into a scratch array and copies back only the ret bytes actually read, so
            // bytes of buf beyond them are left as they were.
            byte[] tmp = new byte[len];
            ret = fileRead(fd, offset, tmp, len);
            if (ret > 0) {
                System.arraycopy(tmp, 0, buf, off, ret);
            }
        }
        return ret;
    }

    private void onError(OnCopyListener listener, String errMsg) {
        if (listener != null) {
            listener.onError(errMsg);
        }
    }

    /**
     * copyTo() method.
     * this method will block current thread,
     * returned only when all date process finish,
     * or error happend.
     *
     * @param to   the copy target
     * @param append
     * @param listener listener for monitor copy progress(null for NOT listen), or get error info.
     * @return bytes copied to the target, or -1 if an error happened.
     * @throws IOException
     */
    public long copyTo(SpaceFile to, boolean append, OnCopyListener listener) throws IOException {
        if (to == null || !this.exists() || !this.isFile()) {
            onError(listener, "invalid parm");
            return -1;
        }

        long curPos = 0;
        SpaceFile target = to;
        boolean bret = true;
        final boolean toIsSpaceFile = to.isSpaceFile();
        // Append writes straight into the existing or new target. Otherwise the old target is
        // deleted and data goes to a temporary file in the same parent, named after the current
        // time, and is renamed onto it only after a full copy.
        if (append) {
            if (!to.exists()) {
                bret = to.createNewFile();
            }
        } else {
            if (to.exists()) {
                bret = to.delete();
            }
            if (bret) {
                target = new SpaceFile(to.getParent(), String.valueOf(System.currentTimeMillis()), toIsSpaceFile);
            }
        }
        if (!bret) {
            onError(listener, "invalid parm");
            return -1;
        }

        SpaceOutputStream out = null;
        SpaceInputStream in = null;
        try {
            out = new SpaceOutputStream(target, append);
            in = new SpaceInputStream(this);
            byte[] buffer = new byte[64 * 1024];
            int s;
            long t = this.length();
            // Progress is reported about every tenth of the source length. With t = 1,000,000 and
            // 64 KiB reads, the first report comes at 131,072 bytes (13%), and the next threshold
            // moves to 200,000.
            long r = t / 10;
            long i = r;
            while ((s = in.read(buffer)) > 0) {
                out.write(buffer, 0, s);
                curPos += s;
                // Stops at the length measured before copying, even if the source yields more
                // bytes.
                if (curPos >= t) break;
                if (curPos > i) {
                    if (listener != null) {
                        listener.onProgressUpdate((int)(curPos*100/t));
                    }
                    while (i < curPos) {
                        i += r;
                    }
                }
            }
            in.close();
            out.close();
            // A short copy reports an error through the listener. When appending it still returns
            // the byte count; otherwise nothing is kept and it returns -1.
            if (curPos == t) {
                if (!append) {
                    if (!target.renameTo(to)) {
                        onError(listener, "R/W fail.");
                        return -1;
                    }
                }
                if (listener != null) {
                    listener.onProgressUpdate(100);
                }
                return curPos;
            } else {
                onError(listener, "R/W fail.");
                return append ? curPos : -1;
            }
        } catch (IOException ex) {
            onError(listener, ex.getMessage());

            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
            // Runs on every exit path, so a failed copy does not leave the temporary file behind.
            if (!append) {
                target.delete();
            }
        }
    }

    /**
     * asyncCopyTo() method.
     * this method will be returned immediately
     *
     * @param to   the copy target
     * @param append
     * @param listener listener for monitor copy progress(null for NOT listen), or get error info.
     * @return true: copy started
     *          false: invalid param or create target file fail
     * @throws IOException
     */
    public boolean asyncCopyTo(final SpaceFile to, final boolean append,
        final OnCopyListener listener) throws IOException {
        // Repeats the checks and the delete/create steps on the calling thread, so bad input is
        // reported as false before any thread starts.
        if (to == null || !this.exists() || !this.isFile()) {
            onError(listener, "invalid parm");
            return false;
        }
        boolean bret = true;
        if (append) {
            if (!to.exists()) {
                bret = to.createNewFile();
            }
        } else {
            if (to.exists()) {
                bret = to.delete();
            }
        }
        if (!bret) {
            onError(listener, "invalid parm");
            return false;
        }
        // The result of copyTo is dropped. Failures on the worker thread reach the caller only
        // through the listener.
        new Thread() {
            @Override
            public void run() {
                try {
                    copyTo(to, append, listener);
                } catch (IOException ioEx) {
                    onError(listener, ioEx.getMessage());
                }
            }
        }.start();
        return true;
    }
}
