/*
 * A base activity that supplies helpers for building simple test screens in code and a log
 * display. newButton and newEditor create widgets with matching margins, centring and weight, and
 * newGroup places up to three views in one horizontal row. sendLog posts text through mHandler,
 * which prepends it to mInfo, so a subclass must assign mInfo for logs to appear.
 */
package com.fenvotec.space.android.test;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class TestActivity extends Activity {
    protected TextView mInfo;

    protected static final int BTN_MIN_WIDTH = 240;

    private static final int MESSAGE_LOG = 1;
    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that creates the
     * activity; sendLog can then be called from a worker thread while the TextView update still
     * runs on that thread.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOG:
                    // Until a subclass assigns mInfo, log messages are dropped silently.
                    if (mInfo != null) {
                        // The newest entry goes on top: with "a" shown, logging "b" gives "b\na".
                        mInfo.setText((String) msg.obj + "\n"
                                + mInfo.getText());
                    }

                    break;

                default:
                    break;
            }
        }

    };

    /**
     * The button fills the parent's width and wraps its content's height.
     */
    protected Button newButton(String text, OnClickListener listener) {
        return newButton(this, text, listener,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    protected Button newButton(Context context, String text,
                               OnClickListener listener, int width, int height) {
        LayoutParams button_lp = new LayoutParams(width, height);
        button_lp.setMargins(10, 5, 10, 5);
        button_lp.gravity = Gravity.CENTER_HORIZONTAL;
        // With weight 1, buttons placed in one newGroup row share its width equally.
        button_lp.weight = 1.0f;
        Button btn = new Button(context);
        btn.setLayoutParams(button_lp);
        btn.setMinimumWidth(BTN_MIN_WIDTH);
        btn.setText(text);

        // The tag holds the label, so one shared listener can tell buttons apart through getTag.
        btn.setTag(text);
        btn.setOnClickListener(listener);
        return btn;
    }

    protected LinearLayout newGroup(View v1, View v2) {
        // Passing null as the third view leaves the row with only the first two views.
        return newGroup(v1, v2, null);
    }

    protected LinearLayout newGroup(View v1, View v2, View v3) {
        LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(lp);
        if (v1 != null) {
            ll.addView(v1);
        }
        if (v2 != null) {
            ll.addView(v2);
        }
        if (v3 != null) {
            ll.addView(v3);
        }
        return ll;
    }

    protected void sendLog(String log) {
        // obtain reuses a pooled Message and sets mHandler as its target.
        Message m = Message.obtain(mHandler, MESSAGE_LOG);
        m.obj = log;
        mHandler.sendMessage(m);
    }

    protected EditText newEditor(Context context, String text) {
        LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 5, 10, 5);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.weight = 1.0f;
        EditText edit = new EditText(context);
        edit.setLayoutParams(lp);
        edit.setMinimumWidth(BTN_MIN_WIDTH);
        edit.setText(text);
        return edit;
    }
}
