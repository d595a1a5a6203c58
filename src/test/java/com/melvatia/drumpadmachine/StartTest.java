package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.DrumpadLayout;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsKitOneOnBothScenesAndATapPlaysThatPadsSample() throws Exception {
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

        Pad pad = pads.get(4);
        DrumpadLayout scene = (DrumpadLayout) pad.getParent().getParent().getParent();
        int[] sceneAt = new int[2];
        int[] padAt = new int[2];
        scene.getLocationOnScreen(sceneAt);
        pad.getLocationOnScreen(padAt);
        float x = padAt[0] - sceneAt[0] + pad.getWidth() / 2f;
        float y = padAt[1] - sceneAt[1] + pad.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));

        ShadowSoundPool pool = shadowOf(Host.soundPool());
        assertTrue(pool.wasResourcePlayed(R.raw.kit1_05));
        assertFalse(pool.wasResourcePlayed(R.raw.kit1_04));
        assertTrue(pad.getStreamId() != -1);
    }
}
