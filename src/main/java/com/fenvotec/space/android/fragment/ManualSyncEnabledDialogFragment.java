/*
 * Confirms a switch to manual sync, using the same confirmation layout and window size as the
 * delete dialog, with its own message and confirm label. The owner sets a listener through
 * setActivityParams. Confirm passes true and cancel passes false to disableConfirmed, and either
 * one then dismisses the dialog. A touch outside closes the dialog without calling the listener.
 * The cancel label keeps the layout's own text.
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

public class ManualSyncEnabledDialogFragment extends DialogFragment{
	
    //============================================================================================//
    //===========================================WIDGETS==========================================//
    //============================================================================================//
	
	private TextView mTextViewMessage;
	private TextView mTextViewConfirm;
    private TextView mTextViewCancel;
    /**
     * Null unless setActivityParams ran; both handlers check it and still dismiss when it is null.
     */
    private DisableAutoCameraSyncListener mDisableAutoCameraSyncListener;
    
    /**
     * Gets true from the confirm button and false from cancel; what follows from the choice is
     * left to the implementer, and this dialog changes no setting itself.
     */
    public interface DisableAutoCameraSyncListener {
	    public void disableConfirmed(boolean confirmed);    
    }
	
	
    //============================================================================================//
    //===========================================METHODS==========================================//
    //============================================================================================//
    
    public ManualSyncEnabledDialogFragment() {
    }
    
    public void setActivityParams(DisableAutoCameraSyncListener disableAutoCameraSyncListener) {
    	mDisableAutoCameraSyncListener = disableAutoCameraSyncListener;
    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature is requested before the view is inflated and returned, because
        // window features must be requested before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        
        View view = inflater.inflate(R.layout.dialog_fragment_confirmation, container);
        
        mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        mTextViewMessage.setText(R.string.manual_sync_enabled_message);
        
        mTextViewConfirm = (TextView) view.findViewById(R.id.textViewConfirm);
        mTextViewConfirm.setText(R.string.manual_sync_enabled_confirm);
        
        mTextViewConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDisableAutoCameraSyncListener != null) {
					mDisableAutoCameraSyncListener.disableConfirmed(true);
				}
				
				ManualSyncEnabledDialogFragment.this.dismiss();
			}
		});
        
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
        mTextViewCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDisableAutoCameraSyncListener != null) {
					mDisableAutoCameraSyncListener.disableConfirmed(false);
				}
				
				ManualSyncEnabledDialogFragment.this.dismiss();
			}
		});
		
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Reuses the delete dialog dimensions, so changing those resources resizes both dialogs.
        int width = getResources().getDimensionPixelSize(R.dimen.delete_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.delete_dialog_height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

}
