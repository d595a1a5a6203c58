/*
 * Runs pad play modes end to end on the served preset 101. The test opens the preset through
 * SoundEngine, builds the download popup MainActivity started, waits for the engine to report 101
 * as current and reports its samples loaded. Streams are read through each pad's stream id, where
 * -1 means stopped and 1 is the first stream the shadow pool handed out. The sequencer part sets
 * step 0 on both choke pads and runs the shadow clock through a full pattern to see which one
 * sounds.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Choke groups, stop on release and looping, on the served preset "101": pads number 9 and 10
 * choke each other, pad 11 stops on release and loops.
 */
@RunWith(RobolectricTestRunner.class)
public class PadModesTest {

    @Test
    public void chokeStopOnReleaseLoopAndChokeOrderInTheSequencer() throws Exception {
        Activity main = Host.launch().get();
        SoundEngine.openPresetFromJson(main, AppUtils.getPresetJson(main, "101"), false, true);
        // The download happens only once the popup activity is built from the intent MainActivity
        // started.
        Robolectric.buildActivity(DownloadingPresetPopup.class, Host.started(DownloadingPresetPopup.class)).setup();
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "101".equals(SoundEngine.getCurrentPresetId());
            }
        }));
        // The new preset's samples were handed to the pool again, so their loads have to be
        // reported again.
        Host.finishLoads();
        List<Pad> pads = SoundEngine.getPads();
        Pad plain = pads.get(0);
        Pad choke1 = pads.get(9);
        Pad choke2 = pads.get(10);
        Pad held = pads.get(11);

        Host.tap(choke1);
        assertEquals(1, choke1.getStreamId());
        Host.tap(choke2);
        // Playing choke2 stopped choke1's stream.
        assertEquals(-1, choke1.getStreamId());
        assertEquals(1, choke2.getStreamId());

        // it loops while held and stops on release; a plain pad plays once and rings on
        Host.touch(held, MotionEvent.ACTION_DOWN);
        // -1 is SoundPool's loop-forever count.
        assertEquals(-1, PadsTest.plays(held).get(0).loop);
        Host.touch(held, MotionEvent.ACTION_UP);
        assertEquals(-1, held.getStreamId());
        // two fingers rest on it when the gesture is cancelled: it is released all the same
        Host.touch(held, MotionEvent.ACTION_DOWN);
        // A second finger comes down; Host.touch packs its index 1 into the action.
        Host.touch(held, MotionEvent.ACTION_POINTER_DOWN, 2);
        Host.touch(held, MotionEvent.ACTION_CANCEL);
        assertEquals(-1, held.getStreamId());
        Host.tap(plain);
        // A loop count of 0 plays the sample once.
        assertEquals(0, PadsTest.plays(plain).get(0).loop);
        assertEquals(1, plain.getStreamId());

        // both choke pads on step 0: the one checked last plays it
        for (Pad pad : new Pad[] {choke1, choke2}) {
            ActivityController<SequencerActivity> sequencer = SequencerTest.openSequencer(main, pad);
            SequencerTest.toggle(sequencer.get(), 0);
            SequencerTest.close(sequencer);
        }
        assertStepZeroPlays(main, choke2, choke1);
        ActivityController<SequencerActivity> sequencer = SequencerTest.openSequencer(main, choke1);
        // Toggles choke1's step 0 again, after which choke1 is the pad that plays.
        SequencerTest.toggle(sequencer.get(), 0, 0);
        SequencerTest.close(sequencer);
        assertStepZeroPlays(main, choke1, choke2);
        // Stops the sequences so no handler keeps firing after the test.
        SoundEngine.stopAllSequences();
    }

    /**
     * Lets up to 20 s of shadow time pass until tick 31, clears the recorded plays, then up to 1 s
     * until tick 0. Tick 31 followed by tick 0 is the wrap to step 0, so only step 0's plays are
     * counted.
     */
    private static void assertStepZeroPlays(Activity main, Pad plays, Pad silent) throws Exception {
        List<Integer> ticks = SequencerTest.ticks(main);
        assertTrue(Host.pass(20000, SequencerTest.ticked(ticks, 31)));
        shadowOf(Host.soundPool()).clearPlayed();
        assertTrue(Host.pass(1000, SequencerTest.ticked(ticks, 0)));
        assertEquals(1, PadsTest.plays(plays).size());
        assertEquals(0, PadsTest.plays(silent).size());
    }
}
