/*
 * Turns audio rows from a content provider into MetaData arrays for counting, single lookup, full
 * listing and paged loading. Each public query picks the provider URI from isForSpace and filters
 * by storage area through getSelectionPerSelectedDirectory. The count query reads only the row
 * count; the loaders hand the cursor to cursorToMusicMetaData, which reads the PROJECTION columns,
 * fills defaults and closes the cursor. Paging appends LIMIT and OFFSET to the title sort order,
 * so it relies on the provider putting the sort string at the end of its SQL.
 */
package com.fenvotec.space.android.datastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.SpaceLog;

/**
 * Static queries for audio rows. They read the platform MediaStore, or the fenvotec provider's
 * MediaStore URI when isForSpace is true, and always use the columns in PROJECTION.
 */
public class MediaStoreMusicManager
{
	private static final String TAG = MediaStoreMusicManager.class.getSimpleName();
	public  static final String SELECTION_MUSIC_SONGS = "";
	/**
	 * Path filters on the file path column using SQL LIKE, where % matches any run of characters;
	 * each one ORs two path prefixes.
	 */
	public  static final String SELECTION_MUSIC_SONGS_EMULATED = "(_data LIKE '/storage/sdcard0%' OR _data LIKE '/storage/emulated%')";
	public  static final String SELECTION_MUSIC_SONGS_SDCARD = "(_data LIKE '/storage/%sdcard/%' OR _data LIKE '/storage/sdcard1%')";
	public  static final String SELECTION_MUSIC_SONGS_USB = "(_data LIKE '/storage/usbdisk%' OR _data LIKE '/storage/UsbDrive%')";
	/**
	 * Both end in OFFSET with no number, and callers append the offset. For example, SORT_ORDER +
	 * 150 gives "title LIMIT 100 OFFSET 150".
	 */
	public  static final String SORT_ORDER_SINGLE = "title LIMIT 1 OFFSET ";
	public  static final String SORT_ORDER = "title LIMIT " + String.valueOf(100) + " OFFSET ";
	public  static final String[] PROJECTION = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATE_MODIFIED };
	public  static final Uri QUERY_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	public  static final Uri SPACE_QUERY_URI = fenvotec.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	/**
	 * A null cursor counts as 0. Otherwise the finally block closes the cursor after the count is
	 * read.
	 */
	public static int getTotalMusicSongs(Context context, int selectedDirectory, boolean isForSpace)
	{
		// Process the request
		Uri queryUri;

		if (isForSpace)
		{
			queryUri = SPACE_QUERY_URI;
		}
		else
		{
			queryUri = QUERY_URI;
		}

		Cursor cursor = context.getContentResolver().query(queryUri, PROJECTION, getSelectionPerSelectedDirectory(selectedDirectory), null, null);
		if (cursor == null)
		{
			return 0;
		}
		try
		{
			return cursor.getCount();
		}
		finally
		{
			cursor.close();
		}
	}

	public static MetaData loadSingleMetaDataByFilepath(Context context, String filepath, boolean isForSpace)
	{
		// Process the request
		Uri queryUri;

		if (isForSpace)
		{
			queryUri = SPACE_QUERY_URI;
		}
		else
		{
			queryUri = QUERY_URI;
		}

		// Binds filepath as an argument for an exact match, so quotes or % in it are not treated
		// as SQL. Returns the first row, or null when nothing matches.
		Cursor cursor = context.getContentResolver().query(queryUri, PROJECTION, MediaStore.Files.FileColumns.DATA + " = ?", new String[] {filepath}, null);
		MetaData[] dataArray = cursorToMusicMetaData(context, cursor);

		if (dataArray.length != 0)
		{
			return dataArray[0];
		}
		else
		{
			return null;
		}
	}

	public static MetaData loadSingleMetaDataByOffset(Context context, int offset, int selectedDirectory, boolean isForSpace)
	{
		SpaceLog.d(TAG, "ready to load cursor for music in all folders with " + String.valueOf(offset) + " offset");

		// Process the request
		Uri queryUri;

		if (isForSpace)
		{
			queryUri = SPACE_QUERY_URI;
		}
		else
		{
			queryUri = QUERY_URI;
		}

		// Fetches one row in title order. Offset 5 skips five titles and returns the sixth, or
		// null past the end.
		Cursor cursor = context.getContentResolver().query(queryUri, PROJECTION, getSelectionPerSelectedDirectory(selectedDirectory), null, SORT_ORDER_SINGLE + String.valueOf(offset));
		MetaData[] dataArray = cursorToMusicMetaData(context, cursor);
		MetaData metaData = dataArray.length != 0 ? dataArray[0] : null;

		return metaData;
	}

	public static MetaData[] loadAllMetaData(Context context, int selectedDirectory, boolean isForSpace)
	{
		// Process the request
		Uri queryUri;

		if (isForSpace)
		{
			queryUri = SPACE_QUERY_URI;
		}
		else
		{
			queryUri = QUERY_URI;
		}

		Cursor cursor = context.getContentResolver().query(queryUri, PROJECTION, getSelectionPerSelectedDirectory(selectedDirectory), null, null);

		return cursorToMusicMetaData(context, cursor);
	}

	public static MetaData[] loadBatchMusicMetaDataByOffset(Context context, int offset, int selectedDirectory, boolean isForSpace)
	{
		// Process the request
		Uri queryUri;

		if (isForSpace)
		{
			queryUri = SPACE_QUERY_URI;
		}
		else
		{
			queryUri = QUERY_URI;
		}

		// Start the batch half a batch before the requested offset
		int newOffset = offset - 50;
		// Clamp at zero. For example, offset 200 loads rows 150 to 249, so the requested song is
		// at index 50 of the result. Offset 30 clamps to 0, so the requested song is at index 30.
		if (newOffset < 0)
		{
			newOffset = 0;
		}
		Cursor cursor = context.getContentResolver().query(queryUri, PROJECTION, getSelectionPerSelectedDirectory(selectedDirectory), null, SORT_ORDER + String.valueOf(newOffset));

		SpaceLog.d(TAG, "cursor loaded for music in all folders with " + String.valueOf(offset) + " offset");

		return cursorToMusicMetaData(context, cursor);
	}

	/**
	 * Fills an array sized by getCount in cursor order; a null cursor gives an empty array, never
	 * null. getColumnIndexOrThrow throws IllegalArgumentException if any PROJECTION column is
	 * missing, and the finally block still closes the cursor.
	 */
	private static MetaData[] cursorToMusicMetaData(Context context, Cursor cursor)
	{
		MetaData[] dataArray;

		if (cursor == null)
		{
			dataArray = new MetaData[0];
		}
		else
		{
			try
			{
				int filepathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
				int titleColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
				int artistColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
				int albumColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
				int trackColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
				int durationColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
				int idColumnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
				int folderIdColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
				int dateModifiedColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
				dataArray = new MetaData[cursor.getCount()];

				int counter = 0;
				String album = null;
				String artist = null;
				while (cursor.moveToNext())
				{
					album = cursor.getString(albumColumnIndex);

					// Album and artist fall back to the localized unknown string when null or
					// empty. The title is passed through unchanged and may be null.
					if (album == null || album.isEmpty())
					{
						album = context.getResources().getString(R.string.unknown);
					}

					artist = cursor.getString(artistColumnIndex);

					if (artist == null || artist.isEmpty())
					{
						artist = context.getResources().getString(R.string.unknown);
					}

					MetaData metaData = new MetaData.Builder()
							.setDisplayName(cursor.getString(titleColumnIndex))
							.setFilepath(cursor.getString(filepathColumnIndex))
							.setDateModified(cursor.getLong(dateModifiedColumnIndex))
							.setMediaType(2)
							.setArtist(artist)
							.setAlbum(album)
							.setTrack(cursor.getInt(trackColumnIndex))
							.setDuration(cursor.getLong(durationColumnIndex))
							.setSongId(cursor.getLong(idColumnIndex))
							.setAlbumId(cursor.getLong(folderIdColumnIndex))
							.build();
					dataArray[counter] = metaData;
					counter++;
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return dataArray;
	}

	/**
	 * Maps 0 to 3 to the selection constants above. Any other index leaves the selection null,
	 * which a content query treats as no filter, so every row matches.
	 */
	private static String getSelectionPerSelectedDirectory(int selectedDirectory)
	{
		String selection = null;
		switch (selectedDirectory)
		{
			case 0:
				selection = SELECTION_MUSIC_SONGS;
				break;
			case 1:
				selection = SELECTION_MUSIC_SONGS_EMULATED;
				break;
			case 2:
				selection = SELECTION_MUSIC_SONGS_SDCARD;
				break;
			case 3:
				selection = SELECTION_MUSIC_SONGS_USB;
				break;
			default:
				break;
		}

		return selection;
	}
}
