/*
 * Starts MainActivity as a fresh process whose launch intent carries a push payload, then checks
 * what the push makes the app do. launchWithPush builds the process and the intent, and both tests
 * drive every launch through it. Host.started reports the next activity the app opened, so the
 * later null checks prove that nothing was opened again. The first test covers a payload with a
 * URL, which should be viewed once across later resumes. The second covers an info dialog file
 * that is downloaded before its dialog shows, and a server answer of 404.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.melvatia.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * MainActivity started by a push with a payload, and the pending URL it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Resets the engine and preset through SideMenuTest.newProcess first, so each launch loads as
     * a cold start. The JSON string goes in a Bundle under "pushData", and that Bundle goes in as
     * the "batchPushPayload" extra. Host.finishLoads runs after setup so the loads that setup
     * starts have finished before the caller checks anything.
     */
    private static ActivityController<MainActivity> launchWithPush(String pushData) throws Exception {
        SideMenuTest.newProcess();
        Host.prepare();
        Bundle payload = new Bundle();
        payload.putString("pushData", pushData);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("batchPushPayload", payload);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.finishLoads();
        return controller;
    }

    @Test
    public void pushUrlIsOpenedOnTheNextResumeOnce() throws Exception {
        ActivityController<MainActivity> controller = launchWithPush("{\"url\":\"https://www.example.com/news\"}");
        Intent opened = Host.started(Intent.ACTION_VIEW);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/news", opened.getDataString());
        // A short pause and resume, then a full stop and restart, must not open the URL again.
        controller.pause().resume();
        controller.pause().stop().restart().start().resume();
        Host.idle(0);
        assertNull(Host.started(Intent.ACTION_VIEW));
    }

    @Test
    public void infoDialogFileIsDownloadedFirstAndThePayloadHandledOnceEvenWhenTheServerLacksIt() throws Exception {
        String push = "{\"action\":\"showInfoDialog\",\"infoDialogURL\":\"http://content.example:3560/info/news.json\"}";
        final ActivityController<MainActivity> controller = launchWithPush(push);
        // A one-slot array lets the anonymous Callable hand the found intent back out.
        final Intent[] dialog = new Intent[1];
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                dialog[0] = Host.started(PopupMessage.class);
                return dialog[0] != null;
            }
        }));
        // The file is stored under the last path segment of infoDialogURL.
        assertTrue(new File(controller.get().getFilesDir(), "news.json").exists());
        assertEquals("New sound packs", dialog[0].getStringExtra("header"));
        assertEquals("Fresh sound packs are waiting in the store.", dialog[0].getStringExtra("message"));
        controller.pause().stop().restart().start().resume();
        Host.idle(200);
        assertNull(Host.started(PopupMessage.class));
        // Same URL under another action: the dialog still shows, with the header from the
        // downloaded file.
        MainActivity again = launchWithPush(push.replace("showInfoDialog", "promoteApp")).get();
        assertEquals("New sound packs", Host.started(PopupMessage.class).getStringExtra("header"));

        // the server answers 404: one request, no dialog
        launchWithPush(push.replace("news.json", "gone.json"));
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.requestCount("/info/gone.json") > 0;
            }
        }));
        // The idle time leaves room for any retry, so the count of exactly one shows there was
        // none.
        Host.idle(500);
        assertEquals(1, StubServer.requestCount("/info/gone.json"));
        assertNull(Host.started(PopupMessage.class));
    }
}
