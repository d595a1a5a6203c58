/*
 * Walks the purchase of preset 103 with coins. The player is given 60 coins on the served wallet
 * and signs in through WalletSteps, and the sound packs screen is built beside MainActivity to
 * read that preset's price. Choosing the preset asks for confirmation in an AlertDialog; accepting
 * it charges 50 coins on the server, updates the balance shown, starts the download popup and
 * hides the price. Choosing the owned preset again must start the download without another dialog.
 */
package com.melvatia.drumpadmachine;

import static com.melvatia.drumpadmachine.WalletSteps.PLAYER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvatia.stubs.StubServer;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PaidPresetTest {

    @Test
    public void paidPresetIsBoughtWithCoinsThenOpensAndShowsNoPrice() throws Exception {
        StubServer.addCoins(PLAYER, 60);
        // The balance is read after adding, since the player may already hold coins; the later
        // checks are relative to it.
        final int coins = StubServer.coins(PLAYER);
        Activity main = WalletSteps.launchSignedIn().get();
        Intent packsIntent = new Intent(main, InnerScreenActivity.class).putExtra("type", (byte) 1);
        final InnerScreenActivity packs = Robolectric.buildActivity(InnerScreenActivity.class, packsIntent).setup().get();
        // The row's price before the purchase.
        assertEquals("50", price(packs, "103").getText().toString());

        WalletSteps.choosePreset(main, "103");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.buy_preset_for_coins, 50), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits, because the purchase goes through the server on another thread.
        Intent popup = WalletSteps.awaitStarted(DownloadingPresetPopup.class);
        assertEquals("103", popup.getStringExtra("presetId"));
        assertEquals(coins - 50, StubServer.coins(PLAYER));
        assertEquals(Integer.toString(coins - 50), WalletSteps.coinsText(main));
        // price builds the row view again, so GONE reflects the adapter's current data.
        assertEquals(View.GONE, price(packs, "103").getVisibility());

        // Owned, it opens at once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        WalletSteps.choosePreset(main, "103");
        assertEquals("103", Host.started(DownloadingPresetPopup.class).getStringExtra("presetId"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The price shown on the preset's row of the sound packs screen. */
    private static TextView price(InnerScreenActivity packs, String presetId) throws Exception {
        final ListView list = (ListView) packs.findViewById(R.id.list);
        // Waits up to ten seconds for the list to get its MainListAdapter.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() instanceof MainListAdapter;
            }
        });
        MainListAdapter adapter = (MainListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Preset ids are ints in the adapter and compared here as strings.
            if (Integer.toString(adapter.getPresetId(i)).equals(presetId)) {
                // Builds a new row view with no view to recycle.
                return (TextView) adapter.getView(i, null, list).findViewById(R.id.priceIndicator);
            }
        }
        throw new AssertionError("no row for preset " + presetId);
    }
}
