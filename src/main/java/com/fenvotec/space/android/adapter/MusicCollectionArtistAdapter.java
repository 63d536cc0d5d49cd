/*
 * Renders one artist's music list as a mix of album header rows and song rows, where a row counts
 * as a header when its album value equals its filepath. getView checks the row type, inflates a
 * new view through setConvertViewForHeader or setConvertViewForSong when needed, and then binds
 * text, thumbnails, selection highlighting and click listeners. In selection mode, tapping a song
 * row toggles its highlight and calls the superclass's selectedItemAction or deselectItemAction.
 * Outside selection mode, the tap builds a header-free copy of the activity's list on a background
 * handler and then launches the player on the main handler. Overflow taps open a popup menu only
 * when selection mode is off.
 */
package com.fenvotec.space.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.ArrayList;
import java.util.List;

public class MusicCollectionArtistAdapter extends AbstractArtistOrAlbumSongsAdapter {

	/**
	 * Caches the child views of one row, and mIsHeader records which layout was inflated so that a
	 * recycled view can be checked against its new row. Header holders leave mTextViewTrackId and
	 * mLayoutAll unset, and song holders leave mImageViewAlbumThumbnail unset.
	 */
	private class ViewHolder {
		private boolean mIsHeader;
		private TextView mTextViewTrackId;
		private TextView mTextViewTitle;
		private TextView mTextViewSubtitle;
		private ImageView mImageViewAlbumThumbnail;
		private ImageView mImageViewOverflow;
		private RelativeLayout mLayoutAll;
	}

