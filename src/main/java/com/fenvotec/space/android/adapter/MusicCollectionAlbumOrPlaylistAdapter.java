/*
 * Shows the songs of one album (category 5) or one playlist (category 6), built from a list of
 * MetaData. The selection state comes from fields of the parent adapter: a set of file paths and a
 * reverse flag. When the flag is on, the set holds the rows that are left out rather than the rows
 * that are chosen. In selection mode, a tap on a row or on its overflow icon toggles that row's
 * selection. Otherwise, a tap on the row opens the player at that position through two posted
 * runnables, and a tap on the overflow icon opens a popup menu whose items depend on the category.
 */
package com.fenvotec.space.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.MusicCollectionSubLevelActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.utility.Utils;

import java.util.List;

public class MusicCollectionAlbumOrPlaylistAdapter extends AbstractArtistOrAlbumSongsAdapter {

    public MusicCollectionAlbumOrPlaylistAdapter(MusicCollectionSubLevelActivity context, List<MetaData> musicDataArray, int type) {
        super(context, type, -1);
        this.mContext = context;
        this.mMusicDataList = musicDataArray;
        this.mCategoryId = type;
        setSelectionModeParams(false, false);
    }

    /**
     * The playlist id is only checked against "Favorites", which removes the first overflow option
     * for that playlist.
     */
    public MusicCollectionAlbumOrPlaylistAdapter(MusicCollectionSubLevelActivity context, List<MetaData> musicDataArray, int type, String playlistId) {
        this(context, musicDataArray, type);
        this.mPlaylistId = playlistId;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_music_album, parent, false);
            viewHolder.mTextViewTrackId = (TextView) convertView.findViewById(R.id.textViewTrackId);
            viewHolder.mTextViewFirstLine = (TextView) convertView.findViewById(R.id.textViewSongName);
            viewHolder.mTextViewSecondLine = (TextView) convertView.findViewById(R.id.textViewSongDuration);
            viewHolder.mLayoutAll = (RelativeLayout) convertView.findViewById(R.id.layoutAll);
            viewHolder.mImageViewOverflow = (ImageView) convertView.findViewById(R.id.imageViewOverflow);
            convertView.setTag(viewHolder);
            // The holder is already the view's tag at this point, so assigning this field after
            // setTag still reaches the same object.
            viewHolder.mImageViewThumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
        }

        MetaData metaData = getItem(position);
        if (metaData != null) {
            int trackId = metaData.getTrack();
            final String filepath = metaData.getFilepath();
            final boolean isFavorite = metaData.getIsFavorite();

            // category 6: playlist
            if (6 == mCategoryId) {
                viewHolder.mImageViewThumbnail.setVisibility(View.VISIBLE);
                Picasso.with(mContext)
                        .load(metaData, mIsForSpace)
                        .tag("picassoTagMusicSubThumbnail")
                        .resize(mThumbnailWidth, mThumbnailHeight)
                        .centerCrop()
                        .placeholder(R.drawable.music_icon_placeholder)
                        .into(viewHolder.mImageViewThumbnail);
            }

            // A track number of 0 leaves the track column blank instead of showing "0".
            viewHolder.mTextViewTrackId.setText(trackId == 0 ? null : Integer.toString(trackId));
            viewHolder.mTextViewFirstLine.setText(metaData.getDisplayName());

            // Albums show the duration on the second line and playlists show the artist. Any other
            // category leaves the text from whatever the recycled view last showed.
            switch (mCategoryId) {
                case 5:
                    viewHolder.mTextViewSecondLine.setText(Utils.buildMediaDurationString(metaData.getDuration(), true));
                    break;
                case 6:
                    viewHolder.mTextViewSecondLine.setText(metaData.getArtist());
                    break;
            }

            // A row counts as selected when its path's presence in the set matches the reverse
            // flag being off. For example, with the flag off and the path in the set, the row is
            // selected. With the flag on and the same path in the set, it is not.
            if ((!mIsReverseSelection && mSelectedThumbnails.contains(filepath)) || (mIsReverseSelection && !mSelectedThumbnails.contains(filepath))) {
                viewHolder.mLayoutAll.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                viewHolder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
            } else {
                viewHolder.mLayoutAll.setBackground(null);
                viewHolder.mImageViewOverflow.setImageResource(R.drawable.overflow_icon_gray);
            }

            // One listener, built from this row's data, serves the track, title, second-line and
            // background views, so a tap on any of them acts the same.
            View.OnClickListener onClickListener = new CustomItemOnClickLisenter(viewHolder, filepath, position, isFavorite);
            viewHolder.mTextViewTrackId.setOnClickListener(onClickListener);
            viewHolder.mTextViewFirstLine.setOnClickListener(onClickListener);
            viewHolder.mTextViewSecondLine.setOnClickListener(onClickListener);
            viewHolder.mLayoutAll.setOnClickListener(onClickListener);
            /* create copies for closure operation */
            final ViewHolder holder = viewHolder;
            viewHolder.mImageViewOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside selection mode, any popup that is still showing is dismissed first,
                    // so that only one menu is open at a time.
                    if (!mContext.isSelectionMode()) {
                        if (mPopupWindowMenu != null && mPopupWindowMenu.isShowing()) {
                            mPopupWindowMenu.dismiss();
                        }
                        List<String> contextMenu = Utils.getMusicOverflowOptions(mContext);
                        int width;
                        if (6 == mCategoryId) {
                            // The "Favorites" playlist drops the first of the standard overflow
                            // options. Playlist rows then get a remove-from-playlist item, and
                            // album rows get a delete item.
                            if (mPlaylistId != null && mPlaylistId.equals("Favorites")) {
                                contextMenu.remove(0);
                            }
                            contextMenu.add(mContext.getResources().getString(R.string.action_remove_from_playlist));
                            width = Utils.dpToPx(mContext, 240, true);
                        } else {
                            contextMenu.add(mContext.getResources().getString(R.string.action_delete));
                            width = Utils.dpToPx(mContext, 200, true);
                        }
                        mPopupWindowMenu = Utils.popupWindowMenu(mContext, contextMenu, new OverflowOnItemClickListener(filepath, false));
                        mPopupWindowMenu.showAsDropDown(view, -5, 0);
                    } else {
                        // This is the opposite of the test used when binding. A row that is not
                        // selected now becomes selected, its look changes at once, and the
                        // parent's select or deselect action is told about it.
                        if ((!mIsReverseSelection && !mSelectedThumbnails.contains(filepath)) || (mIsReverseSelection && mSelectedThumbnails.contains(filepath))) {
                            holder.mLayoutAll.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                            holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                            selectedItemAction(filepath, isFavorite);
                        } else {
                            holder.mLayoutAll.setBackground(null);
                            holder.mImageViewOverflow.setImageResource(R.drawable.overflow_icon_gray);
                            deselectItemAction(filepath, isFavorite);
                        }
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Holds a snapshot of one row's holder, path, position and favorite flag, taken at bind time,
     * so a tap acts on the data bound most recently.
     */
    private class CustomItemOnClickLisenter implements View.OnClickListener {
        private ViewHolder mViewHolder;
        private String mFilepath;
        private int mPosition;
        private boolean mIsFavorite;

        private CustomItemOnClickLisenter(ViewHolder viewHolder, String filepath, int position, boolean isFavorite) {
            mViewHolder = viewHolder;
            mFilepath = filepath;
            mPosition = position;
            mIsFavorite = isFavorite;
        }

        @Override
        public void onClick(View view) {
            // Selection-mode toggling works the same way as the overflow icon's branch in getView.
            if (mContext.isSelectionMode()) {
                if ((!mIsReverseSelection && !mSelectedThumbnails.contains(mFilepath)) || (mIsReverseSelection && mSelectedThumbnails.contains(mFilepath))) {
                    mViewHolder.mLayoutAll.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                    mViewHolder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
                    selectedItemAction(mFilepath, mIsFavorite);
                } else {
                    mViewHolder.mLayoutAll.setBackground(null);
                    mViewHolder.mImageViewOverflow.setImageResource(R.drawable.overflow_icon_gray);
                    deselectItemAction(mFilepath, mIsFavorite);
                }
            } else {
                // The progress bar is shown first. The runnable then goes to the activity's
                // handler and posts back to the main handler, which hides the bar and starts the
                // player at this row's position in the activity's music list.
                mContext.setProgressBarVisible(true);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mContext.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mContext.setProgressBarVisible(false);
                                Utils.launchMusicPlayerActivity(mContext, mContext.getMusicMetaDataList(), mPosition);
                            }
                        });

                    }
                };
                mContext.getHandler().post(r);
            }
        }

    }

    private class ViewHolder {
        private RelativeLayout mLayoutAll;
        private TextView mTextViewTrackId;
        private TextView mTextViewFirstLine;
        private TextView mTextViewSecondLine;
        private ImageView mImageViewOverflow;
        private ImageView mImageViewThumbnail;
    }

    /**
     * Refreshes the rows, then shows a toast that reads as the count, the added-to string and the
     * playlist name, separated by spaces.
     */
    @Override
    public void addedToPlaylist(int numberAdded, String playlistName) {
        notifyDataSetChanged();
        Toast.makeText(mContext, numberAdded + " " + mContext.getResources().getString(R.string.song_added_to) + " " + playlistName, Toast.LENGTH_SHORT).show();
    }

}
