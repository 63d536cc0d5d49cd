/*
 * Backs song lists grouped by artist, album or playlist, adds selection-mode bookkeeping, and
 * handles clicks in the overflow popup menu. Those clicks add songs to Favorites, open the
 * add-to-playlist dialog, share, delete or remove from a playlist. The nested listener builds the
 * list of file paths for the clicked row and, for deletions, the rows that should stay. It then
 * posts the work to the activity's background handler, which posts UI updates back through the
 * activity's main handler. onItemClick reads mMusicDataList and dismisses mPopupWindowMenu, so
 * both must be set before a menu item can be clicked.
 */
package com.fenvotec.space.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.MusicCollectionSubLevelActivity;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fragment.AddToPlaylistDialogFragment;
import com.fenvotec.space.android.fragment.FileDeleteDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Adapter for music
 * 
 *
 */
public abstract class AbstractArtistOrAlbumSongsAdapter extends AbstractSpaceListViewAdapter implements AddToPlaylistDialogFragment.AddedToPlaylistListener  {

  /**
   * Rows shown by this adapter, replaced through setMetaDataList; a null list counts as empty in
   * getCount.
   */
  protected List<MetaData> mMusicDataList;
  protected String mPlaylistId;
  protected PopupWindow mPopupWindowMenu;

  /**
   * Hides the base class's mContext of the same name; the constructor shown sets only the base
   * one, and notifyDataSetChanged calls updateEmptyState on this one, so it must be non-null by
   * then.
   */
  protected MusicCollectionSubLevelActivity mContext;

  public AbstractArtistOrAlbumSongsAdapter(AbstractSpaceActivity context, int categoryId, int selectedDirectory) {
    super(context, categoryId, selectedDirectory);
  }

  /**
   * Sets the necessary fields for enabling Selection Mode
   * @param isSelectionMode True if Selection Mode will be enabled, False otherwise
   * @param isReverseSelection True if reverse selection or Select All is clicked, False otherwise
   */
  public void setSelectionModeParams(boolean isSelectionMode, boolean isReverseSelection) {
    // Each call starts a new, empty path set, so earlier picks are discarded whenever the mode is
    // switched.
    mIsSelectionMode = isSelectionMode;
    mIsReverseSelection = isReverseSelection;
    mSelectedThumbnails = new HashSet<String>();

    // In normal mode nothing is picked yet, so the favorite count is zero; in reverse mode every
    // row starts selected, so favorites are counted over all rows, e.g. 5 rows with 2 favorites
    // give 2.
    if(!isReverseSelection) {
      mSelectedFavoriteCount = 0;
    } else {
      mSelectedFavoriteCount = 0;
      final int count = getCount();
      for (int i = 0; i < count; i++) {
        final MetaData data = getItem(i);
        final boolean isFavorite = data.getIsFavorite();
        if(isFavorite) {
          mSelectedFavoriteCount++;
        }
      }
    }
  }

  
  @Override
  public void notifyDataSetChanged() {
    // After the list refreshes, the activity updates its empty-state display from the new count.
    super.notifyDataSetChanged();
    mContext.updateEmptyState();
  }

  @Override
  protected void selectedItemAction(final String filepath, boolean isFavorite) {
    // Keeps the same set bookkeeping as the base method but only tracks the favorite count, and
    // does not update the title text or call checkSelectedSet; in reverse mode the set holds
    // excluded paths, so selecting removes from it.
    if(!mIsReverseSelection) {
      mSelectedThumbnails.add(filepath);
      if (isFavorite) {
        mSelectedFavoriteCount++;
      }
    } else {
      mSelectedThumbnails.remove(filepath);
      if(isFavorite) {
        mSelectedFavoriteCount++;
      }
    }
  }
  
  @Override
  protected void deselectItemAction(String filepath, boolean isFavorite) {
    // Mirror of selectedItemAction: in reverse mode deselecting puts the path back into the
    // excluded set.
    if(!mIsReverseSelection) {
      mSelectedThumbnails.remove(filepath);
      if (isFavorite) {
        mSelectedFavoriteCount--;
      }
    } else {
      mSelectedThumbnails.add(filepath);
      if(isFavorite) {
        mSelectedFavoriteCount--;
      }
    }
  }

