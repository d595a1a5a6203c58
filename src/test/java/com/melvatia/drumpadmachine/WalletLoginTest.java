/*
 * Follows a first start's sign-in. Coins are added on the stub server before launch. Until
 * GET_ACCOUNTS is granted the coins icon animates and the count stays GONE; after the grant the
 * count shows the server's balance, the animation stops, and the purchase callback is cleared.
 * Restarting the activity reads the wallet again, and tapping the indicator opens the store.
 */
package com.melvatia.drumpadmachine;

import static com.melvatia.drumpadmachine.WalletSteps.PLAYER;
import static com.melvatia.drumpadmachine.WalletSteps.coinsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.melvatia.stubs.StubServer;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WalletLoginTest {

    @Test
    public void firstStartSignsInReadsTheWalletAndKeepsTheCountCurrent() throws Exception {
        StubServer.addCoins(PLAYER, 30);
        // The expected count is read back from the server rather than assumed to be 30, because
        // the server's balance is what the app will show.
        int coins = StubServer.coins(PLAYER);
        ActivityController<? extends Activity> controller = Host.launch();
        Activity main = controller.get();

        // Signed in, the wallet waits for the account permission while the indicator spins.
        assertNotNull(main.findViewById(R.id.imageViewCoins).getAnimation());
        assertEquals(View.GONE, main.findViewById(R.id.coinsCount).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(57, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), Arrays.asList(request.requestedPermissions));
        Host.grantRequestedPermissions(main);
        WalletSteps.awaitCoins(main, Integer.toString(coins));
        assertNull(main.findViewById(R.id.imageViewCoins).getAnimation());
        assertNull(DrumPadMachineApplication.getPurchaseCallback());

        // Back in front, the wallet is read again.
        StubServer.addCoins(PLAYER, 20);
        // Brings the same activity back to the front, which reads the wallet again and shows the
        // 20 extra coins.
        controller.pause().stop().restart().resume();
        WalletSteps.awaitCoins(main, Integer.toString(coins + 20));

        // Signed in, the indicator opens the store.
        main.findViewById(R.id.coins_indicator).performClick();
        ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, store.intent.getByteExtra("type", (byte) 0));
        assertEquals(7861, store.requestCode);
        // Opening the store leaves the displayed count unchanged.
        assertEquals(Integer.toString(coins + 20), coinsText(main));
    }
}
