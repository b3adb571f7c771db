package com.elvofen.elvofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class UiUtils {

    /**
     * The stored web address, trimmed and given "http://" when it has no scheme, as the service
     * screen does, so a browser can open it.
     */
    public static Uri webAddress(String url) {
        url = url.trim();
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }
        return Uri.parse(url);
    }

    /**
     * Opens the stored web address in a browser, or says that it is unavailable when it is empty.
     */
    public static void openWebAddress(Context context, String url) {
        if (url.trim().length() == 0) {
            Toast.makeText(context, "Website unavailable.", Toast.LENGTH_SHORT).show();
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, webAddress(url)));
    }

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
