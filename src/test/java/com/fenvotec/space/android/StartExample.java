/*
 * Runs the app from launch to the home screen, printing what it shows and saving a picture of it.
 * The test writes a station with two text files and a JPEG, registers a receiver for the
 * media-scan broadcast, starts from WelcomeActivity, and follows each started activity with
 * next(). It attaches the station while onboarding is shown, so "get started" leads home. It then
 * waits until the scan has finished and the free-space text is filled, lays out the window at
 * 720x1280, walks the view tree with print() and draws it into a PNG.
 */
package com.fenvotec.space.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvotec.space.android.setting.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start example: does the host's part (a station holding a few files, attached with
 * permission), launches the launcher activity, follows the screens the app starts until the home
 * screen, prints what it shows and saves it as target/start-home.png. Run it alone:
 * mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * Set by the scan-finished receiver; the wait before the capture reads it.
     */
    private boolean mScanned;

    @Test
    public void start() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A solid-colour 64x48 bitmap compressed at quality 90 gives a real JPEG for the station's
        // camera folder.
        photo.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Host.station("/Documents/notes.txt", "Shopping: milk, bread\n", "/Music/readme.txt", "no songs yet\n");
        Host.put("/DCIM/Camera/IMG_0001.jpg", jpeg.toByteArray());
        // The station state the home screen reads; print() later shows the battery as a rating.
        Host.state("battery=55\n");
        Context app = RuntimeEnvironment.getApplication();
        // Registered before the app starts so the scan-finished broadcast cannot arrive unheard.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mScanned = true;
            }
        }, new IntentFilter("fenvotec.action.MEDIA_SCANNER_FINISHED"));
        // a first run: the app opens on onboarding, the station is attached meanwhile, "get started" leads home
        Host.start();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Activity onboarding = next(welcome.get());
        // Onboarding is built first, then the welcome screen is torn down, the way Android
        // finishes the screen that launched it.
        welcome.pause().stop().destroy();
        // Attaching while onboarding is shown makes "get started" go to the home screen instead of
        // the disconnected screen.
        Host.attach();
        onboarding.findViewById(R.id.get_started_button).performClick();
        Activity activity = next(onboarding);
        // the scan and the device status run on other threads and post back
        Host.until(() -> mScanned && ((TextView) activity.findViewById(R.id.space_free)).length() > 0);
        View decor = activity.getWindow().getDecorView();
        // The window has no size of its own here, so it is measured exactly at 720x1280 and laid
        // out to match the bitmap drawn below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        print(decor);
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, so the target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/start-home.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start-home.png");
    }

    /** Builds the activity that the given one started, as Android does. */
    private static Activity next(Activity activity) throws Exception {
        // Starts are often posted with a delay, so 1000 ms of looper time runs them before the
        // queue is read.
        Host.idle(1000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + next.getComponent().getShortClassName());
        // The class comes from the intent's component name; asSubclass throws if it is not an
        // Activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private static void print(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // RatingBar is tested before ProgressBar because it is a subclass of ProgressBar and would
        // otherwise print as a storage bar.
        if (view instanceof RatingBar) {
            System.out.println("battery: " + ((RatingBar) view).getRating() + " of " + ((RatingBar) view).getNumStars() + " stars");
        } else if (view instanceof ProgressBar) {
            System.out.println("storage bar: " + ((ProgressBar) view).getProgress() + "%");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // A ListView prints its item count and is then walked like any other group.
            if (view instanceof ListView) {
                System.out.println("recent files: " + ((ListView) view).getCount());
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
