/*
 * Builds store links from a package name. The market-scheme intent is tried first; when no
 * activity handles it, the https details page goes to AppHelper.handlePendingUrl with no extras.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens app pages in the store app, or on the store's web site when no store app is installed
 * (without a browser either, the info dialog says so).
 */
public class DownloadHelper {

    /**
     * Opens the download page of the other drum pad app.
     */
    public static void openDownloadPage(Activity activity) {
        openStorePage(activity, "com.melvatia.drumpadmachine");
    }

    static void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            AppHelper.handlePendingUrl("https://play.google.com/store/apps/details?id=" + packageName, null, activity);
        }
    }
}
