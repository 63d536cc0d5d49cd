/*
 * Shows a full-screen camera preview that either takes still photos or records video, and lets the
 * user toggle between front and back cameras. onCreate opens the camera id saved in preferences,
 * builds a CameraPreview around it and a new MediaRecorder, and wires the photo/video switch and
 * the front/back button to resetCameraParams. That method discards the current preview, opens a
 * camera, builds a replacement preview and posts MSG_RESET_PREVIEW so the main-thread handler
 * re-attaches it and restores icon tints. The capture button dispatches on mCameraMode: photos
 * arrive in mPictureCallback and are written to a SpaceFile, while video clicks alternate between
 * starting and stopping a recording. onDestroy saves the camera id for the next launch.
 */
package com.fenvotec.space.android;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;

import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceOutputStream;
import com.fenvotec.space.android.utility.CameraUtils;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.view.CameraPreview;
import com.fenvotec.space.android.view.CameraPreview.CameraMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class CameraActivity extends Activity {
    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Each recording overwrites this single file at the external storage root; its name matches
     * the 640x480, 30 fps, 512 kbps settings applied when recording starts.
     */
    private final String VIDEO_PATH_NAME = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/VGA_30fps_512vbrate.mp4";

    private CameraPreview mPreview;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    /**
     * Id passed to Camera.open; resetCameraParams toggles it using the CameraInfo facing
     * constants, back (0) and front (1), directly as ids.
     */
    private int mCurrentCameraId;
    /**
     * True only between a successful MediaRecorder.start and the next stop, and decides whether a
     * video-mode click starts or stops recording.
     */
    private boolean mIsRecording;

    private FrameLayout mFrameLayoutPreview;
    private ImageView mImageViewSwitchCamera, mImageViewSwitchCamcorder, mImageViewCameraFrontBackSwitch;
    private Switch mSwitchCamera;
    private CameraPreview.CameraMode mCameraMode;
    private Handler mMainHandler;

    /**
     * The only what value mMainHandler acts on; any other message is ignored.
     */
    private static final int MSG_RESET_PREVIEW = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        
        // Restores the camera chosen in an earlier session; onDestroy writes it back.
        mCurrentCameraId = SharedPreferencesUtils.getCameraId(getApplicationContext());
        
        mCamera = getCameraInstance(mCurrentCameraId);
        mMediaRecorder = new MediaRecorder();
        // Starts in photo mode, matching the white photo icon and dark-gray video icon tinted just
        // below.
        mCameraMode = CameraMode.PHOTO_TAKING;
        mPreview = new CameraPreview(this, mCamera, mMediaRecorder, mCameraMode);
        mFrameLayoutPreview = (FrameLayout) findViewById(R.id.framelayoutCameraPreview);
        mFrameLayoutPreview.addView(mPreview);

        mImageViewSwitchCamera = (ImageView) findViewById(R.id.imageViewPhotoCaptureIcon);
        mImageViewSwitchCamera.setColorFilter(getResources().getColor(R.color.white));
        mImageViewSwitchCamcorder = (ImageView) findViewById(R.id.imageViewVideoCaptureIcon);
        mImageViewSwitchCamcorder.setColorFilter(getResources().getColor(R.color.transparent_dark_gray));

        mImageViewCameraFrontBackSwitch = (ImageView) findViewById(R.id.imageViewCameraFrontBackSwitch);
        mImageViewCameraFrontBackSwitch.setColorFilter(getResources().getColor(R.color.white));

        // Bound to the main looper so that, after resetCameraParams, the new preview is added and
        // icons are reset on the UI thread.
        mMainHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_RESET_PREVIEW:
                    mFrameLayoutPreview.addView(mPreview);
                    mImageViewCameraFrontBackSwitch.setColorFilter(getResources().getColor(R.color.white));
                    // Only the active mode's icon goes back to white; the other keeps the dark
                    // gray set by the switch listener.
                    switch (mCameraMode) {
                    case PHOTO_TAKING:
                        mImageViewSwitchCamera.setColorFilter(getResources().getColor(R.color.white));
                        break;
                    case VIDEO_RECORDING:
                        mImageViewSwitchCamcorder.setColorFilter(getResources().getColor(R.color.white));
                        break;
                    }
                    break;
                }
            }
        };

        // With a single camera there is nothing to toggle, so the button is hidden and never gets
        // a listener.
        if (Camera.getNumberOfCameras() == 1) {
            mImageViewCameraFrontBackSwitch.setVisibility(View.INVISIBLE);
        } else {
            mImageViewCameraFrontBackSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    // Blue marks the switch in progress until MSG_RESET_PREVIEW tints it white
                    // again.
                    mImageViewCameraFrontBackSwitch.setColorFilter(getResources().getColor(R.color.bright_blue));
                    resetCameraParams(true);
                }
            });
        }

        mSwitchCamera = (Switch) findViewById(R.id.switchPhotoVideoTaking);
        mSwitchCamera.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means photo mode and unchecked means video; the active icon turns blue
                // now and white once the new preview is attached.
                if (isChecked) {
                    mImageViewSwitchCamera.setColorFilter(getResources().getColor(R.color.bright_blue));
                    mImageViewSwitchCamcorder.setColorFilter(getResources().getColor(R.color.transparent_dark_gray));
                    mCameraMode = CameraPreview.CameraMode.PHOTO_TAKING;
                } else {
                    mImageViewSwitchCamera.setColorFilter(getResources().getColor(R.color.transparent_dark_gray));
                    mImageViewSwitchCamcorder.setColorFilter(getResources().getColor(R.color.bright_blue));
                    mCameraMode = CameraPreview.CameraMode.VIDEO_RECORDING;
                }

                // False keeps the current camera id, so only the mode handed to the new preview
                // changes.
                resetCameraParams(false);
            }
        });
    }

    /**
     * Detaches the old preview and unregisters it as its own surface callback before replacing it,
     * so it receives no further surface events. With isFrontBackSwitch true the id flips, for
     * example from back (0) to front (1). A new Camera, MediaRecorder and preview are then built
     * each time, and attaching is deferred to the handler.
     */
    private void resetCameraParams(boolean isFrontBackSwitch) {
        mFrameLayoutPreview.removeAllViews();
        mPreview.getHolder().removeCallback(mPreview);
        if(isFrontBackSwitch) {
            if(mCurrentCameraId == CameraInfo.CAMERA_FACING_BACK) {
                mCurrentCameraId = CameraInfo.CAMERA_FACING_FRONT;
            } else {
                mCurrentCameraId = CameraInfo.CAMERA_FACING_BACK;
            }
        }
        mCamera = getCameraInstance(mCurrentCameraId);
        mMediaRecorder = new MediaRecorder();
        mPreview = new CameraPreview(this, mCamera, mMediaRecorder, mCameraMode);
        // Re-attach the new preview on the main thread
        mMainHandler.sendEmptyMessage(MSG_RESET_PREVIEW);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Persisted here so the next onCreate reopens the same camera.
        SharedPreferencesUtils.saveCameraId(getApplicationContext(), mCurrentCameraId);
    }

    /**
     * In photo mode each click starts one asynchronous capture; in video mode clicks alternate
     * between starting and stopping a recording, tracked by mIsRecording.
     */
    public void onClickCameraCapture(View v) {
        switch (mCameraMode) {
        case PHOTO_TAKING:
            // Only the JPEG callback is supplied; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, mPictureCallback);
            break;
        case VIDEO_RECORDING:
            if (mIsRecording) {
                // Stop finalizes the output file, reset returns the recorder to its idle state,
                // and the preview then re-initializes its recorder on the current surface.
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mIsRecording = false;
                try {
                    mPreview.initRecorder(mPreview.getHolder().getSurface());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The camera must be unlocked before setCamera so the recorder can use it. The
                // setters then follow MediaRecorder's required order: source, output format,
                // encoder settings and output file, all before prepare.
                mCamera.unlock();
                mMediaRecorder.setCamera(mCamera);
                mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mMediaRecorder.setVideoEncodingBitRate(512000); // 512 kbps
                mMediaRecorder.setVideoFrameRate(30);
                mMediaRecorder.setVideoSize(640, 480);
                mMediaRecorder.setOutputFile(VIDEO_PATH_NAME);
                try {
                    SpaceLog.d(TAG, "mediaRecorder prepare has been called...");
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                    mIsRecording = true;
                } catch (IllegalStateException e) {
                    SpaceLog.w(TAG, e.toString());
                    mMediaRecorder.reset();
                    mCamera.lock();
                } catch (IOException e) {
                    SpaceLog.w(TAG, e.toString());
                    mMediaRecorder.reset();
                    mCamera.lock();
                }
            }
            break;

        }

    }

    /**
     * Receives the compressed image bytes from takePicture and saves them as a new media file.
     */
    private PictureCallback mPictureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The camera stops its preview after taking a picture, so it is restarted before the
            // bytes are saved.
            camera.startPreview();
            // 1 selects an image output file
            SpaceFile pictureFile = CameraUtils.getOutputMediaFile(1);
            // A null file means no output location could be created; the picture is dropped and
            // only logged.
            if (pictureFile == null) {
                SpaceLog.d(TAG, "Error creating media file, check storage permissions.");
                return;
            }

            try {
                SpaceOutputStream fos = new SpaceOutputStream(pictureFile);
                // The inner finally closes the stream even if write throws, and the outer catches
                // log either error instead of propagating it.
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
                SpaceLog.d(TAG, "File byte array writing completed");
            } catch (FileNotFoundException e) {
                SpaceLog.w(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                SpaceLog.w(TAG, "Error accessing file: " + e.getMessage());
            }
        }
    };
    
    /**
     * Wraps Camera.open so any exception, such as the camera being in use, is logged and turned
     * into a null return.
     */
    public static Camera getCameraInstance(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId); // attempt to get a Camera instance
        } catch (Exception e) {
            
            SpaceLog.w(TAG, e.toString());
        }
        return camera; // returns null if camera is unavailable
    }
}
