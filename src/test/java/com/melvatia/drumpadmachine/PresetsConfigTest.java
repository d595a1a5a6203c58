/*
 * Covers the presets config the app downloads: its count of new presets on the menu button and in
 * the side menu, and how FileDownloadTask.download handles an ETag, a 304, a 404 and a body cut
 * short. The test expects download to return the HTTP status, or 500 when the body fails, to
 * replace the file only on a full 200 and to keep the ETag in "prefs" under the file path plus
 * "_etag". launchWithConfig and unlockHidden are shared with other tests.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.batch.android.Batch;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PresetsConfigTest {

    /** Launches the app and waits for the presets config it downloads and counts. */
    static Activity launchWithConfig() throws Exception {
        final Activity main = Host.launch().get();
        // Waits for both the count of 3 and the banner flag, which come from the download in the
        // background.
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppUtils.getNewPresetsCount(main) == 3 && main.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                        .getBoolean("has_presets_banner", false);
            }
        }));
        return main;
    }

    static void unlockHidden(String id) {
        // Redeems an offer with the UNLOCK_HIDDEN_PRESETS feature for that preset id, as the
        // unlock service would deliver one.
        Batch.Unlock.redeemOffer(new Offer(Collections.singletonList(new Feature("UNLOCK_HIDDEN_PRESETS", id)),
                Collections.singletonMap("reward_message", "Unlocked")));
    }

    @Test
    public void newPresetsOfTheDownloadedConfigAreCountedOnTheMenuButtonAndTheMenu() throws Exception {
        Activity main = launchWithConfig();
        assertTrue(new File(main.getFilesDir(), "presets_config").exists());
        TextView marker = main.findViewById(R.id.newPresetsMarker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals("3", marker.getText().toString());

        ((MainActivity) main).openMenu(null);
        Host.idle(0);
        AbsListView menu = main.findViewById(R.id.sideMenuList).findViewById(R.id.list);
        // Row 0 carries the count; row 1's indicator is INVISIBLE, not GONE.
        TextView firstRow = menu.getChildAt(0).findViewById(R.id.newIndicator);
        assertEquals(View.VISIBLE, firstRow.getVisibility());
        assertEquals("3", firstRow.getText().toString());
        assertEquals(View.INVISIBLE, menu.getChildAt(1).findViewById(R.id.newIndicator).getVisibility());

        // An unlocked hidden preset is new too; "new-presets-updated" refreshes the open menu.
        unlockHidden("104");
        Host.idle(0);
        // The count rises from 3 to 4 without reopening the menu.
        assertEquals("4", marker.getText().toString());
        assertEquals("4", ((TextView) menu.getChildAt(0).findViewById(R.id.newIndicator)).getText().toString());
    }

    @Test
    public void theETagIsKeptAndA304KeepsTheFile() throws Exception {
        // Only the served content is needed, with no activity.
        Host.prepare();
        Context context = RuntimeEnvironment.getApplication();
        URL url = new URL(AppHelper.getPresetsConfigUrl());
        String path = context.getFilesDir() + "/presets_config";
        String etagKey = path + "_etag";

        // true sends the kept ETag; there is none yet, so the answer is 200 and a tag is stored.
        assertEquals(200, FileDownloadTask.download(url, context, true, path));
        String etag = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(etagKey, "");
        assertTrue(etag.length() > 2);
        assertTrue(read(path).contains("\"orderBy\""));

        // The file is overwritten, so a 304 that leaves it alone can be seen.
        write(path, "kept");
        assertEquals(304, FileDownloadTask.download(url, context, true, path));
        assertEquals("kept", read(path));

        // Without the ETag the file is downloaded again; an answer other than 200 leaves it as is.
        assertEquals(200, FileDownloadTask.download(url, context, false, path));
        assertTrue(read(path).contains("\"orderBy\""));
        write(path, "kept");
        // The 404 changes neither the file nor the stored tag.
        assertEquals(404, FileDownloadTask.download(new URL(url + ".missing"), context, true, path));
        assertEquals("kept", read(path));
        assertEquals(etag, context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(etagKey, ""));

        // A connection that drops while the body of a 200 is read is a failure too.
        final ServerSocket server = new ServerSocket(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    // Consumes the request before answering.
                    socket.getInputStream().read(new byte[4096]);
                    // Sends a 200 whose chunked body announces a chunk longer than the two bytes
                    // that follow, then closes the socket, so the body breaks off mid-read.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n{\"".getBytes("US-ASCII"));
                    socket.close();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }).start();
        // The cut-short body counts as a failure: 500, and the file is kept.
        assertEquals(500, FileDownloadTask.download(new URL("http://localhost:" + server.getLocalPort()), context, true, path));
        assertEquals("kept", read(path));
        server.close();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private static void write(String path, String text) throws Exception {
        Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
    }
}
