package fenvotec.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fenvotec.space.android.media.SpaceDataSource;
import com.fenvotec.space.android.utility.SpaceLog;

/**
 * Album art of songs on the station or on the phone.
 */
public class MusicUtils {
    private static final String TAG = MusicUtils.class.getSimpleName();

    /**
     * The picture embedded in the song whose _id is songId, in the station's store or the phone's.
     * albumId is not needed: the art is read from the song's own file.
     *
     * @return null when the song has no art; allowDefault is ignored, as every caller passes false
     */
    public static Bitmap getArtwork(Context context, long songId, long albumId, boolean isForSpace,
            boolean allowDefault) {
        Bitmap bitmap = null;
        Uri uri = isForSpace ? fenvotec.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, "_id = ?",
                new String[] { String.valueOf(songId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        if (path != null) {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                SpaceDataSource source = null;
                try {
                    if (isForSpace) {
                        source = MediaMetadataRetriever.open(retriever, path);
                    } else {
                        retriever.setDataSource(path);
                    }
                    byte[] art = retriever.getEmbeddedPicture();
                    if (art != null) {
                        bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                    }
                } finally {
                    if (source != null) {
                        MediaMetadataRetriever.close(retriever, source);
                    } else {
                        retriever.release();
                    }
                }
            } catch (Exception e) {
                SpaceLog.w(TAG, "no artwork from " + path, e);
            }
        }
        return bitmap;
    }
}
