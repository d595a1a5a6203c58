/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api),
 * written for this project from its callers. connect() signs in a local player and reports
 * onConnected on the main looper. Only a test's own call, failNextConnect, makes the next
 * connect fail (SIGN_IN_REQUIRED comes with a sign-in screen to start for result).
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public static final String LOCAL_PLAYER = "local_player";

    private static int nextConnectError = ConnectionResult.SUCCESS;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api is ignored here; the real Builder registers it, and its build() throws when no
         * API was added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }

    /**
     * Makes the next connect of any client fail with errorCode; the one after it succeeds again.
     */
    public static void failNextConnect(int errorCode) {
        nextConnectError = errorCode;
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private boolean connected;
    private boolean connecting;
    private String accountName;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    /**
     * No Play services connection is made here: after a step posted to the main looper it succeeds
     * as LOCAL_PLAYER unless failNextConnect set an error, and onConnectionSuspended is never
     * called.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int error = nextConnectError;
        nextConnectError = ConnectionResult.SUCCESS;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (error == ConnectionResult.SUCCESS) {
                    connected = true;
                    accountName = LOCAL_PLAYER;
                    for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    PendingIntent resolution = null;
                    if (error == ConnectionResult.SIGN_IN_REQUIRED) {
                        Intent signIn = new Intent("com.google.android.gms.games.SIGN_IN");
                        resolution = PendingIntent.getActivity(context, 0, signIn, PendingIntent.FLAG_IMMUTABLE);
                    }
                    ConnectionResult result = new ConnectionResult(error, resolution);
                    for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public String getAccountName() {
        return connected ? accountName : null;
    }
}
