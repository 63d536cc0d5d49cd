/*
 * Makes the app's dialogs in two forms. DialogFragments are shown by the caller through a
 * FragmentManager. Plain AlertDialogs come from the private builder, which puts the dialog_title
 * and dialog_message views into an AlertDialog.Builder, and NoButtonDialogFragment reuses that
 * builder for its text form. delegateDialogShow and showToast move the showing onto the main
 * thread, so callers on worker threads can use them.
 */
package com.fenvotec.space.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.fragment.OneButtonDialogFragment;
import com.fenvotec.space.android.fragment.TwoButtonDialogFragment;

/**
 * Builds the app's dialogs and toasts. All int arguments are resource ids.
 */
public final class DialogHelper {
    private static final String TAG = DialogHelper.class.getSimpleName();

    private DialogHelper() {
    }

    public static DialogFragment createTwoButtonsQuestionDialog(int positiveLbl, int negativeLbl,
            int title, int message, TwoButtonDialogFragment.DialogClickListener listener) {
        TwoButtonDialogFragment dialog = new TwoButtonDialogFragment();
        // setActivityParams takes the title and message first, then the button labels, the reverse
        // of this method's parameter order.
        dialog.setActivityParams(title, message, positiveLbl, negativeLbl, listener);
        return dialog;
    }

    public static DialogFragment createTwoButtonsQuestionDialog(int positiveLbl, int negativeLbl,
            int title, String message, TwoButtonDialogFragment.DialogClickListener listener) {
        TwoButtonDialogFragment dialog = new TwoButtonDialogFragment();
        // Same as the overload above, with the message already a string.
        dialog.setActivityParams(title, message, positiveLbl, negativeLbl, listener);
        return dialog;
    }

    /**
     * firstLbl goes on BUTTON_POSITIVE and secondLbl on BUTTON_NEGATIVE; both call listener.
     */
    public static AlertDialog createTwoButtonsQuestionDialog(Context ctx, int firstLbl, int secondLbl,
            int title, String message, DialogInterface.OnClickListener listener) {
        // The listener tells the buttons apart by its which argument,
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        return builder(ctx, android.R.drawable.ic_dialog_alert, title, message)
                .setPositiveButton(firstLbl, listener).setNegativeButton(secondLbl, listener).create();
    }

    public static AlertDialog createErrorDialog(Context ctx, int title, int message) {
        // The message id is resolved here because builder takes a String, and a null OK listener
        // still dismisses the dialog.
        return builder(ctx, android.R.drawable.ic_dialog_alert, title, ctx.getString(message))
                .setPositiveButton(android.R.string.ok, null).create();
    }

    public static DialogFragment createOneButtonDialog(int buttonLbl, int title, int message) {
        OneButtonDialogFragment dialog = new OneButtonDialogFragment();
        dialog.setActivityParams(title, message, buttonLbl);
        return dialog;
    }

    /**
     * The dialog has no buttons: the code that shows it dismisses it, and Back closes it, as it does
     * any dialog.
     */
    public static DialogFragment createNoButtonDialog(int title, int message) {
        // Kept in the arguments Bundle, which a DialogFragment keeps when the system recreates it.
        // No "image" key is set, so the fragment takes its text branch.
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        return noButtonDialog(args);
    }

    /**
     * Shows one drawable; like createNoButtonDialog, it waits for the code to dismiss it.
     */
    public static DialogFragment createImageDialog(int drawableRes) {
        Bundle args = new Bundle();
        // Only "image" is set, since the title and message keys are not read in this branch.
        args.putInt("image", drawableRes);
        return noButtonDialog(args);
    }

    private static DialogFragment noButtonDialog(Bundle args) {
        // Created with the no-argument constructor, which the system also uses to recreate the
        // fragment.
        DialogFragment dialog = new NoButtonDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the dialog on the UI thread of the activity ctx, unless it is finishing. Without an
     * activity there is no window to show it in, and it is skipped.
     */
    public static void delegateDialogShow(Context ctx, final Dialog dialog) {
        // An application context, for example, is logged and nothing is shown.
        if (!(ctx instanceof Activity)) {
            SpaceLog.w(TAG, "no activity to show a dialog in");
            return;
        }
        final Activity activity = (Activity) ctx;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tested when the runnable runs, since the activity may start finishing after the
                // post.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * May be called from any thread.
     */
    public static void showToast(final Context ctx, final int resId, final int duration) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, resId, duration).show();
            }
        };
        // Toast needs a thread with a Looper, so a call from another thread is posted to the main
        // looper instead of being run in place.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void showShortToast(Context ctx, int resId) {
        showToast(ctx, resId, Toast.LENGTH_SHORT);
    }

    /**
     * An alert with the dialog_title and dialog_message layouts.
     */
    private static AlertDialog.Builder builder(Context ctx, int icon, int title, String message) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated with no parent, and the builder attaches the views as the custom title and the
        // content.
        View titleView = inflater.inflate(R.layout.dialog_title, null);
        ((ImageView) titleView.findViewById(R.id.dialog_title_icon))
                .setImageResource(icon);
        ((TextView) titleView.findViewById(R.id.dialog_title_text)).setText(title);
        View messageView = inflater.inflate(R.layout.dialog_message, null);
        ((TextView) messageView.findViewById(R.id.dialog_message)).setText(message);
        return new AlertDialog.Builder(ctx).setCustomTitle(titleView).setView(messageView);
    }

    /**
     * Title and message, or (argument "image") a single drawable, with no buttons.
     */
    public static class NoButtonDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // getInt gives 0 for a missing key, and 0 is never a valid resource id, so 0 means a
            // text dialog.
            int image = args.getInt("image");
            if (image == 0) {
                // The text form uses the info icon, unlike the alert icon of the question and
                // error dialogs.
                return builder(getActivity(), android.R.drawable.ic_dialog_info, args.getInt("title"),
                        getString(args.getInt("message"))).create();
            }
            Dialog dialog = new Dialog(getActivity());
            // requestWindowFeature must come before setContentView, or the window throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_fragment_image);
            ((ImageView) dialog.findViewById(R.id.image)).setImageResource(image);
            return dialog;
        }
    }
}
