/*
 * Static helpers shared by the app's screens: screen and text measurement, popup overflow menus,
 * duration and size formatting, cache and temp directories, hex conversion, loopback stream URLs,
 * file-type icons and MIME types, favourite, playlist and delete bookkeeping, media launching and
 * thumbnail loading. No mutable state is kept; each method works from its arguments, the Context
 * and the singleton database helpers obtained through getInstance. Many methods take an isForSpace
 * flag that picks between SpaceFile or the project's own media classes and java.io.File or the
 * android.media classes. Folder-aware methods recurse through listFiles, so a folder path acts on
 * every file below it. The favourite helpers keep media type 2 files in the "Favorites" playlist
 * table and all other files in the favourites table.
 */
package com.fenvotec.space.android.utility;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.media.MediaFile;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.AllFilesCollectionActivity;
import com.fenvotec.space.android.MusicPlaybackActivity;
import com.fenvotec.space.android.PhotoDisplayActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.activity.AlertActivity;
import com.fenvotec.space.android.activity.ExoPlayerActivity;
import com.fenvotec.space.android.activity.HTMLViewerActivity;
import com.fenvotec.space.android.adapter.OverflowOptionsAdapter;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.MediaStoreMusicManager;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistNameOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.datastore.SpaceRecentOpenHelper;
import com.fenvotec.space.android.datastore.SpaceSyncFileOpenHelper;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.picasso.Callback;
import com.fenvotec.space.android.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import fenvotec.media.ExifInterface;
import fenvotec.media.MediaMetadataRetriever;

public class Utils {
	/**
	 * Used as the log tag when printBytesInHex or printCharsInHex get an empty tag, and for the
	 * EXIF read errors at the end of the class.
	 */
	public static final String TAG = Utils.class.getSimpleName();
	
	/**
	 * Scales by the physical xdpi or ydpi over DENSITY_DEFAULT (160), not by the density bucket,
	 * so the result follows the screen's real dots per inch on one axis. For example, 80 dp with
	 * xdpi 320 gives 80 * 2 = 160 px. Callers ask for a width with forX true and a height with
	 * forX false.
	 */
	public static int dpToPx(Context context, int dp, boolean forX) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return forX ? Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
				: Math.round(dp * (metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Measures the text with the Paint of a throwaway TextView set to the default title size, then
	 * adds eight extra_margin widths as padding, so the result is a popup width with room around
	 * the longest label.
	 */
	public static int stringToPx(Context context, String text) {
		TextView textView = new TextView(context);
		// COMPLEX_UNIT_PX is used because getDimensionPixelSize has already converted the
		// dimension to pixels; any other unit would scale it a second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.default_title_text_size));
		Paint textPaint = textView.getPaint();

		// The cast truncates the fractional text width before the padding is added, so a width
		// measured as 120.7 px counts as 120.
		return (int) textPaint.measureText(text) + (8 * context.getResources().getDimensionPixelSize(R.dimen.extra_margin));
	}

	/**
	 * Sizes the popup from the option with the most characters, not from the widest rendering. On
	 * ties the first such option wins, because only a strictly longer string replaces it. For an
	 * empty list longestText stays "" and the width is only the eight-margin padding.
	 */
	public static PopupWindow popupWindowMenu(Context context, List<String> popupOptions, AdapterView.OnItemClickListener listener) {
		int width = 0;
		String longestText = "";
		for (String option : popupOptions) {
			if (option.length() > longestText.length()) {
				longestText = option;
			}
		}
		width = Utils.stringToPx(context, longestText);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vContent = layoutInflater.inflate(R.layout.popupwindow_listview_options, null);

		ListView listViewOptions = (ListView) vContent.findViewById(R.id.listView);
		listViewOptions.setAdapter(new OverflowOptionsAdapter(context, popupOptions));
		// The listener gets the row position in popupOptions order, so callers must build the
		// option list in the order their click handling expects.
		listViewOptions.setOnItemClickListener(listener);

		final PopupWindow popup = new PopupWindow(context);
		popup.setContentView(vContent);
		// A focusable PopupWindow takes key input while it is shown.
		popup.setFocusable(true);
		popup.setWidth(width);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), ""));

