/*
 * Wallet client for the signed-in Games account. login connects through GamesHelper and then reads
 * the wallet, first obtaining the accounts permission; sync, verify and buy post JSON to routes
 * under the player's path. Every call goes through request, which runs HttpURLConnection on a new
 * thread and posts the code and body back to the main looper. Every successful wallet response is
 * published as a synchronous local broadcast, and listen forwards it to its callback. Shared state
 * lives in static fields: the resolution flag, the single listen receiver and the callbacks parked
 * in DrumPadMachineApplication across activity results.
 */
package com.melvatia.drumpadmachine;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melvatia.trapdrumpadmachine.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Coins wallet of the signed-in player: log-in through GamesHelper, then the wallet server's
 * player routes. Requests run on a worker thread and answer on the main thread; every fresh
 * wallet state is broadcast as "got_user_data" with the JSON in extra "data".
 */
public class PurchaseManager {

    /**
     * handleResult resets this to false whenever a resolution result arrives, whether it succeeded
     * or not.
     */
    static boolean resolutionInProgress = false;

    /**
     * At most one receiver is registered at a time, because listen unregisters the previous one
     * before replacing it.
     */
    private static BroadcastReceiver listenReceiver;

    interface ConnectionListener {
        void onConnected();

        void onConnectionFailed();
    }

    /**
     * An abstract class rather than an interface, so callers override only onSuccess and onError;
     * onCancelled and onPurchased do nothing by default.
     */
    abstract static class Listener {
        public abstract void onSuccess();

        public abstract void onError(int errorCode);

        public void onCancelled() {
        }

        public void onPurchased() {
        }
    }

    /**
     * Code 0 means there was no HTTP response. The body may be null when the connection gave no
     * stream.
     */
    private interface Response {
        void onResponse(int code, String body);
    }

    static boolean isLoggedIn() {
        return GamesHelper.isSignedIn();
    }

    /**
     * A successful connection moves on to readWallet, which may pause for a permission prompt. A
     * failed connection calls cb.onFailure directly.
     */
    static void login(final Activity activity, final boolean showErrors, final PurchaseCallback cb) {
        GamesHelper.connect(activity, showErrors, new ConnectionListener() {
            @Override
            public void onConnected() {
                readWallet(activity, showErrors, cb);
            }

            @Override
            public void onConnectionFailed() {
                cb.onFailure();
            }
        });
    }

    /**
     * Result of the Games sign-in resolution (request code 7517). The connection listener kept
     * while the resolution ran is taken and cleared, so it is used once.
     */
    static void handleResult(int resultCode, final Activity activity, final PurchaseCallback cb) {
        resolutionInProgress = false;
        final ConnectionListener listener = DrumPadMachineApplication.getConnectionListener();
        DrumPadMachineApplication.setConnectionListener(null);
        if (resultCode == Activity.RESULT_OK) {
            // The parked listener is told only about failure. On a successful reconnect, the
            // wallet read and cb carry the outcome.
            GamesHelper.connect(activity, true, new ConnectionListener() {
                @Override
                public void onConnected() {
                    readWallet(activity, true, cb);
                }

                @Override
                public void onConnectionFailed() {
                    cb.onFailure();
                    if (listener != null) {
                        listener.onConnectionFailed();
                    }
                }
            });
        } else {
            // Any result other than RESULT_OK fails both cb and the parked listener.
            cb.onFailure();
            if (listener != null) {
                listener.onConnectionFailed();
            }
        }
    }

