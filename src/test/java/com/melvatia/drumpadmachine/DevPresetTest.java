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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.melvatia.drumpadmachine.kit.Preset;
import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.DrumpadLayout;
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
 * The dev preset "-1", chosen past the sound packs list, and its edit buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DevPresetTest {

    /** Picks the row past the sound packs list and hands the screen's result back. */
    private static void openDevPreset(MainActivity main) throws Exception {
        SideMenuTest.click(SideMenuTest.openMenu(main), 0);
        Intent request = SideMenuTest.started(main, InnerScreenActivity.class);
        InnerScreenActivity packs = Robolectric.buildActivity(InnerScreenActivity.class, request).setup().get();
        final MenuFragment menu = (MenuFragment) packs.getSupportFragmentManager().findFragmentById(R.id.menuContentParent);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu.getAdapter() != null;
            }
        });
        ListView list = (ListView) menu.getView().findViewById(R.id.list);
        list.performItemClick(null, list.getAdapter().getCount(), 0);
        assertTrue(packs.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(packs).getResultCode(), shadowOf(packs).getResultIntent());
        Host.frames(main);
    }

    private static void tap(Pad pad) {
        DrumpadLayout scene = (DrumpadLayout) pad.getParent().getParent().getParent();
        int[] sceneAt = new int[2];
        int[] padAt = new int[2];
        scene.getLocationOnScreen(sceneAt);
        pad.getLocationOnScreen(padAt);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            scene.dispatchTouchEvent(MotionEvent.obtain(now, now, action, padAt[0] - sceneAt[0] + pad.getWidth() / 2f,
                    padAt[1] - sceneAt[1] + pad.getHeight() / 2f, 0));
        }
        Host.idle(0);
    }

    /** Taps a pad with one of the dev buttons (0 sample ... 5 export) switched on. */
    private static void tapIn(MainActivity main, int button, Pad pad) {
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.dev_preset_control);
        buttons.getChildAt(button).performClick();
        tap(pad);
        buttons.getChildAt(button).performClick();
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static ListView pickerList(Intent pick) {
        PickSampleActivity picker = Robolectric.buildActivity(PickSampleActivity.class, pick).setup().get();
        return (ListView) picker.findViewById(R.id.list);
    }

    private static Object firstRow(ListView list) {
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
        Intent pick = SideMenuTest.started(main, PickSampleActivity.class);
        assertEquals(5, pick.getIntExtra("padNum", -1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(main.getString(R.string.ext_storage_not_available), firstRow(pickerList(pick)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(main.getString(R.string.no_samples), firstRow(pickerList(pick)));
        File samples = new File(Environment.getExternalStorageDirectory(), "Drumpad Machine Dev Samples");
        samples.mkdirs();
        File kick = new File(samples, "kick.wav");
        Files.copy(main.getResources().openRawResource(R.raw.kit1_01), kick.toPath());
        ListView files = pickerList(pick);
        assertEquals("kick.wav", firstRow(files));
        files.performItemClick(files.getChildAt(0), 0, 0);
        PickSampleActivity picker = (PickSampleActivity) files.getContext();
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(kick.getPath(), pad.getSoundPath());
        assertEquals(kick.getPath(), SoundEngine.getPreset().getFileName(5));
        shadowOf(Host.soundPool()).notifyPathLoaded(kick.getPath(), true);
        tap(pad);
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
        assertEquals((colorBefore + 1) % 5, color.getColorNum());
        assertEquals(color.getColorNum(), preset.getColor(3));
        tapIn(main, 4, SoundEngine.getPads().get(4));
        AlertDialog choke = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) choke.findViewById(R.id.numberPicker)).setValue(3);
        choke.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(3, preset.getChoke(4));
        assertEquals(3, SoundEngine.getPads().get(4).getChoke());

        ((ViewGroup) main.findViewById(R.id.dev_preset_control)).getChildAt(5).performClick();
        Intent send = SideMenuTest.started(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        JSONObject exported = read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertEquals("kick.wav", exported.getJSONObject("files").getJSONObject("6").getString("filename"));
        assertEquals(3, exported.getJSONObject("files").getJSONObject("5").getInt("choke"));
    }

    @Test
    public void devPresetIsSavedOnStopAndReopensFromItsFile() throws Exception {
        ActivityController<? extends Activity> controller = SideMenuTest.start();
        MainActivity main = (MainActivity) controller.get();
        openDevPreset(main);
        tapIn(main, 2, SoundEngine.getPads().get(7));
        tapIn(main, 3, SoundEngine.getPads().get(8));
        Preset edited = SoundEngine.getPreset();
        DrumPadMachineApplication.setLeavingApp(true);
        controller.pause().stop().destroy();
        File saved = new File(main.getFilesDir(), "dev_preset.pr");
        assertEquals("-1", read(saved).getString("id"));

        MainActivity next = SideMenuTest.launch();
        openDevPreset(next);
        Preset reopened = SoundEngine.getPreset();
        assertNotSame(edited, reopened);
        assertTrue(reopened.isLooped(7));
        assertFalse(reopened.isLooped(6));
        assertEquals(edited.getColor(8), reopened.getColor(8));
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SoundEngine.getPads().get(7).isLooped();
            }
        }));
    }
}
