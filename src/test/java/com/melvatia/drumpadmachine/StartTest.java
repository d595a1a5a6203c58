package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsKitOneOnBothScenes() throws Exception {
        MainActivity activity = (MainActivity) Host.launch().get();

        assertEquals("1", SoundEngine.getCurrentPresetId());
        ArrayList<Pad> pads = SoundEngine.getPads();
        assertEquals(24, pads.size());
        for (int i = 0; i < pads.size(); i++) {
            Pad pad = pads.get(i);
            assertEquals("kit1_" + String.format("%02d", i + 1), activity.getResources().getResourceEntryName(pad.getRawSampleId()));
            assertTrue(pad.isClickable());
            assertEquals(SoundEngine.getPreset().getColor(i), pad.getColorNum());
        }
        assertTrue(pads.get(0).getParent().getParent().getParent() != pads.get(12).getParent().getParent().getParent());
    }
}