    /**
     * The player's account needs GET_ACCOUNTS. Without it the callback is kept and the
     * permission asked for with request code 57; BaseDrumPadActivity then calls queryPurchases.
     */
    private static void readWallet(Activity activity, boolean showErrors, PurchaseCallback cb) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            queryPurchases(activity, showErrors, cb);
        } else {
            // cb is parked before the request because the permission answer arrives in a different
            // callback, which has to find it there. A second readWallet before that answer
            // replaces it.
            DrumPadMachineApplication.setPurchaseCallback(cb);
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
                // When a rationale is due, a dialog explains first. It uses the same request code,
                // 57, as the direct request, so both paths share one code.
                AppUtils.showDialog(activity, R.string.attention, R.string.permission_request_accounts, -1, R.string.allow, R.string.deny, true, 57);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 57);
            }
        }
    }

    static void queryPurchases(final Activity activity, final boolean showErrors, final PurchaseCallback cb) {
        // The empty route means a GET on the player's own path, which answers with the wallet
        // JSON.
        request("GET", playerPath(""), null, new Response() {
            @Override
            public void onResponse(int code, String body) {
                // Only 200 counts as success; any other code, including other 2xx codes, takes the
                // failure branch.
                if (code == 200) {
                    // sendBroadcastSync delivers to every listen receiver before cb.onSuccess
                    // runs, so open screens see the new state first.
                    publish(body);
                    // cb may be null, as syncPurchases passes it, when only the broadcast matters.
                    if (cb != null) {
                        cb.onSuccess(body);
                    }
                } else {
                    if (showErrors) {
                        AppUtils.showDialog(activity, R.string.no_connection, R.string.check_connection, -1, R.string.ok, -1, false, -1);
                    }
                    if (cb != null) {
                        cb.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Reads the wallet now and hands every fresh wallet state to cb while the activity lives.
     * The latest listener replaces the one before it.
     */
    static void listen(final PurchaseCallback cb, final WeakReference<Activity> activityRef) {
        // If the activity has already been collected, no receiver is registered and no request is
        // made.
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        if (listenReceiver != null) {
            broadcastManager.unregisterReceiver(listenReceiver);
        }
        listenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Checked on every delivery. A finishing or collected activity unregisters the
                // receiver at that point, and the static field is cleared only if it still points
                // here, so a newer listen's receiver is left alone.
                Activity current = activityRef.get();
                if (current == null || current.isFinishing()) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    if (listenReceiver == this) {
                        listenReceiver = null;
                    }
                    return;
                }
                cb.onSuccess(intent.getStringExtra("data"));
            }
        };
        // Registered before the read starts, so the read's own published result reaches cb through
        // this receiver.
        broadcastManager.registerReceiver(listenReceiver, new IntentFilter("got_user_data"));
        // The inner onSuccess is empty because success already reaches cb through the broadcast;
        // only failure is forwarded directly.
        queryPurchases(activity, false, new PurchaseCallback() {
            @Override
            void onSuccess(String json) {
            }

            @Override
            void onFailure() {
                cb.onFailure();
            }
        });
    }

    /**
     * Sends prefs' "unsaved_purchases" and the offers' "unlocked_presets_unsynced" and
     * "ads_disabled_unsynced" to the sync route; once the server has taken them, the offers are
     * cleared, the purchases it took dropped and the wallet read again for every open screen.
     */
    static void syncPurchases(boolean isFixing, final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // When none of the three keys exists, no request is made.
        if (!prefs.contains("unsaved_purchases") && !prefs.contains("unlocked_presets_unsynced")
                && !prefs.contains("ads_disabled_unsynced")) {
            return;
        }
        // Built by string concatenation, so both stored strings must already be JSON arrays; each
        // defaults to [] when absent. For example, with only ads_disabled_unsynced set to true the
        // body is {"purchases":[],"presetIds":[],"is_ads_removed":"1"}, with the flag as a quoted
        // string.
        String body = "{\"purchases\":" + prefs.getString("unsaved_purchases", "[]") + ",\"presetIds\":"
                + prefs.getString("unlocked_presets_unsynced", "[]") + ",\"is_ads_removed\":\""
                + (prefs.getBoolean("ads_disabled_unsynced", false) ? 1 : 0) + "\"}";
        request("POST", playerPath("/sync"), body, new Response() {
            @Override
            public void onResponse(int code, String body) {
                // On any code other than 200 all three keys stay, so the next sync sends them
                // again.
                if (code != 200) {
                    return;
                }
                try {
                    // The reply lists the purchaseData strings the server accepted, and each
                    // stored purchase whose purchaseData is in that set is dropped. For example,
                    // stored purchases A and B with reply [A] leave [B] saved.
                    JSONArray taken = new JSONArray(body);
                    Set<String> takenData = new HashSet<>();
                    for (int i = 0; i < taken.length(); i++) {
                        takenData.add(taken.getString(i));
                    }
                    JSONArray purchases = new JSONArray(prefs.getString("unsaved_purchases", "[]"));
                    JSONArray left = new JSONArray();
                    for (int i = 0; i < purchases.length(); i++) {
                        JSONObject purchase = purchases.getJSONObject(i);
                        if (!takenData.contains(purchase.optString("purchaseData"))) {
                            left.put(purchase);
                        }
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    // The preset and ads entries are removed outright, not matched against the
                    // reply.
                    editor.remove("unlocked_presets_unsynced").remove("ads_disabled_unsynced");
                    // An empty remainder removes the key instead of storing [], so that key no
                    // longer triggers a sync on its own.
                    if (left.length() == 0) {
                        editor.remove("unsaved_purchases");
                    } else {
                        editor.putString("unsaved_purchases", left.toString());
                    }
                    editor.apply();
                } catch (JSONException e) {
                }
                // Also reached when the reply fails to parse, which leaves prefs untouched. The
                // refresh passes no callback and shows no dialog, so only the broadcast carries
                // the new wallet.
                queryPurchases(activity, false, null);
            }
        });
    }

    /**
     * Sends a store purchase to the verify route. 200 hands the returned wallet state to every
     * open screen and calls onSuccess; any other answer calls onError with the HTTP code, 0 when
     * the server could not be reached.
     */
    static void verifyPurchase(final Activity activity, String purchaseData, String dataSignature, boolean byPoints,
                               final boolean broadcast, final Listener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("purchaseData", purchaseData);
            body.put("dataSignature", dataSignature);
            body.put("byPoints", byPoints);
        } catch (JSONException e) {
        }
        request("POST", playerPath("/verify"), body.toString(), new Response() {
            @Override
            public void onResponse(int code, String json) {
                if (code == 200) {
                    publish(json);
                    // publish runs first, so open screens hold the verified state before the
                    // listener reacts.
                    listener.onSuccess();
                } else {
                    listener.onError(code);
                }
            }
        });
    }

    /**
     * Buys a preset with coins at the server's price: onSuccess gets the new wallet state,
     * onFailure when the server refuses (not enough coins) or cannot be reached.
     */
    static void buyPreset(Activity activity, String presetId, final PurchaseCallback cb) {
        // An empty body rather than null, so request still enables output and sets the JSON
        // content type, then writes zero bytes.
        request("POST", playerPath("/buy/" + presetId), "", new Response() {
            @Override
            public void onResponse(int code, String body) {
                if (code == 200) {
                    publish(body);
                    cb.onSuccess(body);
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    private static String playerPath(String route) {
        // The account name is inserted into the path as it is, with no URL encoding.
        return "/player/" + GamesHelper.getAccountName() + route;
    }

    private static void publish(String json) {
        Intent intent = new Intent("got_user_data");
        intent.putExtra("data", json);
        // sendBroadcastSync runs every matching receiver before returning, on the calling thread,
        // which is the main thread for every caller in this class.
        LocalBroadcastManager.getInstance(DrumPadMachineApplication.getAppContext()).sendBroadcastSync(intent);
    }

    /**
     * Runs one wallet request on a worker thread and answers on the main thread with the HTTP
     * code (0 when the server could not be reached) and the response body.
     */
    private static void request(final String method, String path, final String body, final Response response) {
        final String address = DrumPadMachineApplication.getAppContext().getString(R.string.wallet_url) + path;
        // The handler is bound to the main looper, so responses are posted to the main thread
        // whichever thread called request.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String text = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
                    con.setRequestMethod(method);
                    // Both timeouts are 60000 ms, so an unreachable server can take up to a minute
                    // per phase before answering with code 0.
                    con.setConnectTimeout(60000);
                    con.setReadTimeout(60000);
                    try {
                        if (body != null) {
                            con.setDoOutput(true);
                            con.setRequestProperty("Content-Type", "application/json");
                            OutputStream os = con.getOutputStream();
                            os.write(body.getBytes("UTF-8"));
                            os.close();
                        }
                        code = con.getResponseCode();
                        // Codes of 400 and above read the error stream, which can be null; in that
                        // case the body stays null.
                        InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
                        if (is != null) {
                            text = AppUtils.readStream(is);
                            is.close();
                        }
                    } finally {
                        // The connection is disconnected even when writing or reading throws, and
                        // the IOException still reaches the outer catch.
                        con.disconnect();
                    }
                } catch (IOException e) {
                    // Any IOException, including one thrown after the code was read, reports 0, so
                    // a failed body read looks the same as no connection.
                    code = 0;
                }
                final int resultCode = code;
                final String resultBody = text;
                // The response is posted, never called on the worker, so every Response runs on
                // the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        response.onResponse(resultCode, resultBody);
                    }
                });
            }
        }).start();
    }
}
