/*
 * Robolectric tests of the dev preset, which is opened from the sound-pack list and edited with
 * the six buttons in dev_preset_control. openDevPreset picks the list's last row, passes that
 * screen's result back to MainActivity by hand and runs frames. tapIn turns one button on, taps a
 * pad and turns the button off again, so each edit is a single tap. The first test covers picking
 * a sample from external storage, the stop-on-release, loop, colour and choke edits, and the
 * exported JSON. The second test checks that the preset is saved on stop, comes back in a new
 * activity and reopens as a new Preset object.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.melvatia.drumpadmachine.kit.Preset;
import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.trapdrumpadmachine.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The dev preset "-1", chosen from the row after the sound packs, and its edit buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DevPresetTest {

    /** Picks the empty preset row after the sound packs and hands the screen's result back. */
    private static void openDevPreset(MainActivity main) throws Exception {
        // The list's context is the screen that holds it, used below to read that screen's result.
        ListView list = SideMenuTest.openInnerMenu(main, 0);
        Activity packs = (Activity) list.getContext();
        // The empty preset is the last row; its name is checked before it is clicked.
        int row = list.getAdapter().getCount() - 1;
        assertEquals(main.getString(R.string.empty_preset), ((Map<?, ?>) list.getAdapter().getItem(row)).get("name"));
        list.performItemClick(null, row, row);
        assertTrue(packs.isFinishing());
        // Robolectric does not pass results between activities by itself, so the list screen's
        // result code and intent are handed to main directly, and then main's frames run.
        shadowOf(main).receiveResult(packs.getIntent(), shadowOf(packs).getResultCode(), shadowOf(packs).getResultIntent());
        Host.frames(main);
    }

    /** Taps a pad with one of the dev buttons (0 sample ... 5 export) switched on. */
    private static void tapIn(MainActivity main, int button, Pad pad) {
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.dev_preset_control);
        // The button is clicked again after the tap, so the mode is off when the next call starts.
        buttons.getChildAt(button).performClick();
        Host.tap(pad);
        buttons.getChildAt(button).performClick();
    }

    private static JSONObject read(File file) throws Exception {
        // Reads the whole preset file and parses it as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static ListView pickerList(Intent pick) {
        PickSampleActivity picker = Robolectric.buildActivity(PickSampleActivity.class, pick).setup().get();
        return (ListView) picker.findViewById(R.id.list);
    }

    private static Object firstRow(ListView list) {
        // Takes the first value in row 0's map, which the asserts compare with the shown text,
        // either a file name or a message.
        return ((Map<?, ?>) list.getAdapter().getItem(0)).values().iterator().next();
    }

    @Test
    public void devButtonsPickASampleAndEditThePadsAndTheExportSendsThePreset() throws Exception {
        MainActivity main = SideMenuTest.launch();
        openDevPreset(main);
        assertNotNull(main.findViewById(R.id.dev_preset_control));
        assertTrue(SoundEngine.isEditMode());
        Pad pad = SoundEngine.getPads().get(5);
        tapIn(main, 0, pad);
        Intent pick = Host.started(PickSampleActivity.class);
        // The picker is asked for the index of the tapped pad, 5.
        assertEquals(5, pick.getIntExtra("padNum", -1));
        // With storage removed, the picker's first row is a message; once storage is mounted but
        // has no sample folder, the first row is the no-samples message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(main.getString(R.string.ext_storage_not_available), firstRow(pickerList(pick)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(main.getString(R.string.no_samples), firstRow(pickerList(pick)));
        // The picker lists this folder on external storage; a bundled raw sound is copied into it
        // as kick.wav.
        File samples = new File(Environment.getExternalStorageDirectory(), "Drumpad Machine Dev Samples");
        samples.mkdirs();
        File kick = new File(samples, "kick.wav");
        Files.copy(main.getResources().openRawResource(R.raw.kit1_01), kick.toPath());
        ListView files = pickerList(pick);
        assertEquals("kick.wav", firstRow(files));
        files.performItemClick(files.getChildAt(0), 0, 0);
        PickSampleActivity picker = (PickSampleActivity) files.getContext();
        // The picker's result is passed back to main, which points both the pad and preset slot 5
        // at the file.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(kick.getPath(), pad.getSoundPath());
        assertEquals(kick.getPath(), SoundEngine.getPreset().getFileName(5));
        // The shadow sound pool must report the path as loaded before a tap plays it.
        shadowOf(Host.soundPool()).notifyPathLoaded(kick.getPath(), true);
        Host.tap(pad);
        assertTrue(shadowOf(Host.soundPool()).wasPathPlayed(kick.getPath()));

        Preset preset = SoundEngine.getPreset();
        Pad touch = SoundEngine.getPads().get(1);
        Pad loop = SoundEngine.getPads().get(2);
        Pad color = SoundEngine.getPads().get(3);
        tapIn(main, 1, touch);
        tapIn(main, 2, loop);
        byte colorBefore = color.getColorNum();
        tapIn(main, 3, color);
        assertTrue(preset.isStopOnRelease(1));
        assertTrue(preset.isLooped(2));
        // Colour cycles through five values, so for example colour 4 becomes 0.
        assertEquals((colorBefore + 1) % 5, color.getColorNum());
        assertEquals(color.getColorNum(), preset.getColor(3));
        // Button 4 opens a dialog with a NumberPicker; confirming 3 sets the choke on both the
        // preset and the pad.
        tapIn(main, 4, SoundEngine.getPads().get(4));
        AlertDialog choke = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) choke.findViewById(R.id.numberPicker)).setValue(3);
        choke.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(3, preset.getChoke(4));
        assertEquals(3, SoundEngine.getPads().get(4).getChoke());

        ((ViewGroup) main.findViewById(R.id.dev_preset_control)).getChildAt(5).performClick();
        // The export starts a chooser that wraps a SEND intent with the preset file as its stream.
        Intent send = Host.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        JSONObject exported = read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        // Exported file entries are keyed by pad index plus one, so pad 5's sample is under "6"
        // and pad 4's choke is under "5".
        assertEquals("kick.wav", exported.getJSONObject("files").getJSONObject("6").getString("filename"));
        assertEquals(3, exported.getJSONObject("files").getJSONObject("5").getInt("choke"));

        // a looped touch pad's play checks the log for a failure; its picked sample stays a WAV
        tapIn(main, 1, pad);
        tapIn(main, 2, pad);
        Host.tap(pad);
        Host.pass(100, null);
        Host.idle(300);
        // Compares the file's first four bytes with the WAV header after the looped play and the
        // waits that follow it.
        assertEquals("RIFF", new String(Files.readAllBytes(kick.toPath()), 0, 4, "US-ASCII"));
    }

    @Test
    public void devPresetIsSavedOnStopComesBackAfterBackAndReopensFromItsFile() throws Exception {
        ActivityController<? extends Activity> controller = SideMenuTest.start();
        MainActivity main = (MainActivity) controller.get();
        openDevPreset(main);
        tapIn(main, 2, SoundEngine.getPads().get(7));
        tapIn(main, 3, SoundEngine.getPads().get(8));
        Preset edited = SoundEngine.getPreset();
        // the screen stopped under the sound packs, which re-armed the leaving flag
        DrumPadMachineApplication.setLeavingApp(true);
        main.onBackPressed();
        // Destroying after back must leave dev_preset.pr, with id -1, in the files dir.
        controller.pause().stop().destroy();
        File saved = new File(main.getFilesDir(), "dev_preset.pr");
        assertEquals("-1", read(saved).getString("id"));

        // started again in the same process, a pad without a sample has its colour and takes taps
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(0);
        Pad noSample = SoundEngine.getPads().get(8);
        assertEquals(edited.getColor(8), noSample.getColorNum());
        assertTrue(noSample.isClickable());
        Host.tap(noSample);
        ViewGroup content = (ViewGroup) next.findViewById(R.id.main_content);
        int children = content.getChildCount();
        openDevPreset(next);
        // Reopening the dev preset must not add views to main_content.
        assertEquals(children, content.getChildCount());
        Preset reopened = SoundEngine.getPreset();
        // Reopening reads the file again into a new Preset: pad 7 keeps its loop, and pad 6, never
        // edited, stays unlooped.
        assertNotSame(edited, reopened);
        assertTrue(reopened.isLooped(7));
        assertFalse(reopened.isLooped(6));
        assertEquals(edited.getColor(8), reopened.getColor(8));
        // The pad takes on its looped state some time after the reopen, so this check waits for
        // it.
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SoundEngine.getPads().get(7).isLooped();
            }
        }));
    }
}
