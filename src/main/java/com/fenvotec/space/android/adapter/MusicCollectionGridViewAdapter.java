/*
 * Renders a music collection as list rows or grid cells, where the inherited mCategoryId picks the
 * kind: 0 artists, 1 albums, 2 songs, 3 playlists. Artist, album and playlist names come from the
 * host fragment's array, and song MetaData comes from the activity. getItem reverses the index for
 * sorts other than A-to-Z, and getView adds letter headers through checkHasHeader. Click handling
 * either toggles the inherited selection state or forwards the tap to the fragment. For fast
 * scroll, getSections builds mSectionArray, which getPositionForSection and getSectionForPosition
 * then read, so getSections has to run before either of them.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.MusicCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication.FileSortOption;
import com.fenvotec.space.android.fragment.AddToPlaylistDialogFragment.AddedToPlaylistListener;
import com.fenvotec.space.android.fragment.MusicCollectionFragment;
import com.fenvotec.space.android.listener.MusicCollectionOverflowListener;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Picasso;
import com.fenvotec.space.android.utility.Constants;
import com.fenvotec.space.android.utility.PinyinComparator;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;
import com.fenvotec.space.android.view.SquareImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicCollectionGridViewAdapter extends AbstractSpaceListViewAdapter implements SectionIndexer, AddedToPlaylistListener {
	private static final String TAG = MusicCollectionGridViewAdapter.class.getSimpleName();
	/**
	 * Typed as the activity rather than a plain Context because this adapter calls activity
	 * methods: getMusicMetaData, isSelectionMode, disableActionTabs, enableActionTabs and
	 * refreshViewPagerAdapter.
	 */
	private MusicCollectionActivity mContext;
	/**
	 * Supplies the name arrays, metadata lookups by name, album and song counts, empty-state
	 * updates and item-click handling.
	 */
	private MusicCollectionFragment mParentFragment;
	/**
	 * Holds only the latest overflow menu; opening a new one first dismisses the previous one if
	 * it is still showing.
	 */
	private PopupWindow mPopupWindowMenu;
	/**
	 * Null until getSections runs; after that it holds the ordered section labels that both
	 * position/section lookups index into.
	 */
	private String[] mSectionArray;
	/**
	 * Set only in the constructor, so every view this adapter inflates uses the same layout and
	 * its ViewHolder always has the matching fields.
	 */
	private boolean mDisplayListView;
	private int mPaddingStart, mPaddingEnd, mPaddingTop, mPaddingBottom;
	
	/**
	 * Public constructor initializes instance of MusicCollectionGridViewAdapter 
	 * @param context the Activity context for the adapter
	 * @param parentFragment the Fragment hosting this adapter's view
	 * @param categoryId the category ID for the type of collection
	 * @param displayListView true to display items as a list, false to display them as a grid
	 */
	public MusicCollectionGridViewAdapter(MusicCollectionActivity context, MusicCollectionFragment parentFragment, int categoryId, boolean displayListView) {
		super(context, categoryId, -1);
		mContext = context;
		mParentFragment = parentFragment;
		mDisplayListView = displayListView;
		// getDimension returns pixels as a float, and the int cast truncates any fraction. Top and
		// bottom padding reuse the start dimension; only the end padding has its own value.
		mPaddingStart = (int)mContext.getResources().getDimension(R.dimen.music_item_content_padding);
		mPaddingEnd = (int)mContext.getResources().getDimension(R.dimen.music_item_content_padding_end);
		mPaddingTop = (int)mContext.getResources().getDimension(R.dimen.music_item_content_padding);
		mPaddingBottom = (int)mContext.getResources().getDimension(R.dimen.music_item_content_padding);
	}
	
	/**
	 * Override this method from the parent class to perform additional actions
	 */
	@Override
	public void notifyDataSetChanged() {
		// Observers are notified before the fragment updates its empty state, so that update sees
		// the new count.
		super.notifyDataSetChanged();
		mParentFragment.updateEmptyState();
	}
	
	/**
	 * Override this method from the parent class to return the number of items based on the specified
	 * category ID
	 * @return the number of items based on the specified category ID
	 */
	@Override
	public int getCount() {
		// Category ids other than 0–3 fall through the switch and give 0. A null source array also
		// gives 0, which turns every index-based method below into a no-op loop.
		int result = 0;
		switch(mCategoryId) {
			case 0:
			case 1:
			case 3:
				String[] artistOrAlbumOrPlaylistArray = mParentFragment.getArtistOrAlbumOrPlaylistArray();
				if (artistOrAlbumOrPlaylistArray != null) {
					result = artistOrAlbumOrPlaylistArray.length;
				}
				break;
			case 2:
				if (mContext.getMusicMetaData() != null) {
					result = mContext.getMusicMetaData().length;
				}
				break;
		}
		
		return result;
	}
	
	/**
	 * Override this method from the parent class to return the requested item based on the specified
	 * category ID
	 * @param position the index position of the requested item
	 * @return the requested item based on the specified category ID
	 */
	@Override
	public Object getItem(int position) {
		// getItem performs no bounds check, so position must be below getCount(). For a sort other
		// than A-to-Z, categories 0–2 read from the end: with 5 items, position 0 maps to index 4.
		// Playlists are never reversed, so position 0 stays the first playlist, which getView
		// marks with a star. Unknown categories return null.
		Object result = null;
		switch(mCategoryId) {
			case 0:
			case 1:
				if (FileSortOption.ALPHABET_A_TO_Z == mSortOption) {
					result = mParentFragment.getArtistOrAlbumOrPlaylistArray()[position];
				} else {
					result = mParentFragment.getArtistOrAlbumOrPlaylistArray()[getCount() - 1 - position];
				}
				break;
			case 2:
				if (FileSortOption.ALPHABET_A_TO_Z == mSortOption) {
					result = mContext.getMusicMetaData()[position];
				} else {
					result = mContext.getMusicMetaData()[getCount() - 1 - position];
				}
				break;
			case 3:
				result = mParentFragment.getArtistOrAlbumOrPlaylistArray()[position];
				break;
		}
		
		return result;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view carries its ViewHolder as its tag, so views are looked up only on first
		// inflation. Grid holders leave the container, header, third line and favorite corner
		// null, and list holders leave the selection frame null.
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		if(convertView == null) {
			if (mDisplayListView) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_music_collection_item, parent, false);
				viewHolder.mRelativeLayoutContainer = (RelativeLayout)convertView.findViewById(R.id.relativeLayoutContainer);
				viewHolder.mTextViewHeader = (TextView) convertView.findViewById(R.id.textViewMusicHeader);
				viewHolder.mImageViewThumbnail = (SquareImageView) convertView.findViewById(R.id.imageViewMusicThumbnail);
				viewHolder.mTextViewFirstLine = (TextView) convertView.findViewById(R.id.textViewMusicFirstLine);
				viewHolder.mTextViewSecondLine = (TextView) convertView.findViewById(R.id.textViewMusicSecondLine);
				viewHolder.mTextViewThirdLine = (TextView) convertView.findViewById(R.id.textViewMusicThirdLine);
				viewHolder.mImageViewOverflow = (ImageView) convertView.findViewById(R.id.imageViewOverflow);
				viewHolder.mImageViewFavoriteCorner = (ImageView)convertView.findViewById(R.id.imageViewMusicFavoriteCorner);
				convertView.setTag(viewHolder);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_music_item, parent, false);
				viewHolder.mImageViewThumbnail = (SquareImageView) convertView.findViewById(R.id.gridViewThumbnailItemButton);
				viewHolder.mImageViewSelectionFrame = (SquareImageView) convertView.findViewById(R.id.imageViewSelectionFrame);
				viewHolder.mTextViewFirstLine = (TextView) convertView.findViewById(R.id.textViewDisplayName);
				viewHolder.mTextViewSecondLine = (TextView) convertView.findViewById(R.id.textViewArtist);
				viewHolder.mImageViewOverflow = (ImageView) convertView.findViewById(R.id.imageViewOverflow);
				convertView.setTag(viewHolder);
			}
		}
		
		// metaData stays null for playlists; later uses are guarded by checks on category 3.
		MetaData metaData = null;
		String selectedIdentifierTmp = null;
		String prevInitial, titleInitial;
		switch (mCategoryId) {
			case 0: // artists
				// Artist rows are keyed by artist name, which serves both as the fragment's
				// metadata lookup key and as the selection identifier.
				selectedIdentifierTmp = (String)getItem(position);
				metaData = mParentFragment.getMetaDataByArtistOrAlbumMap(selectedIdentifierTmp);
				
				if (mDisplayListView) {
					MetaData prevMetaData;
					// The previous row's metadata is needed only to decide whether this row starts
					// a new letter group; the first row has no predecessor, so it always gets a
					// header.
					if (position != 0) {
						prevMetaData = mParentFragment.getMetaDataByArtistOrAlbumMap((String)getItem(position - 1));
					} else {
						prevMetaData = null;
					}
					
					// The initial is the first letter of the capitalized pinyin of the name's
					// first character. charAt(0) requires a non-empty artist name.
					titleInitial = PinyinComparator.toCapitalizedPinyin(metaData.getArtist().charAt(0)).substring(0, 1);
					prevInitial = (null == prevMetaData) ? null : PinyinComparator.toCapitalizedPinyin(prevMetaData.getArtist().charAt(0)).substring(0, 1);
					String initial = checkHasHeader(prevInitial, titleInitial);
					if (initial != null) {
						viewHolder.mTextViewHeader.setVisibility(View.VISIBLE);
						viewHolder.mTextViewHeader.setText(initial);
					} else {
						viewHolder.mTextViewHeader.setVisibility(View.GONE);
					}
					
					String artistString = metaData.getArtist();
					viewHolder.mTextViewFirstLine.setPadding(0, 0, 0, mPaddingBottom);
					viewHolder.mTextViewFirstLine.setGravity(Gravity.BOTTOM | Gravity.START);
					viewHolder.mTextViewFirstLine.setText(artistString);
					// Gives a second line such as "3 <albums_postfix>, 12 <songs_postfix>", built
					// from two separate fragment counts for the same artist.
					int albumCount = mParentFragment.getArtistAlbumCount(artistString);
					int songCount = mParentFragment.getArtistOrAlbumOrPlaylistSongCount(artistString);
					String countsString = albumCount + " " + mContext.getResources().getString(R.string.albums_postfix)  + ", "
							+ songCount + " " + mContext.getResources().getString(R.string.songs_postfix);
					viewHolder.mTextViewSecondLine.setText(countsString);
					viewHolder.mTextViewSecondLine.setGravity(Gravity.TOP | Gravity.START);
					viewHolder.mTextViewThirdLine.setVisibility(View.GONE);
					viewHolder.mImageViewFavoriteCorner.setVisibility(View.GONE);
				} else {
					// In the grid an artist cell shows a single vertically centered line, so the
					// second line is hidden.
					viewHolder.mTextViewFirstLine.setText(metaData.getArtist());
					viewHolder.mTextViewFirstLine.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
					viewHolder.mTextViewFirstLine.setPadding(mPaddingStart, 0, mPaddingEnd, 0);
					viewHolder.mTextViewSecondLine.setVisibility(View.GONE);
				}
				
				break;
			case 1: // albums
				// Albums follow the same keying and header logic as artists, but take the initial
				// from the album title.
				selectedIdentifierTmp = (String)getItem(position);
				metaData = mParentFragment.getMetaDataByArtistOrAlbumMap(selectedIdentifierTmp);
				String albumString = metaData.getAlbum();
				SpaceLog.d(TAG, "album id for " + albumString + " is " + metaData.getAlbumId());
				if (mDisplayListView) {
					MetaData prevMetaData;
					if (position != 0) {
						prevMetaData = mParentFragment.getMetaDataByArtistOrAlbumMap((String)getItem(position - 1));
					} else {
						prevMetaData = null;
					}
					
					titleInitial = PinyinComparator.toCapitalizedPinyin(metaData.getAlbum().charAt(0)).substring(0, 1);
					prevInitial = (null == prevMetaData) ? null : PinyinComparator.toCapitalizedPinyin(prevMetaData.getAlbum().charAt(0)).substring(0, 1);
					String initial = checkHasHeader(prevInitial, titleInitial);
					if (initial != null) {
						viewHolder.mTextViewHeader.setVisibility(View.VISIBLE);
						viewHolder.mTextViewHeader.setText(initial);
					} else {
						viewHolder.mTextViewHeader.setVisibility(View.GONE);
					}
					
					viewHolder.mTextViewFirstLine.setText(albumString);
					viewHolder.mTextViewFirstLine.setGravity(Gravity.TOP | Gravity.START);
					viewHolder.mTextViewSecondLine.setText(metaData.getArtist());
					viewHolder.mTextViewSecondLine.setGravity(Gravity.TOP | Gravity.START);
					// Only album rows show the third line, which holds the album's song count, for
					// example "8 <songs_postfix>".
					viewHolder.mTextViewThirdLine.setVisibility(View.VISIBLE);
					viewHolder.mTextViewThirdLine.setGravity(Gravity.TOP | Gravity.START);
					String countsString = mParentFragment.getArtistOrAlbumOrPlaylistSongCount(albumString) + " " + mContext.getResources().getString(R.string.songs_postfix);
					viewHolder.mTextViewThirdLine.setText(countsString);
					viewHolder.mImageViewFavoriteCorner.setVisibility(View.GONE);
				} else {
					viewHolder.mTextViewFirstLine.setText(albumString);
					viewHolder.mTextViewFirstLine.setGravity(Gravity.TOP | Gravity.START);
					viewHolder.mTextViewFirstLine.setPadding(mPaddingStart, mPaddingTop, mPaddingEnd, 0);
					// The grid album cell shows the artist under the title, so the second line is
					// made visible again.
					viewHolder.mTextViewSecondLine.setVisibility(View.VISIBLE);
					viewHolder.mTextViewSecondLine.setText(metaData.getArtist());
				}
				
				break;
			case 2: // songs
				// Song items are MetaData objects. The file path, not the display name, is the
				// selection identifier, so songs that share a title are still told apart.
				metaData = (MetaData)getItem(position);
				selectedIdentifierTmp = metaData.getFilepath();
				
				MetaData prevMetaData;
				if (position != 0) {
					prevMetaData = (MetaData)getItem(position - 1);
				} else {
					prevMetaData = null;
				}
				
				titleInitial = PinyinComparator.toCapitalizedPinyin(metaData.getDisplayName().charAt(0)).substring(0, 1);
				prevInitial = (null == prevMetaData) ? null : PinyinComparator.toCapitalizedPinyin(prevMetaData.getDisplayName().charAt(0)).substring(0, 1);
				String initial = checkHasHeader(prevInitial, titleInitial);
				if (initial != null) {
					viewHolder.mTextViewHeader.setVisibility(View.VISIBLE);
					viewHolder.mTextViewHeader.setText(initial);
				} else {
					viewHolder.mTextViewHeader.setVisibility(View.GONE);
				}
				
				viewHolder.mTextViewFirstLine.setPadding(0, 0, 0, mPaddingBottom);
				viewHolder.mTextViewFirstLine.setGravity(Gravity.BOTTOM | Gravity.START);
				viewHolder.mTextViewFirstLine.setText(metaData.getDisplayName());
				// The second line combines artist and album as "artist - album".
				String songInfo = metaData.getArtist() + " - " + metaData.getAlbum();
				viewHolder.mTextViewSecondLine.setGravity(Gravity.TOP | Gravity.START);
				viewHolder.mTextViewSecondLine.setText(songInfo);
				viewHolder.mTextViewThirdLine.setVisibility(View.GONE);
				// The favorite corner is set explicitly in both directions, so a recycled row
				// never keeps another song's marker.
				if(metaData.getIsFavorite()) {
					viewHolder.mImageViewFavoriteCorner.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImageViewFavoriteCorner.setVisibility(View.GONE);
				}
				
				break;
			case 3: // playlists
				// The playlist name is both the identifier and the first line. Playlists get no
				// letter headers and no loaded thumbnail.
				selectedIdentifierTmp = (String)getItem(position);
				String countsString = mParentFragment.getArtistOrAlbumOrPlaylistSongCount(selectedIdentifierTmp) + " " + mContext.getResources().getString(R.string.songs_postfix);
				viewHolder.mTextViewHeader.setVisibility(View.GONE);
				viewHolder.mTextViewFirstLine.setPadding(0, 0, 0, mPaddingBottom);
				viewHolder.mTextViewFirstLine.setGravity(Gravity.BOTTOM | Gravity.START);
				viewHolder.mTextViewFirstLine.setText(selectedIdentifierTmp);
				viewHolder.mTextViewSecondLine.setText(countsString);
				viewHolder.mTextViewSecondLine.setGravity(Gravity.TOP | Gravity.START);
				viewHolder.mTextViewThirdLine.setVisibility(View.GONE);
				viewHolder.mImageViewFavoriteCorner.setVisibility(View.GONE);
				// Only the first playlist shows the star icon. The others use INVISIBLE rather
				// than GONE, so the thumbnail still takes its space and the text lines up.
				if(position == 0) {
					viewHolder.mImageViewThumbnail.setVisibility(View.VISIBLE);
					viewHolder.mImageViewThumbnail.setImageResource(R.drawable.inset_star_gold);
				} else {
					viewHolder.mImageViewThumbnail.setVisibility(View.INVISIBLE);
				}
				
				break;
		}
		
		// Playlists are excluded here because their metaData is null. The placeholder shows until
		// the requested image arrives.
		if (!mDoNotUpdateThumbnails && 3 != mCategoryId) {
			Picasso.with(mContext)
			.load(metaData, mIsForSpace)
			.tag("picassoTagMusicThumbnail")
			.resize(mThumbnailWidth, mThumbnailHeight)
			.centerCrop()
			.placeholder(R.drawable.music_icon_placeholder)
			.into(viewHolder.mImageViewThumbnail);
		}
		
		// Final copies are captured by the anonymous listeners below, each of which is tied to
		// this bound position.
		final String selectedId = selectedIdentifierTmp;
		final ViewHolder holder = viewHolder;
		// Playlists have no metadata, so they pass false rather than dereferencing the null
		// metaData.
		final boolean isFavorite = (3 == mCategoryId) ? false : metaData.getIsFavorite();

		if (mDisplayListView) {
			// An item shows as selected when its id is in the set XOR reverse selection is on. In
			// reverse mode an empty set therefore highlights every row, which is how select-all
			// works here.
			if (mIsSelectionMode) {
				if ((!mIsReverseSelection && mSelectedThumbnails.contains(selectedId))
						|| (mIsReverseSelection && !mSelectedThumbnails.contains(selectedId))) {
					holder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
					holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
					holder.mImageViewOverflow.setVisibility(View.VISIBLE);
				} else {
					holder.mRelativeLayoutContainer.setBackground(null);
					holder.mImageViewOverflow.setVisibility(View.INVISIBLE);	
				}
			} else {
				holder.mRelativeLayoutContainer.setBackground(null);
				holder.mImageViewOverflow.setImageResource(R.drawable.overflow_icon_gray);
				holder.mImageViewOverflow.setVisibility(View.VISIBLE);
			}
			
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The check reads the activity's live isSelectionMode at click time, not the
					// value captured at bind. The toggle test is the inverse of the highlight
					// test, so a click flips the row's state, and the parent's select and deselect
					// actions keep the set and favorite counts in step.
					if (mContext.isSelectionMode()) {
						if ((!mIsReverseSelection && !mSelectedThumbnails.contains(selectedId))
							|| (mIsReverseSelection && mSelectedThumbnails.contains(selectedId))) {
							holder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
							holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
							holder.mImageViewOverflow.setVisibility(View.VISIBLE);
							selectedItemAction(selectedId, isFavorite);
						} else {
							holder.mRelativeLayoutContainer.setBackground(null);
							holder.mImageViewOverflow.setVisibility(View.INVISIBLE);
							deselectItemAction(selectedId, isFavorite);
						}
					} else {
						mParentFragment.onItemClick(position);
					}
				}
			};
			
			viewHolder.mImageViewThumbnail.setOnClickListener(onClickListener);
			viewHolder.mTextViewFirstLine.setOnClickListener(onClickListener);
			viewHolder.mTextViewSecondLine.setOnClickListener(onClickListener);
			viewHolder.mTextViewThirdLine.setOnClickListener(onClickListener);
			// The letter header gets no click target; passing null also clears any listener left
			// on a recycled view.
			viewHolder.mTextViewHeader.setOnClickListener(null);
			viewHolder.mRelativeLayoutContainer.setOnClickListener(onClickListener);
		} else {
			// In the grid, selection is shown by an overlay frame instead of a background, using
			// the same XOR rule.
			if (mIsSelectionMode && ((!mIsReverseSelection && mSelectedThumbnails.contains(selectedId))
					|| (mIsReverseSelection && !mSelectedThumbnails.contains(selectedId)))) {
				viewHolder.mImageViewSelectionFrame.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mImageViewSelectionFrame.setVisibility(View.GONE);
			}
			
			viewHolder.mImageViewOverflow.setVisibility(mIsSelectionMode ? View.GONE : View.VISIBLE);
			
			// Outside selection mode, the grid's scroll position is saved before the item opens,
			// so the fragment can restore it.
			OnClickListener selectModeClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mContext.isSelectionMode()) {
						holder.mImageViewSelectionFrame.setVisibility(View.VISIBLE);
						selectedItemAction(selectedId, isFavorite);
					} else {
						mParentFragment.setGridViewPosition();
						mParentFragment.onItemClick(position);
					}
				}
			};
			
			// Text lines respond to taps only in selection mode. The thumbnail always has the
			// listener, since tapping it is how a grid item opens.
			OnClickListener listener = mIsSelectionMode ? selectModeClickListener : null;
			viewHolder.mTextViewFirstLine.setOnClickListener(listener);
			viewHolder.mTextViewSecondLine.setOnClickListener(listener);
			// Grid holders never assign the third line, so it can be null here.
			if (viewHolder.mTextViewThirdLine != null) {
				viewHolder.mTextViewThirdLine.setOnClickListener(listener);
			}
			viewHolder.mImageViewThumbnail.setOnClickListener(selectModeClickListener);
			// When the frame is visible it covers the cell, so tapping it deselects the item.
			viewHolder.mImageViewSelectionFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.mImageViewSelectionFrame.setVisibility(View.GONE);
					deselectItemAction(selectedId, isFavorite);
				}
			});
		}
		
		viewHolder.mImageViewOverflow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In selection mode the overflow icon acts as a select toggle; otherwise it opens
				// the per-item menu.
				if (!mContext.isSelectionMode()) {  
					if (mPopupWindowMenu != null && mPopupWindowMenu.isShowing()) {
						mPopupWindowMenu.dismiss();
					}
					
					// The option list is rebuilt on every tap. Playlists add clear and remove
					// options, and every other category adds delete.
					List<String> options = Utils.getMusicOverflowOptions(mContext);
					if (mCategoryId == 3) {
						options.add(mContext.getResources().getString(R.string.action_clear_playlist));
						if(!"Favorites".equals(selectedId)){
							options.add(mContext.getResources().getString(R.string.action_remove_playlist));
						} else {
							// Favorites cannot be removed; the first overflow option is dropped as well
							options.remove(0);
						}
					} else {
						options.add(mContext.getString(R.string.action_delete));
					}
					
					// The grid position is saved before the menu opens, so actions that refresh
					// the data can restore the scroll.
					mParentFragment.setGridViewPosition();
					mPopupWindowMenu = Utils.popupWindowMenu(mContext, options, new MusicCollectionOverflowListener(selectedId));
					// Anchors the menu below the icon, shifted 5 pixels to the left.
					mPopupWindowMenu.showAsDropDown(v, -5, 0);
				} else {
					// Same XOR toggle rule as the row click listener.
					if ((!mIsReverseSelection && !mSelectedThumbnails.contains(selectedId))
						|| (mIsReverseSelection && mSelectedThumbnails.contains(selectedId))) {
						holder.mRelativeLayoutContainer.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
						holder.mImageViewOverflow.setImageResource(R.drawable.checkmark_gray_icon);
						selectedItemAction(selectedId, isFavorite);
					} else {
						holder.mRelativeLayoutContainer.setBackground(null);
						holder.mImageViewOverflow.setVisibility(View.INVISIBLE);
						deselectItemAction(selectedId, isFavorite);
					}
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Method to get the attached Fragment
	 * @return a reference to the attached Fragment
	 */
	public MusicCollectionFragment getParentFragment() {
		return mParentFragment;
	}
	
	/**
	 * Check if the header needs to display or not
	 * @param prevInitial the starting character of last item 
	 * @param titleInitial the starting character of current item
	 * @return the title of the header
	 */
	private String checkHasHeader(String prevInitial, String titleInitial) {
		// Returns the header text, or null for no header. The first row always gets one: "#" below
		// "A", "?" above "Z", otherwise its letter. A later row gets one only if its initial
		// differs from the previous row's. A letter A–Z always shows itself. In A-to-Z order a
		// non-letter gets "?" only where the previous initial is at or below "Z" and this one is
		// above it, so all initials past "Z" share one group. In other orders "#" appears only at
		// the step from at or above "A" to below "A".
		String initial = null;
		if (prevInitial == null) {
			if (titleInitial.compareTo("A") < 0) {
				initial = "#";
			} else if (titleInitial.compareTo("Z") > 0) {
				initial = "?";
			} else {
				initial = titleInitial;
			}
		} else {
			if (!prevInitial.equals(titleInitial)) {
				if (FileSortOption.ALPHABET_A_TO_Z == mSortOption) {
					if (titleInitial.compareTo("A") >= 0 && titleInitial.compareTo("Z") <= 0) {
						initial = titleInitial;
					} else if (prevInitial.compareTo("Z") <= 0 && titleInitial.compareTo("Z") > 0){
						initial = "?";
					}
				} else {
					if (titleInitial.compareTo("A") >= 0 && titleInitial.compareTo("Z") <= 0) {
						initial = titleInitial;
					} else if (prevInitial.compareTo("A") >= 0 && titleInitial.compareTo("A") < 0) {
						initial = "#";
					}
				}
			}
		}
		
		return initial;
	}
	
	/**
	 * Method to set the selection mode parameters so that selected items are properly highlighted
	 * @param isSelectionMode true if the view is in selection mode, else false
	 * @param isReverseSelection true if the view should reverse selections, else false
	 */
	public void setSelectionModeParams(boolean isSelectionMode, boolean isReverseSelection) {
		// Each call starts a fresh empty set, which drops any earlier selection. In reverse mode
		// every item starts out selected, so for song metadata the favorite count is preset to the
		// number of favorite items. For other categories the count keeps its old value.
		mIsSelectionMode = isSelectionMode;
		mIsReverseSelection = isReverseSelection;
		mSelectedThumbnails = new HashSet<String>();
		if (!isReverseSelection) {
			mSelectedFavoriteCount = 0;
		} else if (mCategoryId == 4 || mCategoryId == 5 || mCategoryId == 2) {
			mSelectedFavoriteCount = 0;
			int count = getCount();
			for (int i = 0; i < count; i++) {
				if(((MetaData)getItem(i)).getIsFavorite()) {
					mSelectedFavoriteCount++;
				}
			}
		}
	}
	
	/**
	 * Method to set the sort option for this adapter based on application preferences
	 * @param context the application context
	 */
	@Override
	public void setSortOption(Context context) {
		// getItem, the headers and the sections all read mSortOption, so a new stored value takes
		// effect only when views and sections are rebuilt.
		mSortOption = SharedPreferencesUtils.getSortOption(context, "musicsSortOption");
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// getPositionForSection needs getSections to have filled mSectionArray. An empty array
		// gives 0, and so does "#" in A-to-Z order or "?" in other orders, because that label is
		// then the first section.
		if (mSectionArray.length == 0) {
			return 0;
		}
		
		String initial = mSectionArray[sectionIndex];
		if ((initial.equals("#") && FileSortOption.ALPHABET_A_TO_Z == mSortOption) 
				|| (initial.equals("?") && FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
			return 0;
		}
		
		String title = null;
		// The scan is linear, with a metadata lookup per row, and returns the first row in the
		// section. Because && binds tighter than ||, the test is four alternatives. In A-to-Z
		// order "?" matches the first initial past "Z"; in Z-to-A order "#" matches the first
		// initial below "A"; any other label needs an exact match.
		for (int i = 0; i < getCount(); i++) {
			switch (mCategoryId) {
			case 0:
				title = PinyinComparator.toCapitalizedPinyin(mParentFragment.getMetaDataByArtistOrAlbumMap((String)getItem(i)).getArtist().charAt(0)).substring(0, 1);
				break;
			case 1:
				title = PinyinComparator.toCapitalizedPinyin(mParentFragment.getMetaDataByArtistOrAlbumMap((String)getItem(i)).getAlbum().charAt(0)).substring(0, 1);
				break;
			case 2:
			case 4:
			case 5:
				MetaData metaData = (MetaData)getItem(i);
				title = PinyinComparator.toCapitalizedPinyin(metaData.getDisplayName().charAt(0)).substring(0, 1);
				break;
			}
			
			if ((FileSortOption.ALPHABET_A_TO_Z == mSortOption && (initial.equals("?") && title.compareTo("Z") > 0) ||
					FileSortOption.ALPHABET_A_TO_Z == mSortOption && (!initial.equals("?") && initial.equals(title)))
					|| (FileSortOption.ALPHABET_Z_TO_A == mSortOption && (initial.equals("#") && title.compareTo("A") < 0) ||
					FileSortOption.ALPHABET_Z_TO_A == mSortOption && (!initial.equals("#") && initial.equals(title)))) {
				return i;
			}
		}
		
		// If no row matches the label, the index falls back to the top of the list.
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Maps a row to its section index. With A-to-Z order an initial below "A" goes to section
		// 0 ("#" first) and one above "Z" goes to the last section ("?"). The other order swaps
		// the two ends, and letters are found by linear search. Categories other than 0–2 leave
		// initial null.
		String initial = null;
		switch (mCategoryId) {
		case 0:
			initial = PinyinComparator.toCapitalizedPinyin(mParentFragment.getMetaDataByArtistOrAlbumMap((String)getItem(position)).getArtist().charAt(0)).substring(0, 1);
			break;
		case 1:
			initial = PinyinComparator.toCapitalizedPinyin(mParentFragment.getMetaDataByArtistOrAlbumMap((String)getItem(position)).getAlbum().charAt(0)).substring(0, 1);
			break;
		case 2:
			MetaData metaData = (MetaData)getItem(position);
			initial = PinyinComparator.toCapitalizedPinyin(metaData.getDisplayName().charAt(0)).substring(0, 1);
			break;
		}
		
		if ((initial.compareTo("A") < 0 && FileSortOption.ALPHABET_A_TO_Z == mSortOption) || 
				(initial.compareTo("Z") > 0 && FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
			return 0;
		} else if ((initial.compareTo("Z") > 0 && FileSortOption.ALPHABET_A_TO_Z == mSortOption) ||
				(initial.compareTo("A") < 0 && FileSortOption.ALPHABET_Z_TO_A == mSortOption)) {
			return mSectionArray.length - 1;
		} else {
			for (int i = 0; i < mSectionArray.length; i++) {
				if (initial.equals(mSectionArray[i])) {
					return i;
				}
			}
		
			return 0;
		}
	}

	@Override
	public Object[] getSections() {
		// Every row adds its bucket label, either "#", "?" or a letter, to a set, so duplicates
		// collapse and the array size equals the number of distinct labels.
		Set<String> sectionSet = new HashSet<String>();
		String initial = null;
		for (int i = 0; i < getCount(); i++) {
			switch (mCategoryId) {
			case 0:
				initial = PinyinComparator.toCapitalizedPinyin(mParentFragment.getMetaDataByArtistOrAlbumMap((String)getItem(i)).getArtist().charAt(0)).substring(0, 1);
				break;
			case 1:
				initial = PinyinComparator.toCapitalizedPinyin(mParentFragment.getMetaDataByArtistOrAlbumMap((String)getItem(i)).getAlbum().charAt(0)).substring(0, 1);
				break;
			case 2:
				MetaData metaData = (MetaData)getItem(i);
				initial = PinyinComparator.toCapitalizedPinyin(metaData.getDisplayName().charAt(0)).substring(0, 1);
				break;
			}
			
			if (initial.compareTo("A") < 0) {
				sectionSet.add("#");
			} else if (initial.compareTo("Z") > 0) {
				sectionSet.add("?");
			} else {
				sectionSet.add(initial);
			}
		}
		
		mSectionArray = new String[sectionSet.size()];
		int count = 0;
		// The order comes from Constants.ALPHABET. A-to-Z fills slots from the front; other sorts
		// fill from the back, so the first label found lands in the last slot and the array reads
		// in reverse.
		for (int i = 0; i < Constants.ALPHABET.length; i++) {
			if (sectionSet.contains(Constants.ALPHABET[i])) {
				if (FileSortOption.ALPHABET_A_TO_Z == mSortOption) {
					mSectionArray[count++] = Constants.ALPHABET[i];
				} else {
					mSectionArray[mSectionArray.length - 1 - count] = Constants.ALPHABET[i];
					count++;
				}
			}
		}
		
		return mSectionArray;
	}
	
	/**
	 * Method to check the selected set size and adjust action bar tabs
	 */
	@Override
	public void checkSelectedSet() {
		// Action tabs are disabled when nothing is effectively selected: in normal mode that is an
		// empty set, and in reverse mode a set that holds every item. For example, with 10 songs
		// in reverse mode and all 10 ids in the set, nothing remains selected.
		if ((mIsReverseSelection && mSelectedThumbnails.size() == getCount()) || (!mIsReverseSelection && mSelectedThumbnails.isEmpty())) {
			mContext.disableActionTabs();
		} else {
			mContext.enableActionTabs(true, false);
		}
	}
	
	/**
	 * Method to get the PopupWindow menu for this adapter
	 * @return the PopupWindow menu for this adapter
	 */
	public PopupWindow getPopupWindow() {
		return mPopupWindowMenu;
	}
	
	@Override
	public void addedToPlaylist(int num, String playlistId) {
		// The pager is refreshed first so the changed playlist counts appear, then a toast reports
		// the result, for example "3 <song_added_to> MyList".
		mContext.refreshViewPagerAdapter(false);
		Toast.makeText(mContext, num + " " + mContext.getResources().getString(R.string.song_added_to) + " " + playlistId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Internal ViewHolder class for holding view data
	 */
	private class ViewHolder {
		/**
		 * The holder is filled differently for each layout, as getView's inflation branches show;
		 * fields that a layout lacks stay null.
		 */
		RelativeLayout mRelativeLayoutContainer;
		TextView mTextViewHeader, mTextViewFirstLine, mTextViewSecondLine, mTextViewThirdLine;
		SquareImageView mImageViewThumbnail, mImageViewSelectionFrame;
		ImageView mImageViewOverflow, mImageViewFavoriteCorner;
	}
}
