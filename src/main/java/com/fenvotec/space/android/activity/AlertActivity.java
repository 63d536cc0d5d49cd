/*
 * Fills one layout, with a message and two buttons, according to the alert id. By default both
 * buttons just finish. Id 101 keeps both buttons and points the right one at a chain: a
 * confirmation dialog, then format(), which formats and mounts on a worker thread under a waiting
 * dialog and finishes with a toast. Every other id, including an unknown one, gets the warning
 * title and a single right button that closes. An unknown id sets no message.
 */
package com.fenvotec.space.android.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fragment.TwoButtonDialogFragment;
import com.fenvotec.space.android.utility.DialogHelper;
import com.fenvotec.space.android.utility.SpaceLog;

/**
 * Dialog-style storage alert, started through Utils.launchAlertActivity with the int extra
 * "alert_id": 101 the storage cannot be mounted (offers a format), 102 storage low, 106 storage
 * full, 107 no room for the captured photo.
 */
public class AlertActivity extends Activity {
    private static final String TAG = AlertActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        // A missing extra gives 0, which matches no case and gets the plain warning with no
        // message set.
        int alertId = getIntent().getIntExtra("alert_id", 0);
        SpaceLog.d(TAG, "alert " + alertId);

        TextView message = (TextView) findViewById(R.id.message);
        Button left = (Button) findViewById(R.id.btn_left);
        Button right = (Button) findViewById(R.id.btn_right);
        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        // Both buttons close by default, so only case 101 needs to replace a listener.
        left.setOnClickListener(finishListener);
        right.setOnClickListener(finishListener);

        switch (alertId) {
        case 101:
            setTitle(R.string.title_nosupported_storage);
            message.setText(R.string.msgs_format_as_fat32);
            right.setText(R.string.format);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmFormat();
                }
            });
            // The early return skips the warning title and keeps the left button visible, so 101
            // shows both buttons: one closes, one formats.
            return;
        case 102:
            message.setText(R.string.msgs_storage_low);
            break;
        case 106:
            message.setText(R.string.msgs_storage_full);
            break;
        case 107:
            message.setText(R.string.msgs_storage_not_enough);
            break;
        }
        // Reached by 102, 106, 107 and any unknown id.
        setTitle(R.string.title_warning);
        left.setVisibility(View.GONE);
    }

    private void confirmFormat() {
        // Only a confirmed answer formats; a refusal does nothing here, and the alert stays open.
        DialogHelper.createTwoButtonsQuestionDialog(R.string.format, R.string.cancel, R.string.format,
                R.string.msgs_format_warning, new TwoButtonDialogFragment.DialogClickListener() {
                    @Override
                    public void isConfirmed(boolean isConfirmed) {
                        if (isConfirmed) {
                            format();
                        }
                    }
                }).show(getFragmentManager(), "Dialog");
    }

    /**
     * Formats off the UI thread under a waiting dialog, then mounts the fresh filesystem.
     */
    private void format() {
        final DialogFragment waiting = DialogHelper.createNoButtonDialog(R.string.waiting_dialog_formating_title,
                R.string.waiting_dialog_formating_msg);
        waiting.show(getFragmentManager(), "Waiting");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Device device = Device.getInstance();
                // The && means a mount is tried only after a successful format; success is false
                // if either step fails.
                final boolean success = device.formatFS() && device.mountFS();
                // The dialog, toast and finish are view work, so they go back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Allowing state loss avoids the IllegalStateException a plain dismiss
                        // throws if the activity saved its state while the worker ran.
                        waiting.dismissAllowingStateLoss();
                        DialogHelper.showShortToast(AlertActivity.this, success ? R.string.msgs_format_success : R.string.msgs_format_fail);
                        // The alert closes whether or not the format worked; the toast carries the
                        // outcome.
                        finish();
                    }
                });
            }
        }).start();
    }
}
