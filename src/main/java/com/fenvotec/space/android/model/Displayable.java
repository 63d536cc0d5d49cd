package com.fenvotec.space.android.model;

import android.os.Parcel;

/**
 * class Displayable, which holds the name presented on the UI, this is the
 * base class of AbstractMetaData.
 */
public abstract class Displayable {

	/**
	 * the name which would be present in the UI
	 */
	protected String mDisplayName;

	public Displayable(String displayName) {
		mDisplayName = displayName;
	}

	/**
	 * The display name comes first in the parcel, so writers must write it before any subclass
	 * field.
	 */
	public Displayable(Parcel in) {
		mDisplayName = in.readString();
	}

	public void setDisplayName(String newDisplayName) {
		mDisplayName = newDisplayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
