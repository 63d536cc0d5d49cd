/*
 * Reads, counts, updates and deletes rows through ContentResolver on two providers with the same
 * Files and Images layout: the platform MediaStore (QUERY_URI, IMAGE_URI) and the one behind
 * SPACE_QUERY_URI and SPACE_IMAGE_URI, chosen by the isForSpace flag most methods take. Integer
 * codes pick a storage group (0 all, 1 emulated or sdcard0, 2 removable sdcard, 3 USB) and, for
 * getTotalCount, a type category (0 images plus DCIM videos, 1 images, 2 DCIM videos), and each
 * pair maps to one of the prebuilt SQL selection strings below. The two cursorToThumbnailData
 * helpers turn result rows into MetaData and close the cursor.
 * scanAndCheckIfLocalPhotosAreSyncedToSpace batches local display names into IN(...) queries
 * against the Space provider and records matches in SpaceSyncFileOpenHelper with state 1, which
 * loadStringImageVideoToSync then uses to list local paths not yet in that state.
 */
package com.fenvotec.space.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every member is static and none holds mutable state. Public methods close the cursors they open,
 * except loadCursorVideoElsewhere, whose caller must close the returned cursor; the private
 * loadCursorImageVideo overloads also return open cursors that their callers close.
 */
public class MediaStoreManager {
    private final static String TAG = MediaStoreManager.class.getSimpleName();

    /**
     * Private so the class is used only through its static members.
     */
    private MediaStoreManager() {
    }

    /**
     * Column summed for the Space images table in getTotalImageStats when isForSpace is true.
     */
    public static final String SPACE_IMAGE_SIZE_COLUMN = "_size";

    /**
     * Platform images size column, summed in getTotalImageStats when isForSpace is false.
     */
    public static final String IMAGE_SIZE_COLUMN = MediaStore.Images.Media.SIZE;

    /**
     * Column set for every row-reading query. Readers look columns up by name, so the order can
     * change, but cursorToThumbnailData throws IllegalArgumentException unless DATA, DISPLAY_NAME,
     * DATE_MODIFIED, MEDIA_TYPE and SIZE are all present; DURATION is optional there.
     */
    public final static String[] PROJECTION = {MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DURATION};

    /**
     * The Files table on the "external" volume holds images, videos and other files in one table,
     * so a single selection can combine media_type with _data path patterns.
     */
    public static final Uri QUERY_URI = MediaStore.Files
            .getContentUri("external");

    /**
     * Counterpart of QUERY_URI on the Space provider; the same selections and PROJECTION are used
     * against it.
     */
    public static final Uri SPACE_QUERY_URI = fenvotec.provider.MediaStore.Files.EXTERNAL_CONTENT_URI;

    /**
     * Images-only table, queried only by getTotalImageStats for local totals.
     */
    public static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Images-only table on the Space provider, queried only by getTotalImageStats when isForSpace
     * is true.
     */
    public static final Uri SPACE_IMAGE_URI = fenvotec.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Exact match on the stored path with one bound argument; the path goes in selectionArgs, so
     * quotes or percent signs in a file name are taken literally.
     */
    public static final String SELECTION_FILEPATH = MediaStore.MediaColumns.DATA + " = ?";

    /**
     * Expands to "media_type = 1", the platform code for images, with the number inlined rather
     * than bound.
     */
    public final static String SELECTION_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

    /**
     * Newest-first page of 50 rows that ends in "OFFSET ", so the caller must append the offset:
     * SORT_ORDER + 100 gives "date_modified DESC LIMIT 50 OFFSET 100". LIMIT rides inside the
     * ORDER BY text the provider builds.
     */
    public static final String SORT_ORDER = MediaStore.Files.FileColumns.DATE_MODIFIED
            + " DESC LIMIT "
            + String.valueOf(50) + " OFFSET ";

    /**
     * Removable-card images. "/storage/%sdcard/%" matches a path such as
     * "/storage/extsdcard/a.jpg", but not "/storage/sdcard1/a.jpg" because "sdcard" there is not
     * directly followed by "/", which is why "/storage/sdcard1%" is listed too.
     */
    public static final String SELECTION_IMAGE_SDCARD = SELECTION_IMAGE
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/%sdcard/%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard1%')";

    /**
     * Internal-storage images: paths under "/storage/sdcard0" or "/storage/emulated", such as
     * "/storage/emulated/0/DCIM/a.jpg".
     */
    public static final String SELECTION_IMAGE_EMULATED = SELECTION_IMAGE
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard0%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/emulated%')";

    /**
     * USB images. SQLite LIKE ignores ASCII case by default, so "/storage/UsbDrive%" also matches
     * "/storage/usbdrive/...".
     */
    public static final String SELECTION_IMAGE_USB = SELECTION_IMAGE
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/usbdisk%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/UsbDrive%')";

    /**
     * Videos whose path contains "DCIM" anywhere: "/storage/emulated/0/DCIM/Camera/v.mp4" matches,
     * "/storage/emulated/0/Movies/v.mp4" does not.
     */
    public final static String SELECTION_VIDEO_DCIM = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '%DCIM%'";

    /**
     * DCIM videos on a removable card, using the same two path shapes as SELECTION_IMAGE_SDCARD
     * with "DCIM" required later in the path.
     */
    public static final String SELECTION_VIDEO_DCIM_SDCARD = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/%sdcard/%DCIM%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard1%DCIM%')";

    /**
     * DCIM videos on internal storage; "/storage/emulated/0/DCIM/v.mp4" matches
     * "/storage/emulated%DCIM%".
     */
    public static final String SELECTION_VIDEO_DCIM_EMULATED = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard0%DCIM%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/emulated%DCIM%')";

    /**
     * DCIM videos on USB storage, paired with SELECTION_IMAGE_USB in
     * SELECTION_IMAGE_VIDEO_DCIM_USB.
     */
    public static final String SELECTION_VIDEO_DCIM_USB = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/usbdisk%DCIM%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/UsbDrive%DCIM%')";

