/*
 * Maps a file path to a MIME type. It asks the platform's MediaFile first. When that returns null
 * or empty, it falls back to a static table keyed by lower-cased extension, filled once in the
 * static initializer through addMimeType.
 */
package com.fenvotec.space.android.utility;

import android.media.MediaFile;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class MimeTypeHelper {
    private static final HashMap<String, String> sMimeTypeMap =
        new HashMap<String, String>();

    static {
        addMimeType("ape", "audio/mpeg");

        addMimeType("mov", "video/quicktime");
        addMimeType("flv", "video/x-flv");
        addMimeType("wmv", "video/x-ms-wmv");
        addMimeType("rm", "video/x-pn-realvideo");
        addMimeType("rmvb", "video/x-pn-realvideo");
        addMimeType("apk", "application/vnd.android.package-archive");
        addMimeType("jar", "application/java-archive");
        addMimeType("class", "application/octet-stream");
        addMimeType("rar", "application/x-rar-compressed");
        addMimeType("bin", "application/octet-stream");

        addMimeType("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        addMimeType("pps", "application/vnd.ms-powerpoint");
        addMimeType("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        addMimeType("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        addMimeType("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        addMimeType("h", "text/x-chdr");
        addMimeType("c", "text/x-csrc");
        addMimeType("cpp", "text/x-c++src");
        addMimeType("csv", "text/comma-separated-values");
        addMimeType("css", "text/css");
        addMimeType("php", "text/php");
        addMimeType("java", "text/x-java");
        addMimeType("js", "text/javascript");
        addMimeType("json", "text/json");
        addMimeType("vcf", "text/x-vcard");
        addMimeType("vcs", "text/x-vcalendar");
    }

    /**
     * Package-private. A later call with an extension that is already present replaces the earlier
     * type.
     */
    static void addMimeType(String extension, String mimeType) {
        sMimeTypeMap.put(extension, mimeType);
    }

    /**
     * @return The lower-cased file extension from {@code path} if defined, or null otherwise.
     */
    private static String getFileExtension(String path) {
        // Only the text after the last dot counts. "a/b.TAR.GZ" yields "gz", and "dir.d/file"
        // yields "d/file", which matches no entry.
        int lastDot = path.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }
        return path.substring(lastDot + 1).toLowerCase(Locale.ROOT);
    }

    public static String getMimeTypeForFile(String path) {
        String mimeType = MediaFile.getMimeTypeForFile(path);

        if (TextUtils.isEmpty(mimeType)) {
            // A path with no dot gives a null key, and HashMap.get(null) returns null, so the
            // method returns null.
            mimeType = sMimeTypeMap.get(getFileExtension(path));
        }

        return mimeType;
    }
}
