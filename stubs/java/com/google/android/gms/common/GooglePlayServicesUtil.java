/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common),
 * written for this project from its callers: the error dialog for a connection error code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    /**
     * Plain message only; the real dialog offers a Play services fix.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
