/*
 * Saves the store purchase token to the shared "prefs" preferences and releases the banner and
 * interstitial held in AppHelper's static fields.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the store purchase token and releases the ads AppHelper created.
 */
public class AdController {

    static void savePurchaseToken(Context context, String token, AppUtils.Listener callback) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putString("purchase_token", token);
        // apply writes in the background, so the callback below can run before the write reaches
        // disk.
        editor.apply();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    static void destroy(Context context) {
        if (AppHelper.banner != null) {
            AppHelper.banner.destroy();
            // Clearing the fields lets initAds build a new interstitial later and makes
            // AppHelper.onResume skip the banner.
            AppHelper.banner = null;
        }
        if (AppHelper.interstitial != null) {
            AppHelper.interstitial.destroy();
            AppHelper.interstitial = null;
        }
    }
}
