package com.fenvotec.space.android.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvotec.space.android.utility.SpaceLog;

import java.io.IOException;

/**
 * Shows the preview of the given camera (null when none could be opened) and, in video mode, gives
 * the recorder the same surface. Both are released when the surface goes away.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();

    public static enum CameraMode {
        PHOTO_TAKING, VIDEO_RECORDING
    }

    private Camera mCamera;
    private final MediaRecorder mMediaRecorder;
    private final CameraMode mCameraMode;

    public CameraPreview(Context context, Camera camera, MediaRecorder mediaRecorder, CameraMode cameraMode) {
        super(context);
        mCamera = camera;
        mMediaRecorder = mediaRecorder;
        mCameraMode = cameraMode;
        getHolder().addCallback(this);
    }

    /**
     * Points the recorder's preview at the surface; needed again after each reset of the recorder.
     */
    public void initRecorder(Surface surface) throws IOException {
        mMediaRecorder.setPreviewDisplay(surface);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            if (mCameraMode == CameraMode.VIDEO_RECORDING) {
                initRecorder(holder.getSurface());
            }
        } catch (IOException e) {
            SpaceLog.e(TAG, "Cannot start the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The activity opens a new camera after replacing this view, which works only once this one
     * is released.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mMediaRecorder.release();
    }
}
