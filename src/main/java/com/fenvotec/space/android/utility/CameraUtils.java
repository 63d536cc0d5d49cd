package com.fenvotec.space.android.utility;

import android.os.Environment;

import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;

import java.util.Date;

public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    /** Create a File for saving an image or video */
    public static SpaceFile getOutputMediaFile(int type){
        SpaceFile mediaFile = null;
        // Media goes under DCIM/Space; the directory is created on first use.
        SpaceFile mediaStorageDir = new SpaceFile("/" + Environment.DIRECTORY_DCIM + "/Space",
                true);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                SpaceLog.d(TAG, "Failed to create directory");
                // Returns null when the directory cannot be made, so callers must check.
                return null;
            }
        }

        // Create a media file name; type 1 is an image, type 3 a video
        long currentTime = new Date().getTime() / 1000;
        if (type == 1) {
            mediaFile = new SpaceFile(mediaStorageDir.getPath() + File.separator + "IMG_"
                    + currentTime + ".jpg", true);
        } else if (type == 3) {
            mediaFile = new SpaceFile(mediaStorageDir.getPath() + File.separator + "VID_"
                    + currentTime + ".mp4", true);
        } else {
            // Any type other than 1 or 3 yields null.
            return null;
        }
        SpaceLog.d(TAG, "File created: " + mediaFile.getAbsolutePath());

        return mediaFile;
    }

}