    /**
     * Complement of SELECTION_VIDEO_DCIM among videos: a video row falls under exactly one of the
     * two, depending on whether its path contains "DCIM".
     */
    public final static String SELECTION_VIDEO_ELSEWHERE = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND "
            + MediaStore.Files.FileColumns.DATA
            + " NOT LIKE '%DCIM%'";

    /**
     * Removable-card videos outside DCIM; the path-group OR is parenthesised so the trailing NOT
     * LIKE applies to both path shapes.
     */
    public static final String SELECTION_VIDEO_ELSEWHERE_SDCARD = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/%sdcard/%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard1%') AND "
            + MediaStore.Files.FileColumns.DATA
            + " NOT LIKE '%DCIM%'";

    /**
     * Internal-storage videos outside DCIM, read by loadCursorVideoElsewhere for directory code 1.
     */
    public static final String SELECTION_VIDEO_ELSEWHERE_EMULATED = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard0%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/emulated%') AND "
            + MediaStore.Files.FileColumns.DATA
            + " NOT LIKE '%DCIM%'";

    /**
     * USB videos outside DCIM, read by loadCursorVideoElsewhere for directory code 3.
     */
    public static final String SELECTION_VIDEO_ELSEWHERE_USB = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/usbdisk%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/UsbDrive%') AND "
            + MediaStore.Files.FileColumns.DATA
            + " NOT LIKE '%DCIM%'";

    /**
     * Reads as "images OR (videos AND path has DCIM)", so images are taken from any folder but
     * videos only from DCIM. Because the top-level operator is OR, anything ANDed after it must
     * wrap the whole string in parentheses, as loadCursorImageVideo does.
     */
    public static final String SELECTION_IMAGE_VIDEO_DCIM = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + " OR ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '%DCIM%'"
            + ")";

