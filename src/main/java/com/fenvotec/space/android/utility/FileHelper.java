/*
 * Static helpers for file names, local folder deletion, sharing, opening and starting sync of
 * files. Names are split into base and extension, with the listed compound tar extensions kept
 * whole, and createUniqueFile builds on that split. Sharing and opening both ask
 * SpaceSyncFileOpenHelper for a local copy recorded earlier. They reuse that copy when its name
 * and length still match, and otherwise copy through CopyMoveAction, record the new copy, then
 * fire an Intent. The sync methods only build an Intent carrying paths as extras and start a
 * service, so a true result means the request was sent, not that syncing finished.
 */
package com.fenvotec.space.android.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.datastore.SpaceSyncFileOpenHelper;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.policy.CopyMoveAction;
import com.fenvotec.space.android.service.SyncService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members and no state besides the two constants.
 */
public final class FileHelper {
    private static final String TAG = FileHelper.class.getSimpleName();


    /**
     * check file name is not empty and contains none of the characters <>/:"\n|?*
     */
    public static boolean checkFileName(String name) {
        // The pattern must match the whole string, so the leading and trailing groups let a
        // forbidden character sit anywhere. For example "a:b" is rejected while "ab" passes, and
        // TextUtils.isEmpty also rejects null.
        return !TextUtils.isEmpty(name) && !name.matches("(.*)[<>/:\"\n\\|?*]+(.*)");
    }

    public static String getName(File file) {
        return getName(file.getName());
    }

