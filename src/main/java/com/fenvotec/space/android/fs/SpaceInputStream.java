package com.fenvotec.space.android.fs;

import com.fenvotec.space.android.media.SpaceDataSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A SpaceInputStream obtains input bytes
 * from a file, either a space file or a regular file.
 * <p/>
 * <p>SpaceInputStream is meant for reading streams of raw bytes
 * such as image data. For reading streams of characters, consider
 * using <code>FileReader</code>.
 *
 * @see java.io.File
 * @see java.io.FileDescriptor
 * @see java.io.FileReader
 */
public class SpaceInputStream extends InputStream {
    /**
     * Exactly one backend is active: in for regular files, or source for space files. Each method
     * tries in first.
     */
    SpaceFile file;
    private SpaceDataSource source;
    private long pos;
    private boolean finished;
    private FileInputStream in;

    /**
     * Constructs a {@code SpaceInputStream} from the specified
     * {@code SpaceFile} instance.
     *
     * @param file the specified {@code SpaceFile} instance
     * @throws FileNotFoundException if a reading error occurs when opening the file.
     */
    public SpaceInputStream(SpaceFile file) throws FileNotFoundException {
        this.file = file;
        pos = 0;
        if (this.file.isSpaceFile()) {
            try {
                source = new SpaceDataSource(file.getAbsolutePath());
            } catch (IOException e) {
                source = null;
                // The IOException from the data source is turned into FileNotFoundException, and
                // its message is lost.
                throw new FileNotFoundException();
            }
            in = null;
        } else {
            in = new FileInputStream(this.file.getAbsolutePath());
        }
    }

    /**
     * Reads a byte of data from this input stream.
     *
     * @return the byte read, or -1 at the end of the stream
     * @throws IOException
     */
    public synchronized int read() throws IOException {
        if (in != null) {
            return in.read();
        }
        checkNotClosed();
        int read = 0;
        if (this.finished) {
            return -1;
        }
        // The file's read lock keeps reads out while a writer holds the write lock.
        file.readLock().lock();
        try {
            byte[] b = new byte[1];
            // pos advances even when this read fails. A result of 0 or less marks the stream
            // finished.
            read = source.readAt(pos++, b, 1);
            if (read <= 0) {
                this.finished = true;
                return -1;
            }
            file.updateAccessTime(System.currentTimeMillis());

            // The mask maps bytes to 0..255, so a data byte can never be confused with -1.
            return b[0] & 0xFF;
        } finally {
            file.readLock().unlock();
        }
    }

    /**
     * Reads a subarray as a sequence of bytes.
     *
     * @param b the buffer the data is read into
     * @return the number of bytes read, or -1 at the end of the stream
     * @throws IOException
     */
    public int read(byte[] b) throws IOException {
        if (in != null) {
            return in.read(b);
        }
        return readInternal(b, 0, b.length);
    }

    /**
     * Reads a subarray as a sequence of bytes.
     *
     * @param b   The buffer the data is read into
     * @param off The start offset in the buffer
     * @param len The maximum number of bytes to read
     * @return the number of bytes read, or -1 at the end of the stream or on an invalid range
     * @throws IOException
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (in != null) {
            return in.read(b, off, len);
        }
        // An out-of-range request returns -1 instead of throwing. For a 10-byte buffer, off 8 with
        // len 3 gives -1, as does any off at or past the end.
        return (off >= b.length || off + len > b.length) ? -1 : readInternal(b, off, len);
    }

    private synchronized int readInternal(byte[] b, int off, int len) throws IOException {
        checkNotClosed();
        if (len == 0) {
            return 0;
        }

        if (this.finished) {
            return -1;
        }
        int read;
        file.readLock().lock();
        try {
            read = source.readAt(pos, b, off, len);
            // Once a read returns nothing, finished stays set, and later reads return -1 without
            // touching the source.
            if (read <= 0) {
                finished = true;
                return -1;
            }
            pos += read;
            file.updateAccessTime(System.currentTimeMillis());

        } finally {
            file.readLock().unlock();
        }
        return read;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if (in != null) {
            return in.skip(byteCount);
        }
        long n = 0;
        if (byteCount > 0) {
            synchronized (this) {
                checkNotClosed();
                if (!finished) {
                    long pa = file.length();
                    // Skipping only moves pos and stops at the current length. With length 100 and
                    // pos 40, skip(1000) returns 60.
                    pa = Math.max(pa - pos, 0);
                    n = Math.min(pa, byteCount);
                    pos += n;
                }
            }
        }
        return n;
    }

    @Override
    public synchronized int available() throws IOException {
        if (in != null) {
            return in.available();
        }
        checkNotClosed();
        if (this.finished) {
            return 0;
        }
        long pa = file.length();
        pa = Math.max(pa - pos, 0);
        // Remaining byte counts above Integer.MAX_VALUE are reported as Integer.MAX_VALUE.
        return (pa > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) (0xFFFFFFFFL & pa);
    }

    private void checkNotClosed() throws IOException {
        if (file == null) {
            throw new IOException("stream is closed");
        }
        if (source == null) {
            throw new IOException("stream is closed");
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (in != null) {
            in.close();
            file = null;
            in = null;
            return;
        }
        // For space files, closing also calls close() on the SpaceFile, which lowers its open
        // count. Repeated calls do nothing because both fields are cleared.
        if (source != null) {
            source.close();
            source = null;
        }
        if (file != null) {
            file.close();
            file = null;
        }
    }
}
