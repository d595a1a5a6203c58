/*
 * Tests tapping, highlight, scene switching and pitch mode on the launched built-in kit. The class
 * also holds helpers the other tests share: leaving the app, reading a pad's playbacks from the
 * shadow pool, picking side-menu rows, confirming a PopupMessage and reading a drawable's resource
 * id. Each test keeps its controller in a field, so the After method can take it through pause,
 * stop and destroy.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;
import java.util.Map;

/** Pads on the built-in kit: tap, highlight and fade, scenes, pitch mode. Helpers for the other tests. */
@RunWith(RobolectricTestRunner.class)
public class PadsTest {

    /**
     * Set by each test when it launches; leaveApp tears it down.
     */
    private ActivityController<? extends Activity> controller;

    @After
    public void leaveApp() {
        leave(controller);
    }

    /** The user leaves the app: the screen stops and the sound engine is released. */
    static void leave(ActivityController<? extends Activity> controller) {
        // The flag is raised before pause, so the activity already sees it when its lifecycle
        // ends.
        DrumPadMachineApplication.setLeavingApp(true);
        controller.pause().stop().destroy();
    }

    /** What the sound pool was asked to play of a pad's sample. */
    static List<ShadowSoundPool.Playback> plays(Pad pad) {
        // Same split as Host.finishLoads, by resource id or by file path. The list grows with each
        // play of that sample until clearPlayed empties it.
        ShadowSoundPool pool = shadowOf(Host.soundPool());
        return SoundEngine.getPreset().isFromRawResources() ? pool.getResourcePlaybacks(pad.getRawSampleId())
                : pool.getPathPlaybacks(pad.getSoundPath());
    }

    /** Opens the side menu and picks the row with that title. */
    static void menu(Activity main, int title) {
        ((MainActivity) main).openMenu(null);
        // Opening is posted, so the looper has to run before the list is read.
        Host.idle(0);
        ListView list = (ListView) main.findViewById(R.id.sideMenuList).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are maps whose "name" entry is the title shown; only the first matching row is
            // clicked.
            if (main.getString(title).equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
                list.performItemClick(null, i, i);
                Host.idle(0);
                return;
            }
        }
        // Reached only when no row has that title.
        fail("no menu row " + main.getString(title));
    }

    /** The next PopupMessage the activity started: OK is pressed and the result goes back. */
    static Intent confirm(Activity activity) {
        Intent dialog = Host.started(PopupMessage.class);
        PopupMessage popup = Robolectric.buildActivity(PopupMessage.class, dialog).setup().get();
        popup.findViewById(R.id.buttonOKText).performClick();
        // Under Robolectric the popup's result does not reach the opener by itself, so it is
        // handed back here with the started intent, which keeps the opener's request code.
        shadowOf(activity).receiveResult(dialog, shadowOf(popup).getResultCode(), null);
        return dialog;
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void tapPlaysHighlightsAndFadesAndSceneSwitches() throws Exception {
        controller = Host.launch();
        Activity main = controller.get();
        Pad pad = SoundEngine.getPads().get(4);
        // labels are 20 dp
        assertEquals(40f, pad.getTextSize(), 0.5f);
        Host.touch(pad, MotionEvent.ACTION_DOWN);
        // The press alone plays, before any release.
        assertEquals(1, plays(pad).size());
        assertEquals(R.drawable.pad_purple_highlight, resId(pad.getBackground()));
        Host.touch(pad, MotionEvent.ACTION_UP);
        // the highlight cross-fades back to the pad's colour; the sound rings on
        assertTrue(pad.getBackground() instanceof TransitionDrawable);
        // Stream 1 is still set after the release, so this pad does not stop on release.
        assertEquals(1, pad.getStreamId());

        ViewFlipper scenes = (ViewFlipper) main.findViewById(R.id.scenes_container);
        ImageButton sceneButton = (ImageButton) main.findViewById(R.id.btn_change_scene);
        sceneButton.performClick();
        // Child 1 of the flipper is scene B.
        assertEquals(1, scenes.getDisplayedChild());
        assertEquals(R.drawable.top_menu_icon_scene_b_states, resId(sceneButton.getDrawable()));
        // Index 12 lies in scene B, which is why the switch comes first.
        Pad padB = SoundEngine.getPads().get(12);
        Host.tap(padB);
        assertEquals(1, plays(padB).size());
        sceneButton.performClick();
        assertEquals(0, scenes.getDisplayedChild());
        assertEquals(R.drawable.top_menu_icon_scene_a_states, resId(sceneButton.getDrawable()));

        // turning the device rebuilds the pads, which keep their sounds and colours
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, so the pad views are built again.
        controller.configurationChange(turned);
        Host.idle(0);
        Pad rebuilt = SoundEngine.getPads().get(4);
        assertTrue(rebuilt != pad);
        Host.touch(rebuilt, MotionEvent.ACTION_DOWN);
        Host.touch(rebuilt, MotionEvent.ACTION_UP);
        // Two playbacks: the record is kept per sample, not per Pad object, so the play before the
        // rotation counts too.
        assertEquals(2, plays(rebuilt).size());
        // Layer 0 of the transition is the highlight the press put up.
        assertEquals(R.drawable.pad_purple_highlight, resId(((TransitionDrawable) rebuilt.getBackground()).getDrawable(0)));
    }

    @Test
    public void pitchModeCyclesStepsFromMinus5To10AndBackLeavesIt() throws Exception {
        controller = Host.launch();
        Activity main = controller.get();
        menu(main, R.string.pitch);
        for (Pad each : SoundEngine.getPads()) {
            assertEquals("0", each.getText().toString());
        }
        Pad pad = SoundEngine.getPads().get(0);
        Host.tap(pad);
        assertEquals("1", pad.getText().toString());
        // The rate is 1 + 0.1 × step, so step 1 gives 1.1.
        assertEquals(1.1f, plays(pad).get(0).rate, 1e-6f);
        // Nine more taps take the step from 1 to 10; playback 9 is the tenth.
        for (int i = 0; i < 9; i++) {
            Host.tap(pad);
        }
        assertEquals("10", pad.getText().toString());
        assertEquals(2f, plays(pad).get(9).rate, 1e-6f);
        // One step past 10 wraps around to -5, and 1 + 0.1 × -5 gives 0.5.
        Host.tap(pad);
        assertEquals("-5", pad.getText().toString());
        assertEquals(0.5f, plays(pad).get(10).rate, 1e-6f);

        // back brings the normal controls; the pad keeps its pitch
        main.onBackPressed();
        assertNotNull(main.findViewById(R.id.toggleButtonRecord));
        // The pitch label goes away with pitch mode, but the next play keeps rate 0.5.
        assertEquals("", pad.getText().toString());
        Host.tap(pad);
        assertEquals(0.5f, plays(pad).get(11).rate, 1e-6f);
    }
}
