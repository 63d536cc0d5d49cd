/*
 * Shows a centered, title-less confirm dialog with a title, a message and two text buttons, then
 * reports which button was pressed. The caller supplies resource ids, or a literal message string,
 * and a listener through one of the setActivityParams overloads before showing it.
 * onSaveInstanceState and onCreate carry the texts across recreation, and onCreateView binds them
 * to the views. Each button notifies the listener, if one is set, and then dismisses the dialog.
 */
package com.fenvotec.space.android.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fenvotec.space.android.R;

public class TwoButtonDialogFragment extends DialogFragment {

    private TextView mTextViewTitle;

    private TextView mTextViewMessage;

    private TextView mTextViewConfirm;

    private TextView mTextViewCancel;

    /**
     * Not saved in the instance state, so it is null after recreation unless set again. Both click
     * handlers check for null first.
     */
    private DialogClickListener mDialogListener;

    private int mTitle;

    private int mMessage;

    private String mStringMessage;

    private int mNegativeButton;

    private int mPositiveButton;

    public interface DialogClickListener {
        /**
         * Perform appropriate actions depending on whether or not the user confirmed the action.
         * @param isConfirmed Boolean value representing the user's choice
         */
        public void isConfirmed(boolean isConfirmed);

    }

    /**
     * The int values are passed to TextView.setText(int), so they must be string resource ids.
     */
    public void setActivityParams(int title, int message, int positiveButton, int negativeButton,
            DialogClickListener listener) {
        mDialogListener = listener;

        mTitle = title;
        mMessage = message;
        mPositiveButton = positiveButton;
        mNegativeButton = negativeButton;

    }

    /**
     * A non-null string message takes precedence over any message id when the view is built.
     */
    public void setActivityParams(int title, String message, int positiveButton, int negativeButton,
            DialogClickListener listener) {
        mDialogListener = listener;

        mTitle = title;
        mStringMessage = message;
        mPositiveButton = positiveButton;
        mNegativeButton = negativeButton;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Each getInt uses the current field as its default, so a key missing from the bundle
            // keeps the value from setActivityParams.
            mTitle = savedInstanceState.getInt("title", mTitle);
            mMessage = savedInstanceState.getInt("message", mMessage);
            mStringMessage = savedInstanceState.getString("stringMessage", mStringMessage);
            mPositiveButton = savedInstanceState.getInt("positiveButton", mPositiveButton);
            mNegativeButton = savedInstanceState.getInt("negativeButton", mNegativeButton);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("title", mTitle);
        outState.putInt("message", mMessage);
        // A null string message is saved as null, so after restore the resource-id message is
        // shown instead.
        outState.putString("stringMessage", mStringMessage);
        outState.putInt("positiveButton", mPositiveButton);
        outState.putInt("negativeButton", mNegativeButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_fragment_two_button, container);

        mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(mTitle);

        mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        // The literal string wins when present; otherwise mMessage is used as a resource id.
        if(mStringMessage != null)
            mTextViewMessage.setText(mStringMessage);
        else
            mTextViewMessage.setText(mMessage);

        mTextViewConfirm = (TextView) view.findViewById(R.id.textViewConfirm);
        mTextViewConfirm.setText(mPositiveButton);
        mTextViewConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so it runs while the dialog is still
                // attached.
                if (mDialogListener != null)
                    mDialogListener.isConfirmed(true);
                dismiss();

            }
        });

        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
        mTextViewCancel.setText(mNegativeButton);
        mTextViewCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogListener != null)
                    mDialogListener.isConfirmed(false);
                dismiss();

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gravity is applied on every resume, so the dialog is centered again each time it returns
        // to the foreground.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }
}
