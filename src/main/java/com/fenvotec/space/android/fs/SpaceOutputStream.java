package com.fenvotec.space.android.fs;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes to a file, either a space file or a regular file. A regular file goes through
 * FileOutputStream. A space file is opened for writing and written at a running position under
 * its write lock.
 */
public class SpaceOutputStream extends OutputStream {
    private SpaceFile file;
    private FileOutputStream out;
    private long pos;

    public SpaceOutputStream(SpaceFile file) throws IOException {
        this(file, false);
    }

    /**
     * @param append true keeps the content and writes after it, false starts from an empty file
     * @throws FileNotFoundException if the file cannot be opened or created
     */
    public SpaceOutputStream(SpaceFile file, boolean append) throws IOException {
        if (!file.isSpaceFile()) {
            out = new FileOutputStream(file.getAbsolutePath(), append);
            return;
        }
        // Mode 3 creates the file if needed and keeps its content, mode 2 creates or empties it.
        if (!file.open(append ? (byte) 3 : (byte) 2)) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        this.file = file;
        pos = append ? file.length() : 0;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (out != null) {
            out.write(b, off, len);
            return;
        }
        file.writeLock().lock();
        try {
            // A short or failed write throws and leaves pos where it was.
            if (file.write(pos, b, off, len) != len) {
                throw new IOException("write fail.");
            }
            pos += len;
        } finally {
            file.writeLock().unlock();
        }
    }

    /**
     * Closes the space file once; later calls do nothing.
     */
    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
        if (file != null) {
            file.close();
            file = null;
        }
    }
}
