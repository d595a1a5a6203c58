/*
 * Stand-in for the ad network's interstitial ad (the real ad SDK is not available): it shows
 * nothing; show() only logs and sets the shown flag.
 */
package com.cmcm.adsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private boolean loaded;
    public boolean shown;

    public InterstitialAd(Context context) {
    }

    public void load() {
        loaded = true;
        Log.i("AdStub", "interstitial loaded");
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity) {
        loaded = false;
        shown = true;
        Log.i("AdStub", "interstitial shown over " + activity.getClass().getSimpleName());
    }

    public void destroy() {
        loaded = false;
        Log.i("AdStub", "interstitial destroyed");
    }
}
