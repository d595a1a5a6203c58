/*
 * Stand-in for the app store's billing service, written for this project. The host (the start
 * harness or a test) hands it to the app's bindService with Robolectric's
 * shadowOf(app).setComponentNameAndServiceForBindService. Billing is supported and a buy intent
 * is made for any product, but the store answers unpaid: purchaseResult gives RESULT_CANCELED
 * with RESPONSE_CODE 1 unless a test's own call to completeNextPurchase set a purchase.
 */
package com.store.billing.remote;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class StoreBillingStub extends BillingService.Stub {

    public static final String ACTION_PURCHASE = "com.store.billing.PURCHASE";

    private static boolean completeNext;

    private final Context context;

    public StoreBillingStub(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE);
        purchase.putExtra("sku", sku);
        purchase.putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * A test's own call: the next purchase the store is asked for is paid.
     */
    public static void completeNextPurchase() {
        completeNext = true;
    }

    /**
     * The result the store sends back for a purchase intent made by getBuyIntent.
     */
    public static Instrumentation.ActivityResult purchaseResult(Intent purchase) {
        Intent data = new Intent();
        if (!completeNext) {
            data.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        completeNext = false;
        try {
            JSONObject purchaseData = new JSONObject();
            purchaseData.put("productId", purchase.getStringExtra("sku"));
            purchaseData.put("developerPayload", purchase.getStringExtra("developerPayload"));
            purchaseData.put("purchaseToken", UUID.randomUUID().toString());
            String json = purchaseData.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", json);
            data.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }
}
