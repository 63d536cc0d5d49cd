package com.fenvotec.space.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.adapter.MusicPlaylistDialogAdapter;
import com.fenvotec.space.android.datastore.SpacePlaylistNameOpenHelper;
import com.fenvotec.space.android.datastore.SpacePlaylistOpenHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lets the user pick an existing playlist or create a new one, then adds mFilepathList to it. The
 * list adapter receives this fragment as its listener, and newPlaylistCreated is where the inserts
 * happen.
 */
public class AddToPlaylistDialogFragment extends DialogFragment implements CreateNewPlaylistDialogFragment.NewPlaylistCreatedListener {
    private static final String TAG = AddToPlaylistDialogFragment.class.getSimpleName();
    private ListView mListViewPlaylists;
    private TextView mTextViewCancel;
    private ProgressBar mProgressBar;
    /**
     * Weak, so the dialog does not keep the caller alive. If the referent has been collected by
     * the time the inserts finish, no callback is made.
     */
    private WeakReference<AddedToPlaylistListener> mListener;
    private List<String> mFilepathList;
    /**
     * Written on the worker thread and read in the runnable posted to the main looper afterwards.
     * That post orders the read after every increment.
     */
    private int mInsertedCount;

    /**
     * Sets the filepathList that will be added to a playlist and the listener to be called once
     * the addition has completed.
     *
     * @param filepathList The filepaths to add to a playlist.
     * @param listener     Called after songs have been added to the playlist.
     */
    private void setFilepathListAndListener(List<String> filepathList, AddedToPlaylistListener listener) {
        // Kept as given and iterated later on a worker thread, so the caller should not change the
        // list after this call.
        mFilepathList = filepathList;
        mListener = new WeakReference<>(listener);
    }

    /**
     * Inflates the layout so views can be modified.
     * @return the fragment's layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Android only accepts requestFeature before the dialog's content is set, so this must
        // come before the view is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_fragment_add_to_playlists, container);
        mListViewPlaylists = (ListView) view.findViewById(R.id.listViewPlaylists);
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Needs mListViewPlaylists assigned above. The playlist names are read from the database
        // on the calling thread.
        refreshListView();
        mTextViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddToPlaylistDialogFragment.this.dismiss();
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
        // Applied on every resume so the window keeps this fixed size instead of the size the
        // layout would give.
        int width = getResources().getDimensionPixelSize(R.dimen.playlist_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.playlist_dialog_height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Shows a dialog that allows for adding a list of filepaths to a playlist.
     *
     * @param fragmentActivity Use this activity to get the Fragment manager to show the dialog.
     * @param filepathList The list of filepaths to add to a playlist.
     * @param listener     The listener that will be called when the filepaths have been added to a playlist.
     */
    public static void showAddToPlaylistDialog(FragmentActivity fragmentActivity, List<String> filepathList, AddedToPlaylistListener listener) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        AddToPlaylistDialogFragment addToPlaylistDialog = new AddToPlaylistDialogFragment();
        // The list and listener are held only in fields, not in fragment arguments, so only this
        // instance has them.
        addToPlaylistDialog.setFilepathListAndListener(filepathList, listener);
        addToPlaylistDialog.show(fm, "fragment_add_to_playlist");
    }

    /**
     * This method is called when a new playlist is created. This allows
     * this dialog to add a list of files to the newly created
     * playlist.
     *
     * @param playlistId The playlist that was just created that will have a list of files
     *          added to it.
     */
    @Override
    public void newPlaylistCreated(final String playlistId) {
        // Captured now, on the UI thread, because the worker needs it for the database helper and
        // the main looper.
        final FragmentActivity activity = getActivity();
        // The list is not kept across recreation, so a recreated dialog has nothing to add.
        if (mFilepathList == null) {
            dismiss();
            return;
        }
        // Clicks are blocked while the inserts run, so another playlist cannot be picked and the
        // dialog cannot be cancelled mid-insert.
        mListViewPlaylists.setClickable(false);
        mTextViewCancel.setClickable(false);
        mProgressBar.setVisibility(View.VISIBLE);

        // Add filepathList to playlist in a separate thread
        final HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // Each call starts its own HandlerThread, so the inserts never run on the UI thread.
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpacePlaylistOpenHelper playlistOpenHelper = SpacePlaylistOpenHelper.getInstance(activity);
                String deviceId = Device.getInstance().getDeviceId();
                // Reset so that a repeated call counts from zero.
                mInsertedCount = 0;

                for (String filepath : mFilepathList) {
                    // Only inserts that return true are counted. For example, 5 paths with 2
                    // returning false reports 3.
                    if (playlistOpenHelper.insertFilepathToPlaylist(deviceId, playlistId, filepath)) {
                        mInsertedCount++;
                    }
                }

                // Final thing to do is run updates in the UI thread. We
                // can do this in the main looper.
                Handler mainHandler = new Handler(activity.getMainLooper());
                // Views may only be touched on the main thread, so hiding the progress bar,
                // dismissing and calling back happen here.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        AddToPlaylistDialogFragment.this.dismiss();

                        // mListener is null when the dialog was built without
                        // setFilepathListAndListener, and get() is null once the referent is
                        // collected.
                        if (mListener != null && mListener.get() != null){
                            mListener.get().addedToPlaylist(mInsertedCount, playlistId);
                        }
                    }
                });
                handlerThread.quit();
            }
        });
    }

    /**
     * Refreshes the ListView so the user can see if a new playlist was created.
     */
    private void refreshListView() {
        FragmentActivity activity = getActivity();
        String deviceId = Device.getInstance().getDeviceId();
        SpacePlaylistNameOpenHelper playlistNameOpenHelper = SpacePlaylistNameOpenHelper.getInstance(activity);
        String[] playlistArray = playlistNameOpenHelper.getAllPlaylistNames(deviceId, true);
        // The adapter receives this fragment as its NewPlaylistCreatedListener.
        MusicPlaylistDialogAdapter adapter = new MusicPlaylistDialogAdapter(activity, playlistArray, this);
        mListViewPlaylists.setAdapter(adapter);
    }

    /**
     * Called after songs are added to a playlist.
     */
    public interface AddedToPlaylistListener {
        /**
         * Called after a song is added to a playlist.
         *
         * @param insertedCount Number of songs added to a playlist.
         * @param playlistId The playlist where the songs were added.
         */
        public void addedToPlaylist(int insertedCount, String playlistId);
    }
}
