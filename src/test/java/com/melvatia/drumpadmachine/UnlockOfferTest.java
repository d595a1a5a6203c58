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

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UnlockOfferTest {

    @Test
    public void offerUnlocksAHiddenPresetRemovesAdsKeepsPresetsToSyncAndCongratulates() throws Exception {
        final Activity main = Host.launch().get();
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
        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("ads_disabled_unsynced", false));
        assertEquals("[\"103\",\"102\"]", prefs.getString("unlocked_presets_unsynced", null));
        Intent popup = WalletSteps.nextStarted(PopupMessage.class);
        assertEquals(main.getString(R.string.congrats), popup.getStringExtra("header"));
        assertEquals("Enjoy", popup.getStringExtra("message"));
    }
}
