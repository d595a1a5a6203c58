/*
 * Process-wide holder kept entirely in static fields. onCreate captures the application context
 * for code that has none, and the rest are getters and setters that screens use to pass state
 * across activity boundaries. Purchase listeners and callbacks are parked here while a Games
 * resolution (7517) or a permission request (57) is in flight, and are read back when the result
 * arrives. The pending URL and its extras are always set and cleared together.
 */
package com.melvatia.drumpadmachine;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Application class. Holds the state shared by the screens: the leaving-app flag, the purchase
 * listeners waiting for a result (7517, 57), the current preset and a URL to open on the next
 * resume.
 */
public class DrumPadMachineApplication extends Application {

    /**
     * Both flags are compile-time constants, so Java inlines them where they are read.
     */
    public static final boolean isWalletVersion = true;
    public static final boolean coinsEnabled = true;

    /**
     * Null until onCreate runs, so getAppContext callers rely on the Application being created
     * before any screen or helper uses it.
     */
    private static Context appContext;

    // Armed from the start: a stop that no in-app navigation announced is the app going away.
    private static boolean leavingApp = true;
    private static boolean presetLoaded;
    private static int currentPresetId;

    private static PurchaseManager.Listener purchaseListener;
    private static PurchaseCallback purchaseCallback;
    private static PurchaseManager.ConnectionListener connectionListener;

    /**
     * A non-null pendingUrl is all that hasPendingUrl tests; the extras may be null even while a
     * URL is set.
     */
    private static String pendingUrl;
    private static Bundle pendingUrlExtras;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A missing key counts as ads enabled.
     */
    public static boolean isAdsDisabled(SharedPreferences prefs) {
        return prefs.getBoolean("ads_disabled", false);
    }

    public static boolean isLeavingApp() {
        return leavingApp;
    }

    public static void setLeavingApp(boolean leaving) {
        leavingApp = leaving;
    }

    public static void setPresetLoaded(boolean loaded) {
        presetLoaded = loaded;
    }

    public static int getCurrentPresetId() {
        return currentPresetId;
    }

    public static void setCurrentPresetId(int presetId) {
        currentPresetId = presetId;
    }

    static PurchaseManager.Listener getPurchaseListener() {
        return purchaseListener;
    }

    static void setPurchaseListener(PurchaseManager.Listener listener) {
        purchaseListener = listener;
    }

    static PurchaseCallback getPurchaseCallback() {
        return purchaseCallback;
    }

    static void setPurchaseCallback(PurchaseCallback callback) {
        purchaseCallback = callback;
    }

    static PurchaseManager.ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    static void setConnectionListener(PurchaseManager.ConnectionListener listener) {
        connectionListener = listener;
    }

    public static void setPendingUrl(String url, Bundle extras) {
        pendingUrl = url;
        pendingUrlExtras = extras;
    }

    public static boolean hasPendingUrl() {
        return pendingUrl != null;
    }

    public static String getPendingUrl() {
        return pendingUrl;
    }

    public static Bundle getPendingUrlExtras() {
        return pendingUrlExtras;
    }

    /**
     * Clears both values, so a URL set later never inherits the extras of an earlier one.
     */
    public static void clearPendingUrl() {
        pendingUrl = null;
        pendingUrlExtras = null;
    }
}
