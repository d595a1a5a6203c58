/*
 * Holds all drum-pad audio and sequencing state in static fields: a SoundPool with one sample per
 * pad, the current Preset, the pad views, the sequenced (active) pads, per-step choke groups,
 * fading streams and an optional SampleRecorder. initialize must run before other calls use
 * soundPool, context or chokeGroups, and setPads must run before a preset is loaded, because
 * loading walks the pads. A load goes loadPreset, then reloadCurrentPreset and applyPreset, then a
 * background thread that unloads the old sounds and loads each pad's sample; onLoadComplete then
 * colours and enables each pad. A looper thread steps through 32 ticks, triggering sequenced pads
 * and broadcasting each tick, while fadeHandler lowers the volume of fading streams step by step.
 * Sample files of a ready downloaded preset start with a "DPM " marker and zeroed format fields
 * between loads, and get a RIFF header back just before loading.
 */
package com.melvatia.drumpadmachine.kit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.melvatia.drumpadmachine.AppHelper;
import com.melvatia.drumpadmachine.AppUtils;
import com.melvatia.drumpadmachine.BaseDrumPadActivity;
import com.melvatia.drumpadmachine.DownloadingPresetPopup;
import com.melvatia.drumpadmachine.DrumPadMachineApplication;
import com.melvatia.drumpadmachine.MainActivity;
import com.melvatia.drumpadmachine.ui.CrossfadeDrawable;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.trapdrumpadmachine.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the process has one engine, and every caller shares the same pool,
 * preset, pad list and sequencer.
 */
public class SoundEngine {
    /**
     * Stored by initialize and used later for the tick broadcasts, the BPM preference and a
     * storage toast; playPad passes the application context when it re-initializes.
     */
    private static Context context;
    /**
     * Null before initialize and after release; isLoaded tests exactly this, and playPad calls
     * initialize again when it finds null.
     */
    private static SoundPool soundPool;
    /**
     * The kit now in use. Most methods dereference it without a null check, so a preset must have
     * been loaded first; hasPreset and getCurrentPresetId are the only checked reads.
     */
    private static Preset preset;
    /**
     * Set by setPads, where each pad's padNum becomes its index, so pads.get(padNum) is the pad
     * with that number throughout this class.
     */
    private static ArrayList<Pad> pads;
    /**
     * Non-null from startSequencerThread until stopSequencer, and a non-null value stops a second
     * thread from being started.
     */
    private static Thread sequencerThread;
    /**
     * Assigned inside the sequencer thread after Looper.prepare, so it can still be null for a
     * moment after the thread has started.
     */
    private static Handler sequencerHandler;
    /**
     * Indexed by a preset colour number; with five entries, colour numbers 0 to 4 are valid.
     */
    private static int[] padColorRes = {
            R.drawable.pad_blue,
            R.drawable.pad_purple,
            R.drawable.pad_green,
            R.drawable.pad_yellow,
            R.drawable.pad_red
    };
    /**
     * Same order as padColorRes, so one colour number picks a matching normal and highlighted
     * background.
     */
    private static int[] padHighlightRes = {
            R.drawable.pad_blue_highlight,
            R.drawable.pad_purple_highlight,
            R.drawable.pad_green_highlight,
            R.drawable.pad_yellow_highlight,
            R.drawable.pad_red_highlight
    };

    /**
     * Length of one sixteenth-note step, set by updateTickDuration; at 120 BPM it is 60000 / 120 /
     * 4 = 125 ms.
     */
    private static int tickDurationMs;
    /**
     * Non-null exactly while recording; playPad and the fade code send it plays and volume changes
     * only then.
     */
    private static SampleRecorder recorder;
    /**
     * Read through isRecordingEmpty, so callers can tell whether a recording captured any pad.
     */
    private static boolean recordingEmpty;
    /**
     * Pads in sequence mode, held (paused) ones included. It is also the lock shared by the
     * sequencer thread and addActivePad and removeActivePad.
     */
    private static ArrayList<Pad> activePads = new ArrayList<Pad>();
    /**
     * Null means no snapshot; otherwise it holds the pads that were unpaused when
     * snapshotActivePads ran.
     */
    private static ArrayList<Pad> savedActivePads;
    /**
     * Maps a SoundPool sample id to its pad so onLoadComplete can enable the right pad; release
     * sets it to null and initialize creates it again.
     */
    private static SparseArray<Pad> padsBySoundId;

    // per step: choke group -> pad numbers in the order they were checked
    private static ArrayList<SparseArray<ArrayList<Integer>>> chokeGroups =
            new ArrayList<SparseArray<ArrayList<Integer>>>(32);
    /**
     * Set by release and cleared by initialize; loadPadSounds checks it before each file sample so
     * a load cut off by release goes no further.
     */
    private static boolean released;

    /**
     * Each entry holds "id" (Integer stream id) and "vol" (Float volume). Access is synchronized
     * on the list itself.
     */
    private static ArrayList<HashMap<String, Object>> fadeTracks = new ArrayList<>();
    /**
     * Sample id to file path for file samples that have been loaded but not yet given the "DPM "
     * marker; onLoadComplete and release drain it.
     */
    private static SparseArray<String> pendingSoundPaths;
    /**
     * One entry per loadSample or loadSampleResource call: "id" is the sample id (0 for a pad with
     * no file), and "file" is a path String, a resource Integer or null. restorePadState reads it
     * by pad index.
     */
    private static ArrayList<HashMap<String, Object>> loadedSounds;

    /**
     * Number of active pads now held (paused). The sequencer runs only while activePads.size() is
     * greater than this.
     */
    private static byte heldCount = 0;

    /**
     * Counts the logcat checks started; playPad starts no more once it reaches 10.
     */
    private static int loopCheckCount = 0;
    /**
     * Set when logcat shows a track creation failure; after that, playPad never asks SoundPool for
     * endless looping.
     */
    private static boolean loopFailed = false;
    /**
     * True only while the dev preset "-1" is loaded; it turns off the opened-preset marking and
     * turns on sample-name labels.
     */
    private static boolean editMode = false;
    /**
     * Step index 0 to 31. The sequencer thread advances it, and it goes back to 0 whenever the
     * sequencer is stopped because all pads are held.
     */
    private static byte currentStep = 0;

    /**
     * Creates the SoundPool with room for 24 streams, installs the load listener, fills the 32
     * choke-group slots and sets the tick length from the saved BPM, 120 if none is saved.
     */
    public static void initialize(Context context) {
        SoundEngine.context = context;

        // API 21 and later use the builder with music/media attributes; older versions use the
        // SoundPool constructor with STREAM_MUSIC and the same 24-stream limit.
        if(Build.VERSION.SDK_INT >= 21) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            builder.setUsage(AudioAttributes.USAGE_MEDIA);
            AudioAttributes audioAttributes = builder.build();

            SoundPool.Builder poolBuilder = new SoundPool.Builder();
            poolBuilder.setMaxStreams(12 * 2);
            poolBuilder.setAudioAttributes(audioAttributes);

            soundPool = poolBuilder.build();
        } else {
            soundPool = new SoundPool(12 * 2, AudioManager.STREAM_MUSIC, 0);
        }

