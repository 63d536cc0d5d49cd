/*
 * Supplies the rows of a single-choice list. Each CheckableItem becomes a row inflated from
 * listview_single_choice_item that shows its label and, if the item is checkable, a check image
 * whose selected state follows mChecked. setSelectedItem rewrites mChecked on every item so that
 * at most the chosen one is checked, then redraws the list.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotec.space.android.R;

import java.util.List;

public class CheckableListAdapter extends ArrayAdapter<CheckableListAdapter.CheckableItem> {
	private final boolean mIsDialog;
	
	private static final int RESOURCE_ITEM_NAME  = R.id.option_list_item_text;
	private static final int RESOURCE_ITEM_CHECK = R.id.option_list_item_check;

	private static class ViewHolder {
		TextView mTvTitle;
		ImageView mDwCheck;

		public ViewHolder() {
		}
	}

	public CheckableListAdapter(Context context, List<CheckableItem> objects) {
        this(context, objects, false);
	}

    public CheckableListAdapter(Context context, List<CheckableItem> objects, boolean isDialog) {
        super(context, RESOURCE_ITEM_NAME, objects);
        mIsDialog = isDialog;
    }

	public void dispose() {
        clear();
	}

	/**
	 * The id is just the position, so it changes whenever items are added or removed ahead of a
	 * row.
	 */
	public int getId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a freshly inflated row gets a new ViewHolder. A recycled row already carries its
        // holder in the tag, which the code below reads back.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listview_single_choice_item, parent, false);
            final ViewHolder holder = new ViewHolder();

            holder.mTvTitle = (TextView) v.findViewById(RESOURCE_ITEM_NAME);
            holder.mDwCheck = (ImageView) v.findViewById(RESOURCE_ITEM_CHECK);
            v.setTag(holder);
        }

        final CheckableItem item = getItem(position);

        final ViewHolder holder = (ViewHolder) v.getTag();

        holder.mTvTitle.setText(item.mLabel);
        // GONE rather than INVISIBLE, so a non-checkable row leaves no blank space where the check
        // image would be.
        holder.mDwCheck.setVisibility(item.mCheckable ? View.VISIBLE : View.GONE);
        // The selected state is only written for checkable items. A recycled row may keep an old
        // state, but the image is hidden in that case.
        if (item.mCheckable) holder.mDwCheck.setSelected(item.mChecked);

        return v;
	}

	/**
	 * Example with four items and pos 2: items 0, 1 and 3 become unchecked and item 2 becomes
	 * checked. A pos outside 0..count-1, such as -1, unchecks every item.
	 */
	public void setSelectedItem(int pos) {
        int cc = getCount();

        for (int i = 0; i < cc; i++) {
            getItem(i).mChecked = (i == pos);
        }

        notifyDataSetChanged();
	}

	public static class CheckableItem {
		String mLabel;
		boolean mCheckable;
		boolean mChecked;

		public CheckableItem(String text, boolean checkable, boolean checked) {
            mLabel = text;
            mCheckable = checkable;
            mChecked = checked;
		}
	}
}
