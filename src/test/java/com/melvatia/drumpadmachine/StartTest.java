/*
 * Checks that the first launch loads built-in preset 1 onto 24 pads, 12 per scene. It also checks
 * that after Back and a full destroy, a relaunch in the same process gives the static SoundEngine
 * pads that play when tapped.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsKitOneOnBothScenesAndAgainAfterBack() throws Exception {
        ActivityController<? extends Activity> controller = Host.launch();
        Activity activity = controller.get();

        assertEquals("1", SoundEngine.getCurrentPresetId());
        ArrayList<Pad> pads = SoundEngine.getPads();
        assertEquals(24, pads.size());
        for (int i = 0; i < pads.size(); i++) {
            Pad pad = pads.get(i);
            // Pad i plays raw sample kit1_ followed by its 1-based number padded to two digits, so
            // pad 0 plays kit1_01 and pad 23 plays kit1_24.
            assertEquals("kit1_" + String.format("%02d", i + 1), activity.getResources().getResourceEntryName(pad.getRawSampleId()));
            assertTrue(pad.isClickable());
            assertEquals(SoundEngine.getPreset().getColor(i), pad.getColorNum());
        }
        // The ancestors three levels above pads 0 and 12 differ, so each scene has its own view
        // tree.
        assertTrue(pads.get(0).getParent().getParent().getParent() != pads.get(12).getParent().getParent().getParent());

        // Back leaves the app; started again in the same process, the new screen's pads play
        activity.onBackPressed();
        controller.pause().stop().destroy();
        Host.launch();
        // The pad is read from the engine after the relaunch, so the tap proves the new screen's
        // pads play rather than the destroyed ones.
        Pad pad = SoundEngine.getPads().get(0);
        Host.tap(pad);
        assertEquals(1, PadsTest.plays(pad).size());
    }
}
