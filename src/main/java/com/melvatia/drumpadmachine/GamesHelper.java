/*
 * Manages one static Google Play services GoogleApiClient for the Games API, shared by connect and
 * the account, sign-in and event helpers. connect first checks that Play services is available. It
 * reuses a client that is already connected or connecting; otherwise it builds a new client whose
 * callbacks report to a PurchaseManager.ConnectionListener. When showErrors is set, failures may
 * start a resolution activity with request code 7517, guarded by
 * PurchaseManager.resolutionInProgress. getAccountName and incrementEvent use the static client
 * directly, so they depend on connect having succeeded; isSignedIn reports whether it has.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.app.Application;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GamesHelper {

    private static GoogleApiClient gamesClient;

    static void connect(final Activity activity, final boolean showErrors, final PurchaseManager.ConnectionListener listener) {
        final Application application = activity.getApplication();
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int available = apiAvailability.isGooglePlayServicesAvailable(application);
        if (available == ConnectionResult.SUCCESS) {
            // A new client is built only when none exists or the old one is neither connected nor
            // connecting. A client that is still connecting makes this return without calling the
            // listener.
            if (gamesClient == null ||
                    !gamesClient.isConnected() &&
                            !gamesClient.isConnecting()) {
            } else {
                if (gamesClient != null && gamesClient.isConnected() && listener != null) {
                    listener.onConnected();
                }
                return;
            }
            GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    if (listener != null) {
                        listener.onConnected();
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    // A suspended connection is reported to the listener as a failure.
                    if (listener != null) {
                        listener.onConnectionFailed();
                    }
                }
            };
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    // Without showErrors, a failure is only reported to the listener, with no UI.
                    if (!showErrors) {
                        if (listener != null) {
                            listener.onConnectionFailed();
                        }
                        return;
                    }
                    // While the flag is set, later failures return without notifying the listener.
                    if (PurchaseManager.resolutionInProgress) {
                        return;
                    }
                    if (result.hasResolution()) {
                        try {
                            PurchaseManager.resolutionInProgress = true;
                            // The listener is stored in DrumPadMachineApplication so it can be
                            // reached when the resolution result arrives.
                            DrumPadMachineApplication.setConnectionListener(listener);
                            result.startResolutionForResult(activity, 7517);
                        } catch (IntentSender.SendIntentException e) {
                            // If the resolution cannot start, the flag is cleared and the same
                            // client tries to connect again.
                            PurchaseManager.resolutionInProgress = false;
                            gamesClient.connect();
                        }
                    } else {
                        GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 1594).show();
                        // The flag is also set after the error dialog, so later failures with
                        // showErrors stay silent until it is cleared elsewhere.
                        PurchaseManager.resolutionInProgress = true;
                        if (listener != null) {
                            listener.onConnectionFailed();
                        }
                    }
                }
            };
            gamesClient = new GoogleApiClient.Builder(application)
                    .addApi(Games.API)
                    .build();
            gamesClient.registerConnectionCallbacks(connectionCallbacks);
            gamesClient.registerConnectionFailedListener(connectionFailedListener);
            // Both callbacks are registered before connect, so the first result reaches them.
            gamesClient.connect();
        } else {
            if (listener != null) {
                listener.onConnectionFailed();
            }
            if (showErrors) {
                // The listener has already been told of the failure; the dialog appears only when
                // showErrors is set.
                apiAvailability.getErrorDialog(activity, available, 1594).show();
            }
        }
    }

    static String getAccountName() {
        return Games.getCurrentAccountName(gamesClient);
    }

    static boolean isSignedIn() {
        return gamesClient != null && gamesClient.isConnected();
    }

    static void incrementEvent(String eventId, int amount) {
        Games.Events.increment(gamesClient, eventId, amount);
    }

}