    /**
     * get file name without extension name
     */
    public static String getName(String fullName) {
        String ext = getExtension(fullName);
        // The extension and its dot are cut from the end. For "photo.jpg" the extension is "jpg",
        // giving substring(0, 9 - 3 - 1) = "photo", and "a.tar.gz" gives "a". With no extension
        // the full name comes back unchanged.
        return (ext != null) ? fullName.substring(0, fullName.length() - ext.length() - 1) : fullName;
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * These compound suffixes are checked before the last-dot rule so they come back whole instead
     * of as "gz", "bz2" or "lzma".
     */
    private static final String[] COMPRESSED_TAR = {"tar.gz", "tar.bz2", "tar.lzma"};
    /**
     * get file extension name
     */
    public static String getExtension(String fullName) {
        int pos = fullName.lastIndexOf('.');
        // A dot only at index 0, as in ".profile", counts as no extension. A trailing dot, as in
        // "a.", passes this check and yields an empty extension at the last return.
        if (pos == -1 || pos == 0) return null; // no ext;
        for (int i = 0, len  = COMPRESSED_TAR.length; i < len; i++) {
            // The dot is prepended so "backup.tar.gz" returns "tar.gz", while "x.gz" falls through
            // and returns "gz".
            if(fullName.endsWith("." + COMPRESSED_TAR[i])) {
                return COMPRESSED_TAR[i];
            }
        }
        return fullName.substring(pos + 1);
    }

    /**
     * delete folder
     */
    public static boolean deleteFolder(java.io.File folder) {
        // Returns false for null, for a non-directory, or when the folder cannot be listed.
        boolean result = false;
        if (folder != null && folder.isDirectory()) {
            if (!folder.exists()) {
                return true;
            } else {
                java.io.File[] files = folder.listFiles();
                if (files != null) {
                    boolean ret;
                    for (java.io.File file : files) {
                        if (file.isDirectory()) {
                            ret = deleteFolder(file);
                        } else {
                            ret = file.delete();
                        }
                        // The first child that fails to delete stops the walk and returns false,
                        // leaving the remaining entries and the folder itself in place.
                        if (!ret) {
                            return result;
                        }
                    }
                    // The folder is deleted only after its children, since a non-empty directory
                    // cannot be removed.
                    result = folder.delete();
                }
            }
        }
        return result;
    }

    /**
     * query file copy to file in local folder
     *
     * @return if found return File info, otherwise return null
     */
    private static File queryFileCopyHistory(Context ctx, File file) {
        File dstFile = null;
        // Only an existing, non-empty source is looked up. Empty files are never treated as having
        // a reusable copy.
        if (file != null && file.exists() && file.length() > 0) {
            SpaceSyncFileOpenHelper helper = SpaceSyncFileOpenHelper.getInstance(ctx);
            String toPath = helper.querySyncToPath(file.getAbsolutePath());
            if (!TextUtils.isEmpty(toPath)) {
                // The recorded destination is built with the inverse of the source's isSpaceFile
                // flag.
                dstFile = new File(toPath, !file.isSpaceFile());
                // A record is rejected when the copy's name or length no longer matches the
                // source. A null result makes the caller copy the file again.
                if (!file.getName().equals(dstFile.getName())
                        || dstFile.length() != file.length()) {
                    dstFile = null;
                }
            }
        }
        return dstFile;
    }

    /**
     * share file to other apps
     */
    public static void shareFile(Context ctx, File file, OnActionListener listener) {
        List<File> files = new ArrayList<>();
        // Wraps the single file in a list so it goes through the same limits, reuse and copy steps
        // as a batch.
        files.add(file);
        shareFiles(ctx, files, listener);
    }

    private static void shareFilesInternal(Context ctx, ArrayList<Uri> uris, OnActionListener listener) {
        final int size = uris.size();
        // An empty list reports failure without showing any UI.
        if (size <= 0) {
            if (listener != null) listener.onActionFail(new Exception("No file to be shared"));
            return;
        }
        // send to others
        Intent intent;
        // One file gets ACTION_SEND with a type derived from its name. Several files get
        // ACTION_SEND_MULTIPLE with the catch-all type, since their types may differ.
        if (size == 1) {
            File to = new File(uris.get(0).getPath(), false);
            intent = buildActionSendIntent(to);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent = Intent.createChooser(intent, ctx.getString(R.string.action_share));
        try {
            if (ctx != null) ctx.startActivity(intent);
            // Success is reported as soon as the chooser starts, not when a target app has
            // received the files.
            if (listener != null) listener.onActionSuccess(null);
        } catch (Exception e) {
            // Any exception from starting the chooser becomes a toast plus onActionFail.
            DialogHelper.showShortToast(ctx, R.string.msgs_share_not_available);
            if (listener != null) listener.onActionFail(e);
        }
    }

    /**
     * share files to other apps, copying them to a local folder first if needed
     */
    public static void shareFiles(final Context ctx, final List<File> files, final OnActionListener listener) {
        // A non-Activity context is refused before any file is examined.
        if (!(ctx instanceof Activity)) {
            if (listener != null) listener.onActionFail(new Exception("Context not an activity"));
            return;
        }
        // get files to share
        if (files != null && files.size() > 0) {
            List<File> toShare = new ArrayList<>();
            long total = 0;
            File firstFile = null;
            boolean inclueDir = false;
            for (File file : files) {
                // Directories are skipped. If nothing else remains, the folder-specific toast is
                // shown at the empty check below.
                if (file.isDirectory()) {
                    inclueDir = true;
                    continue;
                }
                if (firstFile == null) firstFile = file;
                total += file.length();
                // The running total is checked after each file, so sharing stops once the sum
                // exceeds 100 * 1024 * 1024 = 104857600 bytes. A single 101 MiB file fails on its
                // own.
                if (total > 100 * 1024 * 1024) { // 100M
                    Toast.makeText(ctx, ctx.getString(R.string.msgs_share_too_large, Utils.getFileSizeString(ctx, 100 * 1024 * 1024)), Toast.LENGTH_SHORT).show();
                    if (listener != null) listener.onActionFail(new Exception("Files too large"));
                    return;
                }
                toShare.add(file);
                // The count is checked after adding, so up to 100 files pass and the 101st
                // triggers the failure.
                if (toShare.size() > 100) {
                    Toast.makeText(ctx, ctx.getString(R.string.msgs_share_too_many, 100), Toast.LENGTH_SHORT).show();
                    if (listener != null) listener.onActionFail(new Exception("Too many files."));
                    return;
                }
            }
            if (toShare.size() == 0) {
                if (inclueDir) {
                    DialogHelper.showShortToast(ctx, R.string.error_send_folder);
                }
                if (listener != null) listener.onActionFail(new Exception("No file to be shared"));
                return;
            }

            List<File> exist = new ArrayList<>();
            final ArrayList<Uri> existUris = new ArrayList<>();
            File temp;
            // Files with a valid recorded copy contribute that copy's URI and are dropped from the
            // list to copy.
            for (File f : toShare) {
                temp = queryFileCopyHistory(ctx, f);
                if (temp != null) {
                    exist.add(f);
                    existUris.add(Uri.fromFile(new java.io.File(temp.getAbsolutePath())));
                }
            }
            if (exist.size() > 0) {
                toShare.removeAll(exist);
                exist.clear();
            }

            // When every file already has a copy, sharing proceeds at once without any copying.
            if (toShare.size() <= 0) {
                shareFilesInternal(ctx, existUris, listener);
                return;
            }

            final List<File> srcFiles = toShare;
            // The remaining files are copied by CopyMoveAction. Its success callback receives the
            // destination folder path as a String.
            CopyMoveAction.shareFiles(ctx, srcFiles, new OnActionListener() {
                @Override
                public void onActionSuccess(Object o) {
                    // A null or empty destination path is reported as a failure.
                    String dst = (String) o;
                    if (dst == null) {
                        if (listener != null) listener.onActionFail(new Exception("No file to be shared"));
                    } else if (TextUtils.isEmpty(dst)) {
                        if (listener != null) listener.onActionFail(new Exception("No file to be shared"));
                    } else {
                        // insert local file cache path into db
                        SpaceSyncFileOpenHelper helper = SpaceSyncFileOpenHelper.getInstance(ctx);

                        // insert db, for flag file copy successfully
                        for (File from : srcFiles) {
                            // Each source is recorded against dst/name so later shares and opens
                            // find the copy through queryFileCopyHistory.
                            File to = new File(dst, from.getName(), false);
                            helper.insert(from, to, 1);
                        }

                        SpaceLog.i(TAG, "Send files in " + dst);
                        java.io.File file = new java.io.File(dst);
                        ArrayList<Uri> uris = new ArrayList<>();
                        // add copied files
                        for (java.io.File f : file.listFiles()) {
                            if (f.exists() && f.isFile()) {
                                uris.add(Uri.fromFile(f));
                            }
                        }
                        uris.addAll(existUris);
                        shareFilesInternal(ctx, uris, listener);
                    }
                }

                @Override
                public void onActionFail(Exception e) {
                    if (listener != null) listener.onActionFail(e);
                }
            });
            return;
        }
        // Reached when the list is null or empty.
        if (listener != null) listener.onActionFail(new Exception("No file to be shared"));
    }


    /**
     * ACTION_VIEW
     *
     * @return true if action scheduled, false otherwise
     */
    public static boolean openFile(final Context ctx, final File file) {
        if (ctx != null && file != null && file.exists() && !file.isDirectory()) {
            Intent intent = buildActionViewIntent(file);
            PackageManager pm = ctx.getPackageManager();
            // The handler is resolved before any copy, so an unsupported type ends with a toast
            // and false, without copying anything.
            ComponentName cn = intent.resolveActivity(pm);
            if (cn == null) {
                DialogHelper.showShortToast(ctx, R.string.file_type_not_supported);
                return false;
            }

            // check cached file
            final long size = file.length();
            final SpaceSyncFileOpenHelper helper = SpaceSyncFileOpenHelper.getInstance(ctx);
            String toPath = helper.querySyncToPath(file.getAbsolutePath());
            if (!TextUtils.isEmpty(toPath)) {
                File tempFile = new File(toPath, false);
                // A recorded copy is reused only when its name and length match the source. This
                // path returns true even if starting the viewer fails, because that failure is
                // only shown as a toast.
                if (file.getName().equals(tempFile.getName()) && tempFile.length() == size) {
                    try {
                        intent = buildActionViewIntent(tempFile);
                        ctx.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHelper.showShortToast(ctx, R.string.file_type_not_supported);
                    }
                    return true;
                }
            }

            // load to local
            final File dst = Utils.getTempFileDir(ctx);
            final File toOpen = new File(dst, file.getName(), false);
            CopyMoveAction.copyFile(ctx, file, dst, new OnActionListener() {
                @Override
                public void onActionSuccess(Object o) {
                    // The copy is opened and recorded only when it exists with the source's
                    // length. A failed copy is ignored without any message.
                    if (toOpen.exists() && toOpen.length() == size) {
                        // file oper success ,insert into db
                        helper.insert(file, toOpen, 1);
                        try {
                            Intent intent = buildActionViewIntent(toOpen);
                            ctx.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogHelper.showShortToast(ctx, R.string.file_type_not_supported);
                        }
                    }
                }

                @Override
                public void onActionFail(Exception e) {
                    // NOP
                }
            });
            return true;
        }
        return false;
    }

    private static Intent buildActionViewIntent(File file) {
        // Returns null when the file does not exist. openFile checks existence first, so it always
        // gets an Intent.
        Intent intent = null;
        if (file != null && file.exists()) {
            String mimetype = MimeTypeHelper.getMimeTypeForFile(file.getName());
            SpaceLog.d(TAG, "ACTION_VIEW " + file.getAbsolutePath() + " mimetype: " + mimetype);
            intent = new Intent(Intent.ACTION_VIEW);
            if (!TextUtils.isEmpty(mimetype)) {
                // Audio, video and image types are widened to their wildcard so any player or
                // gallery can match.
                if (mimetype.startsWith("audio/")) {
                    mimetype = "audio/*";
                } else if (mimetype.startsWith("video/")) {
                    mimetype = "video/*";
                } else if (mimetype.startsWith("image/")) {
                    mimetype = "image/*";
                } else {
                    intent.setType(mimetype);
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setDataAndType replaces any type set above with this value, which for media is the
            // widened wildcard. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the
            // viewer.
            intent.setDataAndType(Uri.fromFile(new java.io.File(file.getAbsolutePath())), mimetype);
        }
        return intent;
    }

    private static Intent buildActionSendIntent(File file) {
        Intent intent = null;
        if (file != null && file.exists()) {
            String mimetype = MimeTypeHelper.getMimeTypeForFile(file.getName());
            SpaceLog.d(TAG, "ACTION_SEND " + file.getAbsolutePath() + " mimetype: " + mimetype);
            intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A name with no known type is sent as the catch-all type. Media types are widened as
            // in the view intent.
            if (TextUtils.isEmpty(mimetype)) {
                intent.setType("*/*");
            } else if (mimetype.startsWith("audio/")) {
                intent.setType("audio/*");
            } else if (mimetype.startsWith("video/")) {
                intent.setType("video/*");
            } else if (mimetype.startsWith("image/")) {
                intent.setType("image/*");
            } else {
                intent.setType(mimetype);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(file.getAbsolutePath())));
        }
        return intent;
    }

    public static boolean syncFilesToSpace(Context ctx, List<File> from, File to) {
        boolean result = false;
        if (ctx != null && from != null) {
            ArrayList<String> filesArrayList = new ArrayList<>();
            for (File file : from) {
                // A single space file in the list aborts the whole batch with false, before
                // anything is sent.
                if (!file.isSpaceFile()) {
                    filesArrayList.add(file.getAbsolutePath());
                } else {
                    return result;
                }
            }
            // A null destination becomes a null path, which the list overload treats as no
            // destination.
            result = syncFilesToSpace(ctx, filesArrayList, to == null ? null : to.getAbsolutePath());
        }
        return result;
    }

    /**
     * @param from file paths
     * @param to   could be null
     * @return true if sync start, false otherwise
     */
    public static boolean syncFilesToSpace(Context ctx, ArrayList<String> from, String to) {
        boolean result = false;
        if (ctx != null && from != null && from.size() > 0) {
            // The implicit action is tied to the app's own package so only its service receives
            // it.
            Intent intent = new Intent("com.fenvotec.space.android.action.sync_file");
            intent.setPackage("com.fenvotec.space.android");
            // The destination extra is left out entirely when empty rather than sent as an empty
            // string.
            if (!TextUtils.isEmpty(to)) {
                intent.putExtra("sync_to", to);
            }
            intent.putStringArrayListExtra("sync_files", from);
            ctx.startService(intent);
            result = true;
        }
        return result;
    }

    public static boolean syncFileToSpace(Context ctx, File from, File to) {
        boolean result = false;
        // The destination must be null or a directory, and the source must not be a space file, or
        // nothing is sent.
        if (ctx != null && from != null && (to == null || to.isDirectory()) && !from.isSpaceFile()) {
            Intent intent = new Intent(ctx, SyncService.class);
            intent.setPackage("com.fenvotec.space.android");
            intent.setAction("com.fenvotec.space.android.action.sync_file");
            if (to != null) {
                intent.putExtra("sync_to", to.getAbsolutePath());
            }
            // A directory travels under sync_dir and a single file under sync_file, so the service
            // can tell the two apart.
            if (from.isDirectory()) {
                intent.putExtra("sync_dir", from.getAbsolutePath());
            } else {
                intent.putExtra("sync_file", from.getAbsolutePath());
            }
            ctx.startService(intent);
            result = true;
        }
        return result;
    }

    public static boolean syncFilesToSpaceCameraSync(Context ctx, ArrayList<String> from, String to) {
        boolean result = false;
        if (ctx != null && from != null && from.size() > 0) {
            Intent intent = new Intent("com.fenvotec.space.android.action.sync_file");
            intent.setPackage("com.fenvotec.space.android");
            if (!TextUtils.isEmpty(to)) {
                intent.putExtra("sync_to", to);
            }
            // Same request as syncFilesToSpace with paths, plus the is_camera_sync flag set to
            // true.
            intent.putExtra("is_camera_sync", true);
            intent.putStringArrayListExtra("sync_files", from);
            ctx.startService(intent);
            result = true;
        }
        return result;
    }


    /**
     * sync more files
     */
    public static boolean syncMoreFilesToSpace(Context ctx, ArrayList<String> from) {
        boolean result = false;
        if (ctx != null && from != null && from.size() > 0) {
            Intent intent = new Intent(ctx, SyncService.class);
            intent.setPackage("com.fenvotec.space.android");
            // Uses the sync_more_file action with only the path list and no destination extra.
            intent.setAction("com.fenvotec.space.android.action.sync_more_file");

            intent.putStringArrayListExtra("sync_files", from);
            ctx.startService(intent);
            result = true;
        }
        return result;
    }

    /**
     * create unique file, -1, -2, ...
     *
     * @return null if no free name was found
     */
    public static File createUniqueFile(File file) {
        File temp = null;
        // A name not yet taken is returned as-is. The file argument must be non-null.
        if (file.exists()) {
            String ext = getExtension(file);
            String name = getName(file);
            StringBuilder sb;
            // Suffixes 1 to 499 are tried in order in the same parent, keeping the source's
            // isSpaceFile flag. If "report.pdf" and "report-1.pdf" exist, the result is
            // "report-2.pdf". A compound name like "a.tar.gz" becomes "a-1.tar.gz", and a name
            // without an extension like "notes" becomes "notes-1".
            for (int i = 1; i < 500; i++) {
                sb = new StringBuilder();
                sb.append(name).append("-").append(String.valueOf(i));
                if (!TextUtils.isEmpty(ext)) {
                    sb.append(".").append(ext);
                }
                temp = new File(file.getParent(), sb.toString(), file.isSpaceFile());
                if (!temp.exists()) {
                    break;
                }
                // Cleared on each taken name, so null is returned once all 499 suffixes are in
                // use.
                temp = null;
            }
        } else {
            temp = file;
        }
        return temp;
    }
}