  @Override
  public void checkSelectedSet() {
    // Do nothing
  }

  /**
   * The base constructor calls this hook, so it runs before any field of this class is
   * initialized.
   */
  @Override
  public void setSortOption(Context context) {
    // Do nothing
  }

  @Override
  public int getCount() {
    return mMusicDataList == null ? 0 : mMusicDataList.size();
  }

  @Override
  public MetaData getItem(int position) {
    // Returns null for a null list or a null entry; a position outside the list still throws from
    // List.get.
    return mMusicDataList != null && mMusicDataList.get(position) != null ? mMusicDataList.get(position) : null;
  }

  public PopupWindow getPopupWindow() {
    return mPopupWindowMenu;
  }

  public void setMetaDataList(List<MetaData> metaDataList) {
    // Only swaps the reference; callers must call notifyDataSetChanged for the view to show the
    // change.
    mMusicDataList = metaDataList;
  }

  /**
   * Handles a click in the overflow popup of one row; the held name is either a song's file path
   * or an album name, as chosen by isAlbum.
   */
  protected static class OverflowOnItemClickListener implements AdapterView.OnItemClickListener {

    private String mSongOrAlbumOrPlaylistName;
    private boolean mIsAlbum;
    /**
     * Written on the background handler and read in the runnable posted to the main handler.
     */
    private int mInsertedCount;
    /**
     * Album header row whose song count is lowered once a song delete is confirmed; reset on each
     * song click so a stale header is not reused.
     */
    private MetaData mAlbumHeader;

    protected OverflowOnItemClickListener(String songOrAlbumName, boolean isAlbum) {
      mSongOrAlbumOrPlaylistName = songOrAlbumName;
      mIsAlbum = isAlbum;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The view's context must be a MusicCollectionSubLevelActivity, otherwise this cast throws.
      final MusicCollectionSubLevelActivity context = (MusicCollectionSubLevelActivity) view.getContext();
      final AbstractArtistOrAlbumSongsAdapter adapter = context.getAdapter();
      
      // Fade animation
      Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
      // A 10 ms fade gives a brief touch response before the popup closes.
      fadeInAnimation.setDuration(10);
      view.startAnimation(fadeInAnimation);
      
      // Dismiss PopupWindowMenu
      adapter.getPopupWindow().dismiss();

      final List<String> filepathList = new ArrayList<String>();
      final ArrayList<MetaData> remainingMetaDataList = new ArrayList<MetaData>();
      // Categories 4 and 5 build both the delete list and the rows to keep, category 6 only uses
      // the held name as a path, and any other id leaves both lists empty.
      switch(adapter.mCategoryId) {
        case 4:
        case 5:
          if(mIsAlbum) {
            // This is Album
            for(MetaData metaData : adapter.mMusicDataList) {
              String album = metaData.getAlbum();
              String filepath = metaData.getFilepath();
              // Header rows are those whose album equals their file path; for [A header, a1, a2, B
              // header, b1], clicking album A gives paths [a1, a2] and keeps [B header, b1].
              if(!album.equals(filepath) && album.equals(mSongOrAlbumOrPlaylistName)) {
                filepathList.add(filepath);
              } else if(!album.equals(mSongOrAlbumOrPlaylistName)){
                remainingMetaDataList.add(metaData);
              }
            }
          } else {
            // This is song
            filepathList.add(mSongOrAlbumOrPlaylistName);
            String curAlbum = null;
            mAlbumHeader = null;
            // Walks backwards so that the clicked song's album is known by the time its header,
            // which comes earlier in the list, is reached; for [A header with track 2, s1, s2],
            // clicking s2 keeps [A header, s1] and remembers the header.
            for(int i = adapter.mMusicDataList.size()-1; i >= 0; i--) {
              MetaData metaData = adapter.mMusicDataList.get(i);
              String filepath = metaData.getFilepath();
              if(!filepath.equals(mSongOrAlbumOrPlaylistName)) {
                if(curAlbum != null && curAlbum.equals(filepath)) {
                  // On a header, track holds the album's song count. Three songs become 2. With
                  // one song the header is dropped, since the album would be empty. The row is
                  // only changed once Delete is confirmed.
                  if(metaData.getTrack() - 1 > 0) {
                    mAlbumHeader = metaData;
                  } else {
                    // Track can't be decremented.
                    continue;
                  }
                }
                // Inserting at index 0 while walking backwards keeps the rows in their original
                // order.
                remainingMetaDataList.add(0, metaData);
              } else {
                curAlbum = metaData.getAlbum();
              }
            }
          }
          break;
        case 6:
          filepathList.add(mSongOrAlbumOrPlaylistName);
          break;
      }

      // Item clicked
      if(adapter.mCategoryId == 6) {
        switch(position) {
          case 0:
            if(adapter.mPlaylistId != null && adapter.mPlaylistId.equals("Favorites")) {
              AddToPlaylistDialogFragment.showAddToPlaylistDialog(context, filepathList, adapter);
            } else {
              addToFavorites(context, filepathList);
            }
            break;
          case 1:
            if(adapter.mPlaylistId != null && adapter.mPlaylistId.equals("Favorites")) {
              share(context, adapter, filepathList);
            } else {
              AddToPlaylistDialogFragment.showAddToPlaylistDialog(context, filepathList, adapter);
            }
            break;
          case 2:
            if(adapter.mPlaylistId != null && adapter.mPlaylistId.equals("Favorites")) {
              removeFromPlaylist(context, filepathList);
            } else {
              share(context, adapter, filepathList);
            }
            break;
          case 3:
            if(adapter.mPlaylistId != null && adapter.mPlaylistId.equals("Favorites")) {
              // Nothing to do for the Favorites playlist
            } else {
              removeFromPlaylist(context, filepathList);
            }
            break;
        }
      } else {
        // Other categories use add-to-favorites, add-to-playlist, share and delete; delete
        // receives the rows to keep built above.
        switch(position) {
          case 0:
            addToFavorites(context, filepathList);
            break;
          case 1:
            AddToPlaylistDialogFragment.showAddToPlaylistDialog(context, filepathList, adapter);
            break;
          case 2:
            share(context, adapter, filepathList);
            break;
          case 3:
            delete(context, adapter, filepathList, remainingMetaDataList);
            break;
        }
      }
    }

