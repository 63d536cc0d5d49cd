/*
 * Runs a file operation off the UI thread behind a MessageProgressDialog. A caller implements
 * BackgroundCallable to supply the work, the dialog's title, icon, visibility and progress text,
 * and the result handlers. BackgroundAsyncTask drives it: onPreExecute builds the dialog,
 * doInBackground runs the work and captures any Throwable, and onPostExecute dismisses the dialog
 * and calls onSuccess or onFail. Whenever the work calls onRequestProgress, the task pulls fresh
 * progress text from the callable and shows it in the dialog.
 */
package com.fenvotec.space.android.policy;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spanned;
import android.widget.Toast;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.utility.DialogHelper;
import com.fenvotec.space.android.widget.MessageProgressDialog;

/**
 * Base class for file actions that run in the background behind a progress
 * dialog
 */
public abstract class Actions {

	protected static void showOperationSuccessMsg(Context ctx) {
	}

	protected static void showOperationFailMsg(Context ctx) {
		DialogHelper.showToast(ctx, R.string.msgs_fail,
				Toast.LENGTH_SHORT);
	}

	protected interface BackgroundCallable {
		/**
		 * Receives the task's execute arguments unchanged; anything thrown becomes a failure.
		 */
		void doInBackground(Object... args) throws Throwable;

		void onSuccess();

		void onFail(Exception ex);

		int getDialogTitle();

		int getDialogIcon();

		boolean isDialogCancellable();
		
		boolean isDialogCanShow();

		Spanned requestProgress();

	}

	protected static class BackgroundAsyncTask extends
			AsyncTask<Object, Spanned, Throwable> {

		private final Context mCtx;
		private MessageProgressDialog mDialog;
		private final BackgroundCallable mCallable;

		public BackgroundAsyncTask(final Context ctx,
				final BackgroundCallable callable) {
			mCtx = ctx;
			mCallable = callable;
		}

		@Override
		protected void onPreExecute() {
			// The dialog exists only from this point on, so onPostExecute and onProgressUpdate
			// rely on onPreExecute having run first.
			mDialog = new MessageProgressDialog(mCtx, mCallable.getDialogIcon(), mCallable.getDialogTitle(), 0, mCallable.isDialogCancellable());
			final BackgroundAsyncTask task = this;
			mDialog.setOnCancelListener(new MessageProgressDialog.OnCancelListener(){
				@Override
				public boolean onCancel() {
					// Cancelling from the dialog cancels the task with interruption, and the
					// return value reports whether cancelling succeeded.
					return task.cancel(true);
				}});
			
			final Spanned progress = mCallable.requestProgress();
			mDialog.setProgress(progress);
			if (mCallable.isDialogCanShow()) {
			    mDialog.show();
			}
		}

		@Override
		protected Throwable doInBackground(final Object... params) {
			try {
				mCallable.doInBackground(params);
				return null;
			} catch (Throwable error) {
				return error;
			}
		}

		@Override
		protected void onPostExecute(Throwable result) {
			mDialog.dismiss();
			if (result != null) {
				// Throwables that are not Exceptions, such as Errors, are wrapped so that onFail
				// always receives an Exception.
				mCallable.onFail(result instanceof Exception ? (Exception) result : new Exception(result));
			} else {
				mCallable.onSuccess();
			}
		}

		@Override
		protected void onCancelled() {
			mCallable.onSuccess();
		}

		@Override
		protected void onProgressUpdate(Spanned... values) {
			mDialog.setProgress(values[0]);
		}
		
		/**
		 * Called by the work on the background thread; publishProgress carries the new text to
		 * onProgressUpdate on the UI thread.
		 */
		void onRequestProgress() {
			final Spanned mProgress = mCallable.requestProgress();
			publishProgress(mProgress);
		}
		
	};
}
