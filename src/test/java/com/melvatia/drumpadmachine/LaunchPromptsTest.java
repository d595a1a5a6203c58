/*
 * Checks the two screens MainActivity starts at launch: the first-launch popup and the rating
 * prompt. Each case launches the app, picks the started intent out of the shadow record with
 * Host.started and builds that activity by hand, so a prompt that did not come shows as null. The
 * launch count and the never-again choice live in the "prefs" shared preferences, which the rating
 * test sets before each launch to choose the case.
 */
package com.melvatia.drumpadmachine;

import static com.melvatia.drumpadmachine.SideMenuTest.clickText;
import static com.melvatia.drumpadmachine.SideMenuTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first-launch popup and the rating prompt MainActivity starts on launch.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPromptsTest {

    /** Launches the app and gives what it started of that class, or null. */
    private static Intent startedOnLaunch(Class<?> type) throws Exception {
        // Each call builds a fresh MainActivity, which is counted as one more launch.
        launch();
        return Host.started(type);
    }

    @Test
    public void firstLaunchPopupShowsItsBannerPlaysTheTutorialAndCloses() throws Exception {
        Intent popupIntent = startedOnLaunch(PopupFirstLaunch.class);
        // Robolectric records started activities without running them, so the popup is built from
        // the recorded intent.
        PopupFirstLaunch popup = Robolectric.buildActivity(PopupFirstLaunch.class, popupIntent).setup().get();
        ImageView banner = (ImageView) popup.findViewById(R.id.video_preview);
        assertTrue(((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() > 0);
        clickText(popup, R.string.play);
        assertEquals("http://content.example:3560/video/tutorial", Host.started(Intent.ACTION_VIEW).getDataString());
        assertTrue(popup.isFinishing());
        // A second popup from the same intent tests the close button on its own.
        popup = Robolectric.buildActivity(PopupFirstLaunch.class, popupIntent).setup().get();
        clickText(popup, R.string.close);
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(popup).getNextStartedActivity());
        // Once seen, the popup does not come back on a later launch.
        assertNull(startedOnLaunch(PopupFirstLaunch.class));
    }

    @Test
    public void ratingPromptComesEveryFifthLaunchUntilTheUserRatesOrSaysNever() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // With 3 stored, the first launch after this gives no prompt and the next one does.
        prefs.edit().putInt("launch_num", 3).apply();
        assertNull(startedOnLaunch(AskForRatingActivity.class));
        AskForRatingActivity rating = Robolectric.buildActivity(AskForRatingActivity.class,
                startedOnLaunch(AskForRatingActivity.class)).setup().get();
        clickText(rating, R.string.inner_rate_later);
        assertTrue(rating.isFinishing());
        // "Later" leaves do_not_rate unset, so the prompt can come again.
        assertFalse(prefs.getBoolean("do_not_rate", false));
        prefs.edit().putInt("launch_num", 9).apply();
        rating = Robolectric.buildActivity(AskForRatingActivity.class, startedOnLaunch(AskForRatingActivity.class)).setup().get();
        clickText(rating, R.string.inner_rate_now);
        assertEquals("market://details?id=" + rating.getPackageName(), Host.started(Intent.ACTION_VIEW).getDataString());
        // Rating stores do_not_rate, so no further prompt comes.
        assertTrue(prefs.getBoolean("do_not_rate", false));
        prefs.edit().putInt("launch_num", 14).apply();
        // With do_not_rate set, no prompt comes even at a count that would prompt.
        assertNull(startedOnLaunch(AskForRatingActivity.class));
        // Clears the flag again to test the "never" answer.
        prefs.edit().putInt("launch_num", 19).putBoolean("do_not_rate", false).apply();
        rating = Robolectric.buildActivity(AskForRatingActivity.class, startedOnLaunch(AskForRatingActivity.class)).setup().get();
        clickText(rating, R.string.inner_rate_never);
        assertTrue(prefs.getBoolean("do_not_rate", false));
        // "Never" stores the flag and opens nothing.
        assertNull(shadowOf(rating).getNextStartedActivity());
    }
}
