/*
 * Hosts one inner screen, picked by the type extra, inside a shared layout. Some types add an
 * optional top banner read from a cached JSON file, and one sets the settings title. The preset
 * info type inflates its own content: a cover loaded off the main thread and a list of demo
 * preview players. Every other type gets a fragment added into menuContentParent. Results go back
 * through setResult with the leaving-app flag cleared first, and onDestroy releases the preview
 * players and unbinds billing.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvatia.drumpadmachine.ui.BannerAdapter;
import com.melvatia.drumpadmachine.ui.PreviewPlayer;
import com.melvatia.drumpadmachine.ui.TopBannerViewPager;
import com.melvatia.trapdrumpadmachine.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Inner screen chosen by the "type" extra: 1 sound packs, 3 settings, 5 store, 7 video feed
 * (a MenuFragment of that type, or the tempo picker) and 10 preset info, which shows the preset
 * given as "presetDescr" in the "data" bundle and returns it as RESULT_OK when opened.
 */
public class InnerScreenActivity extends BaseDrumPadActivity {
    /**
     * Set once in onCreate. It also picks the screen name passed to trackScreen.
     */
    byte screenType;
    /**
     * Only set for the preset info type, and openPreset reads it.
     */
    private JSONObject preset;
    /**
     * Owned by this activity: every player created in showPresetInfo is stopped when another one
     * starts and is released in onDestroy.
     */
    private ArrayList<PreviewPlayer> players = new ArrayList<PreviewPlayer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initScreen(this);
        setContentView(R.layout.activity_inner_screen);

