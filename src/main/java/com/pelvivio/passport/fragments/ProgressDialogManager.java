/*
 * Wraps one spinner ProgressDialog, built once in the constructor, so callers show, retitle and
 * close that same dialog. When the user cancels it, with back or a touch outside, the cancel is
 * passed on to the CancelListener.
 */
package com.pelvivio.passport.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressDialogManager {
    public interface CancelListener {
        void cancel();
    }

    private ProgressDialog dialog;

    public ProgressDialogManager(Context context, final CancelListener listener) {
        this(context, listener, null);
    }

    /**
     * listener must be non-null, because onCancel calls it with no check. A null title leaves the
     * dialog untitled, which is what the two-argument constructor does.
     */
    public ProgressDialogManager(Context context, final CancelListener listener, String title) {
        super();
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(title);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.cancel();
            }
        });
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void showDialog() {
        // The guard keeps repeated calls from showing a dialog that is already visible.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void closeDialog() {
        dialog.dismiss();
    }
}
