/*
 * Gives the app under Robolectric what a device and its services would give it, and drives the app
 * as a user and the system would. prepare must run before any activity is built, and launch calls
 * it before building the launcher activity and then finishLoads, which waits for SoundEngine's
 * loader and reports each pad's sample as loaded to the shadow SoundPool. The input helpers
 * (touch, tap, permission grants, intent sender answers) all end by idling the main looper, so
 * posted work has run before the caller asserts. idle, await and pass move time in different ways:
 * real sleeps let other threads work, and looper steps advance the shadow clock.
 */
package com.melvatia.drumpadmachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.stubs.StubServer;
import com.store.billing.remote.StoreBillingStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The host's part that a device does for the app under Robolectric: the stand-in server, the
 * billing service binding, mounted external storage, media info for MediaPlayer, the SoundPool
 * load reports, the user's permission grants and the answers of outside screens started for a
 * result.
 */
final class Host {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Host() {
    }

    /**
     * Must run before the app's activities start, because they bind billing and prepare media
     * while starting. The bind registration connects bindService for that component to the given
     * StoreBillingStub, and the media info provider answers every data source alike, so any file
     * MediaPlayer prepares counts as playable.
     */
    static void prepare() {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.store.billing", "com.store.billing.remote.BillingService"), new StoreBillingStub(RuntimeEnvironment.getApplication()));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The same info for every source: a 100 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
    }

    /** Starts the manifest's launcher activity. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The registrations from prepare have to be in place before onCreate runs.
        prepare();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity the manifest declares, so
        // the test follows whatever activity the manifest names.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        // Samples load on the engine's own thread, and the shadow pool never reports loads by
        // itself, so without this step pads would stay unloaded.
        finishLoads();
        return controller;
    }

    /** Waits for the engine's loader thread, then reports every pad's sample as loaded. */
    static void finishLoads() {
        SoundPool pool = soundPool();
        ArrayList<Pad> pads = SoundEngine.getPads();
        long end = System.currentTimeMillis() + 10000;
        // Loops until every pad has a nonzero sound id or ten seconds of wall clock pass, then
        // goes on either way.
        while (System.currentTimeMillis() < end && !allHandedToPool(pads)) {
            idle(20);
        }
        for (Pad pad : pads) {
            // Raw-resource presets were loaded by resource id and downloaded ones by file path, so
            // the notice has to name the sample the same way; a pad with a null path gets none.
            if (SoundEngine.getPreset().isFromRawResources()) {
                shadowOf(pool).notifyResourceLoaded(pad.getRawSampleId(), true);
            } else if (pad.getSoundPath() != null) {
                shadowOf(pool).notifyPathLoaded(pad.getSoundPath(), true);
            }
        }
        // Runs the load-complete callbacks that the notices posted to the main looper.
        idle(0);
    }

    /**
     * A sound id of 0 is read as not yet handed to the pool; an empty list counts as all handed
     * over.
     */
    private static boolean allHandedToPool(ArrayList<Pad> pads) {
        for (Pad pad : pads) {
            if (pad.getSoundId() == 0) {
                return false;
            }
        }
        return true;
    }

