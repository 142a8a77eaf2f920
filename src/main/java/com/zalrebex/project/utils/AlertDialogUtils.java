/*
 * Builds and shows the app's alert dialogs through one chain of calls. Each public
 * showAlertWithMessage overload first returns with no dialog when the context is null. It then
 * gets a builder whose title and message are resolved by text(), adds buttons with upper-cased
 * labels, and hands the builder to show(). show() creates and displays the dialog, sets its width
 * and stores it in currentDialog, which dismissCurrentDialog later closes and clears.
 * showDialogList follows the same path, but its body is an AlertObject's layout instead of a
 * message.
 */
package com.zalrebex.project.utils;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.R;

import java.util.ArrayList;

/**
 * Builds the app's alert dialogs with one width, and keeps the one on screen so that it can be
 * dismissed from anywhere. Titles and messages are string resources (0 for none) or texts.
 */
public class AlertDialogUtils {
    /**
     * Holds only the last dialog passed to show() or setCurrentDialog; a new one replaces it
     * without dismissing the one before.
     */
    private static Dialog currentDialog;

    public static AlertDialog.Builder getAlertDialog(Context context) {
        return new AlertDialog.Builder(context);
    }

    /** Dialog width: 85% of the shorter screen side. */
    public static int getAlertSize() {
        // Taking the minimum does not depend on which index holds the width: for 1080 by 2340
        // pixels, 1080 * 0.85 gives 918.
        int[] size = ProjectUtils.getScreenWithAndHeigth();
        return (int) (Math.min(size[0], size[1]) * 0.85f);
    }

    public static Dialog getCurrentDialog() {
        return currentDialog;
    }

    public static void setCurrentDialog(Dialog dialog) {
        currentDialog = dialog;
    }

