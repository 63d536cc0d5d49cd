/*
 * Copies, moves, renames and shares files, running the work in a background task behind a progress
 * dialog. The public entry points turn the chosen files into source/destination pairs, expanding
 * folders recursively, and pass them to copyOrMoveFiles. That method refuses a move into the
 * source's own subtree and wraps the per-pair work in a BackgroundCallable. It asks before
 * overwriting when a destination exists, then starts a BackgroundAsyncTask with the task itself as
 * its argument. When the task ends, the listener is told the outcome and, for copy and move, a
 * scan broadcast lists the added and removed paths.
 */
package com.fenvotec.space.android.policy;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.fragment.TwoButtonDialogFragment;
import com.fenvotec.space.android.fs.File;
import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.listener.OnActionListener;
import com.fenvotec.space.android.utility.DialogHelper;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Concrete class which provide some operations (copy, move ...) related to a
 * list of {@link File}
 */
public final class CopyMoveAction extends Actions {

	private static final String TAG = CopyMoveAction.class.getSimpleName();

	/**
	 * Any value other than MOVE and RENAME is processed by the copy branch of doOperation; SHARE
	 * is a copy into the temp directory.
	 */
	private enum COPY_MOVE_OPERATION {
		COPY, MOVE, RENAME, CREATE_COPY, SHARE
	};

	/**
	 * Container class to represente a source and it's destination
	 */
	public static class LinkedResource implements Comparable<LinkedResource> {
		final File mSrc;
		final File mDst;

		public LinkedResource(final File src, final File dst) {
			mSrc = src;
			mDst = dst;
		}

		/**
		 * Orders pairs by source alone, so two pairs with the same source and different
		 * destinations compare equal.
		 */
		@Override
		public int compareTo(LinkedResource another) {
			return mSrc.compareTo(another.mSrc);
		}

	}

