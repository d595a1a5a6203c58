/*
 * Stand-in for the Batch SDK entry point (com.batch.android), written for this project from its
 * callers: the activity lifecycle hooks do nothing; Unlock keeps the app's unlock listener, and
 * only a test's own call to Unlock.redeemOffer hands it an offer.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {

    /**
     * Empty here; the Batch SDK starts its session for the activity on onStart.
     */
    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Unlock {
        private static BatchUnlockListener listener;

        public static void setUnlockListener(BatchUnlockListener unlockListener) {
            listener = unlockListener;
        }

        /**
         * A test's own call: the offer is redeemed automatically, as the service would do.
         */
        public static void redeemOffer(Offer offer) {
            if (listener != null) {
                listener.onRedeemAutomaticOffer(offer);
            }
        }
    }
}
