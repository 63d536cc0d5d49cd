/*
 * Renders a read-only list of what's-new entries, each row showing the image, title and
 * description of one WhatsNewNode from the list passed in. Rows are bound straight from the list
 * by position, so getItem plays no part in binding, and the sorting and selection hooks of the
 * base adapter do nothing here.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.WhatsNewActivity;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;

import java.util.ArrayList;

public class WhatsNewListAdapter extends AbstractSpaceListViewAdapter {

    private class ViewHolder {

        ImageView mImageView;
        TextView  mTitleTextView;
        TextView  mDescriptionTextView;
    }

    @SuppressWarnings("unused")
    private static final String                    TAG = WhatsNewListAdapter.class.getSimpleName();

    private Context                               mContext;
    /**
     * The empty initial list is replaced by the constructor argument, which is held by reference;
     * getCount and getView read it on every call.
     */
    private ArrayList<WhatsNewActivity.WhatsNewNode> mWhatsNewList = new ArrayList<WhatsNewActivity.WhatsNewNode>();

    public WhatsNewListAdapter(AbstractSpaceActivity context, ArrayList<WhatsNewActivity.WhatsNewNode> whatsNewList) {
        super(context, -1, -1);
        mContext = context;
        mWhatsNewList = whatsNewList;
    }

    @Override
    public int getCount() {
        return mWhatsNewList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null; getView reads rows from the list directly.
        return null;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;

        // Reuses the tagged ViewHolder of a recycled row and inflates a new row only when none is
        // supplied.
        if (convertView == null) {
            holder = new ViewHolder();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_whatsnew, parent, false);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.mTitleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.mDescriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
            convertView.setTag(holder);
        }

        // Position must lie within the list, since ArrayList.get throws otherwise.
        WhatsNewActivity.WhatsNewNode node = mWhatsNewList.get(position);
        holder.mImageView.setImageResource(node.imageResource);
        holder.mTitleTextView.setText(node.title);
        holder.mDescriptionTextView.setText(node.description);
        return convertView;
    }

    @Override
    public void setSortOption(Context context) {
        // Do nothing
    }

    @Override
    public void checkSelectedSet() {
        // Do nothing
    }
}