		return popup;
	}

	/**
	 * Same popup as the overload above, with a width supplied by the caller instead of one
	 * measured from the longest option.
	 */
	public static PopupWindow popupWindowMenu(Context context, List<String> popupOptions, AdapterView.OnItemClickListener listener, int width) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vContent = layoutInflater.inflate(R.layout.popupwindow_listview_options, null);

		ListView listViewOptions = (ListView) vContent.findViewById(R.id.listView);
		listViewOptions.setAdapter(new OverflowOptionsAdapter(context, popupOptions));
		listViewOptions.setOnItemClickListener(listener);

		final PopupWindow popup = new PopupWindow(context);
		popup.setContentView(vContent);
		popup.setFocusable(true);
		popup.setWidth(width);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), ""));

		return popup;
	}

	/**
	 * Returns a new ArrayList each call, so the two-argument overload can append to it without
	 * touching another caller's list.
	 */
	public static List<String> getMusicOverflowOptions(Context context) {
		List<String> optionList = new ArrayList<String>();
		optionList.add(context.getString(R.string.add_to_favorites));
		optionList.add(context.getString(R.string.add_to_playlist));
		optionList.add(context.getString(R.string.action_share));
		return optionList;
	}

	/**
	 * Position 1 holds either the favor or the unfavor label, chosen by useFavorAction; rename,
	 * share and delete stay at positions 0, 2 and 3.
	 */
	public static List<String> getDocumentOverflowOptions(Context context, boolean useFavorAction) {
		List<String> optionList = new ArrayList<String>();
		optionList.add(context.getString(R.string.action_rename));
		optionList.add(useFavorAction ? context.getString(R.string.action_favor) : context.getString(R.string.action_unfavor));
		optionList.add(context.getString(R.string.action_share));
		optionList.add(context.getString(R.string.action_delete));
		return optionList;
	}

	public static List<String> getFavoriteOverflowOptions(Context context) {
		List<String> optionList = new ArrayList<String>();
		optionList.add(context.getString(R.string.action_unfavor));
		optionList.add(context.getString(R.string.action_share));
		optionList.add(context.getString(R.string.action_delete));
		return optionList;
	}

	/**
	 * Appends additionalOption as a fourth entry after the three standard music options.
	 */
	public static List<String> getMusicOverflowOptions(Context context, String additionalOption) {
		List<String> optionList = getMusicOverflowOptions(context);
		optionList.add(additionalOption);
		return optionList;
	}

	/**
	 * Finds the MediaStore Files row whose DATA column equals fullname and returns a content URI
	 * with its id. When no row matches it inserts one with only DATA set and returns the URI that
	 * insert gives. Any Throwable, or a matching row whose stored path differs, gives null. A null
	 * ContentResolver also gives null. A null cursor leaves the generic external Files collection
	 * URI set before the query as the result.
	 */
	private static Uri getFileUri(Context context, String fullname) {
		Uri fileUri = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver == null)
				return fileUri;

			fileUri = MediaStore.Files.getContentUri("external");

			String[] project = { MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA };
			String selection = MediaStore.MediaColumns.DATA + " = ?";
			String[] selectionArgs = { fullname };
			// Sorting by _ID means that when several rows share the path, moveToFirst lands on the
			// lowest id.
			String sortOrder = MediaStore.Files.FileColumns._ID;
			Cursor cursor = contentResolver.query(fileUri, project, selection, selectionArgs, sortOrder);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) { // file exists
						cursor.moveToFirst();
						int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
						String strData = cursor.getString(dataCol);
						// A second, exact and case-sensitive check of the stored path against the
						// argument; a mismatch returns null at once, and the finally block still
						// closes the cursor.
						if (!strData.equals(fullname))
							return null;

						int idCol = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
						long fileId = cursor.getLong(idCol);
						fileUri = MediaStore.Files.getContentUri("external", fileId);
					} else { // file does not exist, insert it
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, fullname);
						fileUri = MediaStore.Files.getContentUri("external");

						fileUri = contentResolver.insert(fileUri, values);
					}
				} catch (Throwable t) {
					fileUri = null;
					return fileUri;
				} finally {
					// The cursor is closed on every exit from the inner try, including the early
					// returns.
					cursor.close();
				}
			}
		} catch (Throwable t) {
			fileUri = null;
		}

		return fileUri;
	}

	/**
	 * Splits milliseconds by integer division; any part of a second is dropped. For 3,725,000 ms:
	 * 3725 s gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 5 seconds, so "1:02:05". With
	 * noHoursIfZero set, 125,000 ms gives "02:05"; with it clear the same value gives "0:02:05".
	 * Hours are never padded.
	 */
	public static String buildMediaDurationString(long duration, boolean noHoursIfZero) {
		long totalSecs = duration / 1000;
		long hours = totalSecs / 3600;
		long minutes = (totalSecs - hours * 3600) / 60;
		long seconds = totalSecs - (hours * 3600 + minutes * 60);

		StringBuilder stringBuilder = new StringBuilder();

		if (!noHoursIfZero || 0 != hours)
			stringBuilder.append(String.valueOf(hours) + ":");
		stringBuilder.append(padNumToString(minutes) + ":");
		stringBuilder.append(padNumToString(seconds));
		return stringBuilder.toString();
	}

	/**
	 * Values 0 to 9 get one leading zero and others are unchanged, so 5 gives "05" and 42 gives
	 * "42".
	 */
	public static String padNumToString(long num) {
		return (num < 10) ? "0" + String.valueOf(num) : String.valueOf(num);
	}

	/**
	 * Returns the short date format that follows the device's locale and date settings.
	 */
	public static DateFormat getDateFormat(Context context) {
		return android.text.format.DateFormat.getDateFormat(context);
	}

	/**
	 * Uses the external cache when storage is mounted or cannot be removed, and the internal cache
	 * when getExternalCacheDir returns null or external storage is removable and not mounted.
	 * uniqueName is appended as a subfolder, so "thumbs" gives <cache>/thumbs. The folder is not
	 * created here.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable()) {
			File externalCacheDir = getExternalCacheDir(context);
			cachePath = externalCacheDir != null ? externalCacheDir.getPath() : context.getCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}

		cachePath += File.separator + uniqueName;
		return new File(cachePath);
	}

	/**
	 * Below Gingerbread the platform cannot report this, so storage is treated as removable, and
	 * getDiskCacheDir then depends only on the mounted state.
	 */
	public static boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	public static File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		// Gives a path under the external storage root with the same layout the platform uses for
		// an app's cache.
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	/**
	 * Returns the app's external files folder. On older levels the path is built by hand with the
	 * same layout as getExternalCacheDir, but ending in /files/.
	 */
	public static File getExternalFileDir(Context context) {
		File file;
		if (hasExternalCacheDir()) {
			file = context.getExternalFilesDir(null);
		} else {
			final String cacheDir = "/Android/data/" + context.getPackageName() + "/files/";
			file = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		}
		return file;
	}

	/**
	 * Makes sure the external files folder exists, then creates a subfolder named by the current
	 * time in milliseconds and returns it. Each call gets a new folder unless two calls fall in
	 * the same millisecond, in which case both get the same existing folder.
	 */
	public static com.fenvotec.space.android.fs.File getTempFileDir(Context ctx) {

		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getExternalFileDir(ctx).getAbsolutePath());
		com.fenvotec.space.android.fs.File dst = new com.fenvotec.space.android.fs.File(sb.toString(), false);
		if (!dst.exists())
			dst.mkdir();

		// The timestamp folder goes inside the folder checked above, which must already exist for
		// its mkdir to work.
		sb.append("/");
		sb.append(System.currentTimeMillis());
		dst = new com.fenvotec.space.android.fs.File(sb.toString(), false);
		if (!dst.exists())
			dst.mkdir();

		return dst;
	}

	/**
	 * Formats whole seconds from an int millisecond count, omitting the hour field when it is
	 * zero. For 3,725,000 ms that is 1 h, 2 min, 5 s, giving "1:02:05"; for 125,000 ms it is
	 * "02:05". Minutes wrap at 60 because hours carry the rest.
	 */
	public static String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		StringBuilder formatBuilder = new StringBuilder();
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

		try {
			// Digits are formatted for the device's default locale.
			return hours > 0 ? formatter.format(
					"%d:%02d:%02d",
					hours, minutes, seconds).toString() : formatter.format(
					"%02d:%02d",
					minutes, seconds).toString();
		} finally {
			// The return value is built before the finally block runs, so closing the Formatter
			// does not affect the returned string.
			formatter.close();
		}
	}

	/**
	 * Both getExternalCacheDir and getExternalFileDir use this API-level check to decide between
	 * the platform call and a hand-built path.
	 */
	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Returns "" for a null array or when start plus lentoprint runs past the end, and logs
	 * nothing in that case. Each byte is masked with 0xff and written as hex without zero padding,
	 * so 0x0A becomes "A". With an empty tag the digits run together, so {0x01, 0xAB} gives "1AB";
	 * with a tag each byte is followed by a space, giving "1 AB ". The log uses Locale.US upper
	 * case; the return uses the default locale.
	 */
	public static String printBytesInHex(String tag, byte[] src, int start, int lentoprint) {
		if (src == null)
			return "";

		int srclen = src.length;
		if (lentoprint > srclen || (lentoprint + start) > srclen)
			return "";

		String log_tag;
		if (TextUtils.isEmpty(tag))
			log_tag = TAG;
		else
			log_tag = tag;
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + lentoprint; ++i) {
			sb.append(Integer.toHexString(src[i] & 0xff));
			if (!TextUtils.isEmpty(tag))
				sb.append(" ");
		}
		SpaceLog.d(log_tag, sb.toString().toUpperCase(Locale.US));
		return sb.toString().toUpperCase();
	}

	/**
	 * Logs from index 0 for lentoprint bytes.
	 */
	public static String printBytesInHex(String tag, byte[] src, int lentoprint) {
		return printBytesInHex(tag, src, 0, lentoprint);
	}

	/**
	 * Passes a null tag, so it logs under TAG and the bytes are written with no separators.
	 */
	public static String printBytesInHex(byte[] src) {
		return printBytesInHex(null, src, 0, src.length);
	}

	/**
	 * Like printBytesInHex, but each char is always followed by a space, and only the low eight
	 * bits of each char are shown, so 0x4E2D prints as "2d". The log line is upper case while the
	 * returned string keeps toHexString's lower case.
	 */
	public static String printCharsInHex(String tag, char[] src, int start, int lentoprint) {
		if (src == null)
			return "";

		int srclen = src.length;
		if (lentoprint > srclen || (lentoprint + start) > srclen)
			return "";

		String log_tag;
		if (TextUtils.isEmpty(tag))
			log_tag = TAG;
		else
			log_tag = tag;
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + lentoprint; ++i) {
			sb.append(Integer.toHexString(src[i] & 0xff));
			sb.append(" ");
		}
		SpaceLog.d(log_tag, sb.toString().toUpperCase(Locale.US));
		return sb.toString();
	}

	/**
	 * Logs from index 0 for lentoprint chars.
	 */
	public static String printCharsInHex(String tag, char[] src, int lentoprint) {
		return printCharsInHex(tag, src, 0, lentoprint);
	}

	/**
	 * Returns the "Space" folder at the external storage root with a trailing slash; the folder is
	 * not created here.
	 */
	public static String getOTAFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Space/";
	}

	/**
	 * A null file gives "0 Byte" and a folder gives "", so folders show no size; a file goes
	 * through the long overload.
	 */
	public static String getFileSizeString(Context context, com.fenvotec.space.android.fs.File file) {
		if (file == null) {
			return "0 Byte";
		}

		if (file.isDirectory())
			return "";

		long size = file.length();
		return getFileSizeString(context, size);
	}

	public static String getFileSizeString(Context context, long size) {
		// Zero and negative sizes give the fixed text "0 Byte"; positive sizes use the platform's
		// localized formatter.
		return (size > 0) ? android.text.format.Formatter.formatFileSize(context, size) : "0 Byte";
	}
	
	/**
	 * Builds a ComponentName for SpaceApplication only to read this app's package name, then
	 * returns that package's versionName. The result is null when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String result = null;
	    try {
	        ComponentName comp = new ComponentName(context, SpaceApplication.class);
	        PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        result = pinfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    
	    return result;
	}
	
	/**
	 * Encodes the whole string with URLEncoder before parsing, so ":" and "/" are also escaped and
	 * a space becomes "+": "a b/c" becomes "a+b%2Fc". The result is null only if UTF-8 is
	 * unsupported.
	 */
	public static Uri getHttpUri(String httpUri) {
		Uri uri = null;
		try {
			httpUri = URLEncoder.encode(httpUri, "utf-8");
			uri = Uri.parse(httpUri);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return uri;
	}
	
	public static String buildStreamUrl(String streamUrl) {
		if (!TextUtils.isEmpty(streamUrl)) {
			StringBuilder sb = new StringBuilder();
			sb.append("http://127.0.0.1:").append(8080);
			if (!streamUrl.startsWith(sb.toString())) {
				if (!streamUrl.startsWith("/")) {
					sb.append("/");
				}
				sb.append(streamUrl);
				streamUrl = sb.toString();
			}
		}
		
		return streamUrl;
	}
	
	public static String encodeUrl(String url) {
		if (!TextUtils.isEmpty(url) && VersionHelper.getVersionSdkIntCompat() >= Build.VERSION_CODES.LOLLIPOP) {
			StringBuilder sb = new StringBuilder();
			sb.append("http://127.0.0.1:").append(8080);
			String head = sb.toString();
			
			if (url.startsWith(head)) {
				// The path keeps its leading "/", so split yields an empty first element, which
				// the emptiness check skips.
				String path = url.substring(head.length());
				if (!TextUtils.isEmpty(path)) {
					// Segments are appended to the same builder that already holds the base, so
					// the result starts with the loopback prefix.
					String[] strs = path.split("/");
					for (String str : strs) {
						if (!TextUtils.isEmpty(str)) {
							sb.append("/");
							try {
								sb.append(URLEncoder.encode(str, "utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					url = sb.toString();
				}
			}
		}
		
		return url;
	}
	
	/**
	 * Removes the loopback prefix that buildStreamUrl adds, leaving the path with its leading "/";
	 * the path is not decoded.
	 */
	public static String removeHttpHeader(String fullUrl) {
		if (!TextUtils.isEmpty(fullUrl) && fullUrl.startsWith("http://127.0.0.1:8080")) {
			fullUrl = fullUrl.substring("http://127.0.0.1:8080".length());
		}
		
		return fullUrl;
	}

	/**
	 * Picks the unit as floor(log base 1024 of size). For 1,536 bytes, log10(1536) / log10(1024)
	 * is about 1.06, so 1, giving 1536 / 1024 = "1.5 KB"; 1,048,576 gives "1 MB". Zero and
	 * negative sizes give "0" with no unit.
	 */
	public static String readableFileSize(long size) {
		if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    // The pattern keeps at most one decimal and groups thousands, using the default locale's
	    // symbols.
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Caches each drawable under its resource id as a string key and decodes it only when the key
	 * is missing, so repeat calls cost only the lookup. The target size comes from dpToPx on both
	 * axes.
	 */
	public static void loadIconToCache(Context context, DiskLruImageCache bitmapCache, int drawableId, int dpValue) {
		if (!bitmapCache.containsKey(String.valueOf(drawableId))) {
			int width = Utils.dpToPx(context, dpValue, true);
			int height = Utils.dpToPx(context, dpValue, false);
			Bitmap bitmapStore = ImageUtils.decodeSampledBitmapFromResource(context.getResources(), drawableId, width, height);
			bitmapCache.putBitmap(String.valueOf(drawableId), bitmapStore);
		}
	}
	
	/**
	 * Chooses an icon by MIME type first (video, audio or application/ogg, image), then by
	 * extension for pdf, Office, txt and zip files, and otherwise uses the unknown icon. Extension
	 * checks ignore case. Each choice has a favourite and a plain variant picked by isFavorite.
	 */
	public static int getImageResourceIdByFileType(String filepath, boolean isFavorite) {
		// This default only survives when no MIME type or extension is found and isFavorite is
		// true; every other path assigns a value below.
		int resourceId = R.drawable.unknown_file_favorite_icon;
		String extensionName = FileHelper.getExtension(filepath);
		String mimetype = MediaFile.getMimeTypeForFile(filepath.toLowerCase());
		
		// Both must be present: a file whose MIME type cannot be found gets the unknown icon even
		// when its extension is pdf or docx.
		if (!TextUtils.isEmpty(extensionName) && !TextUtils.isEmpty(mimetype)) {
			if (mimetype.toLowerCase().startsWith("video")) {
				resourceId = isFavorite ? R.drawable.video_icon_favorite_doc_collection : R.drawable.video_icon_doc_collection;
			} else if (mimetype.toLowerCase().startsWith("audio") || mimetype.toLowerCase().equals("application/ogg")) {
				resourceId = isFavorite ? R.drawable.audio_icon_favorite_doc_collection : R.drawable.audio_icon_doc_collection;
			} else if (mimetype.toLowerCase().startsWith("image")) {
				resourceId = isFavorite ? R.drawable.photo_icon_favorite_doc_collection : R.drawable.photo_icon_doc_collection;
			} else if (extensionName.equalsIgnoreCase("pdf")) {
				if (isFavorite) {
					resourceId = R.drawable.pdf_file_favorite_icon;
				} else {
					resourceId = R.drawable.pdf_file_icon;
				}
			} else if (extensionName.equalsIgnoreCase("xlsx")) {
				if (isFavorite) {
					resourceId = R.drawable.xlsx_file_favorite_icon;
				} else {
					resourceId = R.drawable.xlsx_file_icon;
				}
			} else if (extensionName.equalsIgnoreCase("xls")) {
				if (isFavorite) {
					resourceId = R.drawable.xls_file_favorite_icon;
				} else {
					resourceId = R.drawable.xls_file_icon;
				}
			} else if (extensionName.equalsIgnoreCase("ppt")) {
				if (isFavorite) {
					resourceId = R.drawable.ppt_file_favorite_icon;
				} else {
					resourceId = R.drawable.ppt_file_icon;
				}
			} else if (extensionName.equalsIgnoreCase("pptx")) {
				if (isFavorite) {
					resourceId = R.drawable.pptx_file_favorite_icon;
				} else {
					resourceId = R.drawable.pptx_file_icon;
				}
			} else if (extensionName.equalsIgnoreCase("doc")) {
				if (isFavorite) {
					resourceId = R.drawable.doc_file_favorite_icon;
				} else {
					resourceId = R.drawable.doc_file_icon;
				}
			} else if (extensionName.equalsIgnoreCase("docx")) {
				if (isFavorite) {
					resourceId = R.drawable.docx_file_favorite_icon;
				} else {
					resourceId = R.drawable.docx_file_icon;
				}
			} else if (extensionName.equalsIgnoreCase("txt")) {
				if (isFavorite) {
					resourceId = R.drawable.txt_file_favorite_icon;
				} else {
					resourceId = R.drawable.txt_file_icon;
				}
			} else if (extensionName.equalsIgnoreCase("zip")) {
				if (isFavorite) {
					resourceId = R.drawable.zip_file_favorite_icon;
				} else {
					resourceId = R.drawable.zip_file_icon;
				}
			} else if (isFavorite) {
				resourceId = R.drawable.unknown_file_favorite_icon;
			} else {
				resourceId = R.drawable.unknown_file_icon;
			}
		} else {
			if (!isFavorite)
				resourceId = R.drawable.unknown_file_icon;
		}
		return resourceId;
	}

	/**
	 * True when the file's extension, compared without case, is listed in
	 * Constants.DOCUMENT_EXTENSIONS; a path with no extension gives false.
	 */
	public static boolean checkDocTypeSupported(String filepath) {
		boolean docSupported = false;
		String ext = FileHelper.getExtension(filepath);
		if (!TextUtils.isEmpty(ext)) {
			for (String supportedType : Constants.DOCUMENT_EXTENSIONS) {
				if (supportedType.equalsIgnoreCase(ext)) {
					docSupported = true;
					break;
				}
			}
		}
		
		return docSupported;
	}
	
	public static String getDocFileMimeType(String filepath) {
		String result = "*/*";
		String ext = FileHelper.getExtension(filepath);
		
		if (TextUtils.isEmpty(ext))
			return result;
		
		if (ext.equalsIgnoreCase("pdf")) {
			result = "application/pdf";
		} else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
			result = "application/vnd.ms-word";
		} else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
			result = "application/vnd.ms-excel";
		} else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
			result = "application/vnd.ms-powerpoint";
		} else {
			result = "text/plain";
		}
		
		return result;
	}

	/**
	 * Looks the char up in an upper-case digit string, so callers must upper-case first, as
	 * hexStringToBytes does.
	 */
	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Upper-cases the input so lower-case digits work, then packs each pair of chars into one byte
	 * with the first char as the high nibble: "1aF0" gives {0x1A, 0xF0}. The length is halved with
	 * integer division, so an odd last char is ignored. Null or "" gives null.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals(""))
			return null;
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Reads the Bluetooth adapter address, removes the colons and converts the remaining hex
	 * digits to bytes, so an address of six two-digit groups gives a six-byte array. An empty
	 * address gives null.
	 */
	public static byte[] buildIdentifier() {
		byte[] identifier;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String addr = adapter.getAddress();
		if (TextUtils.isEmpty(addr))
			identifier = null;
		else {
			String[] addrs = addr.toUpperCase().split(":");
			StringBuilder sb = new StringBuilder();
			for (String str : addrs) {
				sb.append(str);
			}
			identifier = Utils.hexStringToBytes(sb.toString());
		}

		return identifier;
	}
	
	/**
	 * Returns true on the first path that is a folder and stops there; an empty set gives false.
	 */
	public static boolean checkIfContainsFolder(boolean isForSpace, String deviceId, Set<String> filepathSet) {
		boolean containsFolder = false;
		for (String filepath : filepathSet) {
			SpaceFile file = new SpaceFile(filepath, isForSpace);
			if (file.isDirectory()) {
				containsFolder = true;
				break;
			}
		}
		
		return containsFolder;
	}

	/**
	 * True when the paths, with folders expanded, include at least one favourite file and at least
	 * one non-favourite file. A single plain file always gives false, because one file sets only
	 * one of the two flags. The loop stops as soon as both flags are set.
	 */
	public static boolean checkIfContainsBothFavoritedAndNotFavoritedFiles(Context context, boolean isForSpace, String deviceId, Set<String> filepathSet) {
		boolean containsBoth = false;
		boolean hasFavorited = false;
		boolean hasNotFavorited = false;
		for (String filepath : filepathSet) {
			boolean[] boolList = checkIfContainsBothFavoritedAndNotFavoritedFiles(context, isForSpace, deviceId, filepath);
			// This ternary acts as a sticky OR: once a flag is true, later paths cannot clear it.
			hasFavorited = hasFavorited ? hasFavorited : boolList[0];
			hasNotFavorited = hasNotFavorited ? hasNotFavorited : boolList[1];
			if (hasFavorited && hasNotFavorited) {
				containsBoth = true;
				break;
			}
		}
		return containsBoth;
	}
	
	/**
	 * Returns {has favourite, has non-favourite} for one path. A folder combines the results of
	 * its children and stops once both are true; an empty folder leaves both false, so it counts
	 * as neither. A file sets exactly one flag, looked up in the "Favorites" playlist for media
	 * type 2 and in the favourites table otherwise.
	 */
	private static boolean[] checkIfContainsBothFavoritedAndNotFavoritedFiles(Context context, boolean isForSpace, String deviceId, String filepath) {
		boolean[] boolList = new boolean[] { false, false };

		SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(context);
		SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(context);

		SpaceFile file = new SpaceFile(filepath, isForSpace);
		if (file.isDirectory()) {
			for (com.fenvotec.space.android.fs.File subFile : file.listFiles()) {
				boolean[] checkBoolList = checkIfContainsBothFavoritedAndNotFavoritedFiles(context, isForSpace, deviceId, subFile.getAbsolutePath());
				boolList[0] = boolList[0] ? boolList[0] : checkBoolList[0];
				boolList[1] = boolList[1] ? boolList[1] : checkBoolList[1];
				if (boolList[0] && boolList[1]) {
					break;
				}
			}
		} else {
			MetaData musicMetaData = MediaStoreMusicManager.loadSingleMetaDataByFilepath(context, filepath, isForSpace);
			// Media type 2 is the type the thumbnail switch below gives an audio placeholder, and
			// the type launchMusicPlayerActivity assigns to files it plays.
			if (musicMetaData != null && 2 == musicMetaData.getMediaType()) {
				if (playlistOpenHelper.checkAlreadyExists(deviceId, "Favorites", filepath)) {
					boolList[0] = true;
				} else {
					boolList[1] = true;
				}
			} else {
				if (favoriteOpener.checkIsFavoriteByFilepath(deviceId, filepath)) {
					boolList[0] = true;
				} else {
					boolList[1] = true;
				}
			}
		}
		return boolList;
	}

	/**
	 * Chooses between unfavorFile and favorFile by looking the given path up in the favourites
	 * table only. Both of those then recurse, so a folder path changes every file below it in the
	 * same direction.
	 */
	public static void toggleFavoriteFile(Context context, boolean isForSpace, String deviceId, String filepath) {
		SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(context);
		if (favoriteOpener.checkIsFavoriteByFilepath(deviceId, filepath)) {
			unfavorFile(context, isForSpace, deviceId, filepath);
		} else {
			favorFile(context, isForSpace, deviceId, filepath);
		}
	}

	/**
	 * Each path is decided on its own, so a list can end up with some paths favoured and others
	 * not.
	 */
	public static void toggleFavoriteFiles(Context context, boolean isForSpace, String deviceId, List<String> filepathList) {
		for (String filepath : filepathList) {
			toggleFavoriteFile(context, isForSpace, deviceId, filepath);
		}
	}

	/**
	 * Flips each file below a folder on its own instead of the folder as a whole. A folder holding
	 * favourite a and plain b ends with a plain and b favourite. Files use the same
	 * playlist-or-table split as favorFile.
	 */
	public static void toggleFavoriteFileDealingWithDirectories(Context context, boolean isForSpace, String deviceId, String filepath) {
		SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(context);
		SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(context);
		
		SpaceFile file = new SpaceFile(filepath, isForSpace);
		if (file.isDirectory()) {
			for (com.fenvotec.space.android.fs.File subFile : file.listFiles()) {
				toggleFavoriteFileDealingWithDirectories(context, isForSpace, deviceId, subFile.getAbsolutePath());
			}
		} else {
			MetaData musicMetaData = MediaStoreMusicManager.loadSingleMetaDataByFilepath(context, filepath, isForSpace);
			if (musicMetaData != null && 2 == musicMetaData.getMediaType()) {
				if (playlistOpenHelper.checkAlreadyExists(deviceId, "Favorites", filepath)) {
					playlistOpenHelper.deleteFromPlaylist(deviceId, "Favorites", filepath);
				} else {
					playlistOpenHelper.insertFilepathToPlaylist(deviceId, "Favorites", filepath);
				}
			} else {
				if (favoriteOpener.checkIsFavoriteByFilepath(deviceId, filepath)) {
					favoriteOpener.deleteFavoriteByFilepath(deviceId, filepath);
				} else {
					favoriteOpener.insertOrReplaceFavoriteByFilepath(deviceId, filepath);
				}
			}
		}
	}
	
	/**
	 * Adds each file to its table only when it is not already there, so calling this twice adds no
	 * duplicate. Media type 2 files go to the "Favorites" playlist and all others to the
	 * favourites table.
	 */
	public static void favorFile(Context context, boolean isForSpace, String deviceId, String filepath) {
		SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(context);
		SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(context);
		
		SpaceFile file = new SpaceFile(filepath, isForSpace);
		if (file.isDirectory()) {
			for (com.fenvotec.space.android.fs.File subFile : file.listFiles()) {
				favorFile(context, isForSpace, deviceId, subFile.getAbsolutePath());
			}
		} else {
			MetaData musicMetaData = MediaStoreMusicManager.loadSingleMetaDataByFilepath(context, filepath, isForSpace);
			if (musicMetaData != null && 2 == musicMetaData.getMediaType()) {
				if (!playlistOpenHelper.checkAlreadyExists(deviceId, "Favorites", filepath)) {
					playlistOpenHelper.insertFilepathToPlaylist(deviceId, "Favorites", filepath);
				}
			} else {
				if (!favoriteOpener.checkIsFavoriteByFilepath(deviceId, filepath)) {
					favoriteOpener.insertOrReplaceFavoriteByFilepath(deviceId, filepath);
				}
			}
		}
	}

	public static void favorFiles(Context context, boolean isForSpace, String deviceId, List<String> filepathList) {
		for (String filepath : filepathList) {
			favorFile(context, isForSpace, deviceId, filepath);
		}
	}

	/**
	 * Removes every file below the path from the favourites table and passes it to the playlist
	 * helper's deleteByFilepath, whatever its media type. Unlike favorFile, no "Favorites"
	 * playlist name is given here.
	 */
	public static void unfavorFile(Context context, boolean isForSpace, String deviceId, String filepath) {
		SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(context);
		SpacePlaylistOpenHelper playlistOpener = SpacePlaylistOpenHelper.getInstance(context);

		SpaceFile file = new SpaceFile(filepath, isForSpace);
		if (file.isDirectory()) {
			for (com.fenvotec.space.android.fs.File subFile : file.listFiles()) {
				unfavorFile(context, isForSpace, deviceId, subFile.getAbsolutePath());
			}
		} else {
			favoriteOpener.deleteFavoriteByFilepath(deviceId, filepath);
			playlistOpener.deleteByFilepath(deviceId, filepath);
		}
	}

	public static void unfavorFiles(Context context, boolean isForSpace, String deviceId, List<String> filepathList) {
		for (String filepath : filepathList) {
			unfavorFile(context, isForSpace, deviceId, filepath);
		}
	}
	
	/**
	 * Clears one path from four tables: favourites, playlists, the recent list, and sync entries
	 * matched on their destination path. Nothing on disk is touched.
	 */
	public static void deleteFromTables(Context context, String deviceId, String filepath) {
		SpaceFavoriteOpenHelper favoriteOpener = SpaceFavoriteOpenHelper.getInstance(context);
		SpacePlaylistOpenHelper playlistOpener = SpacePlaylistOpenHelper.getInstance(context);
		SpaceRecentOpenHelper recentOpenHelper = SpaceRecentOpenHelper.getInstance(context);
		SpaceSyncFileOpenHelper syncOpenHelper = SpaceSyncFileOpenHelper.getInstance(context);

		favoriteOpener.deleteFavoriteByFilepath(deviceId, filepath);
		playlistOpener.deleteByFilepath(deviceId, filepath);
		recentOpenHelper.deleteWithPath(deviceId, filepath);
		syncOpenHelper.deleteWithToPath(deviceId, filepath);
	}
	
	/**
	 * Deletes depth first: children go before their folder, so the folder is empty when its own
	 * delete runs. Every path, file or folder, then has its media store entry removed and its
	 * table rows cleared.
	 */
	public static void deleteFile(Context context, boolean isForSpace, String deviceId, String filepath) {
		SpaceFile file = new SpaceFile(filepath, isForSpace);
		if (file.isDirectory()) {
			for (com.fenvotec.space.android.fs.File subFile : file.listFiles()) {
				deleteFile(context, isForSpace, deviceId, subFile.getAbsolutePath());
			}
		}
		
		file.delete();
		MediaStoreManager.removeEntryByFilepath(context, filepath, isForSpace);
		deleteFromTables(context, deviceId, filepath);
	}

	public static void deleteFiles(Context context, boolean isForSpace, String deviceId, List<String> filepathList) {
		for (String filepath : filepathList) {
			deleteFile(context, isForSpace, deviceId, filepath);
		}
	}

	/**
	 * Takes the playlist's paths before its rows are deleted, because afterwards the query would
	 * return nothing. Each path is removed from the music service's list, then the playlist rows
	 * go. The playlist's name record is kept; removePlaylist deletes that too.
	 */
	public static void clearPlaylist(AbstractSpaceActivity context, String playlistId, String deviceId) {
		SpacePlaylistOpenHelper playlistOpener = SpacePlaylistOpenHelper.getInstance(context);
		List<String> filepathList = playlistOpener.getFilepathListByPlaylist(deviceId, playlistId);
		for (String filepath : filepathList) {
			context.getMusicService().removeMetaDataFromList(filepath);
		}
		playlistOpener.deleteByPlaylist(deviceId, playlistId);
	}

	/**
	 * Deletes the playlist's rows and then its name record; the music service's list is left as it
	 * is.
	 */
	public static void removePlaylist(Context context, String playlistId, String deviceId) {
		SpacePlaylistOpenHelper playlistOpener = SpacePlaylistOpenHelper.getInstance(context);
		playlistOpener.deleteByPlaylist(deviceId, playlistId);
		SpacePlaylistNameOpenHelper playlistNameOpener = SpacePlaylistNameOpenHelper.getInstance(context);
		playlistNameOpener.deletePlaylist(deviceId, playlistId);
	}
	
	/**
	 * Appends to the caller's list without clearing it. Only plain files are added, in depth-first
	 * listFiles order; folders themselves never appear.
	 */
	public static void getAllFilesInFolders(List<com.fenvotec.space.android.fs.File> filepathList, List<com.fenvotec.space.android.fs.File> subfileList) {
		for (com.fenvotec.space.android.fs.File filepath : filepathList) {
			getAllFilesInFolder(filepath, subfileList);
		}
	}

	/**
	 * A path that is not a folder is added as is, so passing a plain file adds just that file.
	 */
	public static void getAllFilesInFolder(com.fenvotec.space.android.fs.File filepath, List<com.fenvotec.space.android.fs.File> subfileList) {
		if (filepath.isDirectory()) {
			for (com.fenvotec.space.android.fs.File subFile : filepath.listFiles()) {
				getAllFilesInFolder(subFile, subfileList);
			}
		} else {
			subfileList.add(filepath);
		}
	}
	
	public static void getAllUrisInFolder(com.fenvotec.space.android.fs.File filepath, List<Uri> subfileList) {
		if (filepath.isDirectory()) {
			for (com.fenvotec.space.android.fs.File subFile : filepath.listFiles()) {
				getAllUrisInFolder(subFile, subfileList);
			}
		} else {
			subfileList.add(Uri.fromFile(new File(filepath.getAbsolutePath())));
		}
	}
	
	public static void getAllFilepathsInFolders(List<com.fenvotec.space.android.fs.File> filepathList, List<String> subfileList) {
		for (com.fenvotec.space.android.fs.File filepath : filepathList) {
			getAllFilepathsInFolder(filepath, subfileList);
		}
	}

	/**
	 * Collects absolute path strings of the files below the folder, appended to the caller's list.
	 */
	public static void getAllFilepathsInFolder(com.fenvotec.space.android.fs.File filepath, List<String> subfileList) {
		if (filepath.isDirectory()) {
			for (com.fenvotec.space.android.fs.File subFile : filepath.listFiles()) {
				getAllFilepathsInFolder(subFile, subfileList);
			}
		} else {
			subfileList.add(filepath.getAbsolutePath());
		}
	}
	
	/**
	 * Rewrites one path in the favourites and playlist tables under the activity's device id, then
	 * asks for a rescan. When isForSpace is true, one SCAN_FILE broadcast carries the old path in
	 * del_file and the new one in add_file. Otherwise two media-scanner broadcasts are sent, old
	 * path first and then new path.
	 */
	public static void updateMetaDataTables(AbstractSpaceActivity context, String origFilepath, String destFilepath, SpaceFavoriteOpenHelper favoriteOpenHelper, SpacePlaylistOpenHelper playlistOpenHelper) {
		SpaceLog.d(TAG, "updating meta data tables: " + origFilepath + " -> " + destFilepath);
		favoriteOpenHelper.updateFilepath(context.getSpaceDeviceId(), origFilepath, destFilepath);
		playlistOpenHelper.updateFilepath(context.getSpaceDeviceId(), origFilepath, destFilepath);
		
		if (context.getIsForSpace()) {
			ArrayList<String> delList = new ArrayList<String>();
			delList.add(origFilepath);
			ArrayList<String> list = new ArrayList<String>();
			list.add(destFilepath);
			
			Intent intent = new Intent("fenvotec.action.SCAN_FILE");
			intent.putStringArrayListExtra("del_file", delList);
			intent.putStringArrayListExtra("add_file", list);
			context.sendBroadcast(intent);
		} else {
			Uri originalUri = Uri.fromFile(new File(origFilepath));
			Uri newUri = Uri.fromFile(new File(destFilepath));
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, originalUri));
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
		}
	}
	
	/**
	 * The moved files are direct children of origFolder; each keeps its name under destFolder.
	 */
	public static void updateMetaDataTablesAfterMove(AllFilesCollectionActivity context, List<com.fenvotec.space.android.fs.File> origFiles, com.fenvotec.space.android.fs.File origFolder, com.fenvotec.space.android.fs.File destFolder) {
		String origFolderPath = origFolder.getAbsolutePath();
		String destFolderPath = destFolder.getAbsolutePath();
		
		// Builds each moved item's new location, keeping its isSpaceFile setting. The folders are
		// then expanded by listing the destination, so this must run after the move has finished
		// on disk.
		List<com.fenvotec.space.android.fs.File> destFiles = new ArrayList<com.fenvotec.space.android.fs.File>();
		for (com.fenvotec.space.android.fs.File file : origFiles) {
			destFiles.add(new com.fenvotec.space.android.fs.File(destFolderPath, file.getName(), file.isSpaceFile()));
		}
		
		List<String> filepaths = new ArrayList<String>();
		getAllFilepathsInFolders(destFiles, filepaths);
		SpaceFavoriteOpenHelper favoriteOpenHelper = SpaceFavoriteOpenHelper.getInstance(context);
		SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(context);
		// For a destination folder /b and a moved file /b/x/y.txt, the suffix /x/y.txt is joined
		// under the original folder to get the old path, and that pair is passed to
		// updateMetaDataTables.
		for (String filepath : filepaths) {
			// Maps each moved file back to its old path by swapping the folder prefix, giving the
			// old path and new path pair for each file.
			String origFilepath = new com.fenvotec.space.android.fs.File(origFolderPath, filepath.substring(destFolderPath.length()), destFolder.isSpaceFile()).getAbsolutePath();
			updateMetaDataTables(context, origFilepath, filepath, favoriteOpenHelper, playlistOpenHelper);
		}
	}
	
	/**
	 * Only top-level entries are passed on. Files inside copied folders are not visited here.
	 * The originals keep their rows. On Space, CopyMoveAction has the destination folder scanned,
	 * copies included; a local copy is handed to the phone's media scanner.
	 */
	public static void updateMetaDataTablesAfterCopy(AllFilesCollectionActivity context, List<com.fenvotec.space.android.fs.File> origFiles, com.fenvotec.space.android.fs.File destFolder) {
		if (context.getIsForSpace()) {
			return;
		}
		String destFolderPath = destFolder.getAbsolutePath();
		for (com.fenvotec.space.android.fs.File file : origFiles) {
			// The destination is built from each item's name alone, so a copy must keep its source
			// name for the scan to find it.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(destFolderPath, file.getName()))));
		}
	}
	
	public static void shareLocalFile(Context context, String types, String filepath) {
		ArrayList<Uri> files = new ArrayList<Uri>();

		File file = new File(filepath);
		Uri uri = Uri.fromFile(file);
		files.add(uri);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sharing_title));
		intent.setType(types);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		context.startActivity(intent);
	}

	/**
	 * Same share intent as shareLocalFile, for a URI list the caller has built, for example with
	 * getAllUrisInFolder.
	 */
	public static void shareLocalFiles(Context context, String types, ArrayList<Uri> files) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sharing_title));
		intent.setType(types);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		context.startActivity(intent);
	}
	
	/**
	 * Tries the app's own viewers in order: video goes to the player, audio other than WMA plus
	 * application/ogg to the music screen, images to the photo viewer, and plain text, HTML, .c
	 * and .java files to the HTML viewer. The .c and .java checks only run when a MIME type is
	 * given. Anything else, WMA included, goes to FileHelper.openFile when isForSpace is true or
	 * to an ACTION_VIEW intent otherwise. When no activity is found, a short "not supported" toast
	 * is shown.
	 */
	public static void openFile(final AbstractSpaceActivity context, String filepath, String mimetype, boolean isForSpace) {
		try {
			if (!TextUtils.isEmpty(mimetype)) {	// try the in-app viewers first
				if (mimetype.toLowerCase(Locale.US).startsWith("video")) {
					launchExoplayer(context, filepath);
					return;
				} 
				
				if ((mimetype.toLowerCase(Locale.US).startsWith("audio") && !mimetype.toLowerCase(Locale.US).equals("audio/x-ms-wma"))
						|| mimetype.toLowerCase(Locale.US).equals("application/ogg")) {
					launchMusicPlayerActivity(context, filepath);
					return;
				} 
				
				if (mimetype.toLowerCase(Locale.US).startsWith("image")) {
					launchPhotoDisplay(context, filepath);
					return;
				} 
				
				if ("text/plain".equalsIgnoreCase(mimetype) || "text/html".equalsIgnoreCase(mimetype)
						|| filepath.toLowerCase(Locale.US).endsWith(".c") || filepath.toLowerCase(Locale.US).endsWith(".java")) {
					launchTextViewerActivity(context, filepath);
					return;
				}
			}
			
			if (isForSpace)
				FileHelper.openFile(context, new com.fenvotec.space.android.fs.File(filepath, isForSpace));
			else
				openFileLocally(context, filepath);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getString(R.string.file_type_not_supported), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Maps the path's MIME type to a MediaStore media type. Unlike openFile, WMA counts as audio
	 * here. A null MIME type and any type that is not video, audio, ogg or image give
	 * MEDIA_TYPE_NONE.
	 */
	public static int getMediaTypeByFilepath(String filepath) {
		String mimetype = MediaFile.getMimeTypeForFile(filepath.toLowerCase(Locale.US));
		
		int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
		if (mimetype == null) {
			return mediaType;
		}
		if (mimetype.toLowerCase(Locale.US).startsWith("video")) {
			mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		} else if (mimetype.toLowerCase(Locale.US).startsWith("audio") || mimetype.toLowerCase(Locale.US).equals("application/ogg")
				|| mimetype.toLowerCase(Locale.US).equals("audio/x-ms-wma")) {
			mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		} else if (mimetype.toLowerCase(Locale.US).startsWith("image")) {
			mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		}
		
		return mediaType;
	}

	/**
	 * Opens the photo viewer for one path passed as the "filepath" extra; FLAG_ACTIVITY_NEW_TASK
	 * starts it as a new task.
	 */
	public static void launchPhotoDisplay(final AbstractSpaceActivity context, String filepath) {
		Intent intent = new Intent(context, PhotoDisplayActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("filepath", filepath);
		context.startActivity(intent);
	}

	/**
	 * Opens the photo viewer at a position within a category and passes the sort option stored
	 * under "photosSortOption", so the viewer gets the same sort setting the photo list reads.
	 */
	public static void launchPhotoDisplay(final AbstractSpaceActivity context, int categoryId, int position) {
		Intent intent = new Intent(context, PhotoDisplayActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("categoryId", categoryId);
		intent.putExtra("spaceIndex", position);
		intent.putExtra("sortOption", SharedPreferencesUtils.getSortOption(context, "photosSortOption").getValue());
		context.startActivity(intent);
	}

	public static void launchExoplayer(final AbstractSpaceActivity context, String filepath) {
		Intent intent = new Intent(context, ExoPlayerActivity.class)
				.setData(Uri.fromFile(new File(filepath)))
				.putExtra("filepath", filepath)
				.putExtra("content_id", "content_id")
				.putExtra("content_type", 2);
		context.startActivity(intent);
	}

	/**
	 * Records the track in the recent list, then works out whether it is the track already
	 * current. That check runs before setMusicServiceMetaData replaces the queue with this one
	 * track, so it compares against the state from before this call. sameMusic is then passed to
	 * the playback screen.
	 */
	public static void launchMusicPlayerActivity(final AbstractSpaceActivity context, MetaData musicMetaData) {
		SpaceRecentOpenHelper recentOpenHelper = SpaceRecentOpenHelper.getInstance(context);
		recentOpenHelper.addToRecentList(context.getSpaceDeviceId(), musicMetaData, new Date());

		boolean sameMusic = false;
		if (context.getCurrentMusicMetaData() != null && context.getCurrentMusicMetaData().getFilepath().equals(musicMetaData.getFilepath())) {
			sameMusic = true;
		}
		List<MetaData> metaDataList = new ArrayList<MetaData>();
		metaDataList.add(musicMetaData);
		context.setMusicServiceMetaData(metaDataList, 0);
		
		Intent i = new Intent(context, MusicPlaybackActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("sameMusic", sameMusic);
		context.startActivity(i);
	}

	/**
	 * Same steps as the single-track overload, but the whole list becomes the queue, starting at
	 * index; index must be valid for the list.
	 */
	public static void launchMusicPlayerActivity(final AbstractSpaceActivity context, List<MetaData> metaDataList, int index) {
		SpaceRecentOpenHelper recentOpenHelper = SpaceRecentOpenHelper.getInstance(context);
		recentOpenHelper.addToRecentList(context.getSpaceDeviceId(), metaDataList.get(index), new Date());

		boolean sameMusic = false;
		if (context.getCurrentMusicMetaData() != null && context.getCurrentMusicMetaData().getFilepath().equals(metaDataList.get(index).getFilepath())) {
			sameMusic = true;
		}
		context.setMusicServiceMetaData(metaDataList, index);

		Intent i = new Intent(context, MusicPlaybackActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("sameMusic", sameMusic);
		context.startActivity(i);
	}

	/**
	 * Array form of the list overload; index must be within the array.
	 */
	public static void launchMusicPlayerActivity(final AbstractSpaceActivity context, MetaData[] metaDataArray, int index) {
		SpaceRecentOpenHelper recentOpenHelper = SpaceRecentOpenHelper.getInstance(context);
		recentOpenHelper.addToRecentList(context.getSpaceDeviceId(), metaDataArray[index], new Date());

		boolean sameMusic = false;
		if (context.getCurrentMusicMetaData() != null && context.getCurrentMusicMetaData().getFilepath().equals(metaDataArray[index].getFilepath())) {
			sameMusic = true;
		}
		context.setMusicServiceMetaData(metaDataArray, index);

		Intent i = new Intent(context, MusicPlaybackActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("sameMusic", sameMusic);
		context.startActivity(i);
	}

	/**
	 * Shows the progress bar, then does the lookups on whatever thread getHandler's Looper serves.
	 * Starting the screen and hiding the progress bar are posted to getMainHandler. Unlike the
	 * other overloads, the favourite flag is set here from the "Favorites" playlist.
	 */
	public static void launchMusicPlayerActivity(final AbstractSpaceActivity context, final String filepath) {
		context.setProgressBarVisible(true);
		context.getHandler().post(new Runnable() {
			@Override
			public void run() {
				boolean sameMusic = false;
				MetaData meta = context.getCurrentMusicMetaData();
				if (meta != null && filepath.equals(meta.getFilepath()))
					sameMusic = true;

				MetaData musicMetaData = MediaStoreMusicManager.loadSingleMetaDataByFilepath(context, filepath, context.getIsForSpace());
				// A path the music media store does not know still plays: a minimal MetaData is
				// built with media type 2 and the current time as its modified date. For
				// "/sdcard/Music/a.mp3" the display name is "a.mp3"; a path with no "/" keeps the
				// whole string, since lastIndexOf gives -1 and -1 + 1 is 0.
				if (musicMetaData == null) {
					musicMetaData = new MetaData.Builder()
							.setFilepath(filepath)
							.setDisplayName(filepath.substring(filepath.lastIndexOf('/') + 1))
							.setMediaType(2).setDateModified(new Date().getTime())
							.build();
				}

				SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(context);
				if (playlistOpenHelper.checkAlreadyExists(context.getSpaceDeviceId(), "Favorites", filepath)) {
					musicMetaData.setIsFavorite(true);
				} else {
					musicMetaData.setIsFavorite(false);
				}

				SpaceRecentOpenHelper recentOpenHelper = SpaceRecentOpenHelper.getInstance(context);
				recentOpenHelper.addToRecentList(context.getSpaceDeviceId(), musicMetaData, new Date());

				List<MetaData> metaDataList = new ArrayList<MetaData>();
				metaDataList.add(musicMetaData);
				context.setMusicServiceMetaData(metaDataList, 0);

				final Intent i = new Intent(context, MusicPlaybackActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("sameMusic", sameMusic);
				context.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						context.startActivity(i);
						context.setProgressBarVisible(false);
					}
				});
			}
		});
	}
	
	/**
	 * A null context is ignored. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the
	 * alert screen, and dialog_id travels as the "alert_id" extra.
	 */
	public static void launchAlertActivity(Context context, int dialog_id){
		if(context != null){
			Intent i = new Intent(context, AlertActivity.class);
			i.putExtra("alert_id", dialog_id);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
	
	public static void launchTextViewerActivity(final AbstractSpaceActivity context, String filepath) {
		Intent intent = new Intent(context, HTMLViewerActivity.class);
		intent.setData(Uri.fromFile(new File(filepath)));
		context.startActivity(intent);
	}

	private static void openFileLocally(Context context, String filepath) {
		File file = new File(filepath);

		MimeTypeMap map = MimeTypeMap.getSingleton();
		String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String type = map.getMimeTypeFromExtension(ext);
		if (type == null)
			type = "*/*";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(file);

		intent.setDataAndType(data, type);
		context.startActivity(intent);
	}

	/**
	 * Loads an 80 dp thumbnail with no dog-ear view.
	 */
	public static void allTypesThumbnailLoader(Context context, ImageView imageView, MetaData metaData, boolean isForSpace, String tag) {
		allTypesThumbnailLoader(context, imageView, null, metaData, isForSpace, tag);
	}

	/**
	 * Sizes the thumbnail as 80 dp on each axis through dpToPx, so width and height can differ in
	 * pixels when xdpi and ydpi differ.
	 */
	public static void allTypesThumbnailLoader(Context context, ImageView imageView, ImageView imageViewDogEar, MetaData metaData, boolean isForSpace, String tag) {
		int width = Utils.dpToPx(context, 80, true);
		int height = Utils.dpToPx(context, 80, false);
		allTypesThumbnailLoader(context, imageView, imageViewDogEar, metaData, isForSpace, width, height, tag);
	}

	/**
	 * Loads a thumbnail of the given size with no dog-ear view.
	 */
	public static void allTypesThumbnailLoader(Context context, ImageView imageView, MetaData metaData, boolean isForSpace, int thumbnailWidth, int thumbnailHeight, String tag) {
		allTypesThumbnailLoader(context, imageView, null, metaData, isForSpace, thumbnailWidth, thumbnailHeight, tag);
	}

	/**
	 * Starts an asynchronous Picasso load and shows the favourite dog-ear only after a successful
	 * load. The dog-ear is tagged with the path first, and the success callback checks that the
	 * tag still matches. If the view was rebound to another file before the load finished, the
	 * late result leaves it alone. The dog-ear is never hidden here, and a failed load only logs.
	 */
	public static void allTypesThumbnailLoader(Context context, ImageView imageView, final ImageView imageViewDogEar, final MetaData metaData, boolean isForSpace, int thumbnailWidth,
			int thumbnailHeight, String tag) {
		final String filepath = metaData.getFilepath();
		Callback callback = new Callback() {
			@Override
			public void onSuccess() {
				SpaceLog.methodEnter();

				if (imageViewDogEar != null && filepath.equals((String) imageViewDogEar.getTag()) && metaData.getIsFavorite()) {
					imageViewDogEar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onError() {
				SpaceLog.methodEnter();
			}
		};

		if (imageViewDogEar != null)
			imageViewDogEar.setTag(filepath);

		// 1 = photo, 2 = audio, 3 = video
		switch (metaData.getMediaType()) {
			case 1:
				Picasso.with(context).load(metaData, isForSpace).tag(tag)
				.resize(thumbnailWidth, thumbnailHeight).centerCrop()
				.placeholder(metaData.getIsFavorite() ? R.drawable.photo_icon_favorite_doc_collection : R.drawable.photo_icon_doc_collection)
				.into(imageView, callback);
				break;
			case 2:
				Picasso.with(context).load(metaData, isForSpace).tag(tag)
				.resize(thumbnailWidth, thumbnailHeight).centerCrop()
				.placeholder(metaData.getIsFavorite() ? R.drawable.audio_icon_favorite_doc_collection : R.drawable.audio_icon_doc_collection)
				.into(imageView, callback);
				break;
			case 3:
				Picasso.with(context).load(metaData, isForSpace).tag(tag)
				.resize(thumbnailWidth, thumbnailHeight).centerCrop()
				.placeholder(metaData.getIsFavorite() ? R.drawable.video_icon_favorite_doc_collection : R.drawable.video_icon_doc_collection)
				.into(imageView, callback);
				break;
			// Files that are not photo, audio or video are neither resized nor cropped, and use
			// the file-type icon from getImageResourceIdByFileType as their placeholder.
			default:
				Picasso.with(context).load(metaData, isForSpace).tag(tag)
				.placeholder(getImageResourceIdByFileType(metaData.getFilepath(), metaData.getIsFavorite()))
				.into(imageView, callback);
				break;
		}
	}

	/**
	 * Reads the video rotation tag and returns it in degrees, so "90" gives 90. An empty path, a
	 * missing tag or a caught error gives 0. The application's isForSpace setting picks the
	 * project's retriever, which opens the path directly, or the platform retriever, which reads
	 * through a file descriptor. Only the platform branch is inside a try, so errors from the
	 * other branch reach the caller.
	 */
	public static int retrieveDefaultRotation(Context context, String path) {
		int rotation = 0;
		if (!TextUtils.isEmpty(path)) {
			String rotationStr = null;
			if (SpaceApplication.getApplication(context).isForSpace()) {
				MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
			    metaRetriver.setDataSource(path);
				rotationStr = metaRetriver.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			} else {
				try {
					android.media.MediaMetadataRetriever metaRetriver = new android.media.MediaMetadataRetriever();
					FileInputStream inp = null;
					try {
						inp = new FileInputStream(path);
						metaRetriver.setDataSource(inp.getFD());
						rotationStr = metaRetriver.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					} finally {
						// The retriever is released and the stream closed even when setDataSource
						// or extraction throws.
						metaRetriver.release();
						if (inp != null) {
							inp.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					rotationStr = null;
				}
			}
			
			if (!TextUtils.isEmpty(rotationStr)) {
				// Integer.parseInt throws for text that is not a whole number.
				rotation = Integer.parseInt(rotationStr);
			}
		}
		
		return rotation;
	}
	
	/**
	 * Brings up the home screen with a new-task launch of ACTION_MAIN in CATEGORY_HOME; no
	 * activity of this app is finished.
	 */
	public static void goToAndroidHome(Context context) {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(startMain);
	}
	
	/**
	 * The filter matches four actions: filesystem unmounted, filesystem mounted, SS_ATTACHED and
	 * USB accessory detached.
	 */
	public static IntentFilter buildMountIntentFilter() {
		IntentFilter filter = new IntentFilter("com.fenvotec.space.android.action.filesystem_unmounted");
		filter.addAction("com.fenvotec.space.android.action.filesystem_mounted");
		filter.addAction("com.fenvotec.space.android.action.SS_ATTACHED");
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		return filter;
	}
	
	/**
	 * Both helpers return 0, 90, 180 or 270.
	 */
	public static int getExifOrientation(String photoPath, boolean isForSpace) {
		return isForSpace ? getExifOrientationSpace(photoPath) : getExifOrientationLocal(photoPath);
	}
	
	/**
	 * A file whose EXIF cannot be read is logged and treated as unrotated. A missing tag, and any
	 * orientation value the switch does not list, also gives 0.
	 */
	private static int getExifOrientationSpace(String photoPath) {
		ExifInterface exif = null;
		
		int degree = 0;
		try {
			exif = new ExifInterface(photoPath);
		} catch (IOException ex) {
			SpaceLog.e(TAG, "cannot read exif", ex);
		}
		
		if (exif != null) {
			int orientation = -1;
			orientation = exif.getAttributeInt("Orientation", -1);
			
			if (orientation != -1) {
				// EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
				switch (orientation) {
					case 6:
						degree = 90;
						break;
					case 3:
						degree = 180;
						break;
					case 8:
						degree = 270;
						break;
				}
			}
		}
		
		return degree;
	}
	
	/**
	 * Same rule as the isForSpace version, but using the platform ExifInterface and its named
	 * orientation constants; an unreadable file, missing tag or unlisted value gives 0.
	 */
	private static int getExifOrientationLocal(String photoPath) {
		android.media.ExifInterface exif = null;
		
		int degree = 0;
		try {
			exif = new android.media.ExifInterface(photoPath);
		} catch (IOException ex) {
			SpaceLog.e(TAG, "cannot read exif", ex);
		}
		
		if (exif != null) {
			int orientation = -1;
			orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, -1);
			
			if (orientation != -1) {
				switch (orientation) {
					case android.media.ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case android.media.ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case android.media.ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
				}
			}
		}
		
		return degree;
	}
}
