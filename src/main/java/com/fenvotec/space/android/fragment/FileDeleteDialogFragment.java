/*
 * Asks the user to confirm a delete, using the shared confirmation layout with the message and
 * confirm label set in code. The owner registers a listener through setActivityParams before the
 * dialog is shown. The delete button reports true and the cancel button reports false, and both
 * then dismiss the dialog. A touch outside also closes it, but calls no listener, so the owner
 * hears nothing in that case. On each resume the window is set to the delete dialog dimensions and
 * centred.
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

public class FileDeleteDialogFragment extends DialogFragment{
	
    //============================================================================================//
    //===========================================WIDGETS==========================================//
    //============================================================================================//
	
	private TextView mTextViewMessage;
	private TextView mTextViewConfirm;
    private TextView mTextViewCancel;
    /**
     * Null until setActivityParams runs; both click handlers check it, so without a listener the
     * buttons only close the dialog.
     */
    private DeleteConfirmedListener mDeleteConfirmedListener;
    
    public interface DeleteConfirmedListener {
	    public void actionConfirmed(boolean confirmed);    
    }
	
	
    //============================================================================================//
    //===========================================METHODS==========================================//
    //============================================================================================//
    
    public FileDeleteDialogFragment() {
    }
    
    /**
     * Only stores the listener, so it must run before the user can click; it is a plain field, not
     * saved in the arguments or instance state.
     */
    public void setActivityParams(DeleteConfirmedListener deleteConfirmedListener) {
    	mDeleteConfirmedListener = deleteConfirmedListener;
    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the title bar; a window feature has to be requested before the dialog's content is
        // set, which is why this comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        
        View view = inflater.inflate(R.layout.dialog_fragment_confirmation, container);
        
        mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        // The layout is shared with other confirmation dialogs, so the message and confirm label
        // are set here; the cancel label keeps the layout's own text.
        mTextViewMessage.setText(R.string.are_you_sure_you_want_to_delete);
        
        mTextViewConfirm = (TextView) view.findViewById(R.id.textViewConfirm);
        mTextViewConfirm.setText(R.string.action_delete);
        
        mTextViewConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeleteConfirmedListener != null) {
					mDeleteConfirmedListener.actionConfirmed(true);
				}
				
				// The listener runs before dismiss, while the dialog is still showing.
				FileDeleteDialogFragment.this.dismiss();
			}
		});
        
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
        mTextViewCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeleteConfirmedListener != null) {
					mDeleteConfirmedListener.actionConfirmed(false);
				}
				
				FileDeleteDialogFragment.this.dismiss();
			}
		});
		
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Runs on every resume after super.onResume, sizing the window in pixels from dimension
        // resources.
        int width = getResources().getDimensionPixelSize(R.dimen.delete_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.delete_dialog_height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

}