    /**
     * Inserts each path into the Favorites playlist on the background handler, then reports how
     * many inserts succeeded through addedToPlaylist on the main thread.
     */
    private void addToFavorites(final MusicCollectionSubLevelActivity context, final List<String> filepathList) {
      context.setProgressBarVisible(true);
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          final SpacePlaylistOpenHelper dbHelper = SpacePlaylistOpenHelper.getInstance(context);
          final String deviceId = Device.getInstance().getDeviceId();
          // Reset on each run because the field lives on the listener and survives between clicks.
          mInsertedCount = 0;
          for(String filepath : filepathList) {
            boolean isInserted = dbHelper.insertFilepathToPlaylist(deviceId, "Favorites", filepath);
            if(isInserted) {
              mInsertedCount++;
            }
          }

          context.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
              context.setProgressBarVisible(false);
              context.addedToPlaylist(mInsertedCount, "Favorites");
            }
          });
        }
      };
      context.getHandler().post(runnable);

    }

    private void share(final MusicCollectionSubLevelActivity context, final AbstractArtistOrAlbumSongsAdapter adapter, final List<String> filepathList) {
      // Space files and local files take different share paths.
      if(adapter.mIsForSpace) {
        adapter.sharingSpace(context, filepathList);
      } else {
        adapter.sharingLocally(context, filepathList);
      }
    }

    private void delete(final MusicCollectionSubLevelActivity context, final AbstractArtistOrAlbumSongsAdapter adapter, final List<String> filepathList, 
        final ArrayList<MetaData> remainingMetaDataList) {
      // Captured now so that a later click, which resets mAlbumHeader, cannot change what this
      // pending dialog updates.
      final MetaData albumHeader = mAlbumHeader;
      FileDeleteDialogFragment deleteDialogFragment = new FileDeleteDialogFragment();
      deleteDialogFragment.setActivityParams(new FileDeleteDialogFragment.DeleteConfirmedListener() {

        @Override
        public void actionConfirmed(boolean isConfirmed) {
          // Nothing changes unless the user confirms; a cancelled dialog leaves the list and the
          // header count as they were.
          if(isConfirmed) {
            context.setProgressBarVisible(true);
            Runnable runnable = new Runnable() {
              @Override
              public void run() {
                for(String filepath : filepathList) {
                  context.getMusicService().removeMetaDataFromList(filepath);
                }

                // The files are removed from the music service's list first, then deleted from
                // storage, all on the background handler.
                Utils.deleteFiles(context, adapter.mIsForSpace, adapter.mDeviceId, filepathList);
                context.getMainHandler().post(new Runnable() {
                  @Override
                  public void run() {
                    context.setProgressBarVisible(false);
                    if(albumHeader != null) {
                      // The header's song count is lowered only after the files are gone, matching
                      // the row kept when the lists were built.
                      albumHeader.setTrack(albumHeader.getTrack() - 1);
                    }
                    adapter.setMetaDataList(remainingMetaDataList);
                    adapter.notifyDataSetChanged();
                    context.updateThirdLine(remainingMetaDataList);
                    // When no rows remain, the screen has nothing to show and the activity is
                    // finished.
                    if(remainingMetaDataList.size() == 0) {
                      context.finish();
                    }
                  }
                });
              }
            };
            context.getHandler().post(runnable);
          }
        }

      });
      deleteDialogFragment.show(context.getFragmentManager(), "Dialog");
    }

    /**
     * For each path, removes it from the music service, deletes its row from the current playlist
     * in the database and drops the matching entry from the activity's metadata list, then
     * refreshes the adapter and second line on the main thread.
     */
    private void removeFromPlaylist(final MusicCollectionSubLevelActivity context, final List<String> filepathList) {
      context.setProgressBarVisible(true);
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          final SpacePlaylistOpenHelper dbHelper = SpacePlaylistOpenHelper.getInstance(context);
          // Uses getSpaceDeviceId from the activity, not the Device instance used by addToFavorites.
          final String deviceId = context.getSpaceDeviceId();

          for(String filepath: filepathList) {
            context.getMusicService().removeMetaDataFromList(filepath);
            dbHelper.deleteFromPlaylist(deviceId, context.getPlaylistId(), filepath);
            MetaData musicData = null;
            // Linear search for the first entry with this path; only that entry is removed.
            for(MetaData metaData : context.getMusicMetaDataList()) {
              if(metaData.getFilepath().equals(filepath)) {
                musicData = metaData;
                break;
              }
            }
            context.getMusicMetaDataList().remove(musicData);
          }

          context.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
              context.setProgressBarVisible(false);
              context.getAdapter().notifyDataSetChanged();
              context.updateSecondLine(context.getMusicMetaDataList());
            }
          });
        }
      };
      context.getHandler().post(runnable);
    }
  }

  /**
   * Wraps each path in a File on the background handler, then hides the progress bar and shares
   * the files on the main thread.
   */
  public void sharingSpace(final MusicCollectionSubLevelActivity context, final List<String> filepathList) {
    final ArrayList<File> files = new ArrayList<File>();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        for (String filepath : filepathList) {
          File file = new File(filepath, true);
          files.add(file);
        }

        context.getMainHandler().post(new Runnable() {
          @Override
          public void run() {
            context.setProgressBarVisibility(false);
            FileHelper.shareFiles(context, files, null);
          }
        });
      }
    };
    context.getHandler().post(runnable);
  }

  public void sharingLocally(final MusicCollectionSubLevelActivity context, final List<String> filepathList) {
    final ArrayList<Uri> files = new ArrayList<Uri>();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        for (String filepath : filepathList) {
          java.io.File file = new java.io.File(filepath);
          Uri uri = Uri.fromFile(file);
          files.add(uri);
        }
        context.getMainHandler().post(new Runnable() {
          @Override
          public void run() {
            context.setProgressBarVisibility(false);
            Utils.shareLocalFiles(context, "audio/*", files);
          }
        });
      }
    };
    context.getHandler().post(runnable);
  }
}
