/*
 * Shows a title, a message and a single confirm button by reusing the two-button dialog layout
 * with its cancel view hidden. The three string resource IDs come from setActivityParams, are
 * written to the saved state and are restored in onCreate, so a recreated dialog shows the same
 * texts. Tapping confirm or touching outside closes it.
 */
package com.fenvotec.space.android.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fenvotec.space.android.R;

/**
 * Dialog with only a right button.
 *
 * To use this fragment, call
 * 'setActivityParams' to set the string value
 * of your title, message, and button
 * before showing the dialog.
 */
public class OneButtonDialogFragment extends DialogFragment {
    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private TextView mTextViewConfirm;

    /**
     * String resource IDs that setText resolves in onCreateView, so they must be set before the
     * view is created.
     */
    private int mTitle;
    private int mMessage;
    private int mPositiveButton;

    public void setActivityParams(int titleStringId, int messageId, int positiveButtonStringId) {
        mTitle = titleStringId;
        mMessage = messageId;
        mPositiveButton = positiveButtonStringId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key falls back to the value already in the field.
            mTitle = savedInstanceState.getInt("title", mTitle);
            mMessage = savedInstanceState.getInt("message", mMessage);
            mPositiveButton = savedInstanceState.getInt("positiveButton", mPositiveButton);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in onCreate.
        outState.putInt("title", mTitle);
        outState.putInt("message", mMessage);
        outState.putInt("positiveButton", mPositiveButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_fragment_two_button, container);

        mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(mTitle);

        mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        mTextViewMessage.setText(mMessage);

        // Hides the second button of the shared layout so that only confirm remains.
        view.findViewById(R.id.textViewCancel).setVisibility(View.GONE);

        mTextViewConfirm = (TextView) view.findViewById(R.id.textViewConfirm);
        mTextViewConfirm.setText(mPositiveButton);
        mTextViewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm only closes the dialog.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the window centered each time the dialog resumes.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }
}
