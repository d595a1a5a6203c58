/*
 * Drives the sound packs screen end to end under Robolectric. The main activity opens the screen
 * from the side menu, and the test builds an InnerScreenActivity from the intent that was started.
 * Rows and banners are checked only once the list has a child view for every item. Results are
 * then handed back by hand with receiveResult, from preset info to the packs screen and from the
 * packs screen to the main activity, in the order the app would deliver them. SoundEngine is
 * static and shared, so it is released after every test, and the unlock offer test reuses the
 * helpers.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.BannerAdapter;
import com.melvatia.drumpadmachine.ui.TopBannerViewPager;
import com.melvatia.stubs.StubServer;
import com.melvatia.trapdrumpadmachine.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SoundPacksTest {

    @After
    public void leaveApp() {
        // The engine is static: released, it loads again for the next test's launch.
        SoundEngine.release();
    }

    /** Side menu "open preset": returns the sound packs screen's intent, started for 7861. */
    static Intent openSoundPacks(Activity main) {
        ((MainActivity) main).openMenu(null);
        // Runs the pending main-looper work so the opened menu has laid out its rows before row 0
        // is looked up and clicked.
        Host.idle(0);
        AbsListView menu = main.findViewById(R.id.sideMenuList).findViewById(R.id.list);
        // The first menu row opens the packs screen with type 1. Elsewhere in these tests, type 10
        // is preset info and type 5 is the store, all started with the same request code 7861.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // Robolectric hands out each recorded start only once, so a second call here would return
        // the next start, not this one.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7861, started.requestCode);
        assertEquals(1, started.intent.getByteExtra("type", (byte) 0));
        return started.intent;
    }

    /**
     * Waits until the adapter is set and every item has its own child view. Because nothing is
     * recycled off screen, callers can index rows directly with getChildAt. The await's result is
     * asserted, so a list that never fills fails the test here.
     */
    static AbsListView shownList(Activity packs) throws Exception {
        final AbsListView list = packs.findViewById(R.id.list);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() == list.getCount();
            }
        }));
        return list;
    }

    /**
     * Reads the text of a TextView inside a row. A wrong id gives null from findViewById and
     * throws, and a view that is not a TextView fails the cast.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The shadow records the resource id the drawable was built from. This lets the tests tell
     * icon_play from icon_pause, and no_cover from a cover loaded from a file.
     */
    static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void soundPacksListTheConfigSortedWithNewFlagsPricesCoversOpenCountsAndBanners() throws Exception {
        final Activity main = PresetsConfigTest.launchWithConfig();
        final Activity packs = Robolectric.buildActivity(InnerScreenActivity.class, openSoundPacks(main)).setup().get();
        final AbsListView list = shownList(packs);

        assertTrue(list instanceof ListView);
        String[] names = {"Trap Starter", "Gold Bass", "Night Drive"};
        // There is one more item than packs, for the trailing row after the sorted packs.
        assertEquals(names.length + 1, list.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(list.getChildAt(i), R.id.name));
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.newIndicator).getVisibility());
        }
        // Only Gold Bass carries a price (50). The free first pack hides its indicator with GONE,
        // so the indicator takes no space.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.priceIndicator).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.priceIndicator).getVisibility());
        assertEquals("50", text(list.getChildAt(1), R.id.priceIndicator));
        // Open counts, covers and stored icons all arrive asynchronously, so they are awaited
        // together. Night Drive is preset 102 in row 2, and it must both show a bitmap cover and
        // have that icon saved for loadPresetIcon.
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(list.getChildAt(0), R.id.preset_opens).equals("1,520 opens")
                        && ((ImageView) list.getChildAt(2).findViewById(R.id.pic)).getDrawable() instanceof BitmapDrawable
                        && AppUtils.loadPresetIcon(102, main) != null;
            }
        }));
        TextView moreComing = packs.findViewById(R.id.menuListParentView).findViewById(R.id.itemName);
        assertEquals(packs.getString(R.string.more_presets_are_coming), moreComing.getText().toString());

        // The banner pager holds two pages. Their bitmaps load later, so the bitmap of page 1 and
        // the drawable of the first child are awaited rather than checked at once.
        final TopBannerViewPager banner = packs.findViewById(R.id.topBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(2, banner.getAdapter().getCount());
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((BannerAdapter) banner.getAdapter()).getBitmap(1) != null
                        && ((ImageView) banner.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
            }
        }));
    }

    @Test
    public void sortingHidesHiddenPresetsUntilUnlockedAndHidesPricesOfOwnedOnesOnAWideGrid() throws Exception {
        // The qualifiers are set before any activity is built, so the packs screen lays out its
        // wide GridView variant instead of a ListView.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp");
        Activity main = PresetsConfigTest.launchWithConfig();
        // Unlocking 104 lets the hidden Secret Room into the sort, placed last. Handling feed item
        // 103 makes Gold Bass owned, so no row shows a price.
        PresetsConfigTest.unlockHidden("104");
        AppHelper.handleFeedItems(main, new JSONArray("[103]"));
        // Marking 102 as opened clears Night Drive's new flag. In the loop, row 2 is INVISIBLE,
        // which keeps its space, while the other rows stay VISIBLE.
        AppUtils.markPresetOpened(main, "102");

        AbsListView list = shownList(Robolectric.buildActivity(InnerScreenActivity.class, openSoundPacks(main)).setup().get());
        assertTrue(list instanceof GridView);
        String[] names = {"Trap Starter", "Gold Bass", "Night Drive", "Secret Room"};
        assertEquals(names.length + 1, list.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(list.getChildAt(i), R.id.name));
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.priceIndicator).getVisibility());
            assertEquals(i == 2 ? View.INVISIBLE : View.VISIBLE, list.getChildAt(i).findViewById(R.id.newIndicator).getVisibility());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void presetInfoShowsThePresetPlaysPreviewsAndReturnsItToMainActivity() throws Exception {
        Activity main = PresetsConfigTest.launchWithConfig();
        Intent packsIntent = openSoundPacks(main);
        Activity packs = Robolectric.buildActivity(InnerScreenActivity.class, packsIntent).setup().get();
        AbsListView list = shownList(packs);
        // Clicking Trap Starter (101) clears its new flag at once and lowers the new count from 3
        // to 2. It then starts preset info.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.newIndicator).getVisibility());
        assertEquals(2, AppUtils.getNewPresetsCount(main));

        ShadowActivity.IntentForResult started = shadowOf(packs).getNextStartedActivityForResult();
        assertEquals(7861, started.requestCode);
        assertEquals(10, started.intent.getByteExtra("type", (byte) 0));
        // the row has stored its cover, which preset info shows
        final File stored = new File(main.getFilesDir(), "presetIcon101.jpg");
        // The row writes presetIcon101.jpg asynchronously. Waiting for a non-empty file before
        // building preset info means the cover it loads is not the no_cover fallback.
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored.length() > 0;
            }
        }));
        final Activity info = Robolectric.buildActivity(InnerScreenActivity.class, started.intent).setup().get();
        assertEquals("Trap Starter", ((TextView) info.findViewById(R.id.menuTitle)).getText().toString());
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawableRes((ImageView) info.findViewById(R.id.presetCover)) != R.drawable.no_cover;
            }
        }));

        ViewGroup previews = info.findViewById(R.id.previewList);
        // The two demos in the preset description give two preview rows. The name of the second
        // row is checked.
        assertEquals(2, previews.getChildCount());
        assertEquals("Demo 2", text(previews.getChildAt(1), R.id.previewName));
        ImageView play = previews.getChildAt(0).findViewById(R.id.playButton);
        // The first tap shows the loading cap at once. After the looper runs, the preview is
        // playing, the cap is hidden and the button shows pause. A second tap goes back to play.
        play.performClick();
        assertEquals(View.VISIBLE, previews.getChildAt(0).findViewById(R.id.progressbar_left_cap).getVisibility());
        Host.idle(0);
        assertEquals(View.INVISIBLE, previews.getChildAt(0).findViewById(R.id.progressbar_left_cap).getVisibility());
        assertEquals(R.drawable.icon_pause, drawableRes(play));
        play.performClick();
        assertEquals(R.drawable.icon_play, drawableRes(play));
        // played to its end, it shows play again and lets the screen sleep
        play.performClick();
        // Lets 300 ms pass after the third tap, by which point the following checks expect the
        // preview to have finished.
        Host.pass(300, null);
        assertEquals(R.drawable.icon_play, drawableRes(play));
        // Masking out FLAG_KEEP_SCREEN_ON must give 0 once playback has stopped.
        assertEquals(0, info.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Offline, a preview that was never prepared shows the connection dialog.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Preview 1 was never prepared, so the tap starts the message popup with check_connection
        // as its message extra.
        previews.getChildAt(1).findViewById(R.id.playButton).performClick();
        assertEquals(info.getString(R.string.check_connection), shadowOf(info).getNextStartedActivity().getStringExtra("message"));
        // a demo that can't be opened can't be played
        String demo = new JSONObject(started.intent.getBundleExtra("data").getString("presetDescr")).getJSONArray("demos").getString(1);
        // ShadowMediaPlayer throws this IOException when that data source is set. A new preset
        // info built afterwards must disable the second play button.
        ShadowMediaPlayer.addException(DataSource.toDataSource(demo), new IOException());
        Activity broken = Robolectric.buildActivity(InnerScreenActivity.class, started.intent).setup().get();
        assertFalse(((ViewGroup) broken.findViewById(R.id.previewList)).getChildAt(1).findViewById(R.id.playButton).isEnabled());

        ((ViewGroup) previews.getParent()).getChildAt(2).performClick();
        // The third child of the previews' parent opens the preset. Preset info finishes with the
        // id, the name and the full description JSON as its result.
        assertTrue(info.isFinishing());
        Intent result = shadowOf(info).getResultIntent();
        assertEquals("101", result.getStringExtra("presetId"));
        assertEquals("Trap Starter", result.getStringExtra("presetName"));
        assertEquals("101", new JSONObject(result.getStringExtra("presetDescr")).getString("id"));

        // Passing preset info's result to the packs screen makes it finish with RESULT_OK. Handing
        // that result on to the main activity starts DownloadingPresetPopup for 101.
        shadowOf(packs).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(packs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(packs).getResultCode());
        shadowOf(main).receiveResult(packsIntent, Activity.RESULT_OK, shadowOf(packs).getResultIntent());
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadingPresetPopup.class.getName(), download.getComponent().getClassName());
        assertEquals("101", download.getStringExtra("presetId"));
    }

    @Test
    public void aConfigThatFailsPartwayListsOnlyTheBuiltInKitWhichLoadsAtOnceAfterItTheEmptyPresetRow() throws Exception {
        Activity main = PresetsConfigTest.launchWithConfig();
        // a good pack first, then one with no name
        Files.write(new File(main.getFilesDir(), "presets_config").toPath(), ("{\"301\":{\"id\":\"301\",\"name\":\"Good Kit\","
                + "\"price\":50,\"orderBy\":\"9\"},\"302\":{\"id\":\"302\",\"orderBy\":\"1\"}}").getBytes("UTF-8"));

        Intent packsIntent = openSoundPacks(main);
        Activity packs;
        final AbsListView list;
        // the open counts come after the rows are drawn, as on a phone
        synchronized (StubServer.openCountsLock()) {
            // Building and laying out the screen while the lock is held means the rows exist
            // before the counts can be delivered. The "0 opens" text is awaited only after the
            // lock is released.
            packs = Robolectric.buildActivity(InnerScreenActivity.class, packsIntent).setup().get();
            list = shownList(packs);
        }
        assertEquals(2, list.getCount());
        assertEquals("Kit 1", text(list.getChildAt(0), R.id.name));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.priceIndicator).getVisibility());
        // Kit 1, the preset loaded at start, is drawn with the pressed selector background.
        assertEquals(R.drawable.list_selector_shaped_bg_pressed, shadowOf(list.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(main.getString(R.string.empty_preset), text(list.getChildAt(1), R.id.name));
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(list.getChildAt(0), R.id.preset_opens).equals("0 opens");
            }
        }));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(packs).getNextStartedActivityForResult();
        Activity info = Robolectric.buildActivity(InnerScreenActivity.class, started.intent).setup().get();
        ViewGroup previews = info.findViewById(R.id.previewList);
        ((ViewGroup) previews.getParent()).getChildAt(2).performClick();
        shadowOf(packs).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());

        // Records the report count before delivering the result. The await then waits for the
        // report this open sends, which is read at that index and carries id 1.
        final int reports = StubServer.openReports().size();
        shadowOf(main).receiveResult(packsIntent, Activity.RESULT_OK, shadowOf(packs).getResultIntent());
        // The built-in kit loads straight from raw resources as soon as the result arrives, with
        // no download popup.
        assertEquals("1", SoundEngine.getCurrentPresetId());
        assertTrue(SoundEngine.getPreset().isFromRawResources());
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.openReports().size() > reports;
            }
        }));
        assertEquals("1", StubServer.openReports().get(reports));

        // a packs screen closed after the open counts came, before they were shown
        ActivityController<InnerScreenActivity> closed;
        synchronized (StubServer.openCountsLock()) {
            closed = Robolectric.buildActivity(InnerScreenActivity.class, openSoundPacks(main)).setup();
            shownList(closed.get());
        }
        // The lock has been released, so during this second the counts can come back to the closed
        // screen. Destroying the screen and then idling runs their delivery after it is gone, and
        // the test passes only if nothing throws.
        Thread.sleep(1000);
        closed.pause().stop().destroy();
        Host.idle(0);
    }
}