    /**
     * Removable-card images anywhere on the card, plus removable-card videos under DCIM, as two
     * parenthesised OR branches.
     */
    public static final String SELECTION_IMAGE_VIDEO_DCIM_SDCARD = "( "
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/%sdcard/%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard1%')) OR ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/%sdcard/%DCIM%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard1%DCIM%')"
            + ")";

    /**
     * USB counterpart of SELECTION_IMAGE_VIDEO_DCIM_SDCARD: USB images anywhere plus USB videos
     * under DCIM.
     */
    public static final String SELECTION_IMAGE_VIDEO_DCIM_USB = "( "
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/usbdisk%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/UsbDrive%')) OR ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/usbdisk%DCIM%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/UsbDrive%DCIM%')"
            + ")";

    /**
     * Internal-storage counterpart: images under sdcard0 or emulated anywhere, videos there only
     * under DCIM.
     */
    public static final String SELECTION_IMAGE_VIDEO_DCIM_EMULATED = "( "
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard0%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/emulated%')) OR ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            + " AND ("
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/sdcard0%DCIM%' OR "
            + MediaStore.Files.FileColumns.DATA
            + " LIKE '/storage/emulated%DCIM%')"
            + ")";

    /**
     * Documents by file extension only, on any storage. The "%" sits before the dot, so '%.doc'
     * matches "a.doc" but not "a.docx", which has its own term; LIKE ignores case, so "A.PDF"
     * matches too.
     */
    public static final String SELECTION_DOCUMENT =
            MediaStore.Files.FileColumns.DATA + " LIKE '%.txt' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.pdf' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.doc' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.docx' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.xls' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.xlsx' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.ppt' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.pptx'";

    /**
     * The path-group OR and the extension OR are each parenthesised so that AND joins the two
     * groups instead of binding to single terms.
     */
    public static final String SELECTION_DOCUMENT_SDCARD =
            "(" +
                    MediaStore.Files.FileColumns.DATA + " LIKE '/storage/%sdcard/%' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '/storage/sdcard1%'" +
                    ") AND (" +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.txt' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.pdf' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.doc' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.docx' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.xls' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.xlsx' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.ppt' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.pptx'" +
                    ")";

    /**
     * USB documents by extension, used for directory code 3 on the local provider.
     */
    public static final String SELECTION_DOCUMENT_USB =
            "(" +
                    MediaStore.Files.FileColumns.DATA + " LIKE '/storage/usbdisk%' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '/storage/UsbDrive%'" +
                    ") AND (" +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.txt' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.pdf' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.doc' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.docx' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.xls' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.xlsx' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.ppt' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.pptx'" +
                    ")";

    /**
     * Internal-storage documents by extension, used for directory code 1 on the local provider.
     */
    public static final String SELECTION_DOCUMENT_EMULATED =
            "(" +
                    MediaStore.Files.FileColumns.DATA + " LIKE '/storage/sdcard0%' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '/storage/emulated%'" +
                    ") AND (" +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.txt' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.pdf' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.doc' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.docx' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.xls' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.xlsx' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.ppt' OR " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%.pptx'" +
                    ")";

    /**
     * Selects documents by the literal media_type value 5 instead of by extension;
     * loadDocumentData uses these BY_TYPE variants only when isForSpace is true.
     */
    public static final String SELECTION_DOCUMENT_BY_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = 5";

    /**
     * Removable-card path group combined with media_type 5.
     */
    public static final String SELECTION_DOCUMENT_SDCARD_BY_TYPE = "(" +
            MediaStore.Files.FileColumns.DATA + " LIKE '/storage/%sdcard/%' OR " +
            MediaStore.Files.FileColumns.DATA + " LIKE '/storage/sdcard1%') AND (" +
            MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = 5" +
            ")";

    /**
     * USB path group combined with media_type 5.
     */
    public static final String SELECTION_DOCUMENT_USB_BY_TYPE = "(" +
            MediaStore.Files.FileColumns.DATA + " LIKE '/storage/usbdisk%' OR " +
            MediaStore.Files.FileColumns.DATA + " LIKE '/storage/UsbDrive%') AND (" +
            MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = 5" +
            ")";

    /**
     * Internal-storage path group combined with media_type 5.
     */
    public static final String SELECTION_DOCUMENT_EMULATED_BY_TYPE = "(" +
            MediaStore.Files.FileColumns.DATA + " LIKE '/storage/sdcard0%' OR " +
            MediaStore.Files.FileColumns.DATA + " LIKE '/storage/emulated%') AND (" +
            MediaStore.Files.FileColumns.MEDIA_TYPE
            + " = 5" +
            ")";

    /**
     * Returns {number of images, total bytes} for the chosen images table, or null if the query
     * fails or returns no cursor; the error is only logged.
     */
    public static Long[] getTotalImageStats(Context context, boolean isForSpace) {

        Uri uri = null;
        // SIZE holds the column name, not a value, and is spliced into the aggregate projection
        // below.
        String SIZE = null;
        Long[] mediaStats = null;
        if (isForSpace) {
            uri = SPACE_IMAGE_URI;
            SIZE = SPACE_IMAGE_SIZE_COLUMN;
        } else {
            uri = IMAGE_URI;
            SIZE = IMAGE_SIZE_COLUMN;
        }
        // The projection is raw SQL ("count(*) AS _count,sum(_size) AS _sum"), so the provider
        // returns one aggregate row rather than one row per image.
        Cursor result = context
                .getContentResolver()
                .query(uri,
                        new String[]{"count(*) AS _count,sum(" + SIZE + ") AS _sum"},
                        null, null, null);
        try {
            // The aggregate row is read by position: column 0 is the count, column 1 the byte sum.
            // With zero images the count is 0 and SQL sum() yields NULL.
            result.moveToFirst();
            mediaStats = new Long[]{result.getLong(0), result.getLong(1)};
        } catch (Exception e) {
            // A null cursor makes moveToFirst throw NullPointerException, which lands here,
            // leaving mediaStats null.
            SpaceLog.e(TAG, e.toString());
        } finally {
            if (result != null)
                result.close();
        }
        return mediaStats;
    }

    /**
     * Convenience method to provide the {@link MediaStore.Files.FileColumns#MEDIA_TYPE} type at
     * the given file path.
     *
     * @param context the context
     * @param path    the filepath
     * @return the integer representing the media type of the given file path
     */
    public static int getMediaTypeByFilepath(Context context, String path, boolean isForSpace) {
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        // Only media_type is projected since nothing else is read.
        Cursor mediaTypeCursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Files.FileColumns.MEDIA_TYPE},
                SELECTION_FILEPATH, new String[]{path}, null);
        try {
            int mediaTypeColumn = mediaTypeCursor
                    .getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);

            // Only the first matching row is read; further rows with the same path are ignored.
            if (mediaTypeCursor.moveToNext()) {
                return mediaTypeCursor.getInt(mediaTypeColumn);
            }
        } catch (NullPointerException e) {

        } finally {
            if (mediaTypeCursor != null) {
                mediaTypeCursor.close();
            }
        }
        // Reached when no row matches or the cursor is null; 0 is the platform's MEDIA_TYPE_NONE
        // value.
        return 0;
    }

    /**
     * Convenience method to provide the file data belonging to the given file path.
     *
     * @param context the context
     * @param path    the filepath
     * @return the {@code MetaData} object representing the file data of the given file path
     */
    public static MetaData getMetaDataByFilepath(Context context, String path,
                                                 boolean isForSpace) {
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        // No sort order is given, so when several rows share the path the one returned first is
        // whichever the provider yields first.
        Cursor cursor = context.getContentResolver().query(
                uri, PROJECTION,
                SELECTION_FILEPATH, new String[]{path}, null);

        // The helper closes the cursor and returns an empty list for a null cursor, so no close is
        // needed here.
        List<MetaData> metaDataList = cursorToThumbnailData(cursor);

        if (metaDataList.size() > 0) {
            return metaDataList.get(0);
        }
        // Null, not an empty MetaData, signals that the path has no row.
        return null;
    }

    /**
     * Convenience method to determine whether the filepath exists from
     * the media store.
     *
     * @param context the context
     * @param path    the filepath
     * @return {@code true} if filepath exists, otherwise {@code false} if it does not exist
     */
    public static boolean checkFileExistence(Context context, String path,
                                             boolean isForSpace) {
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        // The full PROJECTION is requested although only the row count is read.
        Cursor cursor = context.getContentResolver().query(
                uri, PROJECTION,
                SELECTION_FILEPATH, new String[]{path}, null);
        try {
            // Any number of rows above zero counts as existing, so duplicate path rows still give
            // true.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts rows for a storage group (0 all, 1 internal, 2 removable card, 3 USB) and type
     * category (0 images plus DCIM videos, 1 images, 2 DCIM videos). For example, directory 2 with
     * category 1 counts rows matching SELECTION_IMAGE_SDCARD.
     */
    public static int getTotalCount(Context context, int selectedDirectory, int selectedTypeCategory,
                                    boolean isForSpace) {
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        String selection = null;
        // A code outside these ranges leaves selection null, and ContentResolver then applies no
        // filter, so every row of the table is counted.
        switch (selectedDirectory) {
            case 0:
                switch (selectedTypeCategory) {
                    case 0:
                        selection = SELECTION_IMAGE_VIDEO_DCIM;
                        break;

                    case 1:
                        selection = SELECTION_IMAGE;
                        break;

                    case 2:
                        selection = SELECTION_VIDEO_DCIM;
                        break;
                }
                break;
            case 1:
                switch (selectedTypeCategory) {
                    case 0:
                        selection = SELECTION_IMAGE_VIDEO_DCIM_EMULATED;
                        break;

                    case 1:
                        selection = SELECTION_IMAGE_EMULATED;
                        break;

                    case 2:
                        selection = SELECTION_VIDEO_DCIM_EMULATED;
                        break;
                }
                break;
            case 2:
                switch (selectedTypeCategory) {
                    case 0:
                        selection = SELECTION_IMAGE_VIDEO_DCIM_SDCARD;
                        break;

                    case 1:
                        selection = SELECTION_IMAGE_SDCARD;
                        break;

                    case 2:
                        selection = SELECTION_VIDEO_DCIM_SDCARD;
                        break;
                }
                break;
            case 3:
                switch (selectedTypeCategory) {
                    case 0:
                        selection = SELECTION_IMAGE_VIDEO_DCIM_USB;
                        break;

                    case 1:
                        selection = SELECTION_IMAGE_USB;
                        break;

                    case 2:
                        selection = SELECTION_VIDEO_DCIM_USB;
                        break;
                }
                break;
        }
        // Only DATA is projected because the result is just the row count.
        Cursor qCursorCount = context.getContentResolver().query(
                uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, null, null);
        try {
            return qCursorCount.getCount();
        } catch (Exception e) {
            // A null cursor throws NullPointerException on getCount and is logged here, so the
            // method falls through to return 0.
            SpaceLog.w(TAG, e.toString());
        } finally {
            if (qCursorCount != null)
                qCursorCount.close();
        }
        return 0;
    }

    public static boolean removeEntryByFilepath(Context context, String filepath,
                                                boolean isForSpace) {
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        // Removes every row with this exact path, including duplicates, on the chosen provider.
        int deletionCount = context.getContentResolver().delete(uri,
                SELECTION_FILEPATH, new String[]{filepath});

        // True when at least one row was deleted; 0 rows gives false.
        return !(deletionCount <= 0);

    }

    /**
     * Returns one page of images for a storage group, ordered by fileSortOption; offset and limit
     * go into the SQL through buildSortOrderPhotoCollection, so successive pages pass offsets 0,
     * limit, 2 × limit and so on.
     */
    public static List<MetaData> loadThumbnailDataArrayImage(Context context, int selectedDirectory,
                                                             int offset, int limit,
                                                             SpaceApplication.FileSortOption fileSortOption,
                                                             boolean isForSpace) {
        String selection = null;
        String sortOrder = null;
        Uri uri = null;
        // An unknown directory code leaves selection null, which removes the filter and pages
        // through every file in the table, not only images.
        switch (selectedDirectory) {
            case 0:
                selection = SELECTION_IMAGE;
                break;

            case 1:
                selection = SELECTION_IMAGE_EMULATED;
                break;

            case 2:
                selection = SELECTION_IMAGE_SDCARD;
                break;

            case 3:
                selection = SELECTION_IMAGE_USB;
                break;
        }
        // Note the argument order: limit is passed as itemCount and offset as lastItemPosition.
        sortOrder = buildSortOrderPhotoCollection(fileSortOption,
                limit, offset);
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        Cursor cursor = context.getContentResolver()
                .query(uri, PROJECTION, selection, null, sortOrder);
        // Returns an empty list when the query yields a null cursor; the helper closes the cursor.
        return cursorToThumbnailData(cursor);
    }

    /**
     * Same paging as loadThumbnailDataArrayImage, but limited to videos under DCIM in the chosen
     * storage group.
     */
    public static List<MetaData> loadThumbnailDataArrayVideo(Context context,
                                                             int selectedDirectory, int offset, int limit,
                                                             SpaceApplication.FileSortOption fileSortOption,
                                                             boolean isForSpace) {
        String selection = null;
        String sortOrder = null;
        Uri uri = null;
        switch (selectedDirectory) {
            case 0:
                selection = SELECTION_VIDEO_DCIM;
                break;

            case 1:
                selection = SELECTION_VIDEO_DCIM_EMULATED;
                break;

            case 2:
                selection = SELECTION_VIDEO_DCIM_SDCARD;
                break;

            case 3:
                selection = SELECTION_VIDEO_DCIM_USB;
                break;
        }

        sortOrder = buildSortOrderPhotoCollection(fileSortOption,
                limit, offset);
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        Cursor cursor = context.getContentResolver()
                .query(uri, PROJECTION, selection, null, sortOrder);
        return cursorToThumbnailData(cursor);
    }

    /**
     * Same paging for the combined set of images anywhere plus DCIM videos; this is the list that
     * the sync methods also walk, there ordered oldest first and without paging.
     */
    public static List<MetaData> loadThumbnailDataArrayImageVideo(Context context,
                                                                  int selectedDirectory, int offset, int limit,
                                                                  SpaceApplication.FileSortOption fileSortOption,
                                                                  boolean isForSpace) {
        SpaceLog.d(TAG, "ready to load cursor for image/video in all folders with " + String.valueOf(offset) +
                " offset");
        String selection = null;
        String sortOrder = null;
        Uri uri;
        switch (selectedDirectory) {
            case 0:
                selection = SELECTION_IMAGE_VIDEO_DCIM;
                break;

            case 1:
                selection = SELECTION_IMAGE_VIDEO_DCIM_EMULATED;
                break;

            case 2:
                selection = SELECTION_IMAGE_VIDEO_DCIM_SDCARD;
                break;

            case 3:
                selection = SELECTION_IMAGE_VIDEO_DCIM_USB;
                break;
        }

        sortOrder = buildSortOrderPhotoCollection(fileSortOption,
                limit, offset);
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        Cursor cursor = context.getContentResolver()
                .query(uri, PROJECTION, selection, null, sortOrder);
        return cursorToThumbnailData(cursor);
    }

    /**
     * Builds the ORDER BY text with LIMIT and OFFSET appended. fileSortOption must not be null,
     * since a switch on a null enum throws NullPointerException.
     */
    private static String buildSortOrderPhotoCollection(SpaceApplication.FileSortOption fileSortOption,
                                                        int itemCount, int lastItemPosition) {
        String sortOrder = null;
        switch (fileSortOption) {
            case DATE_MODIFIED_OLD_TO_NEW:
                // Oldest first. With itemCount 30 and lastItemPosition 60 this yields
                // "date_modified LIMIT 30 OFFSET 60", rows 61 to 90 of the result.
                sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " LIMIT "
                        + itemCount + " OFFSET " + String.valueOf(lastItemPosition);
                break;

            // Placement of default among the cases does not matter in Java; it is taken only for
            // options not listed by name and sorts newest first.
            default:
                sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC LIMIT "
                        + itemCount + " OFFSET " + String.valueOf(lastItemPosition);
                break;

            case SIZE_SMALL_TO_LARGE:
                // Smallest files first by the size column.
                sortOrder = MediaStore.Files.FileColumns.SIZE + " LIMIT "
                        + itemCount + " OFFSET " + String.valueOf(lastItemPosition);
                break;

            case SIZE_LARGE_TO_SMALL:
                // Largest files first: "_size DESC LIMIT n OFFSET m".
                sortOrder = MediaStore.Files.FileColumns.SIZE + " DESC LIMIT "
                        + itemCount + " OFFSET " + String.valueOf(lastItemPosition);
                break;
        }
        return sortOrder;
    }

    /**
     * Runs one query per path in the set and keeps the first row of each; paths with no row are
     * skipped, so the result can be shorter than the set, and its order follows the set's
     * iteration order.
     */
    public static List<MetaData> loadMovieMetaDataArray(Context context,
                                                        int selectedDirectory, Set<String> selectedVideoFilepath,
                                                        boolean isForSpace) {
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        List<MetaData> metaDataList = new ArrayList<MetaData>();
        for (String filepath : selectedVideoFilepath) {
            Cursor cursor = context.getContentResolver().query(
                    uri, PROJECTION,
                    SELECTION_FILEPATH, new String[]{filepath}, null);

            // Columns are resolved before the try, so a null cursor throws here and that cursor is
            // not closed by the finally block.
            int filepathColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            int displayNameColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int mediaTypeColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
            int dateModifiedColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);

            try {
                // Only the first row for the path is used, as in getMediaTypeByFilepath.
                if (cursor.moveToNext()) {

                    String filePath = cursor.getString(filepathColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    long dateModified = cursor.getLong(dateModifiedColumn);
                    int mediaType = cursor.getInt(mediaTypeColumn);

                    // date_modified is passed as stored, without the multiplication by 1000 that
                    // cursorToThumbnailData applies, and no size or duration is set.
                    MetaData data = new MetaData(displayName, filePath,
                            dateModified, mediaType);
                    metaDataList.add(data);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return metaDataList;
    }

    /**
     * Like loadMovieMetaDataArray but for documents: one exact-path query per entry, unmatched
     * paths skipped.
     */
    public static List<MetaData> loadDocumentMetaDataArray(Context context,
                                                           int selectedDirectory, Set<String> selectedDocumentFilepath,
                                                           boolean isForSpace) {
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        List<MetaData> metaDataList = new ArrayList<MetaData>();
        for (String filepath : selectedDocumentFilepath) {
            Cursor cursor = context.getContentResolver().query(
                    uri, PROJECTION,
                    SELECTION_FILEPATH, new String[]{filepath}, null);

            int filepathColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            int displayNameColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int dateModifiedColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);

            try {
                if (cursor.moveToNext()) {

                    String filePath = cursor.getString(filepathColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    long dateModified = cursor.getLong(dateModifiedColumn);

                    // Media type is fixed at 0 here instead of being read from the row.
                    MetaData data = new MetaData(displayName, filePath,
                            dateModified, 0);
                    metaDataList.add(data);
                }
            } finally {
                cursor.close();
            }
        }
        return metaDataList;
    }

    /**
     * Returns an open cursor over videos outside DCIM for the chosen storage group, sorted by
     * display name ascending with no paging; the caller must close it.
     */
    public static Cursor loadCursorVideoElsewhere(Context context,
                                                  int selectedDirectory, boolean isForSpace) {
        String selection = null;
        String sortOrder = null;
        Uri uri = null;
        switch (selectedDirectory) {
            case 0:
                selection = SELECTION_VIDEO_ELSEWHERE;
                break;

            case 1:
                selection = SELECTION_VIDEO_ELSEWHERE_EMULATED;
                break;

            case 2:
                selection = SELECTION_VIDEO_ELSEWHERE_SDCARD;
                break;

            case 3:
                selection = SELECTION_VIDEO_ELSEWHERE_USB;
                break;
        }
        // Ascending by display name; with no LIMIT, every matching row is returned.
        sortOrder = MediaStore.MediaColumns.DISPLAY_NAME;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        return context.getContentResolver().query(uri,
                PROJECTION, selection, null, sortOrder);
    }

    /**
     * Builds one MetaData per non-DCIM video, including size, dimensions, duration and a favorite
     * flag looked up per file for deviceId. A null cursor yields an empty array.
     */
    public static MetaData[] processMovieMetaData(Context context,
                                                  int selectedDirectory, String deviceId, boolean isForSpace) {
        MetaData[] data = null;
        Cursor cursor = loadCursorVideoElsewhere(context, selectedDirectory, isForSpace);
        if (cursor != null) {
            // getColumnIndex returns -1 for a missing column rather than throwing; all these
            // columns are in PROJECTION.
            int filepathColumn = cursor
                    .getColumnIndex(MediaStore.MediaColumns.DATA);
            int displayNameColumn = cursor
                    .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int widthColumn = cursor
                    .getColumnIndex(MediaStore.MediaColumns.WIDTH);
            int heightColumn = cursor
                    .getColumnIndex(MediaStore.MediaColumns.HEIGHT);
            int durationColumn = cursor
                    .getColumnIndex(MediaStore.MediaColumns.DURATION);
            int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            int mediaTypeColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
            int dateModifiedColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);

            try {
                // The array is sized from getCount before iterating, and i advances once per row,
                // so every slot is filled in cursor order.
                data = new MetaData[cursor.getCount()];
                int i = 0;

                // Fetched once outside the loop and reused for every row's favorite lookup.
                SpaceFavoriteOpenHelper openHelper = SpaceFavoriteOpenHelper
                        .getInstance(context);
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(filepathColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    // date_modified is kept as stored, not multiplied by 1000 as in
                    // cursorToThumbnailData.
                    long dateModified = cursor.getLong(dateModifiedColumn);
                    int mediaType = cursor.getInt(mediaTypeColumn);

                    MetaData metaData = new MetaData(displayName, filePath,
                            dateModified, mediaType);
                    metaData.setFileLength(cursor.getLong(sizeColumn));
                    metaData.setSize(cursor.getInt(widthColumn),
                            cursor.getInt(heightColumn));
                    metaData.setDuration(cursor.getInt(durationColumn));
                    // One favorites lookup per row, keyed by deviceId and the file path.
                    metaData.setIsFavorite(openHelper.checkIsFavoriteByFilepath(
                            deviceId, filePath));
                    data[i++] = metaData;
                }
            } finally {
                cursor.close();
            }
        } else {
            // An empty array, never null, so callers can iterate without a null check.
            data = new MetaData[0];
        }
        return data;
    }

    /**
     * Counts document rows for a storage group using the extension-based selections, whichever
     * provider isForSpace picks.
     */
    public static int getDocumentTotalCount(Context context, int selectedDirectory, boolean isForSpace) {
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        String selection = null;

        // An unknown directory code leaves selection null, which counts every row of the table.
        switch (selectedDirectory) {
            case 0:
                selection = SELECTION_DOCUMENT;
                break;

            case 1:
                selection = SELECTION_DOCUMENT_EMULATED;
                break;

            case 2:
                selection = SELECTION_DOCUMENT_SDCARD;
                break;

            case 3:
                selection = SELECTION_DOCUMENT_USB;
                break;
        }
        // Only DATA is projected because the result is just the row count.
        Cursor qCursorCount = context.getContentResolver().query(
                uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, null, null);
        try {
            return qCursorCount.getCount();
        } finally {
            qCursorCount.close();
        }
    }

    /**
     * Returns every document of a storage group sorted by display name, ascending or descending.
     * The Space provider is filtered by media_type 5 and the local one by file extension.
     */
    public static MetaData[] loadDocumentData(Context context,
                                              int selectedDirectory, boolean isNameSortingAscending, boolean isForSpace) {
        String selection = null;
        MetaData[] data = null;
        Uri uri = null;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        // "_display_name" alone sorts ascending; with " DESC" it sorts descending.
        String sortOrder = isNameSortingAscending ? MediaStore.MediaColumns.DISPLAY_NAME
                : MediaStore.MediaColumns.DISPLAY_NAME + " DESC";

        switch (selectedDirectory) {
            case 0:
                if (isForSpace)
                    selection = SELECTION_DOCUMENT_BY_TYPE;
                else
                    selection = SELECTION_DOCUMENT;
                break;

            case 1:
                if (isForSpace)
                    selection = SELECTION_DOCUMENT_EMULATED_BY_TYPE;
                else
                    selection = SELECTION_DOCUMENT_EMULATED;
                break;

            case 2:
                if (isForSpace)
                    selection = SELECTION_DOCUMENT_SDCARD_BY_TYPE;
                else
                    selection = SELECTION_DOCUMENT_SDCARD;
                break;

            case 3:
                if (isForSpace)
                    selection = SELECTION_DOCUMENT_USB_BY_TYPE;
                else
                    selection = SELECTION_DOCUMENT_USB;
                break;
        }

        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, selection, null, sortOrder);
        if (cursor != null) {
            // The array is sized to the row count up front and then filled row by row by the
            // helper, which also closes the cursor.
            data = new MetaData[cursor.getCount()];
            return cursorToThumbnailData(cursor, data);
        } else {
            // With a null cursor an empty array is returned.
            data = new MetaData[0];
        }

        return data;
    }

    /**
     * Renames in the index: every row with the old path gets the new path and display name.
     * Returns the number of rows updated, 0 when none match.
     */
    public static int updateFilepath(Context context, String filepath, String newFilepath, String newDisplayName,
                                     boolean isForSpace) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DATA, newFilepath);
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, newDisplayName);
        // isForSpace picks which provider's index is rewritten; the file on disk is not touched
        // here.
        Uri uri = isForSpace ? SPACE_QUERY_URI : QUERY_URI;
        return context.getContentResolver().update(uri, cv, SELECTION_FILEPATH, new String[]{filepath});
    }

    /**
     * Fills a caller-sized array from the cursor and closes it. The array must have at least
     * cursor.getCount() slots or the loop overruns it; loadDocumentData sizes it exactly.
     */
    private static MetaData[] cursorToThumbnailData(Cursor cursor, MetaData[] data) {
        try {
            int filepathColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DATA);
            int displayNameColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DISPLAY_NAME);
            int dateModifiedColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DATE_MODIFIED);
            int mediaTypeColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.Files.FileColumns.MEDIA_TYPE);
            int sizeColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.SIZE);
            // -1 marks "no duration column", checked per row below.
            int durationColumn = -1;

            // Missing DURATION is tolerated, unlike the five required columns, whose absence
            // throws IllegalArgumentException out of this method.
            try {
                durationColumn = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.DURATION);
            } catch (IllegalArgumentException e) {
                durationColumn = -1;
            }

            int i = 0;

            while (cursor.moveToNext()) {
                String filePath = cursor.getString(filepathColumn);
                String displayName = cursor.getString(displayNameColumn);
                // A null display name falls back to the text after the last '/':
                // "/storage/emulated/0/Documents/a.pdf" gives "a.pdf". A path with no '/' gives
                // lastIndexOf -1, then +1 = 0, so the whole path is used.
                if (displayName == null) {
                    displayName = filePath.substring(filePath.lastIndexOf('/') + 1);
                }

                // Stored date_modified is in seconds; multiplying by 1000 gives milliseconds, so
                // 1500000000 becomes 1500000000000. The value is a long, so the product cannot
                // overflow.
                long dateModified = cursor.getLong(dateModifiedColumn) * 1000;
                int mediaType = cursor.getInt(mediaTypeColumn);

                MetaData metaData = new MetaData(displayName, filePath,
                        dateModified, mediaType);
                metaData.setFileLength(cursor.getLong(sizeColumn));

                if (durationColumn != -1) {
                    metaData.setDuration(cursor.getLong(durationColumn));
                }
                // Slots are filled in cursor order by the running index i.
                data[i++] = metaData;
            }
        } catch (NullPointerException e) {
            // A null cursor, or a null path reaching substring, replaces the result with an empty
            // array; rows already copied are discarded.
            data = new MetaData[0];
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return data;
    }

    /**
     * List variant used by getMetaDataByFilepath and the paged loaders; it grows as rows arrive,
     * so no size is needed up front.
     */
    private static List<MetaData> cursorToThumbnailData(Cursor cursor) {
        List<MetaData> dataList = new ArrayList<MetaData>();

        // A null cursor yields an empty list instead of an exception.
        if (cursor != null) {
            try {
                int filepathColumn = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.DATA);
                int displayNameColumn = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.DISPLAY_NAME);
                int dateModifiedColumn = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.DATE_MODIFIED);
                int mediaTypeColumn = cursor.getColumnIndexOrThrow(
                        MediaStore.Files.FileColumns.MEDIA_TYPE);
                int sizeColumn = cursor.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.SIZE);
                // -1 means the cursor has no DURATION column, so no duration is set on any row.
                int durationColumn = -1;

                try {
                    durationColumn = cursor.getColumnIndexOrThrow(
                            MediaStore.MediaColumns.DURATION);
                } catch (IllegalArgumentException e) {
                    durationColumn = -1;
                }


                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(filepathColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    if (displayName == null) {
                        displayName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    }
                    // Converts stored seconds to milliseconds, as in the array variant.
                    long dateModified = cursor.getLong(dateModifiedColumn) * 1000;
                    int mediaType = cursor.getInt(mediaTypeColumn);

                    MetaData metaData = new MetaData(displayName, filePath,
                            dateModified, mediaType);
                    metaData.setFileLength(cursor.getLong(sizeColumn));

                    if (durationColumn != -1) {
                        metaData.setDuration(cursor.getLong(durationColumn));
                    }

                    metaData.setFileLength(cursor.getLong(sizeColumn));

                    if (durationColumn != -1) {
                        metaData.setDuration(cursor.getLong(durationColumn));
                    }

                    // Rows are added in cursor order, so the list keeps the SQL sort order and
                    // page boundaries.
                    dataList.add(metaData);
                }
            } catch (NullPointerException e) {
                // On NullPointerException, rows already added are kept and the partial list is
                // returned.
                SpaceLog.e(TAG, e.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return dataList;
    }

    /**
     * Walks local images and DCIM videos of the selected storage group and, in batches, asks the
     * Space provider for entries with the same display names; each local file whose name is found
     * is recorded as synced by checkToLocalToSpace.
     */
    public static void scanAndCheckIfLocalPhotosAreSyncedToSpace(Context context) {
        // The storage group comes from saved preferences, not from a parameter.
        int selectedDirectory = SharedPreferencesUtils.getSelectedDirectory(context);
        // Local provider, ordered by date_modified ascending, so batches go oldest first.
        Cursor cursor = loadCursorImageVideo(context, selectedDirectory, false);
        // Grows into the placeholder list for the current batch's IN(...) clause.
        String questionMark = "";
        int total = cursor.getCount();
        try {
            int filepathColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DATA);
            int displayNameColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DISPLAY_NAME);
            // Batch size: at most 300 names are bound into one query.
            int limit = 300;
            // First batch array size: the total when 300 or fewer rows exist, otherwise 300. With
            // zero rows the loop never runs and nothing is checked.
            int argsCount = total <= limit ? total : limit;
            String[] args = new String[argsCount];
            String[] fromFilePathArray = new String[argsCount];
            // names are checked against Space in batches of at most "limit" entries
            for (int i = 0, j = 0; cursor.moveToNext(); ++i, ++j) {
                String fromFilePath = cursor.getString(filepathColumn);
                String fromDisplayName = cursor.getString(displayNameColumn);
                if (fromDisplayName == null) {
                    fromDisplayName = fromFilePath.substring(fromFilePath.lastIndexOf('/') + 1);
                }

                // The separator goes before every placeholder except a batch's first, so three
                // names give "?, ?, ?".
                if (j != 0) {
                    questionMark = questionMark + ", ";
                }
                args[j] = fromDisplayName;
                fromFilePathArray[j] = fromFilePath;
                questionMark = questionMark + "?";
                // The end of the data is tested before the batch boundary, so when total is a
                // multiple of 300 the last full batch is sent once here and no empty array is
                // allocated after it.
                if (total == i + 1) {
                    checkToLocalToSpace(context, questionMark, args, fromFilePathArray);
                } else if ((i + 1) % limit == 0) {
                    checkToLocalToSpace(context, questionMark, args, fromFilePathArray);
                    // Remaining rows divided by the batch size. With total 650: at i = 299 temp is
                    // 350 / 300 ≈ 1.17, so the next batch holds 300; at i = 599 temp is 50 / 300 ≈
                    // 0.17, so it holds exactly 50, and the final call fires at i = 649.
                    double temp = (double) (total - (i + 1)) / limit;
                    // With total 600, at i = 299 temp is exactly 1.0, so temp2 is 600 − 300 = 300,
                    // which equals the batch size anyway.
                    int temp2 = temp <= 1 ? total - (i + 1) : limit;
                    args = new String[temp2];
                    fromFilePathArray = new String[temp2];
                    String message = "Args length: " + args.length + "\n" +
                            "i: " + i + "\n" +
                            "total: " + total + "\n" +
                            "Comparison: " + temp;
                    SpaceLog.d(TAG, message);
                    // Set to -1 because the loop's ++j runs next and brings it to 0 for the first
                    // slot of the new batch.
                    j = -1;
                    questionMark = "";
                }
            }
        } catch (NullPointerException e) {
            SpaceLog.e(TAG, e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Lists the path of every local image or DCIM video in the selected storage group whose
     * recorded sync state is anything other than 1, including files that have no sync record.
     */
    public static ArrayList<String> loadStringImageVideoToSync(Context context) {
        ArrayList<String> arrayList = new ArrayList<String>();
        int selectedDirectory = SharedPreferencesUtils.getSelectedDirectory(context);
        // Lookups go to the local sync table, not to either media provider.
        SpaceSyncFileOpenHelper openHelper = SpaceSyncFileOpenHelper.getInstance(context);
        Cursor cursor = loadCursorImageVideo(context, selectedDirectory, false);
        try {
            int filepathColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DATA);
            int displayNameColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String fromFilePath = cursor.getString(filepathColumn);
                String fromDisplayName = cursor.getString(displayNameColumn);
                if (fromDisplayName == null) {
                    fromDisplayName = fromFilePath.substring(fromFilePath.lastIndexOf('/') + 1);
                }
                // Finds where this file was recorded as synced to, and that pair's state is then
                // queried.
                String toFilePath = openHelper.querySyncToPath(fromFilePath);
                int result = openHelper.queryState(fromFilePath, toFilePath);
                // state 1 marks a file as already synced
                if (result != 1) {
                    arrayList.add(fromFilePath);
                }
            }
        } catch (NullPointerException e) {
            SpaceLog.e(TAG, e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return arrayList;
    }

    /**
     * Like the other overload but ANDs a display-name IN(...) filter onto the storage-group
     * selection; questionMarks must hold exactly one "?" per entry in arguments.
     */
    private static Cursor loadCursorImageVideo(Context context, int selectedDirectory,
                                               String questionMarks, String[] arguments, boolean isForSpace) {
        SpaceLog.d(TAG, "ready to load cursor for image/video in all folders");
        String selection = null;
        String sortOrder = null;
        Uri uri = null;

        switch (selectedDirectory) {
            case 0:
                // SELECTION_IMAGE_VIDEO_DCIM has OR at its top level, so it is wrapped; otherwise
                // the appended AND would bind only to the video branch and images with any name
                // would match.
                selection = '(' + SELECTION_IMAGE_VIDEO_DCIM + ')';
                break;

            case 1:
                selection = SELECTION_IMAGE_VIDEO_DCIM_EMULATED;
                break;

            case 2:
                selection = SELECTION_IMAGE_VIDEO_DCIM_SDCARD;
                break;

            case 3:
                selection = SELECTION_IMAGE_VIDEO_DCIM_USB;
                break;
        }
        // Names are bound as arguments, never spliced into the SQL, so quotes in file names do not
        // alter the query.
        selection += " AND " + MediaStore.MediaColumns.DISPLAY_NAME + " IN(" + questionMarks + ")";
        // Oldest first, matching the order of the local scan.
        sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        return context.getContentResolver().query(
                uri, PROJECTION, selection, arguments, sortOrder);
    }

    /**
     * Unfiltered by name: every image and DCIM video in the storage group, oldest first; used by
     * both sync methods with isForSpace false.
     */
    private static Cursor loadCursorImageVideo(Context context, int selectedDirectory,
                                               boolean isForSpace) {
        SpaceLog.d(TAG, "ready to load cursor for image/video in all folders");
        String selection = null;
        String sortOrder = null;
        Uri uri = null;

        switch (selectedDirectory) {
            case 0:
                selection = '(' + SELECTION_IMAGE_VIDEO_DCIM + ')';
                break;

            case 1:
                selection = SELECTION_IMAGE_VIDEO_DCIM_EMULATED;
                break;

            case 2:
                selection = SELECTION_IMAGE_VIDEO_DCIM_SDCARD;
                break;

            case 3:
                selection = SELECTION_IMAGE_VIDEO_DCIM_USB;
                break;
        }
        sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED;
        if (isForSpace)
            uri = SPACE_QUERY_URI;
        else
            uri = QUERY_URI;
        return context.getContentResolver().query(
                uri, PROJECTION, selection, null, sortOrder);
    }

    /**
     * Matches one batch of local names against Space rows. args[k] and fromFilePathArray[k]
     * describe the same local file, and both arrays must be the same length.
     */
    private static void checkToLocalToSpace(Context context, String questionMark, String[] args, String[] fromFilePathArray) {
        int selectedDirectory = SharedPreferencesUtils.getSelectedDirectory(context);
        // The query goes to the Space provider with the same storage-group filter as the local
        // scan.
        Cursor cursor = loadCursorImageVideo(context, selectedDirectory, questionMark, args, true);
        try {
            int filepathColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DATA);
            int displayNameColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DISPLAY_NAME);
            SpaceSyncFileOpenHelper openHelper = SpaceSyncFileOpenHelper
                    .getInstance(context);
            // Records which batch slots are already matched; unset keys read as false.
            SparseBooleanArray isNameMatched = new SparseBooleanArray();
            while (cursor.moveToNext()) {
                String toFilePath = cursor.getString(filepathColumn);
                String toDisplayName = cursor.getString(displayNameColumn);
                if (toDisplayName == null) {
                    toDisplayName = toFilePath.substring(toFilePath.lastIndexOf('/') + 1);
                }

                // For each returned Space row, the first unmatched slot with an equal name is
                // paired with it. If two local files are both named "a.jpg", two Space rows named
                // "a.jpg" are needed to mark both.
                for (int i = 0; i < args.length; ++i) {
                    if (!isNameMatched.get(i)) {
                        if (args[i].equals(toDisplayName)) {
                            SpaceLog.d(TAG, fromFilePathArray[i] + " is found to be synced to Space.");
                            SpaceFile fromSpaceFile = new SpaceFile(fromFilePathArray[i], false);
                            SpaceFile toSpaceFile = new SpaceFile(toFilePath, true);
                            // State 1 is what loadStringImageVideoToSync treats as synced.
                            openHelper.insert(fromSpaceFile, toSpaceFile, 1);
                            // Marked so a later Space row with the same name pairs with a
                            // different local file, never the same one twice.
                            isNameMatched.put(i, true);
                            // One Space row pairs with at most one local file.
                            break;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            SpaceLog.e(TAG, e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
