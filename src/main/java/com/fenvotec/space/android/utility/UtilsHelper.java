/*
 * Static helpers for a storage summary: they format byte counts as text and query
 * MediaStoreManager.QUERY_URI for file counts and summed sizes. Rows are selected either by media
 * type or by the PDF MIME type. Each size query hands its total to getReadableSize. The
 * display-name helpers return their input unchanged, and the "other" helpers return fixed strings.
 */
package com.fenvotec.space.android.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.fenvotec.space.android.datastore.MediaStoreManager;

import java.text.DecimalFormat;

public class UtilsHelper {

    /**
     * Only the SIZE column is requested. The count queries ignore it, and the size queries look it
     * up by name.
     */
    public static final String[] SIZE_PROJECTION = new String[]{
            MediaStore.Video.Media.SIZE
    };

    public static String getListItemDisplayName(String name) {
        return name;
    }

    public static String getCurFolderDisplayName(String name) {
        return name;
    }

    public static String getParFolderDisplayName(String name) {
        return name;
    }

    public static String getReadableSize(long size) {
        String readableSize;

        // Zero and negative sizes print as "0 Byte". This also keeps log10 away from non-positive
        // input.
        if(size <= 0) {
            readableSize = "0 Byte";
        } else {
            final String[] units = {"Byte", "KB", "MB", "GB", "TB"};
            // Takes the floor of the base-1024 logarithm. For 1536 bytes, log10(1536)/log10(1024)
            // is about 1.058, giving 1, so the value is 1536/1024 = 1.5 and the text is "1.5 KB".
            int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
            // The pattern adds grouping separators and at most one decimal place. For example,
            // 1000 bytes stays in group 0 and prints as "1,000 Byte".
            DecimalFormat format = new DecimalFormat("#,##0.#");
            readableSize = format.format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

        return readableSize;
    }

    public static String getMediaFiles(Context context, int mediaType) {
        ContentResolver resolver = context.getContentResolver();
        // The integer media type is concatenated into the selection, producing for example
        // "media_type = 1".
        String where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + mediaType;
        Cursor cursor = resolver.query(MediaStoreManager.QUERY_URI, SIZE_PROJECTION, where, null, null);
        // Only the row count is used, and the cursor is closed right away.
        int count = cursor.getCount();
        cursor.close();

        return count + " files";
    }

    public static String getMediaSize(Context context, int mediaType) {
        ContentResolver resolver = context.getContentResolver();
        String where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + mediaType;
        Cursor cursor = resolver.query(MediaStoreManager.QUERY_URI, SIZE_PROJECTION, where, null, null);
        long size = 0;
        // getColumnIndexOrThrow throws if the cursor lacks the SIZE column.
        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

        // Sums every row's size as a long before the cursor is closed.
        while (cursor.moveToNext()) {
            size += cursor.getLong(sizeIndex);
        }
        cursor.close();

        return getReadableSize(size);
    }

    public static String getDocumentFiles(Context context) {
        MimeTypeMap mtpMap = MimeTypeMap.getSingleton();
        // The MIME type comes from the "pdf" extension and is passed as a bound selection
        // argument, so only that one type counts as a document.
        String mime = mtpMap.getMimeTypeFromExtension("pdf");
        String[] selectionArgs = new String[1];
        selectionArgs[0] = mime;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStoreManager.QUERY_URI, SIZE_PROJECTION, MediaStore.Files.FileColumns.MIME_TYPE + " =?", selectionArgs, null);
        int count = cursor.getCount();
        cursor.close();

        return count + " files";
    }

    public static String getDocumentSize(Context context) {
        MimeTypeMap mtpMap = MimeTypeMap.getSingleton();
        String mime = mtpMap.getMimeTypeFromExtension("pdf");
        String[] selectionArgs = new String[1];
        selectionArgs[0] = mime;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStoreManager.QUERY_URI, SIZE_PROJECTION, MediaStore.Files.FileColumns.MIME_TYPE + " =?", selectionArgs, null);
        long size = 0;
        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

        while (cursor.moveToNext()) {
            size += cursor.getLong(sizeIndex);
        }
        cursor.close();

        return getReadableSize(size);
    }

    public static String getOtherFiles() {
        return "321 files";
    }

    public static String getOtherSize() {
        return "1.73 GB";
    }
}
