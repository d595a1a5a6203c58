/*
 * A Robolectric test of a paid coin-pack purchase that the stub wallet never confirms. It waits
 * for main to store has_store_banner, opens the store, checks its three packs, and buys the
 * 500-coin pack using the payload from AppUtils.getExpectedPayload. The purchase must end in the
 * sync-later popup and one unsaved_purchases entry, and sync requests must carry its token both on
 * this run and again after an activity restart. The player's coin count must stay the same
 * throughout.
 */
package com.melvatia.drumpadmachine;

import static com.melvatia.drumpadmachine.WalletSteps.PLAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melvatia.stubs.StubServer;
import com.melvatia.trapdrumpadmachine.R;
import com.store.billing.remote.StoreBillingStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CoinStoreTest {

    @Test
    public void paidCoinPackGoesToVerificationAndIsKeptAndSyncedWhenRefused() throws Exception {
        ActivityController<? extends Activity> controller = WalletSteps.launchSignedIn();
        final Activity main = controller.get();
        // The store's top banner, checked below, depends on this flag having been stored first.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("has_store_banner", false);
            }
        });
        // The coin count before buying; it must still be the same after both syncs.
        int coins = StubServer.coins(PLAYER);
        InnerScreenActivity store = WalletSteps.openStore(main);
        assertEquals(View.VISIBLE, store.findViewById(R.id.topBanner).getVisibility());
        ListView packs = (ListView) store.findViewById(R.id.list);
        assertEquals(3, packs.getCount());
        // Rows are HashMaps; index 1 is the 500-coin pack bought below.
        assertEquals(store.getString(R.string.coins_pack, 500), ((HashMap<?, ?>) packs.getItemAtPosition(1)).get("name"));

        Intent purchase = WalletSteps.startPurchase(store, 1);
        assertEquals("drumpadmachine.get500coins", purchase.getStringExtra("sku"));
        assertEquals(AppUtils.getExpectedPayload("drumpadmachine.get500coins"), purchase.getStringExtra("developerPayload"));
        // Makes the stub's next result a completed, paid purchase instead of the unpaid answer.
        StoreBillingStub.completeNextPurchase();
        Host.answerIntentSender(store, StoreBillingStub.purchaseResult(purchase));

        // The wallet server never verifies a store purchase: it is kept for a later sync.
        Intent popup = WalletSteps.awaitStarted(PopupMessage.class);
        assertEquals(store.getString(R.string.error_during_request_will_sync_later), popup.getStringExtra("message"));
        // unsaved_purchases holds a JSON array whose entries keep the raw purchaseData string,
        // which is parsed again here to get the token.
        JSONArray unsaved = new JSONArray(store.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("unsaved_purchases", "[]"));
        assertEquals(1, unsaved.length());
        final String token = new JSONObject(unsaved.getJSONObject(0).getString("purchaseData")).getString("purchaseToken");
        awaitSyncs(1, token);
        assertEquals(coins, StubServer.coins(PLAYER));

        // The next start syncs it again.
        controller.pause().stop().restart().resume();
        awaitSyncs(2, token);
        // The entry is still queued after the second refused sync.
        assertTrue(main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("unsaved_purchases", "").contains(token));
        WalletSteps.awaitCoins(main, Integer.toString(coins));
    }

    /**
     * Waits until exactly count sync requests have reached the stub and the newest contains token;
     * one extra request fails the size check, so the count must match exactly.
     */
    private static void awaitSyncs(final int count, final String token) throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.syncRequests().size() == count && StubServer.syncRequests().get(count - 1).contains(token);
            }
        }));
    }
}
