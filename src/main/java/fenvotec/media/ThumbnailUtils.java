package fenvotec.media;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.fenvotec.space.android.media.SpaceDataSource;
import com.fenvotec.space.android.utility.SpaceLog;

/**
 * android.media.ThumbnailUtils for station files.
 */
public class ThumbnailUtils {
    private static final String TAG = ThumbnailUtils.class.getSimpleName();

    /**
     * A frame of the video, scaled to at most 512 pixels a side for MINI_KIND, as the platform does.
     *
     * @return null when no frame can be read
     */
    public static Bitmap createVideoThumbnail(String filePath, int kind) {
        Bitmap bitmap = null;
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            SpaceDataSource source = MediaMetadataRetriever.open(retriever, filePath);
            try {
                bitmap = retriever.getFrameAtTime(-1);
            } finally {
                MediaMetadataRetriever.close(retriever, source);
            }
        } catch (RuntimeException e) {
            SpaceLog.w(TAG, "no frame from " + filePath, e);
        }
        if (bitmap == null) {
            return null;
        }
        if (kind == MediaStore.Images.Thumbnails.MINI_KIND) {
            int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (max > 512) {
                float scale = 512f / max;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(scale * bitmap.getWidth()),
                        Math.round(scale * bitmap.getHeight()), true);
            }
        }
        return bitmap;
    }
}
