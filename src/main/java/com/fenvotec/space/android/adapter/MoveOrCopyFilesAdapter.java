/*
 * Shows a list of folders and lets the user pick one of them. getView writes each folder's name,
 * or its path when the name is empty, and marks the chosen row with a gray background. A click on
 * a row's text stores that row's position and redraws the list. getSelectedFolder then returns the
 * chosen folder, or null while nothing has been picked.
 */
package com.fenvotec.space.android.adapter;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fs.File;

import java.util.List;

public class MoveOrCopyFilesAdapter extends BaseAdapter {

    private List<File> mFolders;
    private FragmentActivity mContext;
    private int mSelectedPosition;

    public MoveOrCopyFilesAdapter(FragmentActivity context, List<File> folders) {
        mContext = context;
        mFolders = folders;
        // -1 means no row is chosen, so getSelectedFolder returns null until a row's text is
        // clicked.
        mSelectedPosition = -1;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return mFolders != null? mFolders.size() : 0;
    }

    @Override
    public File getItem(int position) {
        return mFolders != null? mFolders.get(position) : null;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row already carries its holder as its tag, so the child views are not looked
        // up again.
        if (convertView == null) {
            viewHolder = new ViewHolder();
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_folder_item, parent, false);
            viewHolder.mTextView = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(viewHolder);
        }

        File folder = getItem(position);
        String fileName = folder.getName();
        // Falls back to the full path when the name is null or empty.
        if (!TextUtils.isEmpty(fileName)) {
            viewHolder.mTextView.setText(fileName);
        } else {
            viewHolder.mTextView.setText(folder.getPath());
        }

        // Every row is recolored on each bind, because a recycled view may still carry the
        // highlight of another position.
        if (position == mSelectedPosition) {
            viewHolder.mTextView.setTextColor(Color.WHITE);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
        } else {
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
            convertView.setBackground(null);
        }

        // The listener is set again on each bind so that it captures this row's position and not
        // the position the recycled view had before.
        viewHolder.mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedPosition = position;
                // Redrawing the whole list clears the highlight on the previously chosen row and
                // applies it to the new one.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public File getSelectedFolder() {
        return mSelectedPosition < 0? null : getItem(mSelectedPosition);
    }

    private static class ViewHolder {
        TextView mTextView;
    }

}
