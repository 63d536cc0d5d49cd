package com.fenvotec.space.android.model;

import android.os.Parcel;

/**
 * class AbstractMetaData extends Displayable, is the base class of the
 * MetaData classes, adding a file path and a favorite flag
 */
public abstract class AbstractMetaData extends Displayable {

	/**
	 * the filepath of the metaData
	 */
	protected String mFilepath;

	/**
	 * whether the current file is favorite
	 */
	protected boolean mIsFavorite;

	public AbstractMetaData(String displayName, String filepath) {
		super(displayName);
		mFilepath = filepath;
		mIsFavorite = false;
	}

	/**
	 * Fields are read in order: display name, file path, then the favorite flag as an int where 1
	 * means true.
	 */
	public AbstractMetaData(Parcel in) {
		super(in);
		mFilepath = in.readString();
		int isFavorite = in.readInt();
		mIsFavorite = (1 == isFavorite);
	}

	public void setFilepath(String filepath) {
		mFilepath = filepath;
	}

	public String getFilepath() {
		return mFilepath;
	}

	public void setIsFavorite(boolean isFavorite) {
		mIsFavorite = isFavorite;
	}

	public boolean getIsFavorite() {
		return mIsFavorite;
	}
}
