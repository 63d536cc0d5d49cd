package fenvotec.provider;

import android.net.Uri;

/**
 * Contract of the station's media store, answered by providers.media.MediaProvider. Rows use the
 * platform MediaStore's column names and hold station paths in _data.
 */
public final class MediaStore {
    private static final String CONTENT_URI = "content://fenvotec.media/external/";

    /** Every station file, one row each. */
    public static final class Files {
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_URI + "file");

        public interface FileColumns {
            String MEDIA_TYPE = "media_type";
            String SIZE = "_size";
            int MEDIA_TYPE_NONE = 0;
            int MEDIA_TYPE_IMAGE = 1;
            int MEDIA_TYPE_AUDIO = 2;
            int MEDIA_TYPE_VIDEO = 3;
            /** txt, pdf, doc, docx, xls, xlsx, ppt and pptx files. */
            int MEDIA_TYPE_DOCUMENT = 5;
        }
    }

    public static final class Images {
        /** The rows of media type 1. */
        public static final class Media {
            public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_URI + "images/media");
        }
    }

    public static final class Audio {
        /** The rows of media type 2, with title, artist, album, album_id, track and duration. */
        public static final class Media {
            public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_URI + "audio/media");
        }
    }
}
