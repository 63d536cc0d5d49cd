/*
 * Exercises the All Files screen's file actions against a station of /a.txt, /b.txt and
 * /Docs/c.txt, which hold "a", "bb" and "ccc". The helpers lay lists out so their rows exist, find
 * rows by shown name, pick popup entries by position, and reach either the platform "Dialog"
 * fragment or the support move/copy picker. Each test then checks where an action must land: the
 * station files through Host, the favourite and sync helpers, and the store's document list that
 * documents() reads. AsyncTasks run inline, so an action's background work is done before the
 * assertions.
 */
package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.datastore.MediaStoreManager;
import com.fenvotec.space.android.datastore.SpaceFavoriteOpenHelper;
import com.fenvotec.space.android.datastore.SpaceSyncFileOpenHelper;
import com.fenvotec.space.android.fragment.MoveOrCopyFilesDialogFragment;
import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.setting.ResetActivity;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Selection, delete, rename, favourite, share, move, add files, new folder and sort in All Files. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    private AllFilesCollectionActivity activity;

    /**
     * Favourite rows are keyed by the activity's station device id in every check here.
     */
    private SpaceFavoriteOpenHelper favorites;

    @Before
    public void setUp() throws Exception {
        Host.station("/a.txt", "a", "/b.txt", "bb", "/Docs/c.txt", "ccc");
        Host.attach();
        Host.scanned();
        // AsyncTasks now run on the calling thread, so work an action hands to them is finished
        // before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(AllFilesCollectionActivity.class);
        Host.settle(activity);
        favorites = SpaceFavoriteOpenHelper.getInstance(activity);
    }

    static ListView laidOut(ListView l) {
        // A 0 measure spec is UNSPECIFIED. The fixed 480 by 2000 layout then makes the ListView
        // create the child rows that the tests read by index; rows below 2000 pixels are not
        // created.
        l.measure(0, 0);
        l.layout(0, 0, 480, 2000);
        return l;
    }

    /** The names a file list shows, in order. */
    static List<String> names(AllFilesCollectionActivity a) {
        ListView l = laidOut((ListView) a.findViewById(R.id.indexableListView));
        List<String> names = new ArrayList<>();
        // Only created children are read, so the names come in the shown order and follow the
        // current sort.
        for (int i = 0; i < l.getChildCount(); i++) {
            names.add(Host.text(l.getChildAt(i), R.id.textViewFirstLine));
        }
        return names;
    }

    /** Taps the row of the listed file with that name. */
    static void tap(AllFilesCollectionActivity a, String name) {
        ListView l = (ListView) a.findViewById(R.id.indexableListView);
        // A name that is not shown gives index -1, getChildAt returns null, and the tap throws.
        l.getChildAt(names(a).indexOf(name)).findViewById(R.id.relativeLayoutContainer).performClick();
        Host.settle(a);
    }

    private List<String> names() {
        return names(activity);
    }

    /** Taps an entry of the popup menu that opened last. */
    static void menu(AbstractSpaceActivity a, int position) {
        // The popup's list is laid out the same way so that each position maps to a real child
        // view.
        ListView l = laidOut((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView));
        l.performItemClick(l.getChildAt(position), position, 0);
        Host.settle(a);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle(activity);
    }

    private View dialog() {
        // Dialogs tagged "Dialog" live in the platform fragment manager, unlike the move/copy
        // picker below, which uses the support one.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Dialog")).getView();
    }

    private void dialog(int id) {
        dialog().findViewById(id).performClick();
        Host.settle(activity);
    }

    /** Picks a folder in the move/copy dialog and confirms it. */
    private void choose(String folder) {
        View v = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("move_or_copy_files_dialog")).getView();
        ListView l = laidOut((ListView) v.findViewById(R.id.listViewFolders));
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = (TextView) l.getChildAt(i).findViewById(R.id.textView);
            // Every row whose label equals the folder is clicked. With no match, only the choose
            // button is pressed.
            if (folder.equals(t.getText().toString())) {
                t.performClick();
            }
        }
        v.findViewById(R.id.textViewChoose).performClick();
        Host.settle(activity);
    }

    private void select(String... names) {
        // Overflow entry 0 starts selection, after which a row tap selects instead of opening.
        // Called with no names, this only enters selection mode.
        click(R.id.imageViewOverflow);
        menu(activity, 0);
        for (String n : names) {
            tap(activity, n);
        }
    }

    /** The documents that the station's media store lists. */
    static String documents() {
        StringBuilder s = new StringBuilder();
        for (MetaData m : MediaStoreManager.loadDocumentData(RuntimeEnvironment.getApplication(), 0, true, true)) {
            // Each path is followed by a space, for example "/a.txt " for a single document, so
            // contains("/z.txt ") matches only where a path ends.
            s.append(m.getFilepath()).append(' ');
        }
        return s.toString();
    }

    private String title() {
        return Host.text(activity, R.id.textViewMainTitle);
    }

    @Test
    public void selectionCountsAndEnablesIcons() {
        select("a.txt");
        // The title shows how many items are selected.
        assertEquals("1", title());
        assertTrue(activity.findViewById(R.id.imageViewRenameIcon).isClickable());
        assertTrue(activity.findViewById(R.id.imageViewFavorIcon).isClickable());
        tap(activity, "Docs");
        // With one file and the Docs folder selected, rename and favourite turn off while delete
        // stays on.
        assertEquals("2", title());
        assertFalse(activity.findViewById(R.id.imageViewRenameIcon).isClickable());
        assertFalse(activity.findViewById(R.id.imageViewFavorIcon).isClickable());
        assertTrue(activity.findViewById(R.id.imageViewDeleteIcon).isClickable());
    }

    /** After select all, a favourite ticked off and on again counts as it did: favourite and not, no favour. */
    @Test
    public void selectAllThenRetickCountsFavouriteAgain() throws Exception {
        // A second file in Docs, so select all covers one favourite and one file that is not.
        Host.put("/Docs/d.txt", new byte[1]);
        favorites.insertOrReplaceFavoriteByFilepath(activity.getSpaceDeviceId(), "/Docs/c.txt");
        tap(activity, "Docs");
        select();
        activity.selectAllThumbnails();
        Host.settle(activity);
        // Unticking c.txt leaves only d.txt, which is no favourite, so the favour icon is on.
        tap(activity, "c.txt");
        assertTrue(activity.findViewById(R.id.imageViewFavorIcon).isClickable());
        // Ticking it again gives 2 selected, one favourite and one not, so the favour icon turns
        // off as it was before the untick.
        tap(activity, "c.txt");
        assertEquals("2", title());
        assertFalse(activity.findViewById(R.id.imageViewFavorIcon).isClickable());
    }

    @Test
    public void deleteRemovesFilesAndRows() {
        favorites.insertOrReplaceFavoriteByFilepath(activity.getSpaceDeviceId(), "/b.txt");
        select("Docs", "b.txt");
        click(R.id.imageViewDeleteIcon);
        // Nothing is deleted until the dialog's confirm button is pressed.
        dialog(R.id.textViewConfirm);
        // The folder goes with its file, so c.txt leaves the store too and only /a.txt remains.
        assertFalse(Host.onStation("/Docs").exists());
        assertFalse(Host.onStation("/b.txt").exists());
        // b.txt's favourite is dropped together with the file.
        assertFalse(favorites.checkIsFavoriteByFilepath(activity.getSpaceDeviceId(), "/b.txt"));
        assertEquals("/a.txt ", documents());
        assertEquals(Arrays.asList("a.txt"), names());
    }

    @Test
    public void renameKeepsExtensionAndFavourite() throws Exception {
        favorites.insertOrReplaceFavoriteByFilepath(activity.getSpaceDeviceId(), "/a.txt");
        select("a.txt");
        click(R.id.imageViewRenameIcon);
        ((EditText) dialog().findViewById(R.id.editTextNewFileName)).setText("z");
        // Only the base name was typed, and .txt is kept, giving /z.txt with a.txt's content.
        dialog(R.id.textViewConfirm);
        assertEquals("a", Host.read("/z.txt"));
        assertFalse(Host.onStation("/a.txt").exists());
        // The favourite follows the new path.
        assertTrue(favorites.checkIsFavoriteByFilepath(activity.getSpaceDeviceId(), "/z.txt"));
        assertTrue(names().contains("z.txt"));
        // the scanner moves the row
        Host.until(() -> !documents().contains("/a.txt"));
        // The trailing space in "/z.txt " matches the full path only.
        assertTrue(documents().contains("/z.txt "));
    }

    @Test
    public void favouriteTogglesEachSelectedFile() {
        select("a.txt", "b.txt");
        // Neither file was a favourite, so the icon adds both.
        click(R.id.imageViewFavorIcon);
        assertTrue(favorites.checkIsFavoriteByFilepath(activity.getSpaceDeviceId(), "/a.txt"));
        assertTrue(favorites.checkIsFavoriteByFilepath(activity.getSpaceDeviceId(), "/b.txt"));
        select("a.txt");
        // With a.txt now favoured, the same icon removes it.
        click(R.id.imageViewFavorIcon);
        assertFalse(favorites.checkIsFavoriteByFilepath(activity.getSpaceDeviceId(), "/a.txt"));
    }

    @Test
    public void shareSendsLocalCopies() throws Exception {
        select("a.txt", "Docs");
        click(R.id.imageViewShareIcon);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The Docs folder contributes its one file, c.txt, so two local copies arrive, each
        // holding its station content.
        assertEquals(2, uris.size());
        for (Uri u : uris) {
            File copy = new File(u.getPath());
            assertEquals(copy.getName().equals("a.txt") ? "a" : "ccc", new String(Files.readAllBytes(copy.toPath())));
        }
        // The sync helper records where /Docs/c.txt was copied to.
        assertTrue(SpaceSyncFileOpenHelper.getInstance(activity).querySyncToPath("/Docs/c.txt").endsWith("/c.txt"));
    }

    /** Onto a file of the same name there: the replace that the user confirms happens. */
    @Test
    public void moveIntoFolder() throws Exception {
        // A file of the same name already in Docs holds "old".
        Host.put("/Docs/a.txt", "old".getBytes());
        favorites.insertOrReplaceFavoriteByFilepath(activity.getSpaceDeviceId(), "/a.txt");
        select("a.txt");
        click(R.id.imageViewMoveIcon);
        choose("Docs");
        assertEquals(Arrays.asList(), names());
        click(R.id.imageViewOverflow);
        // Confirming the replace overwrites "old" with a.txt's content.
        dialog(R.id.textViewConfirm);
        assertEquals("a", Host.read("/Docs/a.txt"));
        assertFalse(Host.onStation("/a.txt").exists());
        // The favourite moves with the file.
        assertTrue(favorites.checkIsFavoriteByFilepath(activity.getSpaceDeviceId(), "/Docs/a.txt"));
    }

    /** All Files that the system recreates, with the folder picker open, starts again at the root. */
    @Test
    public void recreatedScreenStartsAtRootWithoutPicker() {
        // A separate controller is used so that recreate can be called on it.
        ActivityController<AllFilesCollectionActivity> screen = Robolectric.buildActivity(AllFilesCollectionActivity.class).setup();
        MoveOrCopyFilesDialogFragment.showDialog(screen.get(),
                Arrays.asList(new com.fenvotec.space.android.fs.File("/Docs", true)), 1);
        Host.idle(0);
        // Recreation happens while the picker is open, and the picker must not come back
        // afterwards.
        screen.recreate();
        Host.idle(0);
        Host.settle(screen.get());
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("move_or_copy_files_dialog"));
        // The root listing is back, files before the folder: a.txt, b.txt, Docs.
        assertEquals(Arrays.asList("a.txt", "b.txt", "Docs"), names(screen.get()));
    }

    /** The original keeps its favourite and its store row; the copy is scanned in under its own path. */
    @Test
    public void addFilesCopiesIntoCurrentFolder() throws Exception {
        favorites.insertOrReplaceFavoriteByFilepath(activity.getSpaceDeviceId(), "/Docs/c.txt");
        click(R.id.imageViewAddFiles);
        // Docs is opened in the picker and c.txt in it is tapped, and the copy lands in the
        // current folder, the root.
        choose("Docs");
        tap(activity, "c.txt");
        click(R.id.imageViewOverflow);
        assertEquals("ccc", Host.read("/c.txt"));
        assertTrue(Host.onStation("/Docs/c.txt").exists());
        assertTrue(names().contains("c.txt"));
        // The leading space makes " /c.txt " miss /Docs/c.txt, so this waits for the copy's own
        // row.
        Host.until(() -> (" " + documents()).contains(" /c.txt "));
        assertTrue(documents().contains("/Docs/c.txt "));
        // No path was joined to the root with a double slash.
        assertFalse(documents().contains("//"));
        assertTrue(favorites.checkIsFavoriteByFilepath(activity.getSpaceDeviceId(), "/Docs/c.txt"));
        // The copy does not inherit the original's favourite.
        assertFalse(favorites.checkIsFavoriteByFilepath(activity.getSpaceDeviceId(), "/c.txt"));
    }

    /** Onto a file of the same name: the copy that the user confirms replaces it. */
    @Test
    public void addFilesReplacesFileOfSameName() throws Exception {
        // /c.txt already exists holding "old", so the copy asks first.
        Host.put("/c.txt", "old".getBytes());
        click(R.id.imageViewAddFiles);
        choose("Docs");
        tap(activity, "c.txt");
        click(R.id.imageViewOverflow);
        dialog(R.id.textViewConfirm);
        // After the confirm, the root file holds c.txt's content.
        assertEquals("ccc", Host.read("/c.txt"));
    }

    @Test
    public void newFolderRefusesDuplicate() {
        click(R.id.imageViewOverflow);
        // Overflow entry 2 opens the new-folder dialog.
        menu(activity, 2);
        ((EditText) dialog().findViewById(R.id.editTextNewFileName)).setText("New");
        dialog(R.id.textViewCreate);
        assertTrue(Host.onStation("/New").isDirectory());
        assertTrue(names().contains("New"));
        click(R.id.imageViewOverflow);
        menu(activity, 2);
        ((EditText) dialog().findViewById(R.id.editTextNewFileName)).setText("Docs");
        dialog(R.id.textViewCreate);
        // A name already used by a folder is refused with the duplicate-name toast.
        assertEquals(activity.getString(R.string.duplicate_folder_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortPersists() {
        List<String> az = names();
        click(R.id.imageViewOverflow);
        menu(activity, 1);
        ListView l = laidOut((ListView) dialog().findViewById(R.id.listView));
        // Row 5 of the sort dialog is Z to A, as the stored option checked below shows.
        l.performItemClick(l.getChildAt(5), 5, 0);
        Host.settle(activity);
        List<String> za = names();
        Collections.reverse(za);
        // Reversing the Z to A names gives back the first listing, so that default order is its
        // exact reverse.
        assertEquals(az, za);
        // The choice persists under allFilesSortOption.
        assertEquals(SpaceApplication.FileSortOption.ALPHABET_Z_TO_A, SharedPreferencesUtils.getSortOption(activity, "allFilesSortOption"));
    }

    /** A share copy as FileHelper.shareFiles leaves it: a folder of the app's external files and its sync row. */
    private File shareCopy(String dir, String from) throws Exception {
        // The copy sits under the external files folder at dir plus the station path without its
        // leading slash, for example 1/stale.txt, and holds its own station path as text.
        File copy = new File(activity.getExternalFilesDir(null), dir + "/" + from.substring(1));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), from.getBytes());
        // The sync row links the station file to this local copy.
        SpaceSyncFileOpenHelper.getInstance(activity).insert(new com.fenvotec.space.android.fs.File(from, true),
                new com.fenvotec.space.android.fs.File(copy.getPath(), false), 1);
        // Returns the numbered folder, so a test can age or check it as a whole.
        return copy.getParentFile();
    }

    @Test
    public void mountClearsStaleShareCopies() throws Exception {
        File stale = shareCopy("1", "/stale.txt"), fresh = shareCopy("2", "/fresh.txt");
        // 8 * 24 * 3600 * 1000 is 691,200,000 ms, eight days back. The int product 691,200 fits
        // before the long factor widens it.
        stale.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        SpaceSyncFileOpenHelper sync = SpaceSyncFileOpenHelper.getInstance(activity);
        Host.attach();
        // The wait ends once attaching has removed the stale sync row.
        Host.until(() -> sync.querySyncToPath("/stale.txt") == null);
        assertFalse(stale.exists());
        // The fresh folder and its sync row stay.
        assertTrue(fresh.exists());
        assertTrue(sync.querySyncToPath("/fresh.txt") != null);
        // Attaching also leaves the app marked as onboarded.
        assertTrue(SettingPrefHelper.isOnboarded(activity));
    }

    @Test
    public void clearCacheWipesCopiesListsAndScan() throws Exception {
        // The parent of the numbered folder is the external files folder itself, and the clear
        // must remove that folder.
        File copies = shareCopy("3", "/cleared.txt").getParentFile();
        // The clear must delete one of these database files and keep the other.
        File lists = activity.getDatabasePath("to_clear_space_android"), syncs = activity.getDatabasePath("space_android");
        for (File f : new File[] { lists, syncs }) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        // The store starts out scanned, so the flag checked after the clear shows the reset.
        assertFalse(SettingPrefHelper.isNeedScan(activity, activity.getSpaceDeviceId()));
        ResetActivity reset = Robolectric.setupActivity(ResetActivity.class);
        Host.idle(0);
        // The clear is asked for with a null view, and the confirm below then carries it out.
        reset.clearCache(null);
        Host.idle(0);
        ((DialogFragment) reset.getFragmentManager().findFragmentByTag("Dialog")).getView().findViewById(R.id.textViewConfirm).performClick();
        Host.idle(0);
        // The screen reports RESULT_OK when it is done.
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertFalse(copies.exists());
        assertEquals(null, SpaceSyncFileOpenHelper.getInstance(activity).querySyncToPath("/cleared.txt"));
        assertFalse(lists.exists());
        assertTrue(syncs.exists());
        // After the clear, the store has to be scanned again.
        assertTrue(SettingPrefHelper.isNeedScan(activity, activity.getSpaceDeviceId()));
    }
}
