/*
 * Carries one file's metadata on top of the display name, path and favorite flag inherited from
 * AbstractMetaData and Displayable. Instances come from the four-argument constructor, from
 * Builder, or from a Parcel through CREATOR; writeToParcel and the Parcel constructor must keep
 * the same field order, with the inherited fields first because the superclass constructors read
 * them. mSize and mFileLength are not written to the Parcel, so a copy read back has them null and
 * 0.
 */
package com.fenvotec.space.android.model;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvotec.space.android.utility.Utils;

import java.util.Date;

/**
 * class MetaData extends from AbstractMetaData, which is parcelable, is the
 * location for storing the metadata of the file, such as date modified, media
 * type, artist, album, track, duration, etc.
 */
public class MetaData extends AbstractMetaData implements Parcelable {
	/**
	 * Milliseconds since the epoch, as getDateModifiedString passes it to new Date.
	 */
	private long mDateModified;

	/**
	 * used to store the media type of the file
	 */
	private int mMediaType;

	private String mArtist;

	private String mAlbum;

	private int mTrack;

	/**
	 * Set only through setFileLength: neither Builder nor the Parcel carries it.
	 */
	private long mFileLength;

	private long mDuration;

	private long mAlbumId;

	private long mSongId;

	/**
	 * Set only by setSize or Builder, and null otherwise.
	 */
	private Point mSize;

	private long mLastPlayPos;

	private long mRecentDate;

	/**
	 * Use to provide a different fashion of creating MetaData instance by
	 * setting argument explicitly
	 */
	public static class Builder {
		private String bDisplayName;
		private String bFilepath;
		private long bDateModified;
		private int bMediaType;
		private String bArtist;
		private String bAlbum;
		private int bTrack;
		private long bDuration;
		private long bAlbumId;
		private long bSongId;
		private Point bSize;
		private long bLastPlayPos;
		private long bRecentDate;

		/**
		 * Fields never set keep 0 or null, and the favorite flag starts false through the
		 * AbstractMetaData constructor.
		 */
		public MetaData build() {
			return new MetaData(this);
		}

		public Builder setDisplayName(String displayName) {
			bDisplayName = displayName;
			return this;
		}

		public Builder setFilepath(String filepath) {
			bFilepath = filepath;
			return this;
		}

		public Builder setDateModified(long dateModified) {
			bDateModified = dateModified;
			return this;
		}

		public Builder setMediaType(int mediaType) {
			bMediaType = mediaType;
			return this;
		}

		public Builder setArtist(String artist) {
			bArtist = artist;
			return this;
		}

		public Builder setAlbum(String album) {
			bAlbum = album;
			return this;
		}

		public Builder setTrack(int track) {
			bTrack = track;
			return this;
		}

		public Builder setDuration(long duration) {
			bDuration = duration;
			return this;
		}

		public Builder setSongId(long songId) {
			bSongId = songId;
			return this;
		}

		public Builder setAlbumId(long albumId) {
			bAlbumId = albumId;
			return this;
		}

		/**
		 * The MetaData constructor stores this same Point, so instances built from one Builder
		 * share it.
		 */
		public Builder setSize(int width, int height) {
			bSize = new Point(width, height);
			return this;
		}

		public Builder setLastPlayPos(long pos) {
			bLastPlayPos = pos;
			return this;
		}

		public Builder setRecentDate(long recentDate) {
			bRecentDate = recentDate;
			return this;
		}
	}

	/**
	 * Leaves every other field at 0 or null; fill them with the setters.
	 */
	public MetaData(String displayName, String filepath, long dateModified,
			int mediaType) {
		super(displayName, filepath);
		mDateModified = dateModified;
		mMediaType = mediaType;
	}

	/**
	 * Copies each Builder field; the file length is left at 0.
	 */
	private MetaData(Builder builder) {
		super(builder.bDisplayName, builder.bFilepath);
		mDateModified = builder.bDateModified;
		mMediaType = builder.bMediaType;
		mArtist = builder.bArtist;
		mAlbum = builder.bAlbum;
		mTrack = builder.bTrack;
		mDuration = builder.bDuration;
		mSongId = builder.bSongId;
		mAlbumId = builder.bAlbumId;
		mSize = builder.bSize;
		mLastPlayPos = builder.bLastPlayPos;
		mRecentDate = builder.bRecentDate;
	}

	/**
	 * Order must mirror the reads: the first three values are consumed by the Displayable and
	 * AbstractMetaData Parcel constructors, the rest by MetaData(Parcel); favorite is written as 1
	 * or 0.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDisplayName);
		dest.writeString(mFilepath);
		dest.writeInt(mIsFavorite ? 1 : 0);
		dest.writeLong(mDateModified);
		dest.writeInt(mMediaType);
		dest.writeString(mArtist);
		dest.writeString(mAlbum);
		dest.writeInt(mTrack);
		dest.writeLong(mDuration);
		dest.writeLong(mSongId);
		dest.writeLong(mAlbumId);
		dest.writeLong(mLastPlayPos);
		dest.writeLong(mRecentDate);
	}

	/**
	 * super(in) reads the display name, path and favorite flag before these reads start, so they
	 * line up with writeToParcel.
	 */
	public MetaData(Parcel in) {
		super(in);
		mDateModified = in.readLong();
		mMediaType = in.readInt();
		mArtist = in.readString();
		mAlbum = in.readString();
		mTrack = in.readInt();
		mDuration = in.readLong();
		mSongId = in.readLong();
		mAlbumId = in.readLong();
		mLastPlayPos = in.readLong();
		mRecentDate = in.readLong();
	}

	public long getDateModified() {
		return mDateModified;
	}

	public String getDateModifiedString(Context context) {
		return Utils.getDateFormat(context).format(new Date(mDateModified));
	}

	public int getMediaType() {
		return mMediaType;
	}

	public void setArtist(String artistName) {
		mArtist = artistName;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setAlbum(String albumName) {
		mAlbum = albumName;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setTrack(int track) {
		mTrack = track;
	}

	public int getTrack() {
		return mTrack;
	}

	public void setFileLength(long fileLength) {
		mFileLength = fileLength;
	}

	public long getFileLength() {
		return mFileLength;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setSongId(long songId) {
		mSongId = songId;
	}

	public long getSongId() {
		return mSongId;
	}

	public void setAlbumId(long albumId) {
		mAlbumId = albumId;
	}

	public long getAlbumId() {
		return mAlbumId;
	}

	/**
	 * Replaces the Point rather than changing the old one, so a Point got earlier from getSize
	 * keeps its values.
	 */
	public void setSize(int width, int height) {
		mSize = new Point(width, height);
	}

	public Point getSize() {
		return mSize;
	}

	public void setLastPlayPos(long pos) {
		mLastPlayPos = pos;
	}

	public long getLastPlayPos() {
		return mLastPlayPos;
	}

	public void setRecentDate(long recentDate) {
		mRecentDate = recentDate;
	}

	public long getRecentDate() {
		return mRecentDate;
	}

	/**
	 * 0 means no file descriptors in the written data.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Used by Parcel to rebuild instances through MetaData(Parcel) and to allocate arrays of them.
	 */
	public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {

		public MetaData createFromParcel(Parcel in) {
			return new MetaData(in);
		}

		public MetaData[] newArray(int size) {
			return new MetaData[size];
		}
	};
}
