/*
 * A Robolectric test of ads for a signed-in player: one banner on the main screen, interstitials
 * on side-menu picks, and a banner in the sequencer, all of which disappear once the stub server
 * records that ads were removed. It drives the real MainActivity through its side menu and builds
 * the sequencer from the intent that main tried to start. Ad removal is checked after the same
 * activity is restarted and again in a newly built one, which must also have the stored
 * ads_disabled flag.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.stubs.StubServer;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannersAndEverySecondInterstitialUntilTheWalletRemovesAds() throws Exception {
        ActivityController<? extends Activity> controller = WalletSteps.launchSignedIn();
        final MainActivity main = (MainActivity) controller.get();
        assertEquals(1, WalletSteps.banners(main.findViewById(R.id.adsContainer)));

        // Every second video screen request shows an interstitial; settings always does.
        boolean[] shown = new boolean[4];
        // Menu row indexes for three picks of row 4 and then one of row 8. The expected [false,
        // true, false, true] means the first and third row-4 picks show nothing and the second
        // does, while row 8 shows one even right after a pick that showed none.
        int[] rows = {4, 4, 4, 8};
        for (int i = 0; i < rows.length; i++) {
            // Reset before each pick, so each slot records only that pick's interstitial.
            AppHelper.interstitial.shown = false;
            main.openMenu(null);
            // Idles the main looper so the menu is open before its list is looked up.
            Host.idle(0);
            ListView menu = (ListView) main.findViewById(R.id.sideMenuList).findViewById(R.id.list);
            menu.performItemClick(null, rows[i], rows[i]);
            Host.idle(0);
            shown[i] = AppHelper.interstitial.shown;
        }
        assertEquals("[false, true, false, true]", java.util.Arrays.toString(shown));
        assertEquals(1, WalletSteps.banners(sequencer(main).findViewById(R.id.adsContainer)));

        // The wallet says the player removed ads.
        StubServer.removeAds(WalletSteps.PLAYER);
        // Runs the activity through a full restart so it can pick up the changed wallet state; the
        // await below gives background work time to remove the ads container.
        controller.pause().stop().restart().resume();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.adsContainer) == null;
            }
        });
        assertNull(main.findViewById(R.id.adsContainer));
        assertEquals(0, WalletSteps.banners(sequencer(main).getWindow().getDecorView()));
        controller.pause().stop().destroy();
        // A new activity built after destroy checks that ad removal lasts beyond this activity
        // instance.
        Activity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(100);
        assertEquals(0, WalletSteps.banners(restarted.getWindow().getDecorView()));
        assertTrue(restarted.getSharedPreferences("prefs", 0).getBoolean("ads_disabled", false));
    }

    /**
     * Replays the intent that main started for the first pad, because Robolectric records started
     * activities rather than launching them.
     */
    private static Activity sequencer(MainActivity main) {
        main.openSequencer(SoundEngine.getPads().get(0));
        return Robolectric.buildActivity(SequencerActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
    }
}