        // A missing extra falls back to the sound packs menu type.
        screenType = getIntent().getByteExtra("type", MenuFragment.M_TYPE_SOUND_PACKS);
        switch (screenType) {
            case 1:
                showBanner("banners_presets.json", "has_presets_banner");
                break;
            case 3:
                ((TextView) findViewById(R.id.menuTitle)).setText(R.string.inner_settings);
                break;
            case 5:
                showBanner("banners_store.json", "has_store_banner");
                break;
            case 10:
                // Preset info builds its own content and never gets a fragment, because the check
                // below excludes type 10.
                showPresetInfo(getIntent().getBundleExtra("data"));
                break;
        }
        // After recreation the fragment manager has restored the fragment already.
        if (screenType != 10 && savedInstanceState == null) {
            Fragment fragment;
            // Type 3 gets the tempo picker instead of a MenuFragment. Every other type, including
            // 7 and any unlisted value, gets a MenuFragment of that type.
            if (screenType == 3) {
                fragment = new TempoPickerFragment();
            } else {
                MenuFragment menu = new MenuFragment();
                menu.setMenuType(screenType);
                fragment = menu;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.menuContentParent, fragment).commit();
        }
        AppUtils.trackScreen(DrumPadMachineApplication.getAppContext(), MainActivity.getScreenName(screenType));
    }

    /**
     * Shows the top banners stored by MainActivity in files/fileName when their flag is set.
     */
    private void showBanner(String fileName, String preferenceKey) {
        // The flag, not the presence of the file, decides whether a banner shows. With the flag
        // set but the file missing or malformed, the exception is swallowed and the pager is left
        // as the layout made it.
        if (!getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(preferenceKey, false)) {
            return;
        }
        try {
            JSONArray banners = new JSONArray(AppUtils.readFile(new File(getFilesDir(), fileName)));
            TopBannerViewPager pager = (TopBannerViewPager) findViewById(R.id.topBanner);
            // Only reached after the JSON has parsed, so a bad file never makes the pager visible.
            pager.setVisibility(View.VISIBLE);
            pager.setAdapter(new BannerAdapter(this, banners));
        } catch (JSONException | IOException e) {
        }
    }

    private void showPresetInfo(Bundle data) {
        try {
            // An unparseable description closes the screen with no result set, so the caller
            // receives RESULT_CANCELED.
            preset = new JSONObject(data.getString("presetDescr"));
        } catch (JSONException e) {
            finish();
            return;
        }
        getLayoutInflater().inflate(R.layout.preset_info, (ViewGroup) findViewById(R.id.menuContentParent));
        ((TextView) findViewById(R.id.menuTitle)).setText(preset.optString("name"));

        // The cover is the shared element of the transition started by MainActivity.launchInnerScreen.
        final ImageView cover = (ImageView) findViewById(R.id.presetCover);
        ViewCompat.setTransitionName(cover, "presetImage");
        // The id, icon URL and cover height are captured as finals on the main thread before the
        // worker thread starts.
        final short presetId = Short.parseShort(preset.optString("id"));
        final String iconUrl = preset.optString("icon");
        final int coverHeight = cover.getLayoutParams().height;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The locally stored icon is tried first. The network is used only when no icon is
                // stored and the preset names an icon URL, and the cover's layout height is passed
                // to downloadBitmap.
                Bitmap bmp = AppUtils.loadPresetIcon(presetId, cover.getContext());
                if (bmp == null && !iconUrl.isEmpty()) {
                    try {
                        bmp = AppUtils.downloadBitmap(new URL(iconUrl), coverHeight);
                    } catch (MalformedURLException e) {
                    }
                }
                // A malformed URL or a failed download leaves the bitmap null, so the cover keeps
                // whatever image the layout gave it.
                final Bitmap bitmap = bmp;
                if (bitmap != null) {
                    // post runs the assignment on the main thread, because the view is changed
                    // from there and not from the worker.
                    cover.post(new Runnable() {
                        @Override
                        public void run() {
                            cover.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();

        JSONArray demos = preset.optJSONArray("demos");
        if (demos != null) {
            LinearLayout previewList = (LinearLayout) findViewById(R.id.previewList);
            for (int i = 0; i < demos.length(); i++) {
                // Inflating with attachToRoot false returns the row itself rather than the parent,
                // and addView then attaches it.
                ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.preview_player_item, previewList, false);
                previewList.addView(row);
                // Demo titles count from 1: the demo at index 0 is labelled 1.
                final PreviewPlayer player = new PreviewPlayer(demos.optString(i), getString(R.string.inner_demo, i + 1), row, getWindow());
                // Only one preview plays at a time.
                player.setListener(new PreviewPlayer.PreviewListener() {
                    @Override
                    public void onStart() {
                        // The list is read when a player starts, so it includes players added
                        // later in this loop.
                        for (PreviewPlayer other : players) {
                            if (other != player) {
                                other.stop(getWindow());
                            }
                        }
                    }

                    @Override
                    public void onStop() {
                    }
                });
                players.add(player);
            }
        }
    }

    public void openPreset(View view) {
        Intent result = new Intent();
        // The id, the name and the whole description are returned, so the caller gets the same
        // preset object this screen displayed.
        result.putExtra("presetId", preset.optString("id"));
        result.putExtra("presetName", preset.optString("name"));
        result.putExtra("presetDescr", preset.toString());
        setResult(RESULT_OK, result);
        // Cleared before finish, so going back to the screen below is not counted as leaving the
        // app.
        DrumPadMachineApplication.setLeavingApp(false);
        finish();
    }

    public void back(View view) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 7861:
                // A preset opened in the preset info screen is handed back to MainActivity.
                if (resultCode == RESULT_OK) {
                    // The child's result data is forwarded unchanged.
                    setResult(RESULT_OK, data);
                    DrumPadMachineApplication.setLeavingApp(false);
                    finish();
                }
                break;
            case 1001:
                // A 1001 result with no data is dropped; BillingHelper only gets an intent when
                // one came back.
                if (data != null) {
                    BillingHelper.handlePurchaseResult(data, this);
                }
                break;
        }
        // Handled request codes still reach super, so the base class sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        // A finishing inner screen always returns to the screen below it, so its stop is never
        // the app going away; this also holds when preset info and sound packs finish together.
        if (isFinishing()) {
            DrumPadMachineApplication.setLeavingApp(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each player is released with this activity's window, the same window it was created
        // with.
        for (PreviewPlayer player : players) {
            player.release(getWindow());
        }
        BillingHelper.unbindBillingService(this);
        super.onDestroy();
    }
}
