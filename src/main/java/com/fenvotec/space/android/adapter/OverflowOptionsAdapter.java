/*
 * Adapts a list of option strings to the rows of a popup overflow menu. Each recycled view
 * inflates the option layout only once, keeps its TextView in a ViewHolder tag, and gets the
 * option text plus a uniform padding on every bind.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvotec.space.android.R;

import java.util.List;

public class OverflowOptionsAdapter extends BaseAdapter {

	private static class ViewHolder {
		TextView mTextView;
	}

	private Context mContext;
	private List<String> mOptions;

	public OverflowOptionsAdapter(Context context, List<String> options) {
		mContext = context;
		mOptions = options;
	}

	@Override
	public int getCount() {
		// A null options list yields zero rows, and getItem then returns null.
		return (mOptions != null) ? mOptions.size() : 0;
	}

	@Override
	public String getItem(int position) {
		return (mOptions != null) ? mOptions.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Display overflow menu option

		ViewHolder holder; 
		// The holder comes from the tag only for recycled views, and the inflate-and-tag branch
		// below relies on the same null check.
		if (convertView == null) {
			holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_option_item, parent, false);
			holder.mTextView = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		}

		holder.mTextView.setText(getItem(position));
		// getDimension returns pixels as a float, and the int cast truncates it, so 12.75 becomes
		// 12. That value is applied to all four sides.
		int padding = (int) mContext.getResources().getDimension(
				R.dimen.overflow_menu_item_padding);
		holder.mTextView.setPadding(padding, padding, padding, padding);
		return convertView;
	}
}
