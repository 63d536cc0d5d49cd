package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;


/** J14 quick photo to the station and J25 the in-app camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest
{
	@Before
	public void setUp() throws Exception
	{
		new SyncTest().setUp();
	}

	@Test
	public void quickPhotoIsSyncedToDcim() throws Exception
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.imageViewCamera).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the camera app writes the photo where it was asked to
		File photo = new File(((android.net.Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		SyncTest.runSyncs();
		assertEquals(3, Host.onStation("/DCIM/" + photo.getName()).length());
	}

	@Test
	public void cameraActivitySavesPhotoOnStation()
	{
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		activity.findViewById(R.id.imageViewCameraCapture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String[] saved = Host.onStation("/DCIM/Space").list();
		assertEquals(1, saved.length);
		assertTrue(saved[0].matches("IMG_\\d+\\.jpg"));
	}
}
