/*
 * Redeems an offer with three features on a signed-in, wide-screen launch and follows its effects.
 * Hidden preset 104 unlocks and counts as new, the ads are removed, presets 103 and 102 unlock,
 * and a congratulation popup shows the offer's reward message. The test then waits for the
 * unsynced markers in the prefs to clear, checks that the wallet reports 103 as owned, and
 * relaunches to confirm that ownership and ad removal persist. owns repeats its check through
 * Host.await because the wallet is read asynchronously.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AbsListView;

import com.batch.android.Batch;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UnlockOfferTest {

    @Test
    public void offersUnlockAHiddenPresetCongratulateAndLastPastTheSyncAndARelaunch() throws Exception {
        RuntimeEnvironment.setQualifiers("w800dp-h480dp");
        ActivityController<? extends Activity> controller = WalletSteps.launchSignedIn();
        final Activity main = controller.get();
        // This wait is not asserted. If no new presets appear in time, newPresets just records
        // whatever count holds at that moment.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppUtils.loadPresetsJson(main) != null && AppUtils.getNewPresetsCount(main) > 0;
            }
        });
        int newPresets = AppUtils.getNewPresetsCount(main);
        assertEquals(1, WalletSteps.banners(main.findViewById(R.id.adsContainer)));

        // PRESETS_UNLOCK lists its ids separated by ';', ADS_REMOVAL carries an empty value, and
        // the reward_message entry becomes the popup's message.
        Batch.Unlock.redeemOffer(new Offer(Arrays.asList(new Feature("UNLOCK_HIDDEN_PRESETS", "104"),
                new Feature("ADS_REMOVAL", ""), new Feature("PRESETS_UNLOCK", "103;102")),
                Collections.singletonMap("reward_message", "Enjoy")));
        Host.idle(0);

        assertTrue(AppUtils.isPresetUnlocked(main, "104"));
        // Unlocking the one hidden preset adds exactly one to the new count.
        assertEquals(newPresets + 1, AppUtils.getNewPresetsCount(main));
        // The ads container is removed from the layout, not just hidden, so findViewById returns
        // null.
        assertNull(main.findViewById(R.id.adsContainer));
        Intent popup = Host.started(PopupMessage.class);
        assertEquals(main.getString(R.string.congrats), popup.getStringExtra("header"));
        assertEquals("Enjoy", popup.getStringExtra("message"));

        // the sync hands both offers on to the wallet, which has taken them
        final SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The two *_unsynced keys stay in the prefs until the sync has passed the unlocks
                // on, so the absence of both shows it has finished.
                return !prefs.contains("unlocked_presets_unsynced") && !prefs.contains("ads_disabled_unsynced");
            }
        }));

        // the wallet is read again at once: paid preset 103 shows no price and opens without coins
        assertTrue(owns(main, 103));
        AbsListView list = SoundPacksTest.shownList(Robolectric.buildActivity(InnerScreenActivity.class,
                SoundPacksTest.openSoundPacks(main)).setup().get());
        // Gold Bass is preset 103, the second row in the sorted list. Once owned, it shows no
        // price.
        assertEquals("Gold Bass", SoundPacksTest.text(list.getChildAt(1), R.id.name));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.priceIndicator).getVisibility());
        // Choosing 103 leads straight to the download popup, with no coin check.
        WalletSteps.choosePreset(main, "103");
        assertEquals("103", Host.started(DownloadingPresetPopup.class).getStringExtra("presetId"));

        // the next launch reads the wallet: the preset stays owned and the ads removed
        PadsTest.leave(controller);
        assertTrue(owns(WalletSteps.launchSignedIn().get(), 103));
        assertTrue(prefs.getBoolean("ads_disabled", false));
    }

    /**
     * Returns whether hasFeature became true before Host.await gave up. Callers assert the result.
     */
    private static boolean owns(final Activity activity, final int presetId) throws Exception {
        return Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHelper.hasFeature(activity, presetId);
            }
        });
    }
}
