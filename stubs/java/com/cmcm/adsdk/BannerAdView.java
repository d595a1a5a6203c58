/*
 * Stand-in for the ad network's banner view (the real ad SDK is not available): a plain
 * placeholder that shows a solid grey bar with the word "Ad" and loads nothing.
 */
package com.cmcm.adsdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAdView extends TextView {

    public BannerAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd() {
        Log.i("AdStub", "banner loaded");
    }

    public void onResume() {
        Log.i("AdStub", "banner resumed");
    }

    public void destroy() {
        Log.i("AdStub", "banner destroyed");
    }
}