	/**
	 * Private method to create a list of {@link LinkedResource} from a list of
	 * {@link File} and the target directory
	 */
	private static List<LinkedResource> createLinkedResource(
			List<File> files, File rootDir) {
		// Pairs are appended in input order, so the first pair belongs to the first file in the
		// list that exists.
		List<LinkedResource> rslt = new ArrayList<LinkedResource>(files.size());
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			rslt.addAll(createLinkedResource(file, rootDir));
		}
		return rslt;
	}

	private static List<LinkedResource> createLinkedResource(File file,
			File rootDir) {
		List<LinkedResource> rslt = new ArrayList<LinkedResource>();
		// A null or missing file yields no pair, and the destination takes the storage type of the
		// target root.
		if (file != null && file.exists()) {
			File dst = new File(rootDir.getAbsolutePath(),
					file.getName(), rootDir.isSpaceFile());
			rslt.add(new LinkedResource(file, dst));
			// Each folder's own pair comes before its contents, so its destination is created
			// before anything is copied into it. Example: folder /s/a holding b.txt copied to /t
			// gives (/s/a, /t/a) and then (/s/a/b.txt, /t/a/b.txt); subfolders recurse with the
			// new destination as their root.
			if (file.isDirectory()) {
				File[] listFiles = file.listFiles();
				if (listFiles != null) {
					for (File f : listFiles) {
						if (f.isDirectory()) {
							rslt.addAll(createLinkedResource(f, dst));
						} else {
							File d = new File(dst.getAbsolutePath(),
									f.getName(), dst.isSpaceFile());
							rslt.add(new LinkedResource(f, d));
						}
					}
				}
			}
		}
		return rslt;
	}

	/**
	 * Public methods to allow an opertion to be done on a
	 * {@link File} object
	 */
	public static void renameFile(final Context ctx, boolean silent, File file,
			String targetName, OnActionListener onActionListener) {
		// The destination sits beside the source under the new name with the same storage type; as
		// a RENAME it skips the subtree check.
		File dst = new File(file.getParent(), targetName,
				file.isSpaceFile());
		File src = new File(file.getAbsolutePath(), file.isSpaceFile());
		LinkedResource linkRes = new LinkedResource(src, dst);
		List<LinkedResource> files = new ArrayList<LinkedResource>(1);
		files.add(linkRes);
		copyOrMoveFiles(ctx, silent, COPY_MOVE_OPERATION.RENAME, files,
				onActionListener);

	}

	/**
	 * silent set to true hides the progress dialog; the overloads without the flag pass false, so
	 * they show it.
	 */
	public static void copyFiles(final Context ctx, boolean silent,
			final List<File> files, File rootDir,
			OnActionListener onActionListener) {
		List<LinkedResource> filesToCopy = createLinkedResource(files, rootDir);
		copyOrMoveFiles(ctx, silent, COPY_MOVE_OPERATION.COPY, filesToCopy,
				onActionListener);
	}
	
	public static void copyFiles(final Context ctx, final List<File> files,
			File rootDir, OnActionListener onActionListener) {
		List<LinkedResource> filesToCopy = createLinkedResource(files, rootDir);
		copyOrMoveFiles(ctx, false, COPY_MOVE_OPERATION.COPY, filesToCopy,
				onActionListener);
	}
	
	public static void copyFiles(final Context ctx, final List<File> files,
			File rootDir) {
		List<LinkedResource> filesToCopy = createLinkedResource(files, rootDir);
		copyOrMoveFiles(ctx, false, COPY_MOVE_OPERATION.COPY, filesToCopy, null);
	}

	public static void copyFile(final Context ctx, File file, File rootDir,
			OnActionListener onActionListener) {
		List<LinkedResource> filesToCopy = createLinkedResource(file, rootDir);
		copyOrMoveFiles(ctx, false, COPY_MOVE_OPERATION.COPY, filesToCopy,
				onActionListener);
	}

	public static void moveFiles(final Context ctx, boolean silent,
			final List<File> files, File rootDir,
			OnActionListener onActionListener) {
		List<LinkedResource> filesToMove = createLinkedResource(files, rootDir);
		copyOrMoveFiles(ctx, silent, COPY_MOVE_OPERATION.MOVE, filesToMove,
				onActionListener);

	}
	
	public static void moveFiles(final Context ctx, final List<File> files,
			File rootDir, OnActionListener onActionListener) {
		List<LinkedResource> filesToMove = createLinkedResource(files, rootDir);
		copyOrMoveFiles(ctx, false, COPY_MOVE_OPERATION.MOVE, filesToMove,
				onActionListener);

	}

	/*
	 * Share
	 */
	public static void shareFiles(final Context ctx, boolean silent,
			final List<File> files, OnActionListener onActionListener) {
		// Sharing copies into the directory from Utils.getTempFileDir, and the listener later
		// receives that directory's path.
		File dst = Utils.getTempFileDir(ctx);
		List<LinkedResource> tocopy = createLinkedResource(files, dst);
		copyOrMoveFiles(ctx, silent, COPY_MOVE_OPERATION.SHARE, tocopy,
				onActionListener);
	}
	
	public static void shareFiles(final Context ctx,
			final List<File> files, OnActionListener onActionListener) {
		shareFiles(ctx, false, files, onActionListener);
	}
	
	public static void shareFile(final Context ctx, File file,
			OnActionListener onActionListener) {
	    List<File> files = new ArrayList<File>();
	    files.add(file);
	    // A single shared file runs silently, with no progress dialog.
	    shareFiles(ctx, true, files, onActionListener);
	}
	
	/**
	 * Private methods to handle a task to go through file and do processing
	 */

	private static void copyOrMoveFiles(final Context ctx, boolean silent,
			final COPY_MOVE_OPERATION operation,
			final List<LinkedResource> files,
			final OnActionListener onActionListener) {
		// Only MOVE is checked against its own subtree; a refused move shows an error and starts
		// nothing.
		if (operation.compareTo(COPY_MOVE_OPERATION.MOVE) != 0
				|| checkMoveConsistency(ctx, files)) {
			final BackgroundCallable callable = new BackgroundCallable() {
				// Index of the pair being processed; requestProgress reads it to name the file
				// shown in the dialog.
				private int mCurrent = 0;
				
				final Context mCtx=ctx;
				final COPY_MOVE_OPERATION mOperation=operation;
				final List<LinkedResource> mFiles=files;
				final boolean mSilent=silent;
				
				// Sources removed from space storage during a move between storages, collected for
				// the scan broadcast.
				final List<File> mDelFiles = new ArrayList<File>();
				final List<File> mDelDirs= new ArrayList<File>();

				@Override
				public void onFail(Exception error) {
					if (onActionListener != null) {
						onActionListener.onActionFail(error);
					}
					
					if ((mFiles != null) && (mFiles.size() > 0)) {
					    // The scan is sent after a failure as well, so pairs finished before the
					    // error are still reported. The parent of the first destination is the
					    // target root for copy and move.
					    updateMediaProvider(ctx, mDelFiles, mDelDirs, mOperation, mFiles.get(0).mDst.getParentFile());
					}
					
					
				}

				@Override
				public int getDialogTitle() {
					return (mOperation.compareTo(COPY_MOVE_OPERATION.MOVE) == 0 || mOperation
							.compareTo(COPY_MOVE_OPERATION.RENAME) == 0) ? R.string.waiting_dialog_moving_title
							: (mOperation.compareTo(COPY_MOVE_OPERATION.SHARE) == 0 ? R.string.waiting_dialog_sharing_title
									: R.string.waiting_dialog_copying_title);
				}

				@Override
				public void onSuccess() {
					if (onActionListener != null) {
						String s = null;
						if (mOperation.compareTo(COPY_MOVE_OPERATION.SHARE) == 0) {
							try {
								// For a share the first destination's parent is the temp
								// directory, which is handed to the listener; other operations
								// pass null.
								s = mFiles.get(0).mDst.getParent();
							} catch (final Exception exception) {
								exception.printStackTrace();
							}
						}
						onActionListener.onActionSuccess(s);
					}
					
					if (mFiles != null && mFiles.size() > 0) {
					    updateMediaProvider(ctx, mDelFiles, mDelDirs, mOperation, mFiles.get(0).mDst.getParentFile());
					}
				}

				@Override
				public int getDialogIcon() {
					return 0;
				}

				@Override
				public boolean isDialogCancellable() {
					return false;
				}
				@Override
				public boolean isDialogCanShow() {
				        return mSilent ? false : true;
				}

				@Override
				public Spanned requestProgress() {
					String progress;
					if (mOperation.compareTo(COPY_MOVE_OPERATION.SHARE) == 0) {
						progress = mCtx.getResources().getString(
								R.string.waiting_dialog_sharing_msg);
					} else {
						File src = null;

						try {
							// An empty list makes this lookup throw, and the generic name "file"
							// is shown instead; the text is parsed as HTML.
							src = mFiles.get(mCurrent).mSrc;
						} catch (final Exception e) {
							e.printStackTrace();
						}
						String name = "file";
						if (src != null) {
							name = src.getName();
						}

						progress = (mOperation.compareTo(COPY_MOVE_OPERATION.MOVE) == 0 || mOperation
								.compareTo(COPY_MOVE_OPERATION.RENAME) == 0) ? mCtx
								.getResources().getString(
										R.string.waiting_dialog_moving_msg,
										name) : mCtx.getResources().getString(
								R.string.waiting_dialog_copying_msg, name);
					}
					return Html.fromHtml(progress);
				}

				private void updateMediaProvider(Context ctx, List<File> files, List<File> dirs, COPY_MOVE_OPERATION operation,  File dst) {
				    
				    // RENAME and SHARE send no broadcast.
				    if (operation.compareTo(COPY_MOVE_OPERATION.MOVE) == 0 || operation.compareTo(COPY_MOVE_OPERATION.COPY) == 0) {
				        Intent it = new Intent("fenvotec.action.SCAN_FILE");
				        
				        // add_dir is set only when the target is a directory on space storage.
				        if (dst != null && dst.isSpaceFile() && dst.isDirectory()) {
				            ArrayList<String> addList = new ArrayList<String>();
				            addList.add(dst.getAbsolutePath());
				            it.putStringArrayListExtra("add_dir", addList);
				        }
				        
				        if (operation.compareTo(COPY_MOVE_OPERATION.MOVE) == 0) {
				            HashSet<String> dirSet = new HashSet<String>();
				            ArrayList<String> filepathList = new ArrayList<String>();
				            ArrayList<String> dirpathList = new ArrayList<String>();
				            
				            if (files != null) {
				                
					            // many deleted files are reported by their parent directories
					            if (files.size() > 10) {
					                for (File file : files) {
					                    String path = file.getParent();
					                    if (!dirSet.contains(path)) {
					                        dirSet.add(path);
					                    }
					                }
					            } else {
					                for (File file: files) {
					                    filepathList.add(file.getAbsolutePath());
					                }
					            }
				            }
				            
				            if (dirs != null) {
					            for (File dir : dirs) {
					                String path = dir.getAbsolutePath();
					                if(!dirSet.contains(path)) {
					                    dirSet.add(path);
					                }
					            }
				            }
				            
				            dirpathList.addAll(dirSet);
				            dirSet.clear();
				            
				            if (filepathList.size() > 0) {
				                it.putStringArrayListExtra("del_file", filepathList);
				            }
				            
				            if (dirpathList.size() > 0) {
				                it.putStringArrayListExtra("del_dir", dirpathList);
				            }
				        }
				        
				        ctx.sendBroadcast(it);
				        
				    }
				    
				}
				
				
				@Override
				public void doInBackground(Object... params)
						throws Throwable {
					// copyOrMoveFiles executes the task with itself as the only argument, so
					// params[0] is that task.
					BackgroundAsyncTask task = (BackgroundAsyncTask) params[0];
					int count = mFiles.size();
					for (int i = 0; i < count; i++) {
						LinkedResource res = mFiles.get(i);
						File src = res.mSrc;
						File dst = res.mDst;
						doOperation(mCtx, src, dst, mOperation);
						mCurrent++;
						// Progress is requested only while a pair remains, so the text names the
						// next file. Example: with three pairs, after the first one mCurrent is 1
						// and the dialog names the second; after the third no request is made.
						if(mCurrent<mFiles.size()) {
							task.onRequestProgress();
						}
					}
				}
				
				private void doOperation(final Context ctx, File src, File dst,
						COPY_MOVE_OPERATION operation) throws Throwable {
				    // Pairs whose source equals their destination are skipped.
				    if (src.compareTo(dst) != 0) {
                        try {
                            if (operation.compareTo(COPY_MOVE_OPERATION.MOVE) == 0) {
                                SpaceLog.d(TAG, "doOperation MOVE");
                                // Within one storage a move is a rename, and an existing
                                // destination, which the user agreed to overwrite, goes first.
                                // Entries inside a folder that was renamed as a whole are gone
                                // by then and skipped.
                                if (src.isSpaceFile() == dst.isSpaceFile()) {
                                    if (src.exists()) {
                                        dst.delete();
                                        src.renameTo(dst);
                                    }
                                } else {
                                    SpaceLog.d(TAG, "MOVE from " + src.getAbsolutePath() + " isspace:" + src.isSpaceFile());
                                    SpaceFile from = new SpaceFile(src.getAbsolutePath(), src.isSpaceFile());
                                    if (from.exists()) {
                                        SpaceLog.d(TAG, "MOVE to " + dst.getAbsolutePath() + " isspace:" + dst.isSpaceFile());
                                        SpaceFile to = new SpaceFile(dst.getAbsolutePath(), dst.isSpaceFile());
                                        if (from.isDirectory()) {
                                            // The folder's contents arrive as later pairs, so here
                                            // only the destination folder is created; the source
                                            // folder is recorded, not deleted.
                                            to.mkdir();
                                            if (from.isSpaceFile()) {
                                                mDelDirs.add(from);
                                            }
                                        } else {
                                            // the source is deleted once the copy has completed
                                            from.copyTo(to, false, new File.OnCopyListener() {
                                                @Override
                                                public void onProgressUpdate(final int percent) {
                                                    // The source is deleted only when the copy listener
                                                    // reports 100 percent, and deletions from space
                                                    // storage are recorded for the broadcast.
                                                    if (percent == 100) {
                                                        boolean isSpace = from.isSpaceFile();
                                                        boolean ret = from.delete();
                                                        if (ret && isSpace) {
                                                            mDelFiles.add(from);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onError(final String message) {
                                                }});
                                        }
                                        
                                    }
                                }
                            } else if (operation.compareTo(COPY_MOVE_OPERATION.RENAME) == 0) {
                                SpaceLog.d(TAG, "doOperation RENAME");
                                // Rename works only within one storage type; otherwise the
                                // IOException reaches onFail.
                                if (src.isSpaceFile() == dst.isSpaceFile()) {
                                    if (!src.renameTo(dst)) {
                                        throw new IOException("Rename failed.");
                                    }
                                } else {
                                    SpaceLog.e(TAG, "doOperation rename not support yet.");
                                    throw new IOException("Opreation not supported.");
                                }
                            } else {
                                SpaceLog.d(TAG, "COPY from " + src.getAbsolutePath() + " isspace:" + src.isSpaceFile());
                                SpaceFile from = new SpaceFile(src.getAbsolutePath(), src.isSpaceFile());
                                if (from.exists()) {
                                    SpaceLog.d(TAG, "COPY to " + dst.getAbsolutePath() + " isspace:" + dst.isSpaceFile());
                                    SpaceFile to = new SpaceFile(dst.getAbsolutePath(), dst.isSpaceFile());
                                    if (from.isDirectory()) {
                                        // An existing destination folder is reused, so copying
                                        // into it merges the contents.
                                        if (!to.exists()) {
                                            to.mkdir();
                                        }
                                    } else if (from.isFile()) {
                                        // Entries that are neither a folder nor a file are
                                        // skipped.
                                        from.copyTo(to, false, null);
                                    }
                                }
                            }
                        } catch (final Exception e) {
                            SpaceLog.e(TAG, "doOperation " + e.toString());
                            // Rethrowing stops the loop at the first failing pair and makes the
                            // task report onFail; pairs already done stay done.
                            throw e;
                        }
				    }
				}
			};

			final BackgroundAsyncTask task = new BackgroundAsyncTask(ctx,
					callable);

			// getOverwriteListNeeded stops at the first existing destination, so the list holds at
			// most one entry, and the single-file wording is used only when the whole operation is
			// one pair.
			List<LinkedResource> overwriteList = getOverwriteListNeeded(files,
					operation);
			boolean isOverwriteNeeded = !overwriteList.isEmpty();
			if (isOverwriteNeeded) {
				// An AbstractSpaceActivity gets a fragment dialog and other contexts get an
				// AlertDialog; declining in any of them leaves the task unstarted, and the
				// listener is never called.
				if (ctx instanceof AbstractSpaceActivity) {
					if (overwriteList.size() == 1 && files.size() == 1) {
						DialogFragment dialog = DialogHelper
								.createTwoButtonsQuestionDialog(
										R.string.overwrite,
										R.string.cancel,
										R.string.confirm_overwrite,
										"\""
												+ overwriteList.get(0).mSrc
														.getName()
												+ "\" "
												+ ctx.getString(R.string.msgs_overwrite_single_file),
										new TwoButtonDialogFragment.DialogClickListener() {

											@Override
											public void isConfirmed(
													boolean confirmed) {
												if (confirmed) {
													// The task is passed as its own argument so
													// doInBackground can request progress through it.
													task.execute(task);
												}

											}
										});
						dialog.show(
								((AbstractSpaceActivity) ctx).getFragmentManager(),
								"Dialog");
					} else {
						DialogFragment dialog = DialogHelper
								.createTwoButtonsQuestionDialog(
										R.string.overwrite,
										R.string.cancel,
										R.string.confirm_overwrite,
										R.string.msgs_overwrite_files,
										new TwoButtonDialogFragment.DialogClickListener() {

											@Override
											public void isConfirmed(
													boolean confirmed) {
												if (confirmed) {
													task.execute(task);
												}

											}
										});
						dialog.show(
								((AbstractSpaceActivity) ctx).getFragmentManager(),
								"Dialog");
					}
				} else {
					AlertDialog dialog = DialogHelper
							.createTwoButtonsQuestionDialog(
									ctx,
									android.R.string.cancel,
									R.string.overwrite,
									R.string.confirm_overwrite,
									ctx.getString(R.string.msgs_overwrite_files),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Here only DialogInterface.BUTTON_NEGATIVE starts the
											// task; any other button leaves it unstarted.
											if (which == DialogInterface.BUTTON_NEGATIVE) {
												task.execute(task);
											}
										}
									});
					DialogHelper.delegateDialogShow(ctx, dialog);
				}
			} else {
				task.execute(task);
			}
		}

	}

	/*
	 * Private methods to go through the linked resources and check their
	 * destinations
	 */
	private static List<LinkedResource> getOverwriteListNeeded(
			List<LinkedResource> files, COPY_MOVE_OPERATION operation) {
		List<LinkedResource> list = new ArrayList<LinkedResource>();
		// Sharing writes into the temp directory, so it never prompts.
		if (operation.compareTo(COPY_MOVE_OPERATION.SHARE) != 0) { // if we are
																	// not
																	// sharing
			// only the first existing destination is collected
			for (LinkedResource link : files) {
				File file = link.mDst;
				if (file.exists()) {
					list.add(link);
					break;
				}
			}
		}
		return list;
	}

	private static boolean isOverwriteNeeded(List<LinkedResource> files,
			COPY_MOVE_OPERATION operation) {
		// Reports whether any destination exists, with the same SHARE exemption as
		// getOverwriteListNeeded.
		boolean askUser = false;

		if (operation.compareTo(COPY_MOVE_OPERATION.SHARE) != 0) // if we are
																	// not
																	// sharing
		{
			for (LinkedResource link : files) {
				File file = link.mDst;
				if (file.exists()) {
					askUser = true;
					break;
				}
			}
		}
		return askUser;
	}

	private static boolean checkMoveConsistency(final Context ctx,
			final List<LinkedResource> files) {
		int cc = files.size();
		for (int i = 0; i < cc; i++) {
			LinkedResource linkRes = files.get(i);
			// Example: moving /s/a into /s/a gives destination /s/a/a, which starts with "/s/a/"
			// and is refused; moving /s/ab into /s/a gives /s/a/ab, which is not under "/s/ab/"
			// and is allowed, because the trailing slash keeps siblings that share a prefix from
			// matching.
			String src = linkRes.mSrc.getAbsolutePath();
			String dst = linkRes.mDst.getAbsolutePath();
			// moving onto itself or into its own subtree is refused
			if (dst.equals(src) || dst.startsWith(src + "/")) {
				AlertDialog dialog = DialogHelper
						.createErrorDialog(
								ctx,
								R.string.error_title,
								R.string.msgs_operation_not_allowed_in_current_directory);
				DialogHelper.delegateDialogShow(ctx, dialog);
				return false;
			}
		}
		return true;
	}

}
