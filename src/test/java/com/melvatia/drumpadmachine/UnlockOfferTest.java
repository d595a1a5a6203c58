package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.batch.android.Batch;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UnlockOfferTest {

    @Test
    public void offersUnlockAHiddenPresetCongratulateAndLastPastTheSyncAndARelaunch() throws Exception {
        ActivityController<? extends Activity> controller = WalletSteps.launchSignedIn();
        final Activity main = controller.get();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppUtils.loadPresetsJson(main) != null && AppUtils.getNewPresetsCount(main) > 0;
            }
        });
        int newPresets = AppUtils.getNewPresetsCount(main);
        assertEquals(1, WalletSteps.banners(main.findViewById(R.id.adsContainer)));

        Batch.Unlock.redeemOffer(new Offer(Arrays.asList(new Feature("UNLOCK_HIDDEN_PRESETS", "104"),
                new Feature("ADS_REMOVAL", ""), new Feature("PRESETS_UNLOCK", "103;102")),
                Collections.singletonMap("reward_message", "Enjoy")));
        Host.idle(0);

        assertTrue(AppUtils.isPresetUnlocked(main, "104"));
        assertEquals(newPresets + 1, AppUtils.getNewPresetsCount(main));
        assertNull(main.findViewById(R.id.adsContainer));
        Intent popup = Host.started(PopupMessage.class);
        assertEquals(main.getString(R.string.congrats), popup.getStringExtra("header"));
        assertEquals("Enjoy", popup.getStringExtra("message"));

        // the sync hands both offers on to the wallet, which has taken them
        final SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !prefs.contains("unlocked_presets_unsynced") && !prefs.contains("ads_disabled_unsynced");
            }
        }));

        // the next launch reads the wallet: the ads stay removed and paid preset 103 opens without coins
        PadsTest.leave(controller);
        final Activity next = WalletSteps.launchSignedIn().get();
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHelper.hasFeature(next, 103);
            }
        }));
        assertTrue(prefs.getBoolean("ads_disabled", false));
        WalletSteps.choosePreset(next, "103");
        assertEquals("103", Host.started(DownloadingPresetPopup.class).getStringExtra("presetId"));
    }
}
