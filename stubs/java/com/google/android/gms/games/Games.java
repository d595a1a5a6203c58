/*
 * Stand-in for Google Play Games' Games entry point (com.google.android.gms.games), written for
 * this project from its callers: the signed-in local player's id; events go nowhere.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    public static final Object API = "games";

    public static String getCurrentAccountName(GoogleApiClient client) {
        return client == null ? null : client.getAccountName();
    }

    public static final class Events {
        /**
         * Empty here; the real call increments the player's event.
         */
        public static void increment(GoogleApiClient client, String eventId, int amount) {
        }
    }
}