    public static void dismissCurrentDialog() {
        // Dismissing is skipped for a dialog that is not showing.
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // its window is already gone
            }
        }
        // Cleared in every case, so a later call does nothing until another dialog is shown.
        currentDialog = null;
    }

    private static CharSequence text(Context context, Object value) {
        if (value instanceof Integer) {
            // A resource id of 0 means no text and yields null; any other Integer is read as a
            // string resource.
            return (Integer) value == 0 ? null : context.getString((Integer) value);
        }
        // Any value that is neither an Integer nor a CharSequence throws ClassCastException here;
        // null passes through as null.
        return (CharSequence) value;
    }

    private static AlertDialog.Builder builder(Context context, Object title, Object message, boolean cancelable) {
        AlertDialog.Builder builder = getAlertDialog(context);
        CharSequence titleText = text(context, title);
        // With a title of 0 or null, setTitle is never called.
        if (titleText != null) {
            builder.setTitle(titleText);
        }
        builder.setMessage(text(context, message));
        builder.setCancelable(cancelable);
        return builder;
    }

    private static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        if (dialog.getWindow() != null) {
            // The width is set after show(), on the shown window: getAlertSize() wide, and as tall
            // as its content.
            dialog.getWindow().setLayout(getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Every dialog built in this class passes through here, so dismissCurrentDialog can reach
        // whichever one is newest.
        setCurrentDialog(dialog);
        return dialog;
    }

    private static String upper(Context context, int res) {
        // Uses the default locale's upper-casing rules.
        return context.getString(res).toUpperCase();
    }

    public static void showAlertWithMessage(Context context, Object message, boolean cancelable) {
        // The app name serves as the title.
        showAlertWithMessage(context, R.string.app_name, message, cancelable);
    }

    public static void showAlertWithMessage(Context context, Object title, Object message, boolean cancelable) {
        // The button is OK, and a null listener falls back to dismissing the dialog.
        showAlertWithMessage(context, title, message, R.string.ok, null, cancelable);
    }

    public static void showAlertWithMessage(Context context, Object title, Object message, int button,
                                            DialogInterface.OnClickListener listener, boolean cancelable) {
        // A null context shows nothing and leaves currentDialog as it was.
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = builder(context, title, message, cancelable);
        // Without a listener, the button only dismisses the dialog.
        builder.setPositiveButton(upper(context, button), listener != null ? listener : (dialog, which) -> dialog.dismiss());
        show(builder);
    }

    public static void showAlertWithMessage(Context context, Object title, Object message, int positiveButton, int negativeButton,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = builder(context, title, message, cancelable);
        builder.setPositiveButton(upper(context, positiveButton), positiveListener);
        builder.setNegativeButton(upper(context, negativeButton), negativeListener);
        show(builder);
    }

    public static void showAlertWithMessage(Context context, Object title, Object message, int positiveButton, int neutralButton,
                                            int negativeButton, DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener neutralListener,
                                            DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = builder(context, title, message, cancelable);
        builder.setPositiveButton(upper(context, positiveButton), positiveListener);
        builder.setNeutralButton(upper(context, neutralButton), neutralListener);
        builder.setNegativeButton(upper(context, negativeButton), negativeListener);
        show(builder);
    }

    /** The SMS charge warning: the positive button goes on, the negative one only closes. */
    public static void showWarningDialogFromSms(Context context, int title, int message, int positiveButton, int negativeButton,
                                                DialogInterface.OnClickListener positiveListener, boolean cancelable) {
        // The negative button cancels rather than dismisses the dialog, so any cancel listener the
        // dialog has is also called.
        showAlertWithMessage(context, title, message, positiveButton, negativeButton, positiveListener,
                (dialog, which) -> dialog.cancel(), cancelable);
    }

    public static void showAlertWithMessageView(Context context, Object title, Object message, View view, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = builder(context, title, message, cancelable);
        // The view is shown together with the message, and the OK button only dismisses.
        builder.setView(view);
        builder.setPositiveButton(upper(context, R.string.ok), (dialog, which) -> dialog.dismiss());
        show(builder);
    }

    /** Shows the text with a button that copies it to the clipboard. */
    public static void showAlertWithMessageForCopy(Context context, String message, boolean cancelable) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = builder(context, R.string.app_name, message, cancelable);
        builder.setPositiveButton(upper(context, R.string.copy_title_message), (dialog, which) -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // The message is used both as the clip's label and as its text.
                clipboard.setPrimaryClip(ClipData.newPlainText(message, message));
            }
        });
        // With a null listener, Cancel runs no code of its own.
        builder.setNegativeButton(upper(context, R.string.cancel), null);
        show(builder);
    }

    /**
     * A dialog whose body is the AlertObject list of the given kind; its rows report to the
     * delegate. The cache dialog also gets a clear button that passes the checked rows.
     */
    public static void showDialogList(Context context, Object data, AlertObject.FOR_WHICH_DIALOG_ENUM kind,
                                      AlertObject.DialogListItemClickDelegate delegate) {
        if (context == null) {
            return;
        }
        AlertObject alertObject = new AlertObject(context, data, delegate, kind);
        AlertDialog.Builder builder = getAlertDialog(context);
        // This dialog gets no title and no message; the AlertObject's layout is its whole body.
        builder.setView(alertObject.getMMainLayout());
        // Only the cache dialog gets buttons; the rows of other kinds report straight to the
        // delegate.
        boolean withButtons = kind == AlertObject.FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE;
        if (withButtons) {
            builder.setPositiveButton(upper(context, R.string.clear_cache), (dialog, which) -> {
                ArrayList<String> chosen = alertObject.getChoosedList();
                // An empty list stands in for null, so the delegate never receives null.
                delegate.choosedSelections(chosen != null ? chosen : new ArrayList<>());
            });
            builder.setNegativeButton(upper(context, R.string.cancel), null);
        }
        AlertDialog dialog = show(builder);
        // The buttons are handed to AlertObject only after show(), because getButton has none to
        // return before the dialog is shown.
        if (withButtons) {
            alertObject.setPositiveButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            alertObject.setNegativeButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        }
    }
}
