/*
 * Tests the thumbnail loader through the same chain the collection adapters use: every load asks
 * for a 50x50 center-cropped image with a placeholder, so each test can check the view for either
 * the placeholder resource or a 50x50 bitmap. setUp gives every test a station holding a 200x100
 * PNG at /DCIM/p.png. A test queues loads into plain ImageViews, then finish() waits for the
 * loader's worker pool and drains the main thread before any check.
 */
package com.fenvotec.space.android.picasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.fenvotec.space.android.Host;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.model.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The thumbnail loader's rules, as the collection adapters call it. */
@RunWith(RobolectricTestRunner.class)
public class PicassoTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.station();
        Host.put("/DCIM/p.png", Host.png(200, 100));
        Host.attach();
    }

    /**
     * isForSpace picks the source: true reads the path from the station, false reads a file on the
     * phone, as the two loads in stationAndPhonePhotosArriveResized show.
     */
    private RequestCreator load(String path, boolean isForSpace) {
        return Picasso.with(app).load(new MetaData("p", path, 0, 1), isForSpace).resize(50, 50).centerCrop()
                .placeholder(R.drawable.photo_thumbnail_placeholder);
    }

    /** Waits for the decode workers, then delivers on the main thread. */
    public static void finish() throws InterruptedException {
        // Polls until the singleton executor has completed as many tasks as it was given. With
        // four loads queued, it waits for all four; idle(0) then runs the deliveries they posted
        // to the main thread.
        Host.until(() -> Picasso.singleton.service.getCompletedTaskCount() >= Picasso.singleton.service.getTaskCount());
        Host.idle(0);
    }

    private static void assertPlaceholder(ImageView view) {
        assertEquals(R.drawable.photo_thumbnail_placeholder, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static void assertThumbnail(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Width and height are joined into one string so a failure shows both. A 200x100 or
        // 100x300 source, resized and center-cropped, should give 50x50.
        assertEquals("50x50", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void stationAndPhonePhotosArriveResized() throws Exception {
        File phone = new File(app.getFilesDir(), "q.png");
        Files.write(phone.toPath(), Host.png(100, 300));
        ImageView station = new ImageView(app), local = new ImageView(app);
        load("/DCIM/p.png", true).into(station);
        load(phone.getPath(), false).into(local);
        // The placeholder is set when into() is called, so it shows before any decode has
        // finished.
        assertPlaceholder(station);
        finish();
        assertThumbnail(station);
        assertThumbnail(local);
    }

    /** A cancelled tag and a view given a newer load (a recycled grid cell) get nothing. */
    @Test
    public void cancelledLoadsDeliverNothing() throws Exception {
        ImageView tagged = new ImageView(app), reused = new ImageView(app), other = new ImageView(app);
        load("/DCIM/p.png", true).tag("t").into(tagged);
        // This load is replaced by the next one on the same view, so its result must not land. The
        // replacing load asks for a missing file, so the view keeps its placeholder either way.
        load("/DCIM/p.png", true).into(reused);
        load("/DCIM/gone.png", true).into(reused);
        load("/DCIM/p.png", true).into(other);
        Picasso.with(app).cancelTag("t");
        finish();
        assertPlaceholder(tagged);
        assertPlaceholder(reused);
        assertThumbnail(other);
    }

    /** Robolectric's legacy graphics decode any bytes, so the failure is a file gone from the station. */
    @Test
    public void failedLoadKeepsPlaceholderAndTellsCallback() throws Exception {
        // An array lets the anonymous callback record the error from inside its method.
        final boolean[] error = new boolean[1];
        ImageView view = new ImageView(app);
        load("/DCIM/gone.png", true).into(view, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                error[0] = true;
            }
        });
        finish();
        assertTrue(error[0]);
        assertPlaceholder(view);
    }
}
