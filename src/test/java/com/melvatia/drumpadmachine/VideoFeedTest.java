/*
 * Opens side-menu item 4 and checks the feed the stub server serves. There are three rows, the
 * thumbnail of row 0 loads and keeps a 160:90 aspect, and row 1 opens its video with ACTION_VIEW.
 * In the error cases a single row holds a message instead: the load-failure message when the
 * server is stopped, and the check-connection message when there is no network.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvatia.stubs.StubServer;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The video feed (inner screen 7) opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {

    /**
     * In an error state the feed adapter holds one map item whose "name" entry is the message.
     * This helper asserts there is exactly one item and returns that text.
     */
    private static String onlyRow(ListView list) {
        assertEquals(1, list.getAdapter().getCount());
        return (String) ((Map<?, ?>) list.getAdapter().getItem(0)).get("name");
    }

    @Test
    public void feedListsItsVideosWithThumbnailsAndARowOpensTheVideo() throws Exception {
        final ListView list = SideMenuTest.openInnerMenu(SideMenuTest.launch(), 4);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Using the sequencer", ((Map<?, ?>) list.getAdapter().getItem(1)).get("name"));
        // This wait is not asserted. If row 0 or its thumbnail never appears, the failure shows up
        // on the cast and bitmap checks that follow.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = list.getChildAt(0);
                return row != null && row.findViewById(R.id.videoImage).getVisibility() == View.VISIBLE;
            }
        });
        ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.videoImage);
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
        // the 160x90 thumbnail keeps its aspect across the row
        Host.frames((Activity) list.getContext());
        // The check uses integer division, so a thumbnail 320 px wide must be 180 px high.
        assertEquals(thumb.getWidth() * 90 / 160, thumb.getHeight());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent video = Host.started(Intent.ACTION_VIEW);
        assertEquals("https://www.youtube.com/watch?v=v2", video.getDataString());
    }

    @Test
    public void offlineOrWithoutAFeedAMessageIsShown() throws Exception {
        MainActivity main = SideMenuTest.launch();
        // Stopping the stub server makes the feed fail to load. The finally block restarts it even
        // if the assertion fails, so later tests still have a server.
        StubServer.stop();
        try {
            assertEquals(main.getString(R.string.can_not_load_video_feed), onlyRow(SideMenuTest.openInnerMenu(main, 4)));
        } finally {
            StubServer.start();
        }
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the single row shows check_connection instead of the
        // load-failure message.
        assertEquals(main.getString(R.string.check_connection), onlyRow(SideMenuTest.openInnerMenu(main, 4)));
    }
}
