/*
 * Lets the user pick a destination folder from a list and hands that choice, with the dialog type,
 * back to the host activity. Callers go through showDialog, which creates the fragment, passes the
 * activity, folders and type to the private setParams, and shows it. The host must therefore be an
 * AllFilesCollectionActivity. Unlike the other dialogs here, it is a support-library
 * DialogFragment. Choose acts only when the adapter reports a selected folder, while cancel resets
 * the host's overhead control bar for the current folder before closing.
 */
package com.fenvotec.space.android.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.space.android.AllFilesCollectionActivity;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.adapter.MoveOrCopyFilesAdapter;
import com.fenvotec.space.android.fs.File;

import java.util.List;

public class MoveOrCopyFilesDialogFragment extends DialogFragment {

	// ============================================================================================//
	// ===========================================WIDGETS==========================================//
	// ============================================================================================//

	private TextView mTextViewTitle;
	private ListView mListViewFolders;
	private TextView mTextViewChoose;
	private TextView mTextViewCancel;

	// ============================================================================================//
	// ===========================================MEMBERS==========================================//
	// ============================================================================================//

	private AllFilesCollectionActivity mContext;
	private List<File> mFolders;
	/**
	 * Passed back unchanged to setFolderActionMode on choose; the value 1 also selects the
	 * add-files title.
	 */
	private int mDialogType;

	// ============================================================================================//
	// ===========================================METHODS==========================================//
	// ============================================================================================//

	public MoveOrCopyFilesDialogFragment() {
	}

	/**
	 * Private, so showDialog is the only way to configure an instance; the values are plain
	 * fields, not fragment arguments.
	 */
	private void setParams(AllFilesCollectionActivity context, List<File> folders, int dialogType) {
		mContext = context;
		mFolders = folders;
		mDialogType = dialogType;

	}

	public static void showDialog(FragmentActivity fragmentActivity, List<File> folders, int dialogType) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		MoveOrCopyFilesDialogFragment moveOrCopyDialog = new MoveOrCopyFilesDialogFragment();
		// The cast throws ClassCastException for any other activity type.
		moveOrCopyDialog.setParams((AllFilesCollectionActivity) fragmentActivity, folders, dialogType);
		moveOrCopyDialog.show(fm, "move_or_copy_files_dialog");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);

		View view = inflater.inflate(R.layout.dialog_fragment_move_or_copy_files, container);

		mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		mListViewFolders = (ListView) view.findViewById(R.id.listViewFolders);
		mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
		mTextViewChoose = (TextView) view.findViewById(R.id.textViewChoose);

		// The adapter holds the selection, and the choose handler reads it back with
		// getSelectedFolder.
		final MoveOrCopyFilesAdapter adapter = new MoveOrCopyFilesAdapter(mContext, mFolders);
		mListViewFolders.setAdapter(adapter);

		// Only dialog type 1 gets its own title; the others keep the layout's default
		switch (mDialogType) {
		case 1:
			mTextViewTitle.setText(R.string.add_files_from);
			break;
		default:
			break;
		}

		mTextViewCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes false and the path of the folder the host's current fragment shows, so
				// this needs a current fragment with a current folder.
				mContext.setOverheadControlBar(false, mContext.getCurrentFragment().getCurrentFolder()
						.getAbsolutePath());
				MoveOrCopyFilesDialogFragment.this.dismiss();
			}
		});

		mTextViewChoose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				File folder = adapter.getSelectedFolder();
				// With nothing selected the click is ignored and the dialog stays open.
				if (folder != null) {
					mContext.setFolderActionMode(mDialogType, folder);
					MoveOrCopyFilesDialogFragment.this.dismiss();
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Uses the playlist dialog dimensions in pixels, centred, applied on every resume after
		// super.onResume.
		int width = getResources().getDimensionPixelSize(R.dimen.playlist_dialog_width);
		int height = getResources().getDimensionPixelSize(R.dimen.playlist_dialog_height);
		Window window = getDialog().getWindow();
		window.setLayout(width, height);
		window.setGravity(Gravity.CENTER);
	}

}
