/*
 * Tests a pad's 32-step sequence: entering it in SequencerActivity, playback on each tick, step
 * lamps, clearing, pausing and stopping, wrapping from the last step to the first, and the tempo
 * setting. The static helpers open the sequencer from sequence mode, map a step number to its cell
 * view, toggle steps by touch and read back the pattern as a string of x and -. ticks and ticked
 * listen for the "new-tick" local broadcast, and played checks how often a pad has played. These
 * helpers are package-visible so other tests can reuse them. leaveApp stops every sequence before
 * leaving, so no sequence keeps ticking into the next test.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** A pad's 32-step sequence: playback on the tick, lamps, clear, pause, stop all, wrap; the tempo. */
@RunWith(RobolectricTestRunner.class)
public class SequencerTest {

    private ActivityController<? extends Activity> controller;

    @After
    public void leaveApp() {
        SoundEngine.stopAllSequences();
        PadsTest.leave(controller);
    }

    /** Sequence mode, then the pad: its sequencer screen opens. */
    static ActivityController<SequencerActivity> openSequencer(Activity main, Pad pad) {
        main.findViewById(R.id.toggleButtonSequencer).performClick();
        Host.tap(pad);
        return Robolectric.buildActivity(SequencerActivity.class, Host.started(SequencerActivity.class)).setup();
    }

    /**
     * Asserts that the close button finishes the activity, then drives the lifecycle down to
     * destroy the way the system would.
     */
    static void close(ActivityController<SequencerActivity> sequencer) {
        sequencer.get().findViewById(R.id.close_sequencer).performClick();
        assertTrue(sequencer.get().isFinishing());
        sequencer.pause().stop().destroy();
    }

    /**
     * Steps are spread over several rows, so the loop subtracts each full row's cell count until
     * the step falls inside a row. Example: with rows of 8 cells, step 10 skips row 0 and becomes
     * cell 2 of row 1. A step past the last cell runs off the end of the rows.
     */
    static View cell(Activity sequencer, int step, int id) {
        ViewGroup rows = (ViewGroup) sequencer.findViewById(R.id.sequencer_rows);
        int row = 0;
        while (step >= ((ViewGroup) rows.getChildAt(row)).getChildCount()) {
            step -= ((ViewGroup) rows.getChildAt(row++)).getChildCount();
        }
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(step).findViewById(id);
    }

    /**
     * A single ACTION_DOWN on the toggle area is enough to flip a step; no ACTION_UP is sent.
     */
    static void toggle(Activity sequencer, int... steps) {
        for (int step : steps) {
            long now = SystemClock.uptimeMillis();
            cell(sequencer, step, R.id.sequencer_button_toggle_area)
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
    }

    /**
     * Builds the pattern as 32 characters, x for a checked step and - for an unchecked one, from
     * step 0 upward.
     */
    static String checked(Activity sequencer) {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            cells.append(((ToggleButton) cell(sequencer, i, R.id.sequencer_button)).isChecked() ? 'x' : '-');
        }
        return cells.toString();
    }

    static int lamp(Activity sequencer, int step) {
        return PadsTest.resId(((ImageView) cell(sequencer, step, R.id.sequencer_cell_tempo_light)).getDrawable());
    }

