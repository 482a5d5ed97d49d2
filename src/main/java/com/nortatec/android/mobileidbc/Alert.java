package com.nortatec.android.mobileidbc;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message in a dialog with an OK button.
 */
public class Alert {
    public static void showInfo(Context oContext, String sTitle, String sMessage) {
        new AlertDialog.Builder(oContext)
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setPositiveButton("OK", null)
                .show();
    }
}
