/*
 * Pads numbered below 12 are printed as scene A and the rest as scene B. A built-in preset names
 * each sample by its raw resource entry, and any other preset by its sound file path. The
 * screenshot is saved before printing, so it shows the screen just after launch.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;

import com.melvatia.drumpadmachine.kit.Preset;
import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * README's start command: launches the app under Robolectric as its host, saves what the screen
 * shows to target/screen.png and prints the loaded preset and each pad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch().get();
        Host.screenshot(activity, new File("target/screen.png"));
        Preset preset = SoundEngine.getPreset();
        // toJson(false) is used here only to read the preset's name field.
        System.out.println("Preset " + preset.getId() + ": " + preset.toJson(false).getString("name"));
        for (Pad pad : SoundEngine.getPads()) {
            System.out.println("Pad " + pad.getPadNum() + (pad.getPadNum() < 12 ? " scene A" : " scene B")
                    + " colour " + pad.getColorNum() + " clickable " + pad.isClickable()
                    + " sample " + (preset.isFromRawResources() ? activity.getResources().getResourceEntryName(pad.getRawSampleId()) : pad.getSoundPath()));
        }
        System.out.println("Screen saved to " + new File("target/screen.png").getAbsolutePath());
    }
}
