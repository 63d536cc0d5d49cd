/*
 * Shows an edit field prefilled from the current name and, on confirm, builds a new path in the
 * same parent folder that keeps the original extension. The target comes from either
 * setActivityParams overload. The rename and the metadata update run in a runnable posted to the
 * activity's handler. The progress bar, the listener call and the dismiss are posted back through
 * its main handler. Cancel, a touch outside or a failed rename call no listener.
 */
package com.fenvotec.space.android.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.utility.FileHelper;
import com.fenvotec.space.android.utility.Utils;

import java.util.ArrayList;

/**
 * Renames a file or folder. The item is renamed first, then favorite and playlist metadata paths
 * are rewritten, then the listener gets the new path and display name.
 */
public class FileRenameDialogFragment extends DialogFragment{
	
    //============================================================================================//
    //===========================================WIDGETS==========================================//
    //============================================================================================//
	
	private EditText mEditTextNewFileName;
	private TextView mTextViewConfirm;
    private TextView mTextViewCancel;
    private ProgressBar mProgressBar;
    /**
     * Set in onCreateView by casting the host activity, so the host must be an
     * AbstractSpaceActivity; onDismiss also uses it.
     */
    private AbstractSpaceActivity mContext;
    
    
    //============================================================================================//
    //===========================================MEMBERS==========================================//
    //============================================================================================//
	
    private File mOriginalFile;
    private FileChangeListener mFileChangeListener;
    
    
    //============================================================================================//
    //===========================================METHODS==========================================//
    //============================================================================================//
    
    public FileRenameDialogFragment() {
    }
    
    public void setActivityParams(File originalFile, FileChangeListener fileChangeListener) {
    	mOriginalFile = originalFile;
    	mFileChangeListener = fileChangeListener;
    }
    
    /**
     * Wraps a java.io.File in the app's File with false as the second argument, the same
     * constructor argument the rename later fills with isForSpace.
     */
    public void setActivityParams(java.io.File originalFile, FileChangeListener fileChangeListener) {
    	mOriginalFile = new File(originalFile.getAbsolutePath(), false);
    	mFileChangeListener = fileChangeListener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        
        View view = inflater.inflate(R.layout.dialog_fragment_rename_file, container);
        
        mContext = (AbstractSpaceActivity) getActivity();
		// Both helpers are fetched once here and captured by the confirm handler for the metadata
		// update.
		final SpaceFavoriteOpenHelper favoriteOpenHelper = SpaceFavoriteOpenHelper.getInstance(mContext);
		final SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(mContext);
		
		// setActivityParams must be called before the dialog is shown. When the system recreates
		// the dialog, mOriginalFile is null and onResume dismisses it.
		final boolean isForSpace = mOriginalFile != null && mOriginalFile.isSpaceFile();
        
        mTextViewConfirm = (TextView) view.findViewById(R.id.textViewConfirm);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTextViewConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field does nothing and leaves the dialog open; the text is not trimmed,
				// so a name of only spaces passes this check.
				if (TextUtils.isEmpty(mEditTextNewFileName.getText())) {
					return;
				}
				// The progress bar is hidden again only if the rename fails; otherwise the dialog
				// is dismissed once the rename finishes.
				mProgressBar.setVisibility(View.VISIBLE);
				mContext.getHandler().post(new Runnable() {
					@Override
					public void run() {
						String originalFilepath = mOriginalFile.getAbsolutePath();
						String fileExtension = FileHelper.getExtension(originalFilepath);
						// The old path's extension is put back after a dot. For old path
						// /music/song.mp3, if FileHelper.getExtension yields mp3, typing track
						// gives track.mp3. With no extension, the typed text is used as is.
						final String newDisplayName = mEditTextNewFileName.getText().toString() + ((!TextUtils.isEmpty(fileExtension)) ? "." + fileExtension : "");
						String parentPath = mOriginalFile.getParent();
						StringBuilder sb = new StringBuilder();
						sb.append(parentPath);
						// Avoids a double slash for items in the root: parent / gives /track.mp3,
						// while parent /music gives /music/track.mp3.
						if (!parentPath.equals("/")) {
							sb.append("/");
						}
						
						sb.append(newDisplayName);
						final String newFilepath = sb.toString();
						
						// For a folder, the paths under it are collected before the rename.
						final boolean isDirectory = mOriginalFile.isDirectory();
						ArrayList<String> subFilepathList = new ArrayList<String>();
						if (isDirectory) {
							Utils.getAllFilepathsInFolder(mOriginalFile, subFilepathList);
						}
						
						// On failure only the progress bar is hidden and the dialog stays open, so
						// the user can edit the name and confirm again.
						if (!mOriginalFile.renameTo(new File(newFilepath, isForSpace))) {
							mContext.getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									mProgressBar.setVisibility(View.GONE);
								}
							});
							return;
						}
						
						if (isDirectory) {
							for (String subFilepath : subFilepathList) {
								// Each collected path has the old folder path swapped for the new
								// one: renaming /music/a to /music/b maps /music/a/x.mp3 to
								// /music/b/x.mp3.
								String newSubFilepath = subFilepath.replace(originalFilepath, newFilepath);
								Utils.updateMetaDataTables(mContext, subFilepath, newSubFilepath, favoriteOpenHelper, playlistOpenHelper);
							}
						} else {
							// Metadata is rewritten after the rename on disk, using the path
							// strings built above.
							Utils.updateMetaDataTables(mContext, originalFilepath, newFilepath, favoriteOpenHelper, playlistOpenHelper);
						}
						mContext.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								// Reached only after a successful rename and metadata update;
								// dismiss follows, so the listener runs while the dialog is still
								// showing.
								mFileChangeListener.onFileChanged(newFilepath, newDisplayName);
								FileRenameDialogFragment.this.dismiss();
							}
						});
					}
					
				});
				
			}
		});
        
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
        mTextViewCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				FileRenameDialogFragment.this.dismiss();
			}
		});
        
        mEditTextNewFileName = (EditText) view.findViewById(R.id.editTextNewFileName);
        if (mOriginalFile != null) {
        	// Prefilled only when a target is set; the extension added on confirm comes from the
        	// original path, not from this text.
        	mEditTextNewFileName.setText(FileHelper.getName(mOriginalFile.getName()));
        }
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mOriginalFile == null) {
            dismiss();
            return;
        }
        
        // On every resume that keeps the dialog, the window is sized in pixels from the rename
        // dialog dimensions and centred.
        int width = getResources().getDimensionPixelSize(R.dimen.rename_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.rename_dialog_height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Hides the soft keyboard as the dialog closes. mContext is set in onCreateView, so this
    	// depends on the view having been created.
    	InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
    		      Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(mEditTextNewFileName.getWindowToken(), 0);
        super.onDismiss(dialog);
    }
    
    
    /**
     * Implemented by the owner; onFileChanged gets the full new path and the new name including
     * its extension.
     */
    public interface FileChangeListener {
    	public void onFileChanged(String newFilepath, String newFilename);
    }

}
