/*
 * Keeps one static ProgressDialog reference so that each showDialog call can close the dialog it
 * last opened before building, storing and showing a new one. A dialog is shown only when the
 * activity is non-null and not finishing, and the engine is not in background mode; otherwise the
 * call does nothing, and the previous dialog stays open.
 */
package com.zalrebex.project.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;

public class ProgressDialogUtils {
    /**
     * Set only by showDialog and not cleared after dismissal, so it can still point at a dialog
     * that has already been closed.
     */
    private static ProgressDialog sDialog;

    private static void setCurrentDialog(final ProgressDialog dialog) {
        sDialog = dialog;
    }

    public static void dismissCurrentDialog() {
        // Does nothing when no dialog has been created yet, or when the stored one is already
        // closed.
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
    }

    public static void showDialog(final Activity activity, final CharSequence title, final CharSequence message, final boolean indeterminate) {
        // Short form that always creates a non-cancelable dialog with no cancel listener.
        showDialog(activity, title, message, indeterminate, false, null);
    }

    public static void showDialog(final Activity activity, final CharSequence title, final CharSequence message, final boolean indeterminate, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        // Showing a dialog for a finishing activity, or while the engine reports background mode,
        // is skipped entirely; in that case the earlier dialog is not dismissed either.
        if (activity != null && !activity.isFinishing() && !ZangiEngine.getInstance().isBackGroundMode()) {
                // The old dialog must be closed before the static reference is overwritten, or it
                // could no longer be reached to dismiss it.
                dismissCurrentDialog();
                final ProgressDialog d = new ProgressDialog(activity, R.style.CustomAlertDialog);
                setCurrentDialog(d);
                d.setTitle(title);
                d.setMessage(message);
                d.setIndeterminate(indeterminate);
                d.setCancelable(cancelable);
                d.setOnCancelListener(cancelListener);
                d.show();
        }
    }
}
