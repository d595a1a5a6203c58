/*
 * A Robolectric test of when downloaded preset 101 opens straight from its files and when it must
 * go through the download popup again. After a first download and open, reopening from the stored
 * JSON must reload all 24 pads and add an open report, with no popup. It then breaks the download
 * one way at a time, by setting the version file to 0, writing a WAV header into a sample, and
 * deleting a sample, and each of these makes the next open start DownloadingPresetPopup.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

    @Test
    public void aDownloadedPresetOpensFromItsFilesUnlessOutdatedNotMarkedOrMissingASample() throws Exception {
        final Activity main = PresetsConfigTest.launchWithConfig();
        File dir = new File(PresetOpenTest.downloadAndOpen(main, "101").getIntent().getStringExtra("samplesDir"));
        // Finishes pending loads and runs awaitHeaders on the samples dir with DPM_HEADER before
        // the reopen is tested.
        Host.finishLoads();
        PresetOpenTest.awaitHeaders(dir, PresetOpenTest.DPM_HEADER);
        Host.started(DownloadingPresetPopup.class);
        JSONObject json = AppUtils.getPresetJson(main, "101");

        final int reports = StubServer.openReports().size();
        // Sound ids before the reopen; every pad must then get a different id, which shows that
        // all 24 sounds were loaded again.
        final int[] soundIds = new int[24];
        for (int i = 0; i < soundIds.length; i++) {
            soundIds[i] = SoundEngine.getPads().get(i).getSoundId();
        }
        SoundEngine.openPresetFromJson(main, json, false, true);
        assertNull(Host.started(DownloadingPresetPopup.class));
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
        assertNotNull(Host.started(DownloadingPresetPopup.class));
        // Put back to 1 so that only the next defect decides the outcome.
        Files.write(new File(dir, "version").toPath(), "1".getBytes("UTF-8"));

        // A sample left in WAV form, as when the app stops between restoring and marking it.
        RandomAccessFile sample = new RandomAccessFile(new File(dir, "05.wav"), "rw");
        sample.write("RIFF".getBytes("US-ASCII"));
        sample.close();
        SoundEngine.openPresetFromJson(main, json, false, true);
        // This popup is waited for rather than checked at once.
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.started(DownloadingPresetPopup.class) != null;
            }
        }));

        assertTrue(new File(dir, "07.wav").delete());
        SoundEngine.openPresetFromJson(main, json, false, true);
        // With 07.wav deleted, the preset_downloaded marker is gone right after the open call, and
        // the popup starts.
        assertFalse(new File(dir, "preset_downloaded").exists());
        assertNotNull(Host.started(DownloadingPresetPopup.class));
    }
}
