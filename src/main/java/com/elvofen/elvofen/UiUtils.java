package com.elvofen.elvofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UiUtils {

    /**
     * Shows the message in a dialog that only its Ok button closes.
     */
    public static void showError(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create()
                .show();
    }
}