	public MusicCollectionArtistAdapter(MusicCollectionSubLevelActivity context,
										List<MetaData> musicDataArray) {
		super(context, 4, -1);
		mContext = context;
		mMusicDataList = musicDataArray;
		setSelectionModeParams(false, false);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Display the artist's album headers and songs

		final MetaData metaData = getItem(position);
		// When getItem returns null, nothing is bound and the convertView passed in is returned
		// unchanged.
		if (metaData != null) {

			final String album = metaData.getAlbum();
			final String filepath = metaData.getFilepath();
			final boolean isFavorite = metaData.getIsFavorite();

			// Album header rows (album equals filepath) use a different layout than song rows
			if (convertView == null) {
				if (album.equals(filepath)) {
					convertView = setConvertViewForHeader(convertView, parent);
				} else {
					convertView = setConvertViewForSong(convertView, parent);
				}
			} else {
				// A recycled view is kept only when its mIsHeader flag matches the row type,
				// because the two holder kinds fill different fields and binding the wrong kind
				// would touch views that are unset.
				ViewHolder tempViewHolder = (ViewHolder) convertView.getTag();
				if (tempViewHolder.mIsHeader && ! album.equals(filepath)) {
					convertView = setConvertViewForSong(convertView, parent);
				} else if (! tempViewHolder.mIsHeader && album.equals(filepath)) {
					convertView = setConvertViewForHeader(convertView, parent);
				}
			}

			// The delete entry is appended after the options from Utils, and this one list is used
			// by the overflow popup built for this row.
			final List<String> options =
					Utils.getMusicOverflowOptions(mContext); 
			options.add(mContext.getResources().getString(
					R.string.action_delete));

			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			if (! viewHolder.mIsHeader) {
				if (mIsSelectionMode) {
					// With reverse selection off, a filepath found in mSelectedThumbnails means
					// the row is selected; with reverse selection on, a missing filepath means
					// selected. For example, with reverse on and an empty set, every song row
					// shows gray with a checkmark.
					if ((! mIsReverseSelection && mSelectedThumbnails.contains(filepath)) ||
							(mIsReverseSelection && ! mSelectedThumbnails.contains(filepath))) {
						viewHolder.mLayoutAll.setBackgroundColor(
								mContext.getResources().getColor(R.color.gray));
						viewHolder.mImageViewOverflow.
						setImageResource(R.drawable.checkmark_gray_icon);
						viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
					} else {
						// The background is cleared because a recycled view may still carry the
						// gray highlight from an earlier row.
						viewHolder.mLayoutAll.setBackground(null);
						viewHolder.mImageViewOverflow.setVisibility(View.INVISIBLE);
					}
				}
				else {
					// The overflow icon is restored because a recycled view may still show the
					// checkmark from selection mode.
					viewHolder.mLayoutAll.setBackground(null);
					viewHolder.mImageViewOverflow.setImageResource(
							R.drawable.overflow_icon_gray);
					viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
				}

				int trackId = metaData.getTrack();
				// A track number of 0 leaves the track field blank instead of showing "0".
				viewHolder.mTextViewTrackId.setText(
						(trackId == 0) ? null :
							Integer.toString(trackId));

				viewHolder.mTextViewTitle.setText(metaData.getDisplayName());
				viewHolder.mTextViewSubtitle.setText(
						Utils.buildMediaDurationString(metaData.getDuration(), true));

				// Register onclick listener
				OnClickListener onClickListener =
						new CustomOnClickLisenter(viewHolder, filepath, position, isFavorite);
				// One listener is set on all four views, so tapping anywhere on the row behaves
				// the same way.
				viewHolder.mTextViewTrackId.setOnClickListener(onClickListener);
				viewHolder.mTextViewTitle.setOnClickListener(onClickListener);
				viewHolder.mTextViewSubtitle.setOnClickListener(onClickListener);
				viewHolder.mLayoutAll.setOnClickListener(onClickListener);

				// Show popup window
				viewHolder.mImageViewOverflow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Selection mode is read from the activity at click time, which can differ
						// from the mIsSelectionMode value used when the row was bound.
						if (! mContext.isSelectionMode()) {
							// Any popup that is already showing is dismissed before
							// mPopupWindowMenu is replaced, so this adapter leaves only one menu
							// open.
							if (mPopupWindowMenu != null && mPopupWindowMenu.isShowing()) {
								mPopupWindowMenu.dismiss();
							}
							// Song rows pass their filepath with false, and header rows pass the
							// album name with true.
							mPopupWindowMenu = Utils.popupWindowMenu(mContext, options,
									new OverflowOnItemClickListener(filepath, false));

							mPopupWindowMenu.showAsDropDown(v, -5, 0);
						} else {
							// This is the negation of the test used during binding: the row is
							// currently unselected, so the tap selects it.
							if ((! mIsReverseSelection && ! mSelectedThumbnails.contains(filepath)) ||
									(mIsReverseSelection && mSelectedThumbnails.contains(filepath))) {
								viewHolder.mLayoutAll.setBackgroundColor(
										mContext.getResources().getColor(R.color.gray));
								viewHolder.mImageViewOverflow.setImageResource(
										R.drawable.checkmark_gray_icon);
								viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);

								selectedItemAction(filepath, isFavorite);
							} else {
								viewHolder.mLayoutAll.setBackground(null);
								viewHolder.mImageViewOverflow.setVisibility(View.INVISIBLE);

								deselectItemAction(filepath, isFavorite);
							}	
						}
					}
				});
			} else {

				// Load the album thumbnail
				Picasso.with(mContext).load(metaData, mIsForSpace)
				.tag("picassoTagMusicSubThumbnail")
				.resize(mThumbnailWidth, mThumbnailHeight)
				.centerCrop()
				.placeholder(R.drawable.music_icon_placeholder)
				.into(viewHolder.mImageViewAlbumThumbnail);

				// Header rows show the track value as a song count, so 12 becomes "12 " followed
				// by the songs postfix string.
				viewHolder.mTextViewTitle.setText(album);
				viewHolder.mTextViewSubtitle.setText(
						metaData.getTrack() + " " +
								mContext.getResources().getString(R.string.songs_postfix));
				// Header rows have no selection highlight, so their overflow icon is simply hidden
				// while selecting.
				if (mIsSelectionMode) {
					viewHolder.mImageViewOverflow.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);
				}

				// Show popup window
				viewHolder.mImageViewOverflow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// In selection mode, a tap on a header's overflow icon does nothing.
						if (! mContext.isSelectionMode()) {
							if (mPopupWindowMenu != null && mPopupWindowMenu.isShowing()) {
								mPopupWindowMenu.dismiss();
							}
							mPopupWindowMenu = Utils.popupWindowMenu(mContext, options,
									new OverflowOnItemClickListener(album, true));

							mPopupWindowMenu.showAsDropDown(v, -5, 0);
						}
					}
				});
			}
		}
		return convertView;
	}
	
	/**
	 * Ignores the incoming view and always inflates a fresh header layout with a new holder
	 * flagged as a header.
	 */
	private View setConvertViewForHeader (View convertView, ViewGroup parent) {
		convertView = 
				LayoutInflater.from(mContext).inflate(
						R.layout.listview_music_album_header,
						parent, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mIsHeader = true;
		viewHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.textViewAlbumTitle);
		viewHolder.mTextViewSubtitle = (TextView) convertView.findViewById(R.id.textViewAlbumSubtitle);
		viewHolder.mImageViewAlbumThumbnail = (ImageView)
				convertView.findViewById(R.id.imageViewAlbumThumbnail);
		viewHolder.mImageViewOverflow = (ImageView) convertView.findViewById(R.id.imageViewAlbumOverflow);
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	/**
	 * Ignores the incoming view and always inflates a fresh song layout with a new holder flagged
	 * as a song row, including the mLayoutAll container that the highlight code uses.
	 */
	private View setConvertViewForSong(View convertView, ViewGroup parent) {
		convertView = 
					LayoutInflater.from(mContext).inflate(
							R.layout.listview_music_album, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mIsHeader = false;
			viewHolder.mTextViewTrackId = (TextView) convertView.findViewById(R.id.textViewTrackId);
			viewHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.textViewSongName);
			viewHolder.mTextViewSubtitle = (TextView) convertView.findViewById(R.id.textViewSongDuration);
			viewHolder.mImageViewOverflow = (ImageView) convertView.findViewById(R.id.imageViewOverflow);
			viewHolder.mLayoutAll = (RelativeLayout) convertView.findViewById(R.id.layoutAll);
			convertView.setTag(viewHolder);
			return convertView;
	}

	/**
	 * Refreshes the rows, then shows a toast built from the count, a resource string and the
	 * playlist id, for example "3 " + song_added_to + " " + playlistId.
	 */
	@Override
	public void addedToPlaylist(int num, String playlistId) {
		notifyDataSetChanged();

		Toast.makeText(
				mContext,
				num + " " + mContext.getResources().getString(
						R.string.song_added_to) + " " + playlistId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Captures the row's holder, filepath, adapter position and favorite flag at bind time,
	 * because getView creates a new instance for each bind.
	 */
	private class CustomOnClickLisenter implements OnClickListener {

		private ViewHolder mViewHolder;
		private String mFilepath;
		private int mPosition;
		private boolean mIsFavorite;

		private CustomOnClickLisenter(ViewHolder viewHolder, String filepath,
									  int position, boolean isFavorite) {
			mViewHolder = viewHolder;
			mFilepath = filepath;
			mPosition = position;
			mIsFavorite = isFavorite;
		}

		@Override
		public void onClick(View v) {
			if (mContext.isSelectionMode()) {
				if ((! mIsReverseSelection && ! mSelectedThumbnails.contains(mFilepath)) ||
						(mIsReverseSelection && mSelectedThumbnails.contains(mFilepath))) {
					mViewHolder.mLayoutAll.setBackgroundColor(
							mContext.getResources().getColor(R.color.gray));
					mViewHolder.mImageViewOverflow.setImageResource(
							R.drawable.checkmark_gray_icon);
					mViewHolder.mImageViewOverflow.setVisibility(View.VISIBLE);

					selectedItemAction(mFilepath, mIsFavorite);
				} else {
					mViewHolder.mLayoutAll.setBackground(null);
					mViewHolder.mImageViewOverflow.setVisibility(View.INVISIBLE);

					deselectItemAction(mFilepath, mIsFavorite);
				}	
			} else {
				// The progress bar is shown here and hidden only in the main-handler runnable,
				// after the scan finishes.
				mContext.setProgressBarVisible(true);
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						// Copies only the song entries of the activity's list, so the player
						// receives a list without album headers.
						final List<MetaData> noHeaderDataList = new ArrayList<MetaData> ();
						List<MetaData> fullDataList = mContext.getMusicMetaDataList();
						int headerCount = 0;
						for (int i = 0; i < fullDataList.size(); i++) {
							MetaData metaData = fullDataList.get(i);
							if (! metaData.getAlbum().equals(metaData.getFilepath())) {
								noHeaderDataList.add(metaData);
							} else {

								// Count number of headers before position
								if (mPosition > i) {
									headerCount++;
								}
							}
						}

						// Modify position to match no header
						final int position = mPosition - headerCount;
						// The progress bar and the activity launch are posted back through the
						// main handler, while the scan itself runs on the handler from getHandler.
						mContext.getMainHandler().post(new Runnable() {

							@Override
							public void run() {
								mContext.setProgressBarVisible(false);
								Utils.launchMusicPlayerActivity(mContext,
										noHeaderDataList, position);
							}
						});
					}
				};

				mContext.getHandler().post(runnable);
			}
		}
	}
}
