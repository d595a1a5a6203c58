/*
 * Static helpers used across the app; apart from the shared "prefs" preferences and files in the
 * app's folders, they keep no state. The dialog helpers build a PopupMessage intent through
 * dialogIntent and start it from a context or a fragment. The presets path reads
 * files/presets_config and checks each entry against the opened and unlocked string sets. It then
 * stores a new-presets count and broadcasts "new-presets-updated"; markPresetOpened and
 * unlockPreset recount after each change. Push payloads become a PushAction that does its work
 * only when perform is called, and the analytics helpers only write to the log.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.melvatia.drumpadmachine.kit.Preset;
import com.melvatia.trapdrumpadmachine.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Shared helpers: dialogs, network and storage, the presets config with its opened and unlocked
 * sets, images, push actions and analytics (written to the log under the tag "Analytics").
 */
public class AppUtils {

    /**
     * Two-outcome callback; AdController.savePurchaseToken and AppHelper.notifyAdsListener call
     * it.
     */
    public interface Listener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Called when a progress dialog opened by showProgressDialog is cancelled.
     */
    public interface CancelCallback {
        void onCancelled();
    }

    /**
     * Deferred work built by buildPushAction; nothing runs until perform is called.
     */
    public interface PushAction {
        void perform();
    }

    // ******* DIALOGS ******* //

