/*
 * Stand-in for the Batch SDK's unlock listener (com.batch.android), written for this project
 * from its callers.
 */
package com.batch.android;

public interface BatchUnlockListener {

    void onRedeemAutomaticOffer(Offer offer);
}
