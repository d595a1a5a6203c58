/*
 * A Robolectric test of three purchase answers the coin store must refuse: an unpaid result, data
 * carrying a different developerPayload, and data without a payload or token. Each round starts a
 * coin-pack purchase through WalletSteps, feeds a crafted activity result through Host, and checks
 * the toast or popup shown. At the end, nothing about the purchases may be left in the prefs.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;

import com.melvatia.trapdrumpadmachine.R;
import com.store.billing.remote.StoreBillingStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoinStoreRefusalTest {

    @Test
    public void unpaidForeignAndUnreadablePurchasesAreRefused() throws Exception {
        Activity main = WalletSteps.launchSignedIn().get();
        InnerScreenActivity store = WalletSteps.openStore(main);
        Host.started("none");

        // The store answers unpaid: nothing is kept and no dialog shows.
        Intent purchase = WalletSteps.startPurchase(store, 0);
        // Unlike the paid case, completeNextPurchase is not called before the result is built.
        Host.answerIntentSender(store, StoreBillingStub.purchaseResult(purchase));
        Host.idle(100);
        assertNull(Host.started(PopupMessage.class));

        // A purchase made for another payload is a security error.
        purchase = WalletSteps.startPurchase(store, 0);
        Intent data = new Intent();
        // A zero response code with RESULT_OK makes the answer look successful, so only the
        // payload mismatch can cause the refusal.
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", purchase.getStringExtra("sku"))
                .put("developerPayload", "other").put("purchaseToken", "t1").toString());
        Host.answerIntentSender(store, new Instrumentation.ActivityResult(Activity.RESULT_OK, data));
        Host.idle(100);
        assertEquals(store.getString(R.string.security_error), ShadowToast.getTextOfLatestToast());
        assertNull(Host.started(PopupMessage.class));

        // Purchase data that can't be read asks the player to contact us.
        purchase = WalletSteps.startPurchase(store, 2);
        // The same data intent is reused: RESPONSE_CODE stays 0 and only the purchase JSON
        // changes, now with just a productId.
        data.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + purchase.getStringExtra("sku") + "\"}");
        Host.answerIntentSender(store, new Instrumentation.ActivityResult(Activity.RESULT_OK, data));
        // This round must start a popup, while the first two rounds may start none.
        assertEquals(store.getString(R.string.cannot_process_purchase_contact_us),
                WalletSteps.awaitStarted(PopupMessage.class).getStringExtra("message"));
        // Neither a queued purchase nor a stored token may remain after any of the three refusals.
        assertFalse(store.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("unsaved_purchases"));
        assertFalse(store.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("purchase_token"));
        // three coin-pack taps, one binding of the billing service
        assertEquals(1, shadowOf(store.getApplication()).getBoundServiceConnections().size());
    }
}
