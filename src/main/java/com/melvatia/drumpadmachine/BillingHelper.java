/*
 * Wraps a remote in-app billing service bound over Android IPC, held in static fields shared by
 * every caller. bindBillingService binds once and, when connected, runs checkBillingSupported,
 * which queries the service on a background thread and posts the result code to a Handler that
 * calls the listener. startPurchase needs the service bound and launches the buy flow.
 * handlePurchaseResult parses the returned purchase JSON, compares its developer payload with the
 * one AppUtils expects, and passes it to PurchaseManager for verification. unbindBillingService
 * releases the connection and clears the service, so the next bind starts over.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.melvatia.trapdrumpadmachine.R;
import com.store.billing.remote.BillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    private static BillingService billingService;
    private static ServiceConnection billingServiceConnection;

    static void checkBillingSupported(final Context context, final String type, final PadCallbacks.Listener listener) {
        // A Handler built with no arguments uses the calling thread's Looper, so this method must
        // be called from a thread that has one, and the listener runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // Result 0 calls onConfirm. Any other code goes to onSelected with that code,
                // including the -1 posted on RemoteException; for example, a response of 3 gives
                // onSelected(3).
                if (msg.what == 0) {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                } else {
                    if (listener != null) {
                        listener.onSelected(msg.what);
                    }
                }
            }
        };
        (new Thread(new Runnable() {
            // The IPC call runs off the calling thread and reads the static billingService only
            // when the thread starts.
            public void run() {
                try {
                    int response = billingService.isBillingSupported(3, context.getPackageName(), type);
                    handler.sendEmptyMessage(response);
                } catch (RemoteException e) {
                    handler.sendEmptyMessage(-1);
                }
            }
        })).start();
    }

    /** Binds the billing service once; while it stays bound, the check runs at once. */
    static void bindBillingService(final Context context, final PadCallbacks.Listener listener) {
        // While the service is still bound, binding is skipped and the check runs at once with the
        // same listener.
        if (billingService != null) {
            checkBillingSupported(context, "inapp", listener);
            return;
        }
        // The connection object is kept statically so unbindBillingService can pass this same
        // instance to unbindService.
        billingServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                billingService = BillingService.Stub.asInterface(binder);
                checkBillingSupported(context, "inapp", listener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field on disconnect makes the next bindBillingService call bind
                // again rather than use a dead binder.
                billingService = null;
            }
        };
        Intent intent = new Intent("com.store.billing.remote.BillingService.BIND");
        // Setting the package makes the intent explicit, so the bind targets only that package's
        // service.
        intent.setPackage("com.store.billing");
        context.bindService(intent, billingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    static void startPurchase(Activity activity, String productId) {
        try {
            // The payload sent here comes from AppUtils for this product, so handlePurchaseResult
            // can later compare it with the payload returned in the purchase data.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), productId, "inapp",
                    AppUtils.getExpectedPayload(productId));
            // The flow launches only for response code 0. Its result comes back to the activity's
            // onActivityResult with request code 1001.
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
        }
        // This line is reached on any non-zero response code or on either exception, so every
        // failure shows the same dialog.
        AppUtils.showDialog(activity, R.string.error, R.string.cannot_process_purchase, -1, R.string.ok, -1, false, -1);
    }

    static void unbindBillingService(Context context) {
        if (billingService != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not
                // registered. In that case the catch leaves billingService non-null.
                context.unbindService(billingServiceConnection);
                // Unbound, the service is bound again on the next coin-pack tap.
                billingService = null;
            } catch (IllegalArgumentException e) {
            }
        }
    }

    static void handlePurchaseResult(Intent data, final Activity activity) {

        final Application application = activity.getApplication();
        // A missing RESPONSE_CODE extra defaults to 0, so it is handled as a success and the
        // purchase data is parsed.
        final int response = data.getIntExtra("RESPONSE_CODE", 0);
        if (response == 0) {
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            try {
                JSONObject jo = new JSONObject(purchaseData);
                String productId = jo.getString("productId");
                String developerPayload = jo.optString("developerPayload");
                final String purchaseToken = jo.getString("purchaseToken");

                final boolean byPoints;
                // byPoints is true for every product except the 100-coins one. Whenever it is
                // true, successful handling also calls disableAdsFlag.
                byPoints = !productId.equals("drumpadmachine.get100coins");
                String expectedPayload = AppUtils.getExpectedPayload(productId);
                // reject purchases whose developer payload does not match
                if (developerPayload.equals(expectedPayload)) {
                    PurchaseManager.verifyPurchase(activity, purchaseData, dataSignature, byPoints, true, new PurchaseManager.Listener() {
                        @Override
                        public void onSuccess() {
                            AdController.savePurchaseToken(application, purchaseToken, null);
                            if (byPoints) {
                                MainActivity.disableAdsFlag(activity);
                            }
                            Toast.makeText(application, R.string.coins_purchased, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(int errorCode) {
                            // Error codes up to 1000 still save the token and queue the purchase
                            // for a later sync. Codes above 1000 do nothing here.
                            if (errorCode <= 1000) {
                                AdController.savePurchaseToken(application, purchaseToken, null);
                                if (byPoints) {
                                    MainActivity.disableAdsFlag(activity);
                                }
                                // keep the purchase so it can be synced later
                                SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                String unsavedRecords = null;
                                // The queue is a JSON array string under "unsaved_purchases". If
                                // the stored string fails to parse, a new empty array replaces it
                                // and earlier entries are lost.
                                if (prefs.contains("unsaved_purchases")) {
                                    unsavedRecords = prefs.getString("unsaved_purchases", null);
                                }
                                JSONArray purchases;
                                if (unsavedRecords == null) {
                                    purchases = new JSONArray();
                                } else {
                                    try {
                                        purchases = new JSONArray(unsavedRecords);
                                    } catch (JSONException e) {
                                        purchases = new JSONArray();
                                    }
                                }
                                // Each queued entry holds the same purchaseData and dataSignature
                                // pair that was passed to verifyPurchase.
                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("purchaseData", purchaseData);
                                    jo.put("dataSignature", dataSignature);
                                    purchases.put(jo);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("unsaved_purchases", purchases.toString());
                                    // apply() updates the in-memory preferences at once and writes
                                    // them to disk later.
                                    editor.apply();
                                } catch (JSONException e) {
                                }
                                PurchaseManager.syncPurchases(true, activity);
                                AppUtils.showDialog(application, R.string.error, R.string.error_during_request_will_sync_later, -1, R.string.ok, -1, false, -1);
                            }
                        }
                    });
                } else {
                    Toast.makeText(application, R.string.security_error, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                AppUtils.showDialog(application, R.string.error, R.string.cannot_process_purchase_contact_us, -1, R.string.ok, -1, false, -1);
            }
        } else {
            // Only codes 2 through 7 show a dialog. Other non-zero codes, such as 1, end without
            // any message.
            switch (response) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    AppUtils.showDialog(application, R.string.error, R.string.cannot_process_purchase, -1, R.string.ok, -1, false, -1);
                    break;
                default:
                    break;
            }
        }
    }

}