    /** The step numbers that the sequencer broadcasts from now on. */
    static List<Integer> ticks(Context context) {
        final List<Integer> ticks = new ArrayList<Integer>();
        // The receiver stays registered for the rest of the test and appends each step number in
        // order. A broadcast without "tickNum" adds -1.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ticks.add((int) intent.getByteExtra("tickNum", (byte) -1));
            }
        }, new IntentFilter("new-tick"));
        return ticks;
    }

    /** The last step broadcast is that one. */
    static Callable<Boolean> ticked(final List<Integer> ticks, final int step) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest tick counts, so it also fails while no tick has come yet.
                return !ticks.isEmpty() && ticks.get(ticks.size() - 1) == step;
            }
        };
    }

    static Callable<Boolean> played(final Pad pad, final int times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PadsTest.plays(pad).size() >= times;
            }
        };
    }

    @Test
    public void padSequencePlaysOnTheTickPausesAndStops() throws Exception {
        controller = Host.launch();
        Activity main = controller.get();
        Pad pad = SoundEngine.getPads().get(0);
        ActivityController<SequencerActivity> sequencer = openSequencer(main, pad);
        assertEquals(R.drawable.top_menu_icon_sequencer_states,
                PadsTest.resId(((ImageView) main.findViewById(R.id.toggleButtonSequencer)).getDrawable()));
        toggle(sequencer.get(), 0, 8);
        assertEquals("x-------x-----------------------", checked(sequencer.get()));
        assertTrue(Host.pass(10000, played(pad, 2)));
        Host.idle(20);
        // The lamp that is on is one step behind the engine's current step, wrapping around.
        // Example: current step 0 gives (0 + 31) % 32 = 31.
        int lit = (SoundEngine.getCurrentStep() + 31) % 32;
        for (int i = 0; i < 32; i++) {
            assertEquals(i == lit ? R.drawable.sequencer_lamp_on : R.drawable.sequencer_lamp_off, lamp(sequencer.get(), i));
        }

        // The pattern must survive the activity being recreated.
        sequencer.recreate();
        assertEquals("x-------x-----------------------", checked(sequencer.get()));
        sequencer.get().findViewById(R.id.clear_sequence).performClick();
        assertEquals("--------------------------------", checked(sequencer.get()));
        assertTrue(pad.isPatternEmpty());
        // Leaves step 4 set so that the pad still has a sequence when the test is back on the
        // pads.
        toggle(sequencer.get(), 4);
        close(sequencer);

        // back on the pads a tap pauses the sequenced pad, the next one resumes it
        Host.tap(pad);
        // Clears what the sound pool has played, so the count below only sees plays after the
        // pausing tap.
        shadowOf(Host.soundPool()).clearPlayed();
        Host.pass(5000, null);
        assertEquals(0, PadsTest.plays(pad).size());
        Host.tap(pad);
        assertTrue(Host.pass(10000, played(pad, 1)));

        // stop all: the sequence stops and a tap plays the pad again
        ((ViewGroup) main.findViewById(R.id.controlButtonsParent)).getChildAt(0).performClick();
        shadowOf(Host.soundPool()).clearPlayed();
        Host.pass(5000, null);
        assertEquals(0, PadsTest.plays(pad).size());
        Host.tap(pad);
        // After stop all, a tap plays the pad at once, exactly one time.
        assertEquals(1, PadsTest.plays(pad).size());
    }

    @Test
    public void stepsWrapFrom31To0() throws Exception {
        controller = Host.launch();
        Activity main = controller.get();
        Pad pad = SoundEngine.getPads().get(1);
        ActivityController<SequencerActivity> sequencer = openSequencer(main, pad);
        // Setting steps 0 and 31 puts two plays right around the wrap.
        toggle(sequencer.get(), 0, 31);
        List<Integer> ticks = ticks(main);
        assertTrue(Host.pass(20000, ticked(ticks, 30)));
        shadowOf(Host.soundPool()).clearPlayed();
        // Remembers the index of tick 30, so only the ticks from there on are compared.
        int from = ticks.size() - 1;
        assertTrue(Host.pass(1000, ticked(ticks, 1)));
        assertEquals(Arrays.asList(30, 31, 0, 1), ticks.subList(from, ticks.size()));
        // Only steps 31 and 0 are set, so two plays.
        assertEquals(2, PadsTest.plays(pad).size());
        assertEquals(R.drawable.sequencer_lamp_on, lamp(sequencer.get(), 1));
    }

    @Test
    public void settingsTempoStepsBy5Within10To240SetsTheStepTimeAndTheTripKeepsThePadsLoaded() throws Exception {
        controller = Host.launch();
        Activity main = controller.get();
        PadsTest.menu(main, R.string.menu_settings);
        ActivityController<InnerScreenActivity> settings = Robolectric.buildActivity(InnerScreenActivity.class,
                Host.started(InnerScreenActivity.class)).setup();
        // Main is paused and stopped while settings is in front, as it would be on a device.
        controller.pause().stop();
        assertEquals(3, settings.get().screenType);
        TextView bpm = (TextView) settings.get().findViewById(R.id.editTextBPM);
        assertEquals("120", bpm.getText().toString());
        // Each row is {button, number of presses, expected BPM}. From 120, one up gives 125.
        // Thirty more ups would reach 275 but stop at 240, and sixty downs stop at 10. From 10,
        // one up gives 15, and forty-five more ups stop at 240.
        int[][] presses = {{R.id.tempoUp, 1, 125}, {R.id.tempoUp, 30, 240}, {R.id.tempoDown, 60, 10},
                {R.id.tempoUp, 1, 15}, {R.id.tempoUp, 45, 240}};
        for (int[] press : presses) {
            for (int i = 0; i < press[1]; i++) {
                settings.get().findViewById(press[0]).performClick();
            }
            assertEquals(Integer.toString(press[2]), bpm.getText().toString());
        }
        settings.get().onBackPressed();
        // Settings pauses, main comes back and resumes, and only then does settings stop. This
        // follows the lifecycle order of returning from one activity to another.
        settings.pause();
        controller.restart().resume();
        settings.stop().destroy();
        for (Pad each : SoundEngine.getPads()) {
            // Every pad is still clickable after the trip, which this test takes to mean the pads
            // are still loaded.
            assertTrue(each.isClickable());
        }
        assertEquals(240, main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("BPM", 0));
        // a step is a sixteenth note: 60000 / 240 / 4 ms
        Field step = SoundEngine.class.getDeclaredField("tickDurationMs");
        step.setAccessible(true);
        // 60000 / 240 / 4 = 62.5, which is held as 62.
        assertEquals(62, step.getInt(null));
    }
}
