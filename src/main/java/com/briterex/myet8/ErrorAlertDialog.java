package com.briterex.myet8;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ErrorAlertDialog {

    /**
     * Callers may be on a background thread (the command server), so the dialog is shown from
     * the main looper.
     */
    public static void showAlert(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // context must be a visible activity when this runs. An application context cannot
                // show an AlertDialog.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
