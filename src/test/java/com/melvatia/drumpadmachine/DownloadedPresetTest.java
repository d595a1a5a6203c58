package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadedPresetTest {

    /** Whether the app has started the download popup since the last call. */
    static boolean downloadStarted(Activity main) {
        boolean started = false;
        for (Intent intent = shadowOf(main).getNextStartedActivity(); intent != null; intent = shadowOf(main).getNextStartedActivity()) {
            started |= intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(DownloadingPresetPopup.class.getName());
        }
        return started;
    }

    @Test
    public void aDownloadedPresetOpensFromItsFilesUnlessOutdatedNotMarkedOrMissingASample() throws Exception {
        final Activity main = PresetsConfigTest.launchWithConfig();
        File dir = new File(PresetOpenTest.downloadAndOpen(main, "101").getIntent().getStringExtra("samplesDir"));
        Host.finishLoads();
        PresetOpenTest.awaitHeaders(dir, PresetOpenTest.DPM_HEADER);
        downloadStarted(main);
        JSONObject json = AppUtils.getPresetJson(main, "101");

        final int reports = StubServer.openReports().size();
        final int[] soundIds = new int[24];
        for (int i = 0; i < soundIds.length; i++) {
            soundIds[i] = SoundEngine.getPads().get(i).getSoundId();
        }
        SoundEngine.openPresetFromJson(main, json, false, true);
        assertFalse(downloadStarted(main));
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < soundIds.length; i++) {
                    if (SoundEngine.getPads().get(i).getSoundId() == soundIds[i]) return false;
                }
                return StubServer.openReports().size() > reports;
            }
        }));
        Host.finishLoads();
        PresetOpenTest.awaitHeaders(dir, PresetOpenTest.DPM_HEADER);

        Files.write(new File(dir, "version").toPath(), "0".getBytes("UTF-8"));
        SoundEngine.openPresetFromJson(main, json, false, true);
        assertTrue(downloadStarted(main));
        Files.write(new File(dir, "version").toPath(), "1".getBytes("UTF-8"));

        // A sample left in WAV form, as when the app stops between restoring and marking it.
        RandomAccessFile sample = new RandomAccessFile(new File(dir, "05.wav"), "rw");
        sample.write("RIFF".getBytes("US-ASCII"));
        sample.close();
        SoundEngine.openPresetFromJson(main, json, false, true);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return downloadStarted(main);
            }
        }));

        assertTrue(new File(dir, "07.wav").delete());
        SoundEngine.openPresetFromJson(main, json, false, true);
        assertFalse(new File(dir, "preset_downloaded").exists());
        assertTrue(downloadStarted(main));
    }
}
