/*
 * Exposes a fixed list of file paths to the full-screen viewer. getCount is the list size, and
 * each getItem call builds a fresh MetaData from the file's name, absolute path, modification time
 * and media type, then marks whether it is a favorite. Nothing is cached, so every call checks the
 * file and the favorites store again.
 */
package com.fenvotec.space.android.adapter;

import com.fenvotec.space.android.PhotoDisplayActivity;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.Utils;

import java.util.List;

public class TouchImageViewArrayAdapter extends AbstractTouchImageViewAdapter {
	private List<String> mFilepathlist;

	public TouchImageViewArrayAdapter(PhotoDisplayActivity context, List<String> filepathList) {
		super(context);
		mFilepathlist = filepathList;
	}
	
	@Override
	public int getCount() {
		return mFilepathlist.size();
	}

	@Override
	public MetaData getItem(int position) {
		String filepath = mFilepathlist.get(position);
		File file = new File(filepath, mContext.getIsForSpace());
		MetaData data = new MetaData(file.getName(), file.getAbsolutePath(),
				file.lastModified(), Utils.getMediaTypeByFilepath(file
						.getAbsolutePath()));
		data.setIsFavorite(mFavoriteOpenHelper.checkIsFavoriteByFilepath(
				mContext.getSpaceDeviceId(), filepath));
		return data;
	}
	
}
