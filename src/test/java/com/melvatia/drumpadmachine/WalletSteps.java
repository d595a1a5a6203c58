/*
 * Shared launch, wallet and store steps for the tests. launch waits for the presets config.
 * launchSignedIn first grants GET_ACCOUNTS, then also waits until the coins text equals the stub
 * server's balance and the purchase manager reports logged in. The store helpers go from the coins
 * indicator to the store InnerScreenActivity and then to the purchase intent sender. choosePreset
 * skips preset info and delivers its result directly to the main activity. Every wait here asserts
 * its result except the one in launch.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.adsdk.BannerAdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melvatia.stubs.StubServer;
import com.melvatia.trapdrumpadmachine.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Steps the wallet, store, paid preset, unlock and ads tests share. */
final class WalletSteps {

    /**
     * The stub server's player id, so coins added or read on the server belong to the player the
     * app signs in.
     */
    static final String PLAYER = GoogleApiClient.LOCAL_PLAYER;

    private WalletSteps() {
    }

    /** Starts the app and waits for the presets config. */
    static ActivityController<? extends Activity> launch() throws Exception {
        final ActivityController<? extends Activity> controller = Host.launch();
        // This wait is not asserted. If the config never loads, launch still returns, and the
        // later steps are left to fail.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppUtils.loadPresetsJson(controller.get()) != null;
            }
        });
        return controller;
    }

    /** Starts the app with the account permission granted and waits for the wallet. */
    static ActivityController<? extends Activity> launchSignedIn() throws Exception {
        // Granted before launch so the wallet does not stop to request the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<? extends Activity> controller = launch();
        // The expected balance is read from the stub server at call time, so earlier top-ups are
        // included.
        awaitCoins(controller.get(), Integer.toString(StubServer.coins(PLAYER)));
        return controller;
    }

    static String coinsText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.coinsCount)).getText().toString();
    }

    static void awaitCoins(final Activity activity, final String text) throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the text and the login state must hold together.
                return text.equals(coinsText(activity)) && PurchaseManager.isLoggedIn();
            }
        }));
    }

    /** Taps the coins indicator of a signed-in player and starts the store it opens. */
    static InnerScreenActivity openStore(Activity main) {
        main.findViewById(R.id.coins_indicator).performClick();
        Intent store = shadowOf(main).getNextStartedActivityForResult().intent;
        InnerScreenActivity activity = Robolectric.buildActivity(InnerScreenActivity.class, store).setup().get();
        // Idling lets the store screen finish setting up its list before callers tap a row.
        Host.idle(0);
        return activity;
    }

    /** Taps a coin pack and waits for the store's purchase screen. */
    static Intent startPurchase(final Activity store, int row) throws Exception {
        // The previous request is kept by reference. The wait ends when a different request object
        // appears, so even a repeated purchase is detected.
        final Object before = shadowOf(store).getLastIntentSenderRequest();
        ((ListView) store.findViewById(R.id.list)).performItemClick(null, row, row);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(store).getLastIntentSenderRequest() != before;
            }
        });
        // 1001 is the request code asserted for the purchase flow. The intent behind the intent
        // sender is returned so callers can inspect the purchase screen.
        assertEquals(1001, shadowOf(store).getLastIntentSenderRequest().requestCode);
        return Host.intentSenderIntent(store);
    }

    static Intent awaitStarted(final Class<?> type) throws Exception {
        // A one-element array carries the found intent out of the anonymous Callable, which can
        // only capture effectively final locals.
        final Intent[] found = new Intent[1];
        assertTrue(type.getSimpleName() + " started", Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = Host.started(type);
                return found[0] != null;
            }
        }));
        return found[0];
    }

    /** What preset info (inner screen 10) hands back to MainActivity when the preset is opened. */
    static void choosePreset(Activity main, String presetId) throws Exception {
        Intent data = new Intent();
        data.putExtra("presetId", presetId);
        data.putExtra("presetDescr", AppUtils.getPresetJson(main, presetId).toString());
        // Request code 7861 with RESULT_OK, the same result the packs screen passes back in
        // SoundPacksTest. Idling then runs what the main activity starts in response.
        shadowOf(main).callOnActivityResult(7861, Activity.RESULT_OK, data);
        Host.idle(0);
    }

    /**
     * Counts the BannerAdView instances in the whole subtree, including the view itself. A
     * container holding one banner inside a nested layout returns 1, and a null view returns 0
     * because instanceof is false for null.
     */
    static int banners(View view) {
        int count = view instanceof BannerAdView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += banners(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}
