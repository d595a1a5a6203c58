/*
 * Grants the account permission and arms the Games client to fail its next connect with
 * SIGN_IN_REQUIRED, then walks the paths a failed sign-in takes. Launching shows "log in" with no
 * sign-in screen. Offline, the indicator shows a no-connection popup. Online, it starts the
 * sign-in screen, and cancelling it leaves the player logged out. Choosing paid preset 103 while
 * logged out keeps 103 pending and signs in. Because the new player has 0 coins, a
 * not-enough-coins dialog then offers the store, and nothing is charged, unlocked or downloaded.
 * The failure is armed again before each step that connects.
 */
package com.melvatia.drumpadmachine;

import static com.melvatia.drumpadmachine.WalletSteps.coinsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melvatia.stubs.StubServer;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WalletSignInTest {

    @Test
    public void failedSignInShowsLogInAndAPaidPresetSignsInFirstThenOffersTheStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Armed before launch so that the launch's own connect is the one that fails.
        GoogleApiClient.failNextConnect(ConnectionResult.SIGN_IN_REQUIRED);
        Activity main = WalletSteps.launch().get();
        // At start a failed sign-in shows no sign-in screen, only "log in".
        assertEquals(main.getString(R.string.log_in), coinsText(main));
        assertFalse(PurchaseManager.isLoggedIn());
        assertNull(Host.intentSenderIntent(main));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network is saved and restored after the offline tap, so the later steps run
        // online.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.coins_indicator).performClick();
        assertEquals(main.getString(R.string.no_connection), Host.started(PopupMessage.class).getStringExtra("header"));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        GoogleApiClient.failNextConnect(ConnectionResult.SIGN_IN_REQUIRED);
        main.findViewById(R.id.coins_indicator).performClick();
        signInScreen(main, Activity.RESULT_CANCELED);
        assertEquals(main.getString(R.string.log_in), coinsText(main));
        assertFalse(PurchaseManager.isLoggedIn());

        // Logged out, a paid preset signs in first and opens again after the sign-in screen.
        GoogleApiClient.failNextConnect(ConnectionResult.SIGN_IN_REQUIRED);
        WalletSteps.choosePreset(main, "103");
        // The pending id is what lets the preset open again once the sign-in screen returns.
        assertEquals(103, MainActivity.getPendingPresetId());
        signInScreen(main, Activity.RESULT_OK);
        WalletSteps.awaitCoins(main, "0");
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        // A new player has no coins: the store is offered instead.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.not_enough_coins), shadowOf(dialog).getMessage().toString());
        // The positive button opens the store with type 5 and request code 7861.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, store.intent.getByteExtra("type", (byte) 0));
        assertEquals(7861, store.requestCode);
        // The balance is still 0, feature 103 is absent, and no download was started, so the
        // failed purchase changed nothing.
        assertEquals(0, StubServer.coins(WalletSteps.PLAYER));
        assertFalse(AppHelper.hasFeature(main, 103));
        assertNull(Host.started(DownloadingPresetPopup.class));
    }

    /** The Games sign-in screen the app started answers. */
    private static void signInScreen(Activity main, int resultCode) {
        // Idling lets the app start the sign-in intent sender, which is asserted to use request
        // code 7517.
        Host.idle(0);
        assertEquals(7517, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertNotNull(Host.started("com.google.android.gms.games.SIGN_IN"));
        // Delivers resultCode with no data intent, standing for either cancel or OK from the Games
        // screen.
        Host.answerIntentSender(main, new Instrumentation.ActivityResult(resultCode, null));
    }
}
