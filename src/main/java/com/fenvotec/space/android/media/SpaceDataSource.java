/*
 * Gives random-access reads of a Space device file through SpaceFile. The constructor opens the
 * file, records its length and may cache its first bytes; readAt answers each request from that
 * head cache, from a block cache refilled by read, or from the file. A partial wake lock is held
 * from construction until close, so each instance must be closed.
 */
package com.fenvotec.space.android.media;

import android.media.DataSource;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.utility.SpaceLog;

import java.io.IOException;

public class SpaceDataSource implements DataSource {
	private static final String TAG = SpaceDataSource.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final boolean PERFORMANCE_DEBUG = false;

	private String mPath;
	private SpaceFile mFile;
	private long mLength;

	private int mTotalRead;
	private static final int BUF_SIZE = 512;
	private byte[] mHeadBuf = null;
	/**
	 * Up to two 512-byte blocks for small reads; mStartOffset is the file offset of its first byte
	 * and mCount how many of its bytes are valid.
	 */
	private byte[] mBuf = null;

	private int mCount = 0;
	private long mStartOffset = 0;
	private long mTotalTime = 0;
	private long maxOffset = 0;

	public SpaceDataSource(String path) throws IOException {
		this(path, 1024);
	}

	public SpaceDataSource(String path, int cachesize) throws IOException {
		this.mPath = path;
		this.mTotalRead = 0;
		mTotalTime = 0;
		maxOffset = 0;

		Device.getInstance().acquireSleepLock(TAG,
				android.os.PowerManager.PARTIAL_WAKE_LOCK);
		try {
			mFile = new SpaceFile(path, true);
			if (mFile.open((byte) 1)) {
				mLength = mFile.length();
				mBuf = new byte[BUF_SIZE * 2];
			}
			SpaceLog.d(TAG, "file path:" + path + " size:" + mLength);
			if (cachesize > 0) {
				mHeadBuf = new byte[cachesize];
				// Clamped so a file shorter than the cache is read without going past its end.
				int toRead = (int) Math.min(cachesize, mLength);
				mFile.read(0, mHeadBuf, 0, toRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Undo the open and the wake lock here, since the caller gets no object to close.
			if (mFile != null) {
				mFile.close();
			}

			mFile = null;
			mBuf = null;
			mHeadBuf = null;
			Device.getInstance().releaseSleepLock(TAG,
					android.os.PowerManager.PARTIAL_WAKE_LOCK);
			throw new IOException(e.getMessage());
		}
	}

	public void close() throws IOException {
		SpaceLog.d(TAG, "close " + mPath);
		if (mFile != null) {
			mFile.close();
		}
		mFile = null;
		mBuf = null;
		mHeadBuf = null;
		mCount = 0;
		Device.getInstance().releaseSleepLock(TAG,
				android.os.PowerManager.PARTIAL_WAKE_LOCK);
	}

	public long getSize() {
		return mLength;
	}

	public int readAt(long offset, byte[] buf, int size) {
		return readAt(offset, buf, 0, size);
	}

	public int readAt(long offset, byte[] buf, int off, int size) {
		if (off + size > buf.length) {
			return -1;
		}
		if (mFile == null) {
			SpaceLog.e(TAG, "readAt unvalid parm. file is null");
			return -1;
		}
		if (offset >= mLength) {
			return -1;
		}

		int br = 0;
		// E.g. offset 990 and size 20 in a 1000-byte file become size 10.
		if (offset + size > mLength) {
			size = (int) (mLength - offset);
		}

		// Strict bound: with a 1024-byte head cache, offset 1000 size 20 is copied from it but
		// offset 1004 size 20 is not.
		if (mHeadBuf != null && offset + size < mHeadBuf.length) {
			System.arraycopy(mHeadBuf, (int) offset, buf, off, size);
			return size;
		} else if (offset >= mStartOffset
				&& offset <= (mStartOffset + mCount)) {
			// serve from the cached block, reading the remainder from the file
			int pos = (int) (offset >= mStartOffset ? (offset - mStartOffset)
					: -1);
			int availableBytes = pos >= 0 ? ((mCount > pos) ? (mCount - pos) : 0)
					: 0;
			if (availableBytes >= size) {
				System.arraycopy(mBuf, pos, buf, off, size);
				return size;
			} else {
				if (availableBytes > 0) {
					System.arraycopy(mBuf, pos, buf, off, availableBytes);
				}

				// If fetching the rest fails, only the cached bytes are returned, as a short read.
				long curOffset = offset + availableBytes;
				int readSize = size - availableBytes;
				int curOff = off + availableBytes;
				int curBr = read(curOffset, buf, curOff, readSize);

				if (curBr < 0) {
					curBr = availableBytes;
					SpaceLog.e(TAG, "read "
							+ readSize
							+ " bytes at offset:"
							+ curOffset
							+ " fail!");
				} else {
					curBr = availableBytes + curBr;
				}
				return curBr;
			}
		} else {
			br = read(offset, buf, off, size);
		}

		return br;
	}

	private int read(long pos, byte[] b, int off, int len) {

		int br = 0;
		// Round pos down to a 512-byte block, reading two blocks when the request crosses into the
		// next: pos 1000, len 100 reads 1024 bytes from 512 and copies from index 488.
		if (len < BUF_SIZE) {
			// small reads go through a block-aligned cache
			long temp1 = (pos / BUF_SIZE) * BUF_SIZE;
			try {
				long temp2 = ((len + pos) / BUF_SIZE) * BUF_SIZE;
				int toRead = (temp2 > temp1) ? 2 * BUF_SIZE : BUF_SIZE;
				br = mFile.read(temp1, mBuf, 0, toRead);
			} catch (Exception e) {
				SpaceLog.e(TAG, "read " + e.toString());
				mCount = 0;
				return -1;
			}

			mStartOffset = temp1;
			System.arraycopy(mBuf, (int) (pos - temp1), b, off, len);
			mCount = br;
			return len;
		} else {
			try {
				br = mFile.read(pos, b, off, len);
			} catch (Exception e) {
				SpaceLog.e(TAG, "read " + e.toString());
				br = -1;
			}
		}
		return br;

	}
}