    /**
     * Opens PopupMessage. Texts are string ids, -1 leaves one out. A non-negative requestCode
     * starts it for result when the context is an Activity.
     */
    public static void showDialog(Context context, int header, int message, int clarification,
                                  int okText, int cancelText, boolean showCancelButton, int requestCode) {
        Intent intent = dialogIntent(context, header, message, clarification, okText, cancelText,
                showCancelButton, null);
        if (context instanceof Activity) {
            // With an Activity, a requestCode of 0 or more sends the result back to that activity,
            // and -1 starts the dialog without expecting a result.
            if (requestCode >= 0) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        } else {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. In
            // this branch requestCode is ignored, since no activity is there to receive a result.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Same as the full Fragment form, with no extra values.
     */
    public static void showDialog(Fragment fragment, int header, int message, int clarification,
                                  int okText, int cancelText, boolean showCancelButton, int requestCode) {
        showDialog(fragment, header, message, clarification, okText, cancelText, showCancelButton,
                requestCode, null);
    }

    /**
     * The result comes back to the fragment's onActivityResult. extraValues is handed to
     * PopupMessage as is (e.g. "action" "removeFile" with "filePath").
     */
    public static void showDialog(Fragment fragment, int header, int message, int clarification,
                                  int okText, int cancelText, boolean showCancelButton, int requestCode,
                                  Bundle extraValues) {
        Intent intent = dialogIntent(fragment.getActivity(), header, message, clarification, okText,
                cancelText, showCancelButton, extraValues);
        // A negative requestCode starts the dialog without expecting a result.
        if (requestCode >= 0) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivity(intent);
        }
    }

    /**
     * String form: the texts are passed as given, with no clarification, no cancel text and no
     * result.
     */
    public static void showDialog(Context context, String header, String message, String okText) {
        Intent intent = new Intent(context, PopupMessage.class);
        intent.putExtra("header", header);
        intent.putExtra("message", message);
        intent.putExtra("okButtonText", okText);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shared by the int-id overloads. Every text id goes through text(), so -1 becomes a null
     * extra.
     */
    private static Intent dialogIntent(Context context, int header, int message, int clarification,
                                       int okText, int cancelText, boolean showCancelButton,
                                       Bundle extraValues) {
        Intent intent = new Intent(context, PopupMessage.class);
        intent.putExtra("header", text(context, header));
        intent.putExtra("message", text(context, message));
        intent.putExtra("clarificationMessage", text(context, clarification));
        intent.putExtra("okButtonText", text(context, okText));
        intent.putExtra("cancelButtonText", text(context, cancelText));
        intent.putExtra("showCancelButton", showCancelButton);
        if (extraValues != null) {
            intent.putExtra("extraValues", extraValues);
        }
        return intent;
    }

    private static String text(Context context, int resId) {
        // -1 is the only sentinel; any other value must be a valid string resource, or getString
        // throws Resources.NotFoundException.
        return resId == -1 ? null : context.getString(resId);
    }

    public static ProgressDialog showProgressDialog(Activity activity, int message, boolean cancelable,
                                                    final CancelCallback callback) {
        // An indeterminate spinner, shown before returning, so the caller only has to dismiss it.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        // The cancel listener is set even when cancelable is false; callback may be null.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (callback != null) {
                    callback.onCancelled();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    // ******* NETWORK AND STORAGE ******* //

    public static boolean isOnline(Context context) {
        // A missing ConnectivityManager and no active network both give false, and so does a
        // network that exists but is still connecting.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A folder in the root of external storage, without a trailing slash.
     */
    public static String getExternalPath(String name) {
        // For example, name "records" gives the external storage root followed by "/records". The
        // folder is not created.
        return Environment.getExternalStorageDirectory() + "/" + name;
    }

    /**
     * The folder of a downloaded preset, ending with "/", or null when external storage can't be
     * used.
     */
    public static String getPresetDir(Context context, String presetId) {
        // For example, presetId "12" gives the app's external files folder plus "/presets/12/".
        // The folder is not created here.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return null;
        }
        return new File(base, "presets/" + presetId).getPath() + "/";
    }

    public static boolean isStorageAvailable(Context context) {
        // Both a mounted state and a non-null app folder are required, so storage that is mounted
        // but has no usable app folder still gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(null) != null;
    }

    /**
     * The version written next to a downloaded preset, 0 when it is absent or unreadable.
     */
    public static int readVersion(File versionFile) {
        try {
            // trim lets a trailing newline through, so "3\n" reads as 3. A missing file (an
            // IOException) or text such as "v3" gives 0.
            return Integer.parseInt(readFile(versionFile).trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks until end of stream and decodes only once at the end, so a
        // UTF-8 character split across two chunks still decodes correctly. The stream is not
        // closed here; callers close it.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    public static String readFile(File file) throws IOException {
        // The finally block closes the file even when reading throws.
        InputStream in = new FileInputStream(file);
        try {
            return readStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * The last path segment of url, without a query; "" for an empty url.
     */
    public static String fileNameFromUrl(String url) {
        // lastIndexOf gives -1 when there is no slash, so the whole string is kept.
        // "a/b/info.json?v=2" gives "info.json", and a url ending in "/" gives "".
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return query == -1 ? name : name.substring(0, query);
    }

    /**
     * The body of a GET request, or "" when it fails or the answer isn't 200.
     */
    public static String loadUrl(String urlString) {
        // Blocks on the network, so it has to run off the main thread.
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
            // Waits up to 30 seconds to connect and up to 60 seconds between reads.
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(60 * 1000);
            try {
                // getResponseCode sends the request. Any other status, such as 404 or 204, returns
                // "" just as a failure does, so callers cannot tell an empty body from an error.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "";
                }
                InputStream in = con.getInputStream();
                try {
                    return readStream(in);
                } finally {
                    in.close();
                }
            } finally {
                // Disconnects after both the success path and the non-200 return.
                con.disconnect();
            }
        } catch (IOException e) {
            // A malformed url is also an IOException and gives "".
            return "";
        }
    }

    // ******* PRESETS ******* //

    /**
     * The downloaded presets config (files/presets_config), an object keyed by preset id, or null
     * when it is absent or malformed.
     */
    public static JSONObject loadPresetsJson(Context context) {
        try {
            // The file is read from disk on every call; nothing is cached.
            return new JSONObject(readFile(new File(context.getFilesDir(), "presets_config")));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Unlike loadPresetsJson, this throws: JSONException when the config is absent or has no key
     * presetId.
     */
    public static JSONObject getPresetJson(Context context, String presetId) throws JSONException {
        JSONObject presets = loadPresetsJson(context);
        if (presets == null) {
            throw new JSONException("No presets config");
        }
        return presets.getJSONObject(presetId);
    }

    /**
     * Counts the presets of the config that were never opened, hidden ones only once unlocked,
     * stores the count and tells the screens about it.
     */
    public static void updatePresets(Context context) {
        // Example: a config with three entries, one hidden and still locked and one already
        // opened, stores a count of 1.
        int count = 0;
        JSONObject presets = loadPresetsJson(context);
        if (presets != null) {
            Iterator<String> it = presets.keys();
            while (it.hasNext()) {
                // Entries that are not objects are skipped.
                JSONObject preset = presets.optJSONObject(it.next());
                if (preset == null) {
                    continue;
                }
                // The preset's own "id" field is used, not its key in the config.
                String id = preset.optString("id");
                if (preset.optBoolean("hidden") && !isPresetUnlocked(context, id)) {
                    continue;
                }
                if (!isPresetOpened(context, id)) {
                    count++;
                }
            }
        }
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putInt("new_presets_count", count).apply();
        // The broadcast stays inside this app and is sent even when the count has not changed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("new-presets-updated"));
    }

    public static int getNewPresetsCount(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("new_presets_count", 0);
    }

    public static boolean isPresetOpened(Context context, String presetId) {
        return inSet(context, "opened_presets", presetId);
    }

    public static void markPresetOpened(Context context, String presetId) {
        addToSet(context, "opened_presets", presetId);
        // Recounts right after recording, so the stored count and the broadcast already include
        // this preset.
        updatePresets(context);
    }

    public static boolean isPresetUnlocked(Context context, String presetId) {
        return inSet(context, "unlocked_presets", presetId);
    }

    public static void unlockPreset(Context context, String presetId) {
        addToSet(context, "unlocked_presets", presetId);
        updatePresets(context);
    }

    private static boolean inSet(Context context, String key, String value) {
        // A missing set reads as empty, so an unknown id is neither opened nor unlocked.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getStringSet(key, new HashSet<String>()).contains(value);
    }

    private static void addToSet(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The set is copied before adding because the set returned by getStringSet must not be
        // changed in place. Adding an id that is already present changes nothing.
        Set<String> set = new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
        set.add(value);
        prefs.edit().putStringSet(key, set).apply();
    }

    /**
     * Pad colour index in SoundEngine.padColorRes order; unknown names are blue.
     */
    public static byte parseColor(String color) {
        // indexOf gives -1 for an unknown or null name, and max raises that to 0.
        return (byte) Math.max(0, Arrays.asList(Preset.COLOR_NAMES).indexOf(color));
    }

    public static boolean isBuiltInPreset(String presetId) {
        // getPackIds returns only "1", so that is the only id counted as built in.
        return Arrays.asList(AppHelper.getPackIds()).contains(presetId);
    }

    /**
     * The cover cached by the presets list (files/presetIcon&lt;id&gt;.jpg), or null.
     */
    public static Bitmap loadPresetIcon(int presetId, Context context) {
        // Example: presetId 5 reads files/presetIcon5.jpg. A file that exists but cannot be
        // decoded also gives null.
        File file = new File(context.getFilesDir(), "presetIcon" + presetId + ".jpg");
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Downloads an image and scales it to the given height, keeping its proportions; null on
     * failure.
     */
    public static Bitmap downloadBitmap(URL url, int height) {
        try {
            // Uses the connection's default settings and closes the stream before scaling.
            InputStream in = url.openConnection().getInputStream();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            // Undecodable data returns null, and a requested height of 0 or less returns the image
            // unscaled.
            if (bitmap == null || height <= 0 || bitmap.getHeight() == height) {
                return bitmap;
            }
            // Width keeps the aspect ratio: a 400x200 image asked for height 100 becomes 200 wide.
            // max keeps at least one pixel for very tall, narrow images.
            int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens the preset info screen (inner screen 10); its result comes back as 7861.
     */
    public static void openPresetScreen(JSONObject pack, Activity activity, View anchor) {
        Bundle data = new Bundle();
        // The whole pack JSON is sent as text under "presetDescr".
        data.putString("presetDescr", pack.toString());
        MainActivity.launchInnerScreen((byte) 10, 7861, activity, data, anchor);
    }

    // ******* SCREEN ******* //

    public static String getVideoThumbUrl(Context context, String videoId) {
        // The video id is formatted into the video_thumb_url string resource.
        return context.getString(R.string.video_thumb_url, videoId);
    }

    /**
     * Width and height of the screen in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * A 16:9 bitmap of the given width showing the drawable resId, -1 for the first launch banner.
     */
    public static Bitmap createBanner(Resources res, int resId, int width) {
        // Example: width 320 gives a 320x180 bitmap, and the drawable is stretched to fill it.
        Drawable drawable = res.getDrawable(resId == -1 ? R.drawable.first_launch_banner : resId);
        int height = Math.max(1, width * 9 / 16);
        // max keeps both sides at least 1, so width 0 gives a 1x1 bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void initScreen(Activity activity) {
        // While this activity is in front, the hardware volume keys change the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    // ******* OTHER APPS ******* //

    public static void sendFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_contact_us)));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The developer payload a purchase of productId must carry.
     */
    public static String getExpectedPayload(String productId) {
        // A name-based UUID built from the id's bytes, so the same productId always gives the same
        // payload.
        return UUID.nameUUIDFromBytes(productId.getBytes()).toString();
    }

    // ******* PUSH ******* //

    /**
     * The work a push payload asks for: "downloadPresetsConfig" refreshes the presets config,
     * "promoteApp" and "showInfoDialog" show the info dialog stored from "infoDialogURL" (a JSON
     * object with "header" and "message"), and a "url" is opened on the next resume. "openApp"
     * only opens the app.
     */
    public static PushAction buildPushAction(final JSONObject payload, final Activity activity) {
        return new PushAction() {
            @Override
            public void perform() {
                // The config refresh runs in the background and recounts new presets when it
                // finishes, whatever status code it reports.
                if (payload.optBoolean("downloadPresetsConfig", false)) {
                    new FileDownloadTask(activity.getApplicationContext(), AppHelper.getPresetsConfigUrl(),
                            activity.getFilesDir() + "/presets_config", true, new FileDownloadTask.DownloadCallback() {
                        @Override
                        public void onDownloaded(int statusCode) {
                            updatePresets(activity);
                        }
                    }).execute();
                }
                // A missing action counts as "openApp", which matches neither branch below.
                String action = payload.optString("action", "openApp");
                if (action.equals("promoteApp") || action.equals("showInfoDialog")) {
                    // The dialog file is looked up in the files folder by the last segment of
                    // infoDialogURL, so it must already be downloaded there. With no
                    // infoDialogURL, the path is the files folder itself and reading fails.
                    File file = new File(activity.getFilesDir(),
                            fileNameFromUrl(payload.optString("infoDialogURL", "")));
                    try {
                        JSONObject dialog = new JSONObject(readFile(file));
                        showDialog(activity, dialog.getString("header"), dialog.getString("message"),
                                activity.getString(R.string.ok));
                    } catch (IOException | JSONException e) {
                        // A missing or malformed dialog file is only logged; the rest of the
                        // payload still runs.
                        Log.e(activity.getPackageName(), "Cannot read info dialog " + file);
                    }
                }
                // An empty or missing url is ignored.
                String url = payload.optString("url", "");
                if (!url.isEmpty()) {
                    DrumPadMachineApplication.setPendingUrl(url, null);
                }
            }
        };
    }

    // ******* ANALYTICS ******* //

    public static void logEvent(String event, String category) {
        // Analytics only go to the log; nothing is sent anywhere.
        Log.i("Analytics", "event " + event + " [" + category + "]");
    }

    public static void logEvent(String event, String label, long value, String category) {
        Log.i("Analytics", "event " + event + " " + label + "=" + value + " [" + category + "]");
    }

    public static void trackScreen(Context context, String screenName) {
        Log.i("Analytics", "screen " + screenName);
    }
}
