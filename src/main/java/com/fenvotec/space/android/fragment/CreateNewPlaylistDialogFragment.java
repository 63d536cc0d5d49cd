package com.fenvotec.space.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.datastore.SpacePlaylistNameOpenHelper;

import java.lang.ref.WeakReference;

/**
 * Asks for a playlist name and creates it. On success the name is passed to
 * NewPlaylistCreatedListener before the dialog closes.
 */
public class CreateNewPlaylistDialogFragment extends DialogFragment {
    private TextView mTextViewCreate;
    private TextView mTextViewCancel;
    private EditText mEditTextNewPlaylistName;
    /**
     * Weak, so this dialog does not keep the listening dialog alive. The callback is skipped if
     * the referent is gone.
     */
    private WeakReference<NewPlaylistCreatedListener> mListener;

    /**
     * A newly created playlist will inform the AddToPlaylistDialogFragment
     * via this pre-defined interface. This will be called when a person
     * creates a playlist because it is a playlist that can be added to.
     *
     * @param newPlaylistCreatedListener Refreshes the AddToPlaylistDialogFragment's
     *                                   ListView so the user knows the newly created
     *                                   playlist exists and songs can be added to it.
     */
    public void setNewPlaylistCreatedListener(NewPlaylistCreatedListener newPlaylistCreatedListener) {
        mListener = new WeakReference<>(newPlaylistCreatedListener);
    }

    /**
     * Inflates the layout so views can be modified.
     * @return the fragment's layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must come before the dialog's content is set, so it runs before
        // inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_fragment_create_new_playlist, container);
        mTextViewCreate = (TextView) view.findViewById(R.id.textViewCreate);
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
        mEditTextNewPlaylistName = (EditText) view.findViewById(R.id.editTextNewPlaylistName);

        mTextViewCreate.setOnClickListener(new View.OnClickListener() {
            /**
             * Tries to create a new playlist here and needs to meet the following conditions
             * 1. It can't be empty.
             * 2. The playlist name cannot already exist.
             */
            @Override
            public void onClick(View v) {
                String newPlaylistName = mEditTextNewPlaylistName.getText().toString();
                Activity activity = getActivity();

                // First check if the playlist name is not empty
                if (newPlaylistName == null || newPlaylistName.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.null_playlist_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                String deviceId = Device.getInstance().getDeviceId();
                SpacePlaylistNameOpenHelper playlistNameOpenHelper = SpacePlaylistNameOpenHelper.getInstance(activity);
                // A false result is reported to the user as a duplicate name.
                if (playlistNameOpenHelper.insertNewPlaylist(deviceId, newPlaylistName)) {
                    if (mListener != null && mListener.get() != null) {
                        // The name is passed on as the value that AddToPlaylistDialogFragment uses
                        // as its playlistId. Called before dismiss, so the listener starts its
                        // work while this dialog is still showing.
                        mListener.get().newPlaylistCreated(newPlaylistName);
                    }

                    // The newly added playlist can now be added to
                    CreateNewPlaylistDialogFragment.this.dismiss();
                } else {
                    // Cannot have multiple playlists with the same name
                    Toast.makeText(activity, activity.getResources().getString(R.string.duplicate_playlist_name), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mTextViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateNewPlaylistDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    /**
     * Specifies the dialog dimensions and moves it to the center of the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        int width = getResources().getDimensionPixelSize(R.dimen.create_new_playlist_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.create_new_playlist_dialog_height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Shows a dialog that allows for adding a file to a playlist.
     *
     * @param fragmentActivity Use this activity to get the Fragment manager to show the dialog.
     */
    public static void showAddToPlaylistDialog(FragmentActivity fragmentActivity) {
        // The dialog is built without setFilepathListAndListener, so its file list and listener
        // stay null.
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        AddToPlaylistDialogFragment addToPlaylistDialog = new AddToPlaylistDialogFragment();
        addToPlaylistDialog.show(fm, "fragment_add_to_playlist");
    }

    /**
     * This is a pre-defined interface used by another class.
     */
    public interface NewPlaylistCreatedListener {

        /**
         * This method allows the ListView to be refreshed
         * to list the newly added playlist.
         *
         * @param newPlaylistName Name of the playlist.
         */
        void newPlaylistCreated(String newPlaylistName);
    }
}
