/*
 * Checks under Robolectric the behaviour the screens rely on from the custom views: paging that
 * stops in selection mode, the letter bar of the indexed list, square measuring, a progress dialog
 * whose cancel asks a listener, and that every layout resource inflates. Views are driven
 * directly: layout measures and places them at an exact size, touch dispatches one synthetic
 * MotionEvent, and swipe strings touches into a slow leftward drag.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import com.fenvotec.space.android.view.SquareImageView;
import com.fenvotec.space.android.view.StoppableViewPager;
import com.fenvotec.space.android.widget.IndexableListView;
import com.fenvotec.space.android.widget.MessageProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

/** The rules the screens rest on, through the views of view/ and widget/. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Before
    public void setUp() throws Exception {
        Host.station();
    }

    /**
     * Touch handling and first-visible positions depend on a laid-out size, so tests lay a view
     * out before touching it; EXACTLY forces the given size whatever the view would ask for.
     */
    private static void layout(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the trailing 0 is the meta state, so no
        // modifier keys are held.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A slow drag from right to left across most of the view. */
    private static void swipe(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 460, 100);
        // The moves run x = 420, 380, … 20, eleven steps 20 ms apart on Robolectric's clock, so
        // the drag covers 440 of a 480 px page with real elapsed event times for velocity
        // tracking.
        for (int x = 420; x > 0; x -= 40) {
            SystemClock.sleep(20);
            touch(view, MotionEvent.ACTION_MOVE, x, 100);
        }
        touch(view, MotionEvent.ACTION_UP, 20, 100);
    }

    /** In selection mode neither a swipe nor a tab changes the page; out of it both do. */
    @Test
    public void selectionModeStopsPaging() throws Exception {
        DocumentCollectionActivity screen = Robolectric.setupActivity(DocumentCollectionActivity.class);
        StoppableViewPager pager = (StoppableViewPager) screen.findViewById(R.id.viewpager);
        ViewGroup bar = (ViewGroup) screen.findViewById(R.id.sliding_tabs);
        // the tabs work once the documents are loaded
        Host.until(bar::isClickable);
        // The tabs are the children of the strip's first child, one per page, so index 1 is the
        // second page's tab.
        ViewGroup tabs = (ViewGroup) bar.getChildAt(0);
        // The pager needs a size before a swipe can move it; 480 wide matches the range swipe
        // drags over.
        layout(pager, 480, 800);
        // Passing true enters selection mode; the swipe and the tap on tab 1 must both leave page
        // 0.
        screen.setOverheadControlBar(true, "");
        swipe(pager);
        assertEquals(0, pager.getCurrentItem());
        tabs.getChildAt(1).performClick();
        assertEquals(0, pager.getCurrentItem());
        // Out of selection mode, the same leftward swipe moves to page 1 and the first tab brings
        // the pager back to 0.
        screen.setOverheadControlBar(false, "");
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    /** Three sections of 30 rows each. */
    private static class Letters extends ArrayAdapter<String> implements SectionIndexer {
        Letters(Context context) {
            // Ninety identical rows; only the section methods below make positions 0, 30 and 60
            // the starts of A, B and C.
            super(context, android.R.layout.simple_list_item_1, Collections.nCopies(90, "row"));
        }

        @Override
        public Object[] getSections() {
            return new String[] { "A", "B", "C" };
        }

        @Override
        public int getPositionForSection(int section) {
            // For example, section 2 (C) starts at 2 × 30 = 60.
            return section * 30;
        }

        @Override
        public int getSectionForPosition(int position) {
            // For example, position 75 gives 75 / 30 = 2, section C; positions 0 to 89 map to
            // sections 0 to 2.
            return position / 30;
        }
    }

    /** With fast scroll on, touching a letter of the bar shows its section's first row; off, the bar is not there. */
    @Test
    public void letterTouchShowsSectionsFirstRow() {
        IndexableListView list = new IndexableListView(Robolectric.setupActivity(Activity.class), null);
        list.setAdapter(new Letters(list.getContext()));
        layout(list, 480, 800);
        // x 478 is 2 px from the right edge of the 480 wide list, where the letter bar sits; with
        // fast scroll off, this tap must not scroll.
        touch(list, MotionEvent.ACTION_DOWN, 478, 700);
        touch(list, MotionEvent.ACTION_UP, 478, 700);
        // Laying out again applies any scroll the touch requested before the first position is
        // read.
        layout(list, 480, 800);
        assertEquals(0, list.getFirstVisiblePosition());
        list.setFastScrollEnabled(true);
        touch(list, MotionEvent.ACTION_DOWN, 478, 700);
        layout(list, 480, 800);
        // At y 700 of 800 the touch falls on the third letter, so the list jumps to
        // getPositionForSection(2) = 60.
        assertEquals(60, list.getFirstVisiblePosition());
    }

    @Test
    public void squareImageIsAsTallAsWide() {
        SquareImageView image = new SquareImageView(Robolectric.setupActivity(Activity.class));
        // Width is exact and height unspecified, so a height of 120 can only come from the view
        // copying its width.
        image.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(120, image.getMeasuredHeight());
    }

    /** Back or cancel closes the dialog only when its listener agrees. */
    @Test
    public void progressDialogCancelAsksListener() {
        final boolean[] agree = { false };
        MessageProgressDialog dialog = new MessageProgressDialog(Robolectric.setupActivity(Activity.class), 0, R.string.settings, 0, true);
        // The listener's return value decides the cancel; the one-element array lets the lambda
        // see the value the test changes later.
        dialog.setOnCancelListener(() -> agree[0]);
        dialog.show();
        // Back while the listener refuses must leave the dialog showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        agree[0] = true;
        // cancel goes through the same listener as back, which now agrees, so the dialog closes.
        dialog.cancel();
        assertFalse(dialog.isShowing());
    }

    /** Every layout packs and inflates, its custom views included. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Each public int field of R.layout is a layout id; inflating each into a fresh
        // FrameLayout with attach true gives it layout params, and any layout or custom view that
        // cannot inflate throws and fails the test.
        for (Field layout : R.layout.class.getFields()) {
            LayoutInflater.from(activity).inflate(layout.getInt(null), new FrameLayout(activity), true);
        }
    }
}
