/*
 * Records about half a second with SampleRecorder while one clip loops at double pitch, then reads
 * the saved WAV and checks that almost no samples are zero, meaning the loop kept filling the
 * record rather than stopping after one pass.
 */
package com.melvatia.drumpadmachine.kit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;

/** The recorder's mixing of a looped clip, played at another pitch, into the record. */
@RunWith(RobolectricTestRunner.class)
public class SampleRecorderTest {

    @Test
    public void aLoopedClipAtTwiceThePitchFillsTheWholeRecord() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.records_folder));
        SampleRecorder recorder = new SampleRecorder(activity);
        long start = System.currentTimeMillis();
        assertTrue(recorder.start(start));
        // a tenth of a second of tone, read twice as fast: each chunk needs it twice over
        recorder.addResource(R.raw.kit1_01, 1, start, 2f, true);
        // Real sleeps let wall-clock time pass while idleFor runs what is due on Robolectric's
        // paused main looper, about half a second in all.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        recorder.stop();
        File record = null;
        // Polls every 20 ms, up to about 10 s in all, for a .wav in the folder; the last one
        // listed wins.
        for (int i = 0; i < 500 && record == null; i++) {
            Thread.sleep(20);
            for (File file : folder.listFiles()) {
                if (file.getName().endsWith(".wav")) record = file;
            }
        }
        byte[] wav = Files.readAllBytes(record.toPath());
        // Skips the 44-byte header and reads the rest as little-endian 16-bit samples.
        ShortBuffer data = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int values = data.remaining();
        int silent = 0;
        while (data.hasRemaining()) {
            if (data.get() == 0) silent++;
        }
        // Under 2% zeros may pass: with 44,100 values, up to 881 zeros are allowed.
        assertTrue(silent + " silent of " + values, silent < values / 50);
    }
}
