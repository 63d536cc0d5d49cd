package com.fenvotec.space.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvotec.space.android.R;

/**
 * A dialog with a title, an optional icon and message, a spinner and a progress line. Back (when
 * cancellable) or cancel() asks the OnCancelListener, and the dialog closes only if it agrees.
 */
public class MessageProgressDialog extends AlertDialog {
    /**
     * Returns whether the work was cancelled.
     */
    public interface OnCancelListener {
        boolean onCancel();
    }

    private final TextView mProgress;
    private OnCancelListener mOnCancelListener;

    /**
     * iconRes and messageRes may be 0 for none.
     */
    public MessageProgressDialog(Context context, int iconRes, int titleRes, int messageRes, boolean cancellable) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.message_progress_dialog, null);
        TextView label = (TextView) view.findViewById(R.id.message_progress_dialog_label);
        if (messageRes != 0) {
            label.setText(messageRes);
        } else {
            label.setVisibility(View.GONE);
        }
        mProgress = (TextView) view.findViewById(R.id.message_progress_dialog_progress);
        setView(view);
        setIcon(iconRes);
        setTitle(titleRes);
        setCancelable(cancellable);
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setProgress(Spanned progress) {
        mProgress.setText(progress);
    }

    @Override
    public void cancel() {
        if (mOnCancelListener == null || mOnCancelListener.onCancel()) {
            super.cancel();
        }
    }
}
