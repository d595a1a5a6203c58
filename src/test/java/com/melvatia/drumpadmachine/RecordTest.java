/*
 * Tests the recording flow from the record toggle to a WAV file in the records folder on external
 * storage, and the records list in the side menu. Each test grants permissions through launch, and
 * leaveApp closes the app afterwards through PadsTest.leave. The recording test times the toggles
 * on the wall clock, so it can check the length of the written data against how long recording
 * ran. The record-list tests seed a file with putRecord before launch, then drive its row to play,
 * share and delete it. The permission tests check the rationale dialog and the request code, then
 * grant the request and check that the blocked action goes ahead.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** Recording what is played to a named WAV in the records folder; the records list of the side menu. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private ActivityController<? extends Activity> controller;
    private File folder;

    @Before
    public void recordsFolder() {
        // The folder name is the app's records_folder string, under the external storage directory
        // that is current when each test starts.
        folder = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.records_folder));
    }

    @After
    public void leaveApp() {
        PadsTest.leave(controller);
    }

    /**
     * The permissions are granted before Host.launch, so the activity finds them granted when it
     * starts; with no arguments nothing is granted. The controller is kept so that leaveApp can
     * close it.
     */
    private Activity launch(String... granted) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Host.launch();
        return controller.get();
    }

    /**
     * Writes 44 bytes of space for a header plus 1764 zero bytes of data. At 176400 bytes a
     * second, 1764 bytes is 10 ms of sound.
     */
    private File putRecord() throws Exception {
        folder.mkdirs();
        File record = new File(folder, "take one.wav");
        FileOutputStream out = new FileOutputStream(record);
        out.write(new byte[44 + 1764]);
        out.close();
        return record;
    }

    /**
     * Idles the main looper first so the adapter has taken in any change before the list is read.
     */
    private static ListView list(Activity main) {
        Host.idle(0);
        return (ListView) main.findViewById(R.id.sideMenuList).findViewById(R.id.list);
    }

    private static String row(ListView list, int position) {
        // Each adapter item is a Map, and the shown text is its "name" entry.
        return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(position)).get("name"));
    }

    @Test
    public void recordingMixesPlayedPadsIntoANamedWavOfTheRecordedLength() throws Exception {
        Activity main = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Pad pad = SoundEngine.getPads().get(0);
        // The timestamps taken around each toggle click give the shortest and longest time
        // recording can have run.
        long beforeStart = System.currentTimeMillis();
        main.findViewById(R.id.toggleButtonRecord).performClick();
        long afterStart = System.currentTimeMillis();
        assertTrue(SoundEngine.isRecording());
        ImageButton record = (ImageButton) main.findViewById(R.id.toggleButtonRecord);
        assertEquals(R.drawable.top_menu_icon_rec_pressed, PadsTest.resId(record.getDrawable()));
        // Each of the four rounds taps the pad, sleeps 150 ms of real time for the recorder, and
        // moves the main looper on 150 ms, which is about 600 ms of recording in all.
        for (int i = 0; i < 4; i++) {
            Host.tap(pad);
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        long beforeStop = System.currentTimeMillis();
        main.findViewById(R.id.toggleButtonRecord).performClick();
        long afterStop = System.currentTimeMillis();
        assertFalse(SoundEngine.isRecording());
        assertEquals(R.drawable.top_menu_icon_rec_states, PadsTest.resId(record.getDrawable()));

        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.enter_record_name), shadowOf(nameDialog).getMessage());
        ((EditText) shadowOf(nameDialog).getView()).setText("my beat");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(folder, "my beat.wav").exists();
            }
        }));
        // Exactly one file is left in the folder, so no temporary file remains next to the WAV.
        assertArrayEquals(new String[] {"my beat.wav"}, folder.list());

        RandomAccessFile file = new RandomAccessFile(new File(folder, "my beat.wav"), "r");
        byte[] header = new byte[44];
        file.readFully(header);
        byte[] data = new byte[(int) file.length() - 44];
        file.readFully(data);
        file.close();
        ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Builds the expected 44-byte header, which is PCM (format 1) with 2 channels, 44100 Hz
        // and 16 bits. The byte rate is 44100 × 2 × 2 = 176400 and a block is 2 × 2 = 4 bytes. The
        // RIFF size is 36 plus the data length, which covers the rest of the header after the
        // first 8 bytes.
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + data.length).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(176400)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(data.length);
        assertArrayEquals(wav.array(), header);
        // as long as the recording ran, 176400 bytes a second
        double millis = data.length / 176.4;
        // The length must lie between the shortest and longest time recording ran, give or take 1
        // ms for rounding.
        assertTrue(millis + " ms", millis >= beforeStop - afterStart - 1 && millis <= afterStop - beforeStart + 1);
        // At least one byte of data is not zero, so the tapped pad was mixed in.
        assertFalse("silence", Arrays.equals(new byte[data.length], data));
    }

    @Test
    public void recordStoppedBeforeAnyPadPlaysIsDiscardedAndLeavesNoMixing() throws Exception {
        Activity main = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.toggleButtonRecord).performClick();
        Thread.sleep(150);
        main.findViewById(R.id.toggleButtonRecord).performClick();
        assertFalse(SoundEngine.isRecording());
        // Main looper time and real time both pass, so a late save on either one would have shown
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        assertArrayEquals(new String[0], folder.list());
        // Searches every live thread's stack for a frame of a class named SampleRecorder; finding
        // one means mixing is still running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                assertFalse(frame.toString(), frame.getClassName().contains("SampleRecorder"));
            }
        }
    }

    @Test
    public void withoutWritePermissionRecordExplainsAsksAndThenRecords() throws Exception {
        Activity main = launch();
        // Makes the app show its rationale dialog before it asks for the permission.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main.findViewById(R.id.toggleButtonRecord).performClick();
        assertFalse(SoundEngine.isRecording());
        assertEquals(main.getString(R.string.permission_request_save_records), PadsTest.confirm(main).getStringExtra("message"));
        // The request must go out with request code 143.
        assertEquals(143, shadowOf(main).getLastRequestedPermission().requestCode);
        // Once the permission is granted, recording starts without another click.
        Host.grantRequestedPermissions(main);
        assertTrue(SoundEngine.isRecording());
    }

    @Test
    public void withoutSpaceForHalfAMinuteRecordWarns() throws Exception {
        Activity main = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a card with no space left
        ShadowEnvironment.setExternalStorageDirectory(new File(main.getCacheDir(), "full-card").toPath());
        main.findViewById(R.id.toggleButtonRecord).performClick();
        assertFalse(SoundEngine.isRecording());
        Intent dialog = Host.started(PopupMessage.class);
        assertEquals(main.getString(R.string.warning), dialog.getStringExtra("header"));
        assertEquals(main.getString(R.string.not_enough_space_to_record), dialog.getStringExtra("message"));
    }

    @Test
    public void recordRowPlaysSharesAndIsDeletedAfterConfirming() throws Exception {
        File record = putRecord();
        Activity main = launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        PadsTest.menu(main, R.string.records);
        ListView list = list(main);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("take one.wav", row(list, 0));

        // Clicking the row starts PlayRecordActivity with the file path, and the test builds that
        // activity itself from the captured intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent play = Host.started(PlayRecordActivity.class);
        assertEquals(record.getPath(), play.getStringExtra("record_path"));
        ActivityController<PlayRecordActivity> playing = Robolectric.buildActivity(PlayRecordActivity.class, play).setup();
        PlayRecordActivity player = playing.get();
        assertEquals("take one", ((TextView) player.findViewById(R.id.previewName)).getText().toString());
        // The seeded record is only 10 ms long, so its shown length rounds to 0:00.
        assertEquals("/0:00", ((TextView) player.findViewById(R.id.record_length)).getText().toString());
        ImageButton playButton = (ImageButton) player.findViewById(R.id.playButton);
        // Playback has already begun at setup, since the button shows pause; one click pauses it
        // and shows play.
        assertEquals(R.drawable.icon_pause, PadsTest.resId(playButton.getDrawable()));
        playButton.performClick();
        assertEquals(R.drawable.icon_play, PadsTest.resId(playButton.getDrawable()));
        // Reads the private "player" field by reflection, so the test can check that the
        // MediaPlayer reached END once the activity was destroyed.
        Field media = PlayRecordActivity.class.getDeclaredField("player");
        media.setAccessible(true);
        playing.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) media.get(player)).getState());

        list.getChildAt(0).findViewById(R.id.share_item).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(record), send.getParcelableExtra(Intent.EXTRA_STREAM));

        list.getChildAt(0).findViewById(R.id.remove_item).performClick();
        // The file is still there until the confirmation dialog is accepted.
        assertTrue(record.exists());
        assertEquals(main.getString(R.string.delete_record_confirmation), PadsTest.confirm(main).getStringExtra("message"));
        assertFalse(record.exists());
        list = list(main);
        // With no records left, the list shows one placeholder row rather than being empty.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.no_records), row(list, 0));
    }

    @Test
    public void withoutReadPermissionRecordsExplainAskAndFillOnceGranted() throws Exception {
        putRecord();
        Activity main = launch();
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        PadsTest.menu(main, R.string.records);
        ListView list = list(main);
        assertEquals(main.getString(R.string.permission_request_read_records), row(list, 0));

        PadsTest.confirm(main);
        // The read request must go out with request code 176.
        assertEquals(176, shadowOf(main).getLastRequestedPermission().requestCode);
        Host.grantRequestedPermissions(main);
        list = list(main);
        assertEquals("take one.wav", row(list, 0));
    }
}