    /** The user grants what the activity asked for last. */
    static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants first on the application shadow, so permission checks inside the callback already
        // see the grant.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Delivers the callback directly, as the system's permission dialog would, with
        // PERMISSION_GRANTED for each requested name.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    /**
     * The intent of the outside screen (the store's purchase, the Games sign-in) that the activity
     * started last through startIntentSenderForResult, or null.
     */
    static Intent intentSenderIntent(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The shadow keeps the IntentSender; its RoboIntentSender wraps a PendingIntent whose
        // saved intent is the one the app built.
        return request == null ? null : shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    /** That outside screen answers: its result goes back under the request code it was started with. */
    static void answerIntentSender(Activity activity, Instrumentation.ActivityResult answer) {
        // Uses the request code of the last intent sender request, so only the most recent one can
        // be answered; with none, this throws.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                answer.getResultCode(), answer.getResultData());
        idle(0);
    }

    /** The newest activity started with that class or action since the last call, or null. */
    static Intent started(Object classOrAction) {
        // A Class is matched by name against the component; a String is matched against either the
        // action or the component's class name.
        String name = classOrAction instanceof Class ? ((Class<?>) classOrAction).getName() : (String) classOrAction;
        Intent found = null;
        // Reads the record until it is empty, so a later call sees only later starts; found is set
        // once, so further matches in the drain are dropped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (found == null && (name.equals(intent.getAction())
                    || intent.getComponent() != null && intent.getComponent().getClassName().equals(name))) {
                found = intent;
            }
        }
        return found;
    }

    /** A finger goes down on, or up from, the middle of a pad, through its scene's touch handling. */
    static void touch(Pad pad, int action) {
        touch(pad, action, 1);
    }

    /** The same with that many fingers resting there; the last of them acts (ACTION_POINTER_DOWN). */
    static void touch(Pad pad, int action, int fingers) {
        // The view that handles touches for the pad's scene sits three levels above the pad, so
        // this relies on that nesting, and coordinates must be relative to that view.
        View scene = (View) pad.getParent().getParent().getParent();
        int[] at = new int[2];
        int[] padAt = new int[2];
        scene.getLocationOnScreen(at);
        pad.getLocationOnScreen(padAt);
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Every finger lands on the pad's centre: the pad's position minus the scene's, plus
            // half its size. A 100 px pad at 200,300 in a scene at 0,50 gets 250,300.
            coords[i].x = padAt[0] - at[0] + pad.getWidth() / 2f;
            coords[i].y = padAt[1] - at[1] + pad.getHeight() / 2f;
        }
        long now = SystemClock.uptimeMillis();
        // The last finger's index is packed into the action: for 2 fingers ACTION_POINTER_DOWN
        // carries index 1, and for 1 finger the index is 0, leaving a plain action unchanged.
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, action | (fingers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                fingers, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(0);
    }

    /**
     * Down and up are dispatched and idled one after the other, so the pad sees a press and then a
     * release.
     */
    static void tap(Pad pad) {
        touch(pad, MotionEvent.ACTION_DOWN);
        touch(pad, MotionEvent.ACTION_UP);
    }

    static SoundPool soundPool() {
        try {
            // SoundEngine keeps its pool in a private static field named soundPool, so its shadow
            // can be read; if that field is renamed, the lookup fails with AssertionError.
            Field field = SoundEngine.class.getDeclaredField("soundPool");
            field.setAccessible(true);
            return (SoundPool) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets other threads work for a while and runs what they posted to the main looper. */
    static void idle(long millis) {
        try {
            // The sleep gives background threads real time. The looper idle then runs what they
            // posted and is due now, without moving the shadow clock.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ten seconds for a condition that other threads bring about. */
    static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            idle(20);
        }
        // One more check after the deadline, so a condition met during the last idle still counts.
        return condition.call();
    }

    /** The display at work: a second of frames, so that a drawer's slide settles. */
    static void frames(Activity activity) {
        // Same default size as screenshot; each draw runs the frame-driven animations, and four
        // 250 ms steps add up to the second.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /**
     * Lets up to the given time pass on the device's clock, in 10 ms steps, until the condition
     * (if any) holds: handlers on other threads (the sequencer's) run on that clock.
     */
    static boolean pass(long millis, java.util.concurrent.Callable<Boolean> until) throws Exception {
        // Steps the main looper's clock by 10 ms at a time, and the 1 ms real sleep lets the
        // sequencer's thread see the new time and post its work; 20000 ms is 2000 steps.
        for (long t = 0; t < millis; t += 10) {
            if (until != null && until.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        // After the time has run out, one idle and a last check; with until null this always
        // returns false.
        idle(20);
        return until != null && until.call();
    }

    static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out yet has size 0, so 480 by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Transitions start on their first frame, so one frame is drawn before the one saved.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        root.draw(new Canvas(bitmap));
        // Creates the folder for the picture if it does not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