        padsBySoundId = new SparseArray<>(12 * 2);
        pendingSoundPaths = new SparseArray<>(12 * 2);
        // Fires once per load. A status of 0 means the sample loaded.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, final int sampleId, final int status) {
                // Only file samples of a ready preset are rewritten. The rewrite runs on its own
                // thread to keep file I/O out of the callback.
                if (!preset.isFromRawResources() && preset.isReady() && status == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String file = pendingSoundPaths.get(sampleId);
                            // Might be null if the preset was switched earlier
                            if(file != null) {
                                writeDpmHeader(file);
                                pendingSoundPaths.remove(sampleId);
                            }
                        }
                    }).start();
                }
                // This part runs whatever the status, so the pad gets its colour and becomes
                // clickable once its load has been reported.
                Pad pad = padsBySoundId.get(sampleId);
                if(pad != null) {
                    setPadColor(pad, preset.getColor(pad.getPadNum()));
                    pad.setClickable(true);
                }
            }
        });
        released = false;
        // One choke map per sequencer step. The tick loop wraps at 32, so currentStep always
        // indexes an existing slot.
        for (int i = 0; i < 32; i++) {
            chokeGroups.add(new SparseArray<ArrayList<Integer>>(0));
        }
        // Uses the same "prefs" file and "BPM" key that setBpm writes.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        updateTickDuration(prefs.getInt("BPM", 120));
    }

    /**
     * Each pad's number comes from its list position, so the list order fixes which preset slot
     * each pad plays.
     */
    public static void setPads(ArrayList<Pad> padsList) {
        pads = padsList;
        for(int i = 0; i < pads.size(); i++) pads.get(i).setPadNum(i);
    }

    public static ArrayList<Pad> getPads() {
        return pads;
    }

    /**
     * Order matters: released is set first so a running load thread stops, pending fade steps and
     * tracks are dropped before the pool goes, and the pool is unloaded and released before the
     * headers of still-pending samples are rewritten.
     */
    public static void release() {
        released = true;

        fadeHandler.removeMessages(0);
        synchronized (fadeTracks) {
            fadeTracks.clear();
        }

        if (soundPool != null) {
            unloadAllSounds();
            soundPool.release();
            soundPool = null;
        }
        // Paths still here were loaded but never reached onLoadComplete, so their "DPM " marker is
        // written now. This also needs preset to be non-null.
        if (pendingSoundPaths != null && preset.isReady()) {
            try {
            for(int i = 0; i < pendingSoundPaths.size(); i++) writeDpmHeader(pendingSoundPaths.valueAt(i));
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }
        // initialize creates a new map; until then, code that reads this map must not run.
        padsBySoundId = null;
    }

    public static boolean isLoaded() {
        return soundPool != null;
    }

    public static boolean hasPreset() {
        return preset != null;
    }

    public static void showPadPitches() {
        for(int i = 0; i < pads.size(); i++) pads.get(i).showPitch();
    }

    public static void hidePadPitches() {
        for(int i = 0; i < pads.size(); i++) pads.get(i).hidePitch();
    }

    /**
     * Starts a looper thread that plays the sequenced pads on every tick and broadcasts the tick number.
     */
    private static void startSequencerThread() {
        // Calling it while a sequencer thread exists does nothing, so at most one tick loop runs.
        if (sequencerThread == null) {
            sequencerThread = new Thread(new Runnable() {
                public void run() {
                    // Prepares a Looper on this new thread so the Handler below is bound to it and
                    // its delayed messages drive the ticks.
                    Looper.prepare();
                    sequencerHandler = new Handler() {
                        public void handleMessage(Message msg) {
                            // The next tick is scheduled before this one's work, so the spacing is
                            // measured from when the handler starts, and stopSequencer's
                            // removeMessages(0) cancels it.
                            sendEmptyMessageDelayed(0, tickDurationMs);

                            // addActivePad and removeActivePad change the list under this lock
                            synchronized (activePads) {
                                for (int i = 0; i < activePads.size(); i++) {
                                    Pad pad = activePads.get(i);
                                    // Pads flagged by isPaused() stay in activePads but are
                                    // skipped on every tick.
                                    if (pad.isPaused()) continue;

                                    // A step past the pad's length wraps into its pattern. For
                                    // example, with length 16, step 20 reads pattern index 20 - 16
                                    // = 4, so a 16-step pattern plays twice in each 32-step cycle.
                                    if (currentStep < pad.getSequencerLength()) {
                                        if (pad.getPattern()[currentStep]) {
                                            triggerPad(pad);
                                        }
                                    } else {
                                        if(pad.getPattern()[currentStep - pad.getSequencerLength()]) {
                                            triggerPad(pad);
                                        }
                                    }
                                }
                            }

                            // tickNum is the step just played; the counter is raised only after
                            // the broadcast.
                            Intent intent = new Intent("new-tick");
                            intent.putExtra("tickNum", currentStep);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            currentStep++;
                            if (currentStep >= 32) currentStep = 0;
                        }
                    };
                    // The first tick is sent with no delay, so playback starts at once from
                    // currentStep.
                    sequencerHandler.sendEmptyMessage(0);
                    Looper.loop();
                }
            });
            // Maximum thread priority keeps tick timing as steady as the scheduler allows.
            sequencerThread.setPriority(Thread.MAX_PRIORITY);
            sequencerThread.start();
        }
    }

    /**
     * Plays a sequenced pad unless a pad checked later on the same step in the same choke group is
     * unpaused.
     */
    private static void triggerPad(Pad pad) {
        // Check if we're still within choke group
        int choke = pad.getChoke();
        if (choke > 0) {
            ArrayList<Integer> chokePadNums = chokeGroups.get(currentStep).get(choke);
            if (chokePadNums != null) {
                // The list holds pad numbers in the order their cells were checked, and it is
                // walked from the end. Example: for group [3, 7], pad 7 meets itself first and
                // plays, while pad 3 first meets 7 and is skipped unless pad 7 is paused.
                for (int j = chokePadNums.size() - 1; j >= 0; j--) {
                    int chokePadNum = chokePadNums.get(j);
                    if (chokePadNum == pad.getPadNum()) {
                        break;
                    }
                    // a pad checked later in this step's choke group chokes this one
                    if (!pads.get(chokePadNum).isPaused()) {
                        return;
                    }
                }
            }
        }
        // The pad is played with false as its argument, and its fade transition is then posted
        // with 200.
        pad.play(false);
        pad.postFadeTransition(200);
    }

    /**
     * Cancels pending ticks and quits the looper so the thread's run ends, then clears
     * keep-screen-on. sequencerThread is nulled even when no handler existed, so the next start
     * always creates a fresh thread.
     */
    private static void stopSequencer(Window window) {
        if (sequencerHandler != null) {
            sequencerHandler.removeMessages(0);
            sequencerHandler.getLooper().quit();
            sequencerHandler = null;
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        sequencerThread = null;
    }

    /**
     * Starts a SoundPool stream for the pad at full volume, priority 100 and the pad's pitch, and
     * returns the stream id; SoundPool.play returns 0 when it cannot play.
     */
    public static int playPad(final Pad pad, boolean fromTouch) {
        // After release the pool is gone, so it is rebuilt from the application context and the
        // current preset is loaded again.
        if (soundPool == null) {
            initialize(pad.getContext().getApplicationContext());
            reloadCurrentPreset(pad.getActivity());
        }

        // Before playing, every other pad in the same choke group of the preset is faded out, so
        // at most this pad keeps sounding from that group.
        if (pad.getChoke() > 0) {
            for (int padNum : preset.getChokeGroup(pad.getChoke())) {
                if (padNum != pad.getPadNum()) fadeOutPad(pads.get(padNum));
            }
        }

        int streamId;
        // Endless looping (-1) is used only for stop-on-release looped pads started by a touch,
        // and never again once logcat has shown a track creation failure.
        if (pad.isStopOnRelease() && pad.isLooped() && fromTouch && !loopFailed) {
            streamId = soundPool.play(pad.getSoundId(), 1f, 1f, 100, -1, pad.getPitchFloat());
            // Only the first 10 looped plays are checked, because checkAudioFailure increments
            // loopCheckCount.
            if (loopCheckCount < 10) checkAudioFailure(pad);
        } else {
            // Any other case plays the sample once, with loop count 0.
            streamId = soundPool.play(pad.getSoundId(), 1f, 1f, 100, 0, pad.getPitchFloat());
        }

        if (recorder != null) {
            // recordingEmpty stays true from toggleRecord until the first pad plays while
            // recording.
            recordingEmpty = false;
            // Raw-resource kits are recorded by resource id and file kits by path. The loop flag
            // is recorded as true only for looped pads started by touch.
            if(preset.isFromRawResources()) {
                recorder.addResource(pad.getRawSampleId(), streamId, System.currentTimeMillis(),
                        pad.getPitchFloat(), pad.isLooped() && fromTouch);
            } else {
                recorder.addFile(pad.getSoundPath(), streamId, System.currentTimeMillis(),
                        pad.getPitchFloat(), pad.isLooped() && fromTouch);
            }
        }

        return streamId;
    }

    /**
     * Scans logcat for an AudioFlinger track creation error and disables looped playback if it is found
     */
    private static void checkAudioFailure(final Pad pad) {
        // The count is raised before scheduling, so the limit of 10 in playPad covers checks that
        // have not run yet.
        loopCheckCount++;
        // new Handler() binds to the calling thread's Looper, so the caller must have one. The 10
        // ms delay gives the failure time to reach logcat before the dump is read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reading the logcat dump blocks, so it runs on a separate thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Process process = Runtime.getRuntime().exec("logcat -d");
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(process.getInputStream()));
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                // error lines only
                                if (line.charAt(0) == 'E' && line.contains("AudioFlinger could not create track")) {
                                    // From now on playPad uses loop count 0. The pad is played
                                    // once more with false so the touch still makes a sound.
                                    loopFailed = true;
                                    pad.play(false);
                                    AppUtils.logEvent("pad_loop_failure", "Api", Build.VERSION.SDK_INT,
                                            "internal_action");
                                    break;
                                }
                            }
                            bufferedReader.close();
                            // Clearing the log means the next check cannot match a failure line
                            // that was already handled.
                            Runtime.getRuntime().exec("logcat -c");
                        } catch (IOException e) {
                            // only a ready preset's samples carry the "DPM " marker
                            if (!preset.isFromRawResources() && preset.isReady()) writeDpmHeader(pad.getSoundPath());
                            try {
                                Runtime.getRuntime().exec("logcat -c");
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }, 10);
    }

    /**
     * Each message lowers one stream's volume by one sixth. fadeOutPad starts the stream at 5/6,
     * so it passes 4/6, 3/6, 2/6 and 1/6 and is stopped when the value reaches zero or below,
     * about five steps. With the default 25 ms interval, that is about 125 ms.
     */
    private static Handler fadeHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int streamId = data.getInt("streamId", 0);
            long nowMs = System.currentTimeMillis();

            synchronized (fadeTracks) {
                // The track is found by stream id. A message whose stream is no longer in the list
                // matches nothing and is not posted again, so its chain ends there.
                for (int i = 0; i < fadeTracks.size(); i++) {
                    HashMap<String, Object> track = fadeTracks.get(i);
                    // sometimes track is null and removeMessages doesn't help
                    if (track == null) {
                        fadeHandler.removeMessages(0);
                        break;
                    }
                    if ((Integer) track.get("id") == streamId) {
                        // recreate a message to avoid possible internal data over wrote
                        Message msgCopy = Message.obtain();
                        msgCopy.copyFrom(msg);

                        // Each track keeps its own pad's step interval and falls back to 25 ms
                        // when none was stored.
                        int delay = data.getInt("stepInterval", 25);

                        // The copy is posted before the volume changes. When the last track
                        // finishes, removeMessages(0) below cancels this copy too.
                        fadeHandler.sendMessageDelayed(msgCopy, delay);

                        float curVol = ((Float) track.get("vol"));
                        float newVol = curVol - 1f / 6f;
                        if (newVol <= 0) {
                            if (soundPool != null) soundPool.stop(streamId);
                            fadeTracks.remove(i);
                            if (fadeTracks.isEmpty()) {
                                // stop execution with remove all messages
                                fadeHandler.removeMessages(0);
                            }
                            // The recorder gets every volume step, including the final 0, so a
                            // recorded fade matches what was heard.
                            if (recorder != null) recorder.addVolumeChange(streamId, nowMs, 0);
                        } else {
                            if (soundPool != null) soundPool.setVolume(streamId, newVol, newVol);
                            track.put("vol", newVol);
                            if (recorder != null) recorder.addVolumeChange(streamId, nowMs, newVol);
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Fades the pad's current stream, if there is one, and detaches it from the pad. A stream id
     * of -1 means the pad has nothing playing.
     */
    public static void fadeOutPad(Pad pad) {
        long nowMs = System.currentTimeMillis();

        int curStreamId = pad.getStreamId();
        if (curStreamId != -1) {
            // start fade out
            Bundle bundle = new Bundle();
            bundle.putInt("stepInterval", pad.getFadeStepInterval());
            bundle.putInt("streamId", curStreamId);
            Message msg = Message.obtain();
            msg.what = 0;
            msg.setData(bundle);
            // The first fade step is delayed by one interval. The volume drops to 5/6 at once,
            // below.
            fadeHandler.sendMessageDelayed(msg, pad.getFadeStepInterval());

            HashMap<String, Object> track = new HashMap<>(2);
            track.put("id", curStreamId);
            float curVolume = 5f / 6f;
            track.put("vol", curVolume);
            // the sequencer thread adds tracks too, while fadeHandler steps them on the main thread
            synchronized (fadeTracks) {
                fadeTracks.add(track);
            }
            if(soundPool != null) {
                soundPool.setVolume(curStreamId, curVolume, curVolume);
            }
            if (recorder != null) recorder.addVolumeChange(curStreamId, nowMs, curVolume);
            // The stream is now owned by fadeTracks, so the pad no longer refers to it.
            pad.clearStream();
        }
    }

    /**
     * Fades every pad's stream rather than stopping streams at once; pads with no stream are
     * skipped inside fadeOutPad.
     */
    public static void stopPadStreams() {
        if (pads != null) {
            for (int i = 0; i < pads.size(); i++) {
                fadeOutPad(pads.get(i));
            }
        }
    }

    public static void stopAllSequences() {
        // This loop ends only when activePads is empty, so each toggleSequenceMode call must take
        // its pad out of the list.
        while (activePads.size() > 0) {
            Pad padToStop = activePads.get(0);
            padToStop.invalidate();
            padToStop.toggleSequenceMode();
        }
        stopPadStreams();
        // Every active pad is gone, so no pad can still be counted as held.
        heldCount = 0;
    }

    /**
     * Fades all streams, then clears each active pad's pattern and toggles its sequence mode.
     */
    public static void restartSequences() {
        stopPadStreams();
        for (int i = 0; i < activePads.size(); i++) {
            Pad padToRestart = activePads.get(i);
            padToRestart.clearPattern();
            padToRestart.toggleSequenceMode();
        }
    }

    /**
     * Stores the active pads that are not paused in a local static field.
     */
    public static void snapshotActivePads() {
        // Held pads are exactly the paused ones. Example: 4 active with 1 held gives room for 3.
        // At zero, any earlier snapshot is left as it was.
        int unpausedCount = activePads.size() - heldCount;
        if (unpausedCount > 0) {
            savedActivePads = new ArrayList<>(unpausedCount);
            for(Pad pad : activePads) {
                if (pad.isPaused()) continue;
                savedActivePads.add(pad);
            }
        }
    }

    /**
     * Toggles the saved pads back and clears them afterwards.
     */
    public static void restoreActivePads() {
        // The saved pads were unpaused at snapshot time, so toggling them again undoes a pause
        // applied since then.
        if(savedActivePads != null) {
            for(Pad pad : savedActivePads) {
                pad.togglePaused();
            }
        }
        clearSavedPads();
    }

    public static void clearSavedPads() {
        savedActivePads = null;
    }

    public static boolean hasSavedPads() {
        return savedActivePads != null;
    }

    /**
     * Logs the pick and loads the preset on the caller's thread, then reports the open to a stats
     * service in the background. Network failures are only printed.
     */
    public static void openAndReportPreset(final Activity activity,
                                          final String presetId, final String presetName) {
        AppUtils.logEvent("user_picked_preset", presetName, 0L, "user_action");
        loadPreset(activity, presetId);
        // report the opened preset to the stats server
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Low priority thread
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                try {
                    // The PUT sends no body. Reading the response code is what carries out the
                    // request, and disconnect always runs afterwards.
                    URL url = new URL("http://stats.example:3560/api/v1/trap_dpm/preset/" + presetId + "/open");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("PUT");
                    con.setConnectTimeout(60000);
                    con.setReadTimeout(60000);
                    con.setDoOutput(true);
                    // credentials, a setting in res/values
                    String credentials = activity.getString(R.string.stats_credentials);
                    final String basicAuth = "Basic " +
                            Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
                    con.setRequestProperty("Authorization", basicAuth);

                    try {
                        con.getResponseCode();
                    } finally {
                        con.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean isEditMode() {
        return editMode;
    }

    /**
     * Writes the current preset as JSON to the app-private file that loadPreset("-1") reads back.
     * Errors are printed and the file may be left unwritten.
     */
    public static void saveDevPreset(Context context) {
        try {
            JSONObject jsonPreset = preset.toJson(false);
            FileOutputStream fos = context.openFileOutput("dev_preset.pr", Context.MODE_PRIVATE);
            fos.write(jsonPreset.toString().getBytes());
            fos.close();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public static int[] getPadColorRes() {
        return padColorRes;
    }

    /**
     * Decides whether a preset from the catalogue JSON can open at once, must be bought, or must
     * be downloaded first. A JSONException anywhere opens the first built-in pack.
     */
    public static void openPresetFromJson(final Activity activity, JSONObject json,
                                          boolean downloadWhenDisabledAds, boolean logOpen) {
        // clear pending preset id
        MainActivity.setPendingPresetId(-1);
        try {
            String presetId = json.getString("id");
            int price = json.optInt("price");
            // A paid preset the user does not own opens the purchase offer instead, unless
            // downloadWhenDisabledAds is set.
            if (price > 0  && !downloadWhenDisabledAds
                    && !AppHelper.hasFeature(activity, Integer.parseInt(presetId))) {
                AppHelper.offerPaidPreset(activity, json, presetId, price);
                return;
            }

            String state = Environment.getExternalStorageState();
            boolean extAvailable = false;
            boolean extWriteable = false;

            // Mounted storage can be read and written, read-only storage can only be read, and any
            // other state allows neither.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                extAvailable = extWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                extAvailable = true;
                extWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                extAvailable = extWriteable = false;
            }
            if (!extAvailable) {
                // The toast uses the context stored by initialize, not the activity.
                Toast.makeText(context, R.string.ext_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }
            String presetName = json.getString("name");
            JSONObject files = json.getJSONObject("files");
            int filesLength = files.length();

            String presetRootDir = AppUtils.getPresetDir(activity, presetId);
            if (presetRootDir == null) {
                AppUtils.showDialog(activity, R.string.info, R.string.cannot_access_external_storage,
                        -1, -1, -1, false, -1);
                return;
            }

            File samplesDir = new File(presetRootDir);
            int presetVersion = 1;
            try {
                // A missing or non-numeric "version" counts as 1. Example: "3" against a local
                // version file that reads 2 starts a download.
                presetVersion = Integer.parseInt(json.getString("version"));
            } catch (JSONException | NumberFormatException e) {
                // fall back to version 1
            }

            File versionFile = new File(samplesDir, "version");
            int curVersion = AppUtils.readVersion(versionFile);

            // check if a new version of preset is published
            if (presetVersion > curVersion) {
                JSONArray downloadPath = json.getJSONArray("downloadPath");
                String[] presetUrls = new String[downloadPath.length()];
                for (int i = 0; i < downloadPath.length(); i++) {
                    presetUrls[i] = downloadPath.getString(i);
                }
                startDownloadPopup(activity, presetUrls, samplesDir, presetId,
                        Integer.toString(presetVersion), filesLength, false, logOpen);
            } else {
                // The flag file marks a finished download; without it the samples cannot be
                // counted on.
                File completelyDownloadedFlag = new File(samplesDir, "preset_downloaded");
                if (completelyDownloadedFlag.exists()) {
                    // check if all samples exist
                    boolean complete = true;
                    String filename;
                    for (int i = 0; i < files.length(); i++) {
                        // Entries in "files" are keyed by 1-based index strings: "1", "2" and so
                        // on.
                        JSONObject fileObject = files.getJSONObject(Integer.toString(i + 1));
                        filename = fileObject.getString("filename");
                        File fileToCheck = new File(samplesDir, filename);
                        if (!fileToCheck.exists()) {
                            complete = false;
                            break;
                        }
                    }
                    // everything is ok, proceed
                    if (complete) {
                        openAndReportPreset(activity, presetId, presetName);
                    } else {
                        // some samples are missing, so the preset is downloaded again
                        completelyDownloadedFlag.delete();
                        if (!extWriteable) {
                            AppUtils.showDialog(activity, R.string.warning, R.string.preset_corrupted_sd_cart_not_writable,
                                    /*pos*/ -1, R.string.ok,/*neg*/ -1, false, -1);
                            return;
                        }
                        Toast.makeText(activity, R.string.preset_corrupted_redownloading,
                                Toast.LENGTH_LONG).show();
                        String newVersion;
                        try {
                            newVersion = json.getString("version");
                        } catch (JSONException e) {
                            newVersion = "1";
                        }
                        JSONArray downloadPath = json.getJSONArray("downloadPath");
                        String[] presetUrls = new String[downloadPath.length()];
                        for (int i = 0; i < downloadPath.length(); i++) {
                            presetUrls[i] = downloadPath.getString(i);
                        }

                        startDownloadPopup(activity, presetUrls, samplesDir, presetId, newVersion, filesLength, false, logOpen);
                    }
                } else {
                    if (!extWriteable) {
                        Toast.makeText(activity, R.string.extarnal_storage_not_writable, Toast.LENGTH_LONG).show();
                        return;
                    }

                    String newVersion;
                    try {
                        newVersion = json.getString("version");
                    } catch (JSONException e) {
                        newVersion = "1";
                    }

                    JSONArray downloadPath = json.getJSONArray("downloadPath");
                    String[] presetUrls = new String[downloadPath.length()];
                    for (int i = 0; i < downloadPath.length(); i++) {
                        presetUrls[i] = downloadPath.getString(i);
                    }

                    // Only this first-time download can show an interstitial, and only when
                    // downloadWhenDisabledAds is false.
                    startDownloadPopup(activity, presetUrls, samplesDir, presetId, newVersion, filesLength, !downloadWhenDisabledAds, logOpen);
                }
            }
        } catch (JSONException e) {
            openAndReportPreset(activity, AppHelper.getPackIds()[0], AppHelper.getPackNames()[0]);
        }
    }

    /**
     * Opens the download screen with everything it needs to fetch and verify the samples. The
     * interstitial also needs ads to be enabled.
     */
    private static void startDownloadPopup(Activity activity, String[] presetUrls,
                                           File samplesDir, String presetId, String version,
                                           int samplesAmount, boolean showInterstitial,
                                           boolean logOpen) {
        Intent intent = new Intent(activity, DownloadingPresetPopup.class);
        intent.putExtra("presetUrl", presetUrls);
        intent.putExtra("samplesDir", samplesDir.getAbsolutePath());
        intent.putExtra("presetId", presetId);
        intent.putExtra("presetVersion", version);
        intent.putExtra("logOpen", logOpen);
        intent.putExtra("samplesAmount", samplesAmount);
        intent.putExtra("showInterstitial", showInterstitial);
        activity.startActivity(intent);
        if (MainActivity.isAdsEnabled() && showInterstitial) AppHelper.showInterstitialAd(activity);
    }

    public static boolean isRecording() {
        return recorder != null;
    }

    /**
     * @return integer code that describes current state of record.
     * 0 if recorder is null and was successfully created,
     * 1 if recorder was not null and was successfully destroyed,
     * 2 if WRITE_EXTERNAL_STORAGE was not granted
     * 3 if external storage is not avaliable
     * 4 if there is only less then 5 MB left on SD card
     * 5 if recorder failed to initialize
     */
    public static int toggleRecord(Activity activity) {
        // The checks run in order, so permission is tested before storage state, and storage
        // before whether to start or stop.
        int code;

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            code = 2;
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            code = 3;
        } else if (recorder == null) {
            // This is set even when the space check below fails with code 4.
            recordingEmpty = true;
            // less than 30 seconds of 16 bit stereo audio at 44100 Hz left
            if (Environment.getExternalStorageDirectory().getFreeSpace() / 44100f
                    / 2f / 2 < 30) {
                code = 4;
            } else {
                recorder = new SampleRecorder(activity);
                // A recorder that fails to start is dropped, so isRecording stays false.
                if (!recorder.start(System.currentTimeMillis())) {
                    recorder = null;
                    code = 5;
                } else {
                    code = 0;
                }
            }
        } else {
            // clean current sequence for more tracks
            pauseActivePads();
            // Active pads are paused, streams faded and pads redrawn before the recorder stops, so
            // nothing keeps sounding.
            stopPadStreams();
            for(int i = 0; i < pads.size(); i++) pads.get(i).invalidate();
            stopRecording();
            code = 1;
        }

        return code;
    }


    /**
     * recorder must be non-null here, so the caller must be recording.
     */
    public static void stopRecording() {
        recorder.stop();
        recorder = null;
    }

    /**
     * Builds the Preset for an id and then loads its sounds. Sequences are stopped first so no pad
     * from the old kit keeps playing.
     */
    public static void loadPreset(Activity activity, String presetId) {
        stopAllSequences();

        if (presetId.equals("-1")) {
            //custom preset
            editMode = true;
            for(Pad pad : pads) {
                pad.setEditMode(true);
            }
            try {
                // Dev preset: a missing filename or a file that does not exist leaves that slot
                // null, so the pad gets no sample. Any read or parse error gives an empty "Dev
                // Preset" with 24 slots.
                InputStream is = activity.openFileInput("dev_preset.pr");
                String jsonString = AppUtils.readStream(is);
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject files = jsonObject.getJSONObject("files");
                String name = jsonObject.getString("name");
                int tempo = jsonObject.optInt("tempo", 120);
                int filesLength = files.length();
                byte[] colors = new byte[filesLength];
                boolean[] stops = new boolean[filesLength];
                boolean[] loops = new boolean[filesLength];
                int[] chokes = new int[filesLength];
                int[] fadeouts = new int[filesLength];
                String[] filenames = new String[filesLength];
                JSONObject fileObject;

                for (int i = 0; i < files.length(); i++) {
                    fileObject = files.getJSONObject(Integer.toString(i + 1));
                    colors[i] = AppUtils.parseColor(fileObject.optString("color", "blue"));
                    stops[i] = fileObject.optString("stopOnRelease", "0").equals("1");
                    filenames[i] = fileObject.optString("filename", null);
                    if (filenames[i] == null || !new File(filenames[i]).exists()) {
                        filenames[i] = null;
                    }
                    loops[i] = fileObject.optBoolean("looped", false);
                    chokes[i] = fileObject.optInt("choke", 0);
                    // Every pad gets a fade-out of 125, whatever the JSON says.
                    fadeouts[i] = 125;
                }
                preset = new Preset(name, presetId, filenames, colors, stops, loops, chokes, fadeouts, tempo);
            } catch (IOException | JSONException ignored) {
                preset = new Preset("Dev Preset", presetId, 24);
            }
            // Marked not ready, so loadPadSounds skips header restoring and onLoadComplete skips
            // header writing for these files.
            preset.setReady(false);
            applyPreset(activity, false);
        } else {
            SharedPreferences.Editor editor = activity.getSharedPreferences("prefs",
                    Context.MODE_PRIVATE).edit();
            // Remembers the choice; the dev preset is never stored under this key.
            editor.putString("cur_preset_id", presetId);
            editor.apply();
            editMode = false;
            JSONObject json = AppUtils.loadPresetsJson(activity);
            if (json == null) {
                preset = AppHelper.createKit(presetId);
            } else {
                try {
                    if (AppUtils.isBuiltInPreset(presetId)) {
                        preset = AppHelper.createKit(presetId);
                    } else {
                        JSONObject predefinedPreset = json.getJSONObject(presetId);
                        String presetDir = AppUtils.getPresetDir(activity, presetId);
                        // check if preset was completely downloaded
                        File presetDownloadedFlag =  new File(presetDir, "preset_downloaded");
                        if (presetDownloadedFlag.exists()) {
                            // check if preset has latest version
                            int newVersion = 1;
                            // get current preset version from JSON
                            try {
                                newVersion = Integer.parseInt(predefinedPreset.getString("version"));
                            } catch (JSONException | NumberFormatException e) {
                                // fall back to version 1
                            }

                            File versionFile = new File(presetDir, "version");
                            int curVersion = AppUtils.readVersion(versionFile);

                            // check if a new version of preset is published
                            if (newVersion > curVersion) {
                                preset = AppHelper.createKit("1");
                                reloadCurrentPreset(activity);
                                return;
                            } else {
                                int tempo = predefinedPreset.optInt("tempo", 120);
                                // Downloaded presets set the global BPM from their tempo (default
                                // 120) before loading; the dev branch passes tempo only to the
                                // Preset.
                                setBpm(tempo);

                                JSONObject files = predefinedPreset.getJSONObject("files");
                                String name = predefinedPreset.getString("name");
                                int filesLength = files.length();
                                byte[] colors = new byte[filesLength];
                                boolean[] stops = new boolean[filesLength];
                                boolean[] loops = new boolean[filesLength];
                                int[] chokes = new int[filesLength];
                                int[] fadeouts = new int[filesLength];
                                String[] filenames = new String[filesLength];
                                JSONObject fileObject;

                                for (int i = 0; i < files.length(); i++) {
                                    fileObject = files.getJSONObject(Integer.toString(i + 1));
                                    colors[i] = AppUtils.parseColor(fileObject.getString("color"));
                                    stops[i] = fileObject.getString("stopOnRelease").equals("1");
                                    loops[i] = fileObject.optBoolean("looped", false);
                                    chokes[i] = fileObject.optInt("choke", 0);
                                    fadeouts[i] = 125;
                                    // presetDir and the filename are joined by plain
                                    // concatenation, so presetDir must already end with a
                                    // separator.
                                    filenames[i] = presetDir + fileObject.getString("filename");
                                    File sample = new File(filenames[i]);
                                    // One missing sample makes the whole download suspect: the
                                    // flag is deleted and kit "1" is loaded instead.
                                    if (!sample.exists()) {
                                        presetDownloadedFlag.delete();
                                        preset = AppHelper.createKit("1");
                                        reloadCurrentPreset(activity);
                                        Log.e(activity.getPackageName(),
                                                "Opening preset error: file " + filenames[i] + " doesn't exists");
                                        return;
                                    }
                                }
                                preset = new Preset(name, presetId, filenames, colors, stops, loops, chokes, fadeouts, tempo);
                            }
                        } else {
                            // use default one
                            preset = AppHelper.createKit("1");
                        }
                    }
                } catch (JSONException e) {
                    // Any malformed entry falls back to kit "1", and the flag is deleted so the
                    // next open downloads the preset again.
                    preset = AppHelper.createKit("1");
                    // mark the locally saved preset as not downloaded
                    String presetDir = AppUtils.getPresetDir(activity, presetId);
                    new File(presetDir, "preset_downloaded").delete();
                }
            }
            reloadCurrentPreset(activity);
        }
    }

    /**
     * Applies the current preset again, keeping its ready flag.
     */
    public static void reloadCurrentPreset(Activity activity) {
        applyPreset(activity, preset.isReady());
    }

    private static void applyPreset(final Activity activity, boolean ready) {
        // Preset ids must parse as integers; the dev id "-1" does.
        DrumPadMachineApplication.setCurrentPresetId(Integer.parseInt(preset.getId()));
        preset.setReady(ready);

        // The first open of a catalogue preset is recorded and announced with a
        // "new-presets-updated" broadcast.
        if (!editMode) {
            final String presetId = preset.getId();
            if (!AppUtils.isPresetOpened(activity, presetId)) {
                AppUtils.markPresetOpened(activity, presetId);
                Intent intent = new Intent("new-presets-updated");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        }

        // Pads stay grey and unclickable until onLoadComplete fires for their sample. Pads of the
        // dev preset, some of which have no sample, take their colour and edit state at once.
        if (!preset.getId().equals("-1")) {
            for(Pad pad : pads) {
                pad.setBackgroundResource(R.drawable.pad_inactive);
                pad.setClickable(false);
            }
        } else {
            for(Pad pad : pads) {
                setPadColor(pad, preset.getColor(pad.getPadNum()));
                pad.setEditMode(true);
            }
        }

        // Unloading and loading run off the caller's thread. The pads are enabled later, one by
        // one, from onLoadComplete.
        new Thread(new Runnable() {
            @Override
            public void run() {
                unloadAllSounds();
                loadPadSounds(activity);
            }
        }).start();
    }

    /**
     * Sets the pad's background to a 100 ms crossfade from the inactive look to its colour, and
     * gives it a second crossfade from highlight to colour for its fade-outs. colorNum must be 0
     * to 4.
     */
    public static void setPadColor(Pad pad, byte colorNum) {
        pad.setColorNum(colorNum);
        pad.setBgResources(padColorRes[colorNum], padHighlightRes[colorNum]);

        Resources resources = pad.getResources();
        CrossfadeDrawable transition;
        // The getDrawable call that takes a theme needs API 21; older versions use the
        // one-argument form.
        if(Build.VERSION.SDK_INT >= 21) {
            transition = new CrossfadeDrawable(new
                    Drawable[] { resources.getDrawable(R.drawable.pad_inactive, null),
                    resources.getDrawable(padColorRes[colorNum], null)
            });
        } else {
            transition = new CrossfadeDrawable(new
                    Drawable[] { resources.getDrawable(R.drawable.pad_inactive),
                    resources.getDrawable(padColorRes[colorNum])
            });
        }
        if(Build.VERSION.SDK_INT >= 16) {
            pad.setBackground(transition);
        } else {
            pad.setBackgroundDrawable(transition);
        }
        transition.startTransition(100);
        // for fadeout pad
        CrossfadeDrawable fadeoutAnim;
        if(Build.VERSION.SDK_INT >= 22) {
            fadeoutAnim = new CrossfadeDrawable(new
                    Drawable[] { resources.getDrawable(padHighlightRes[colorNum], null),
                    resources.getDrawable(padColorRes[colorNum], null)
            });
        } else {
            fadeoutAnim = new CrossfadeDrawable(new
                    Drawable[] { resources.getDrawable(padHighlightRes[colorNum]),
                    resources.getDrawable(padColorRes[colorNum])
            });
        }
        pad.setFadeoutAnim(fadeoutAnim);
    }


    /**
     * Runs on applyPreset's background thread and loads one sample per pad in pad order. A damaged
     * sample in a ready preset stops the loop and leads to a download or a fallback kit.
     */
    private static void loadPadSounds(final Activity activity) {
        loadedSounds = new ArrayList<>(12 * 2);
        for (int i = 0; i < pads.size(); i++) {
            final Pad pad = pads.get(i);
            int padNum = pad.getPadNum();
            if (preset.isFromRawResources()) {
                loadSampleResource(context, pad, getSampleResId(padNum));
            } else {
                String sample = getSamplePath(padNum);
                // release may have run since the loop began, so no more samples go into a released
                // pool.
                if (released) return;
                // For a ready preset a sample must still carry the "DPM " marker. Dev presets are
                // never ready, so their null paths never reach restoreWavHeader.
                if (preset.isReady() && !restoreWavHeader(sample)) {
                    if (!AppUtils.isStorageAvailable(activity)) {
                        preset = AppHelper.createKit(AppHelper.getPackIds()[0]);
                        // UI work is posted to the activity's UI thread because this method runs
                        // off it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showDialog(context, R.string.error,
                                        R.string.preset_corrupted_please_redownload, -1, R.string.ok,
                                        -1, false, -1);
                                reloadCurrentPreset(activity);
                            }
                        });
                        return;
                    }
                    try {
                        JSONObject presetJson = AppUtils.getPresetJson(activity, preset.getId());
                        JSONArray downloadPath = presetJson.getJSONArray("downloadPath");
                        String[] presetUrls = new String[downloadPath.length()];
                        for (int j = 0; j < downloadPath.length(); j++) {
                            presetUrls[j] = downloadPath.getString(j);
                        }

                        File samplesDir = new File(AppUtils.getPresetDir(activity, preset.getId()));

                        // An empty or missing "version" is passed on as "1".
                        String newVersion = presetJson.optString("version");
                        if (newVersion.isEmpty()) newVersion = "1";

                        JSONObject files = presetJson.getJSONObject("files");

                        // dialog starts download
                        startDownloadPopup(activity, presetUrls, samplesDir, preset.getId(),
                                newVersion, files.length(), false, false);
                    } catch (JSONException e) {
                        preset = AppHelper.createKit(AppHelper.getPackIds()[0]);
                        // Run non blocking for UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadCurrentPreset(activity);
                            }
                        });
                    }
                    // The rest of the pads are not loaded; the download or fallback reload
                    // replaces this load.
                    return;
                }
                loadSample(pad, sample);
                // In edit mode the sample's file name is shown on the pad, set through pad.post.
                if (editMode && sample != null) {
                    final File sampleFile = new File(sample);
                    pad.post(new Runnable() {
                        @Override
                        public void run() {
                            pad.setSampleName(sampleFile.getName());
                        }
                    });
                }
            }
            // Playback settings come from the preset whether or not a sample was loaded, and pitch
            // always goes back to 0.
            pad.setStopOnRelease(preset.isStopOnRelease(padNum));
            pad.setLooped(preset.isLooped(padNum));
            pad.setPitch((short) 0);
            pad.setChoke(preset.getChoke(padNum));
            pad.setFadeout(preset.getFadeout(padNum));
        }
    }

    /**
     * A null path loads nothing but still adds an entry with id 0, so loadedSounds keeps one entry
     * per pad slot.
     */
    public static void loadSample(Pad pad, String samplePath) {
        int id = 0;
        if (samplePath != null) {
            id = soundPool.load(samplePath, 1);
            // Queued for the "DPM " rewrite that onLoadComplete performs once this id finishes
            // loading.
            pendingSoundPaths.put(id, samplePath);
            // register sound within pad
            pad.setSound(id, samplePath);
            padsBySoundId.put(id, pad);

        }
        HashMap<String, Object> entry = new HashMap<>(2);
        entry.put("id", id);
        entry.put("file", samplePath);
        loadedSounds.add(entry);
    }

    /**
     * Raw-resource version of loadSample. The entry's "file" is the Integer resource id, which
     * restorePadState tells apart from a path.
     */
    private static void loadSampleResource(Context context, Pad pad, int resId) {
        int id = soundPool.load(context, resId, 1);
        pad.setSound(id, resId);
        padsBySoundId.put(id, pad);
        HashMap<String, Object> entry = new HashMap<>(2);
        entry.put("id", id);
        entry.put("file", resId);
        loadedSounds.add(entry);
    }

    /**
     * Unloads each pad's current sample id and forgets every id-to-pad mapping. Nothing happens
     * once the pool is released.
     */
    private static void unloadAllSounds() {
        if (soundPool != null) {
            for (int i = 0; i < pads.size(); i++) {
                unloadSound(pads.get(i));
            }
            padsBySoundId.clear();
        }
    }

    public static void unloadSound(Pad pad) {
        soundPool.unload(pad.getSoundId());
    }

    /**
     * Makes a "DPM "-marked file a playable WAV again: "RIFF" goes at offset 0, and the fmt fields
     * at 20 to 35 are rewritten as PCM (1), 2 channels, 44100 Hz, 176400 bytes per second, block
     * align 4 and 16 bits. It returns true only when it rewrites; a file already starting with
     * "RIFF" returns false.
     */
    private static boolean restoreWavHeader(String path) {
        boolean restored = false;
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            byte[] marker = new byte[4];
            file.read(marker);
            String stringMarker = new String(marker, "US-ASCII");
            if (!stringMarker.equals("DPM ")) {
                Log.e("DPM", "Error while restoring " + path + " header: header is " + stringMarker);
                file.close();
            } else {
                // Writing sample metadata
                file.seek(0);
                ByteBuffer newMarker = ByteBuffer.wrap("RIFF".getBytes("US-ASCII"));
                newMarker.order(ByteOrder.BIG_ENDIAN);
                file.write(newMarker.array());

                // Offset 20 is where the standard WAV layout puts the audio-format field, right
                // after the "RIFF", size, "WAVE", "fmt " and chunk-size fields.
                file.seek(20);
                ByteBuffer buffer = ByteBuffer.allocate(2);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer intBuffer = ByteBuffer.allocate(4);
                intBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // Data compression PCM
                buffer.asShortBuffer().put((short) 1);
                file.write(buffer.array());
                // Channels
                buffer.clear();
                buffer.asShortBuffer().put((short) 2);
                file.write(buffer.array());
                // Frequency
                intBuffer.clear();
                intBuffer.asIntBuffer().put(44100);
                file.write(intBuffer.array());
                // Byte rate = channels ( 2 byte 16 bit) * freq (44100)
                intBuffer.clear();
                // 2 channels × 2 bytes × 44100 samples = 176,400 bytes per second.
                intBuffer.asIntBuffer().put(2 * 2 * 44100);
                file.write(intBuffer.array());
                // Block align = channels * bit rate (16)
                buffer.clear();
                buffer.asShortBuffer().put((short) (2 * 2));
                file.write(buffer.array());
                // Bit rate
                buffer.clear();
                buffer.asShortBuffer().put((short) 16);
                file.write(buffer.array());
                file.close();
                restored = true;
            }
        } catch (IOException e) {
            Log.e("DPM", "IOException while loading sound file");
        }
        return restored;
    }

    /**
     * The reverse of restoreWavHeader: unless the marker is already "DPM ", it writes "DPM " at
     * offset 0 and zeroes the 16 format bytes from offset 20. restoreWavHeader later writes back
     * fixed stereo 16-bit 44.1 kHz values.
     */
    private static void writeDpmHeader(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            byte[] marker = new byte[4];
            file.read(marker);
            String stringMarker = new String(marker, "US-ASCII");
            if (stringMarker.equals("DPM ")) {
                file.close();
            } else {
                // Metadata
                file.seek(0);
                ByteBuffer newMarker = ByteBuffer.wrap("DPM ".getBytes("US-ASCII"));
                newMarker.order(ByteOrder.BIG_ENDIAN);
                file.write(newMarker.array());

                file.seek(20);
                // New Java arrays are zero-filled, so each write below puts zero bytes in that
                // field.
                byte[] shortArr = new byte[2];
                byte[] intArr = new byte[4];
                // Data compression PCM
                file.write(shortArr);
                // Channels
                file.write(shortArr);
                // Frequency
                file.write(intArr);
                // Byte rate = channels ( 2 byte 16 bit) * freq (44100)
                file.write(intArr);
                // Block align = channels * bit rate (16)
                file.write(shortArr);
                // Bit rate
                file.write(shortArr);
                file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets one step cell and keeps the screen-on flag and the choke lists in step with it.
     */
    public static void setStepChecked(int padNum, int stepNum, boolean checked, Activity activity) {
        Pad pad = pads.get(padNum);
        pad.setCellChecked(stepNum, checked);
        if (checked) {
            // Exactly one unheld active pad means this is the only running sequence, so its first
            // checked cell turns keep-screen-on on.
            if (activePads.size()-1 == heldCount) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // is it choke pad?
            if (pad.getChoke() > 0) {
                // find where it must be placed in choke group
                SparseArray<ArrayList<Integer>> byStepGroups = chokeGroups.get(stepNum);
                ArrayList<Integer> group = byStepGroups.get(pad.getChoke());
                if (group == null) {
                    group = new ArrayList<Integer>(1);
                    byStepGroups.put(pad.getChoke(), group);
                }
                // Appending records check order; triggerPad lets the latest-checked unpaused pad
                // in a group win on this step.
                group.add(padNum);
            }
        } else {
            // don't clear flag if pattern has other checked cells
            if ((activePads.size() - 1) == heldCount && pad.isPatternEmpty())
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (pad.getChoke() > 0) {
                ArrayList<Integer> foundGroup = chokeGroups.get(stepNum).get(pad.getChoke());
                int loc = foundGroup.indexOf(Integer.valueOf(padNum));
                // loc is an int, so remove deletes by position, not by value.
                foundGroup.remove(loc);
            }
        }
    }

    /**
     * Gives fresh pad views the sounds and settings that are already loaded without reloading
     * them, then moves sequence state from old pad objects to the new pads with the same numbers.
     */
    public static void restorePadState() {
        for (int i = 0; i < loadedSounds.size(); i++) {
            Pad pad = pads.get(i);
            HashMap<String, Object> entry = loadedSounds.get(i);
            // A String means a file sample; anything else is unboxed as a resource id.
            if (entry.get("file") instanceof String) {
                pad.setSound((int) entry.get("id"), (String) entry.get("file"));
            } else {
                pad.setSound((int) entry.get("id"), (int) entry.get("file"));
            }
            pad.setStopOnRelease(preset.isStopOnRelease(i));
            setPadColor(pad, preset.getColor(i));
        }
        // heldCount restarts at 0, and held state is carried over by calling togglePaused on
        // each new pad.
        heldCount = 0;
        for (int i = 0; i < activePads.size(); i++) {
            Pad oldPad = activePads.get(i);
            int activeNum = oldPad.getPadNum();
            Pad newPad = pads.get(activeNum);
            newPad.setIsSequenced(true);
            // The pattern is cloned so the old and new pads never share one array.
            newPad.setPattern(oldPad.getPattern().clone());
            newPad.setSequencerLength(oldPad.getSequencerLength());
            if (oldPad.isPaused()) {
                newPad.togglePaused();
            }
            activePads.set(i, newPad);
        }
    }

    private static int getSampleResId(int num) {
        return preset.getSampleResId(num);
    }

    private static String getSamplePath(int num) {
        return preset.getFileName(num);
    }

    /**
     * Drops the recorder reference without calling stop, unlike stopRecording.
     */
    static void clearRecorder() {
        recorder = null;
    }

    public static void pauseActivePads() {
        for(int i = 0; i < activePads.size(); i++) {
            Pad pad = activePads.get(i);
            // Only unpaused pads are toggled, so afterwards every active pad is paused.
            if(!pad.isPaused()) pad.togglePaused();
        }
    }


    /**
     * Adds a pad to the sequenced set and opens its sequencer view. When no unheld pad was running
     * before, the tick thread is started, and keep-screen-on is set if the pattern already has a
     * checked cell.
     */
    public static void addActivePad(Pad pad) {
        if (activePads.size() == heldCount) {
            startSequencerThread();
            if (!pad.isPatternEmpty()) {
                ((Activity) pad.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        synchronized (activePads) {
            activePads.add(pad);
        }

        ((BaseDrumPadActivity) pad.getContext()).openSequencer(pad);
    }

    public static void removeActivePad(Pad pad) {
        // The lookup runs outside the lock; only the removal is guarded against the tick loop.
        int index = activePads.indexOf(pad);
        if (index != -1) {
            // the sequencer thread walks the list under this lock
            synchronized (activePads) {
                activePads.remove(index);
            }
            // This also covers an empty list, since 0 equals heldCount when nothing is held.
            if (allPadsHeld()) {
                stopSequencer(((Activity) pad.getContext()).getWindow());
                currentStep = 0;
            }
        }
    }

    /**
     * Only the first active pad with this number leaves sequence mode.
     */
    public static void exitSequenceMode(int padNum) {
        for (int i = 0; i < activePads.size(); i++) {
            if (activePads.get(i).getPadNum() != padNum) continue;
            Pad pad = activePads.get(i);
            pad.exitSequenceMode();
            pad.invalidate();
            break;
        }
    }

    public static void onPadHeld(Window window) {
        // When the last unheld pad is held, the tick thread stops and the next start begins at
        // step 0.
        heldCount++;
        if (heldCount == activePads.size()) {
            stopSequencer(window);
            currentStep = 0;
        }
    }

    public static void onPadReleased(Window window) {
        // The check comes before the decrement, so the sequencer restarts exactly when this
        // release makes a pad unheld again. Example: 2 active and 2 held; after release it runs
        // with heldCount 1.
        if (allPadsHeld()) {
            startSequencerThread();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        heldCount--;
    }

    public static String getCurrentPresetId() {
        return preset != null ? preset.getId() : null;
    }

    static boolean isRecordingEmpty() {
        return recordingEmpty;
    }

    private static boolean allPadsHeld() {
        return activePads.size() == heldCount;
    }

    /**
     * The new tick length applies from the next scheduled tick, because the handler reads
     * tickDurationMs each time it schedules one. The value is also saved and copied into the
     * preset.
     */
    public static void setBpm(int bpm) {
        updateTickDuration(bpm);
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putInt("BPM", bpm);
        editor.apply();
        if (preset != null) {
            preset.setTempo(bpm);
        }
    }

    private static void updateTickDuration(int bpm) {
        // Integer division: 90 BPM gives 60000 / 90 = 666, then 666 / 4 = 166 ms. bpm must not be
        // zero.
        tickDurationMs = 60000 / bpm / 4;
    }

    /**
     * currentStep goes up right after the broadcast, so this is the step the next tick will play.
     */
    public static byte getCurrentStep() {
        return currentStep;
    }

    public static Preset getPreset() {
        return preset;
    }
}
