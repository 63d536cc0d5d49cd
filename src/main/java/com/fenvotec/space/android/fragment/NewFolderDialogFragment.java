/*
 * Asks for a name and creates a folder inside a given directory, using either the project's File
 * type or java.io.File. setActivityParams must supply the directory and an optional listener
 * before Create is clicked. A Create click shows the progress bar and posts the work to the
 * activity's getHandler handler. That work builds the path, rejects names already in the current
 * fragment's file list and runs mkdir, then posts the outcome to getMainHandler, where the
 * progress bar is hidden and a toast, the listener or dismiss follows. The host activity must be
 * an AllFilesCollectionActivity.
 */
package com.fenvotec.space.android.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.AllFilesCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.utility.SpaceLog;

/**
 * Dialog fragment handling creation of a new folder.
 */
public class NewFolderDialogFragment extends DialogFragment {
    private static final String TAG = NewFolderDialogFragment.class.getSimpleName();

    /**
     * Host activity, cast in onCreateView; it supplies both handlers, the current fragment's file
     * list and the context for toasts and the keyboard.
     */
    private AllFilesCollectionActivity mContext;

    private TextView mTextViewCreate;
    private TextView mTextViewCancel;
    private EditText mEditTextNewFileName;
    private ProgressBar mProgressBar;

    /**
     * Directory that receives the new folder; its isSpaceFile result picks which File API creates
     * it.
     */
    private File mOriginalFileSpace;

    /**
     * May be null; a successful create then only dismisses the dialog.
     */
    private NewFolderCreatedListener mNewFolderCreatedListener;

    public interface NewFolderCreatedListener {
        void onNewFolderCreated(String newFilepath);
    }

    /**
     * These values live only in fields and must be set before Create is clicked.
     */
    public void setActivityParams(File originalFileSpace,
            NewFolderCreatedListener newFolderCreatedListener) {
        mOriginalFileSpace = originalFileSpace;
        mNewFolderCreatedListener = newFolderCreatedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // requestFeature has to run before the content view is set, so it is done here before
        // inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_fragment_new_folder, container);

        mContext = (AllFilesCollectionActivity) getActivity();

        mTextViewCreate = (TextView) view.findViewById(R.id.textViewCreate);
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
        mEditTextNewFileName = (EditText) view.findViewById(R.id.editTextNewFileName);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mTextViewCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress bar is shown at once on the click; each branch below hides it again
                // in its posted runnable.
                mProgressBar.setVisibility(View.VISIBLE);

                // The folder work runs on the activity's getHandler handler, and every view change
                // after it is posted back through getMainHandler.
                mContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String originalFilepath = mOriginalFileSpace.getAbsolutePath();
                        // The typed name is read when the runnable runs, not at the click.
                        final String newDisplayName = mEditTextNewFileName.getText().toString();

                        // For example, "/storage/Music" and "Demo" give "/storage/Music/Demo", and
                        // "/" gives "/Demo". An empty name gives "/storage/Music/".
                        final String newFilepath = originalFilepath + (originalFilepath.endsWith("/") ? "" : "/") + newDisplayName;
                        SpaceLog.d(TAG, "ready to make new folder: " + newFilepath);

                        // Check whether the current fragment already has a file
                        // with the same filepath.
                        boolean isDuplicate = false;
                        // Exact string comparison against the current fragment's files only; for
                        // example "/storage/Music/demo" is not treated as a duplicate of
                        // "/storage/Music/Demo".
                        for (File file : mContext.getCurrentFragment().getFileArray()) {
                            if (file.getAbsolutePath().equals(newFilepath)) {
                                isDuplicate = true;
                                break;
                            }
                        }

                        if (isDuplicate) {
                            mContext.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(mContext,
                                            mContext.getString(R.string.duplicate_folder_name),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Final so that the UI runnable below can capture it.
                            final boolean created;
                            if (mOriginalFileSpace.isSpaceFile()) {
                                File newFolder = new File(newFilepath, true);
                                created = newFolder.mkdir();
                            } else {
                                java.io.File newFolder = new java.io.File(newFilepath);
                                // java.io.File.mkdir creates a single level and returns false if
                                // the path exists, the parent is missing or creation fails.
                                created = newFolder.mkdir();
                            }

                            // The listener is notified and the dialog dismissed only when mkdir
                            // succeeded.
                            mContext.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.GONE);
                                    // On failure the dialog stays open, so the name can be edited
                                    // and Create tried again.
                                    if (!created) {
                                        Toast.makeText(mContext, R.string.msgs_fail,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (mNewFolderCreatedListener != null) {
                                        mNewFolderCreatedListener.onNewFolderCreated(newFilepath);
                                    }
                                    dismiss();
                                }
                            });
                        }
                    }
                });
            }
        });

        // Cancel only dismisses; the keyboard is hidden in onDismiss.
        mTextViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reuses the rename dialog's dimensions for this dialog's window.
        int width = getResources().getDimensionPixelSize(R.dimen.rename_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.rename_dialog_height);
        Window window = getDialog().getWindow();
        // Runs on every resume, after the dialog's window exists, so the fixed size is reapplied
        // each time.
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This hides the keyboard whether or not it is showing at dismiss.
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mEditTextNewFileName.getWindowToken(), 0);

        super.onDismiss(dialog);
    }
}
