/*
 * Supplies the app's fixed content and connects its menus, store, paid presets and ads to the rest
 * of the program. The built-in kit comes from raw sample resources, and server addresses come from
 * string resources read through the application context. The menu builders return list adapters;
 * the main menu builder also hands the fragment an array of actions in row order. The store path
 * runs showCoinPacks, then buyCoinPack with the tapped row, then billing. The static banner and
 * interstitial fields are shared by notifyAdsListener, initAds, the load and show methods,
 * onResume and AdController.destroy.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.adsdk.BannerAdView;
import com.cmcm.adsdk.InterstitialAd;
import com.melvatia.drumpadmachine.kit.Preset;
import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.trapdrumpadmachine.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Built-in kit, server addresses, menus, store, owned presets, paid presets and ads.
 */
public class AppHelper {

    /**
     * Twenty-four raw sample resources, one per pad; the array's length sets the pad count in
     * createKit.
     */
    private static final int[] KIT_1_SAMPLES = {
            R.raw.kit1_01, R.raw.kit1_02, R.raw.kit1_03, R.raw.kit1_04, R.raw.kit1_05, R.raw.kit1_06,
            R.raw.kit1_07, R.raw.kit1_08, R.raw.kit1_09, R.raw.kit1_10, R.raw.kit1_11, R.raw.kit1_12,
            R.raw.kit1_13, R.raw.kit1_14, R.raw.kit1_15, R.raw.kit1_16, R.raw.kit1_17, R.raw.kit1_18,
            R.raw.kit1_19, R.raw.kit1_20, R.raw.kit1_21, R.raw.kit1_22, R.raw.kit1_23, R.raw.kit1_24};

    /**
     * Product ids indexed by store row, kept the same length and order as COIN_AMOUNTS, because
     * the row showing COIN_AMOUNTS[i] buys COIN_PACKS[i].
     */
    private static final String[] COIN_PACKS = {
            "drumpadmachine.get100coins", "drumpadmachine.get500coins", "drumpadmachine.get1000coins"};
    private static final int[] COIN_AMOUNTS = {100, 500, 1000};

    /**
     * Package names for the more-apps menu; each one gets one store-page callback.
     */
    private static final String[] MORE_APPS = {"com.melvatia.drumpadmachine"};

    /**
     * AdController.destroy nulls these fields; null means no ad object exists yet.
     */
    static BannerAdView banner;
    static InterstitialAd interstitial;
    /**
     * The last non-null listener passed to notifyAdsListener, kept so a later call with null can
     * repeat the notification.
     */
    private static AppUtils.Listener adsListener;

    /**
     * Only kit "1" is built in, so any id gives it. Pads of a row share a colour.
     */
    public static Preset createKit(String id) {
        int count = KIT_1_SAMPLES.length;
        byte[] colors = new byte[count];
        int[] fadeouts = new int[count];
        for (int i = 0; i < count; i++) {
            // The colour index steps every three pads and wraps after five groups: pads 0-2 get 0,
            // pads 3-5 get 1, pads 12-14 get 4, and pad 16 gets (16 / 3) % 5 = 0.
            colors[i] = (byte) ((i / 3) % 5);
            // Every pad gets the same fadeout of 125; the boolean and int arrays passed below keep
            // their false and zero defaults.
            fadeouts[i] = 125;
        }
        // The id argument is never read; the name is the first entry of getPackNames and the id is
        // always "1".
        return new Preset(getPackNames()[0], "1", KIT_1_SAMPLES, colors, new boolean[count],
                new boolean[count], new int[count], fadeouts, 120);
    }

    /**
     * Kept index-aligned with getPackNames; AppUtils.isBuiltInPreset checks ids against this list.
     */
    public static String[] getPackIds() {
        return new String[]{"1"};
    }

    public static String[] getPackNames() {
        // Reads through the application context, so no activity is needed, but the application
        // must already be created.
        return new String[]{DrumPadMachineApplication.getAppContext().getString(R.string.kit_1_name)};
    }

    static String getPresetsConfigUrl() {
        return DrumPadMachineApplication.getAppContext().getString(R.string.presets_config_url);
    }

    static String getBannersConfigUrl() {
        return DrumPadMachineApplication.getAppContext().getString(R.string.banners_config_url);
    }

    static String getStoreBannersConfigUrl() {
        return DrumPadMachineApplication.getAppContext().getString(R.string.store_banners_url);
    }

    static String getVideoFeedUrl() {
        return DrumPadMachineApplication.getAppContext().getString(R.string.video_feed_url);
    }

    static String getTutorialVideoUrl() {
        return DrumPadMachineApplication.getAppContext().getString(R.string.tutorial_video_url);
    }

    /**
     * Main side menu; the actions set on the fragment follow the rows' order.
     */
    static MainListAdapter buildMainMenu(Activity activity, MenuFragment fragment) {
        // actions and titles grow side by side, so adapter row i goes with actions[i].
        ArrayList<MenuFragment.MenuAction> actions = new ArrayList<MenuFragment.MenuAction>();
        ArrayList<Integer> titles = new ArrayList<Integer>();
        actions.add(MenuFragment.MenuAction.OPEN_PRESET);
        titles.add(R.string.sound_packs);
        actions.add(MenuFragment.MenuAction.OPEN_RECORDS);
        titles.add(R.string.records);
        // Only the wallet version gets the coins row, and it shifts every later row down by one:
        // PITCH is row 2 without it and row 3 with it.
        if (DrumPadMachineApplication.isWalletVersion) {
            actions.add(MenuFragment.MenuAction.GET_COINS);
            titles.add(R.string.get_coins);
        }
        actions.add(MenuFragment.MenuAction.PITCH);
        titles.add(R.string.pitch);
        actions.add(MenuFragment.MenuAction.VIDEO);
        titles.add(R.string.video_and_tutorials);
        actions.add(MenuFragment.MenuAction.MORE_APPS);
        titles.add(R.string.more_apps);
        actions.add(MenuFragment.MenuAction.FACEBOOK);
        titles.add(R.string.menu_facebook);
        actions.add(MenuFragment.MenuAction.VK);
        titles.add(R.string.menu_vk);
        actions.add(MenuFragment.MenuAction.SETTINGS);
        titles.add(R.string.menu_settings);
        actions.add(MenuFragment.MenuAction.CONTACT_US);
        titles.add(R.string.menu_contact_us);
        actions.add(MenuFragment.MenuAction.DOWNLOAD_DPM);
        titles.add(R.string.menu_download_dpm);

        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int title : titles) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", activity.getString(title));
            // Every row uses the same icon.
            map.put("pic", R.drawable.menu_icon);
            data.add(map);
        }
        // The actions are passed as an array in row order, so row positions and actions line up.
        fragment.setMenuItems(actions.toArray(new MenuFragment.MenuAction[actions.size()]));
        return new MainListAdapter(activity, data, R.layout.menu_item, new String[]{"name", "pic"},
                new int[]{R.id.name, R.id.pic}, MenuFragment.M_TYPE_MAIN);
    }

    static MainListAdapter buildMoreAppsMenu(final Activity activity) {
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        // This single row uses the launcher icon instead of the menu icon.
        map.put("name", activity.getString(R.string.more_apps_dpm));
        map.put("pic", R.drawable.ic_launcher);
        data.add(map);
        MainListAdapter adapter = new MainListAdapter(activity, data, R.layout.menu_item,
                new String[]{"name", "pic"}, new int[]{R.id.name, R.id.pic}, MenuFragment.M_TYPE_MORE_APPS);
        // The data holds one row and MORE_APPS holds one package, so one row and one callback are
        // built.
        for (final String packageName : MORE_APPS) {
            // packageName is final within each iteration, so each callback opens the store page of
            // its own package when run.
            adapter.addActionCallback(new MainListAdapter.ActionCallback() {
                @Override
                public void run() {
                    DownloadHelper.openStorePage(activity, packageName);
                }
            });
        }
        return adapter;
    }

    /**
     * Fills the store with the coin packs.
     */
    static void showCoinPacks(MenuFragment fragment) {
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        // Rows follow COIN_AMOUNTS order; for example, row 1 shows the coins_pack text formatted
        // with 500.
        for (int amount : COIN_AMOUNTS) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("name", fragment.getString(R.string.coins_pack, amount));
            data.add(map);
        }
        MainListAdapter adapter = new MainListAdapter(fragment.getActivity(), data, R.layout.menu_item,
                new String[]{"name"}, new int[]{R.id.name}, MenuFragment.M_TYPE_GET_COINS);
        adapter.setHost(fragment);
        fragment.setAdapter(adapter);
    }

    /**
     * Buys the coin pack of the store row at position through billing.
     */
    static void buyCoinPack(MenuFragment fragment, int position) {
        final Activity activity = fragment.getActivity();
        // position is the tapped store row, so row 2 maps to the 1000-coin product. A position
        // outside 0-2 throws ArrayIndexOutOfBoundsException before billing is touched.
        final String productId = COIN_PACKS[position];
        // The purchase starts only when the binding listener calls onConfirm; activity and
        // productId are final so the callback can use them later.
        BillingHelper.bindBillingService(activity, new PadCallbacks.Listener() {
            @Override
            public void onConfirm() {
                BillingHelper.startPurchase(activity, productId);
            }

            @Override
            public void onSelected(int padNum) {
                // When the listener takes the onSelected path, it shows a billing-not-supported
                // error; padNum is not read.
                AppUtils.showDialog(activity, R.string.error, R.string.billing_not_supported,
                        -1, R.string.ok, -1, false, -1);
            }
        });
    }

    /**
     * Store rows: the first and last have their own look.
     */
    static void setupListItem(View row, int position, int count) {
        // Position 0 is checked first, so a one-row list gets the first look, not the last. With
        // three rows, positions 0, 1 and 2 get first, middle and last.
        if (position == 0) {
            row.setBackgroundResource(R.drawable.store_item_first);
        } else if (position == count - 1) {
            row.setBackgroundResource(R.drawable.store_item_last);
        } else {
            row.setBackgroundResource(R.drawable.store_item_middle);
        }
    }

    public static boolean hasFeature(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        try {
            // A missing key parses as an empty array and gives false. A malformed value falls into
            // the catch and also gives false.
            JSONArray owned = new JSONArray(prefs.getString("owned_presets", "[]"));
            for (int i = 0; i < owned.length(); i++) {
                // Each entry is read as text and compared with the id in decimal form, so id 12
                // matches the entry "12".
                if (owned.optString(i).equals(Integer.toString(id))) {
                    return true;
                }
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Replaces the whole owned list with presetIds instead of merging, so hasFeature afterwards
     * sees exactly these ids.
     */
    static void handleFeedItems(Context context, JSONArray presetIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putString("owned_presets", presetIds.toString());
        editor.apply();
    }

    /**
     * A paid preset that is not owned: log in first, buy it with coins, or go to the store.
     */
    public static void offerPaidPreset(final Activity activity, final JSONObject json,
                                            final String presetId, final int price) {
        // Shared by the login and coin-purchase paths. On success it opens the preset from json;
        // on failure it does nothing; walletJson is never read.
        final PurchaseCallback openPreset = new PurchaseCallback() {
            @Override
            void onSuccess(String walletJson) {
                SoundEngine.openPresetFromJson(activity, json, false, true);
            }

            @Override
            void onFailure() {
            }
        };
        // Login is checked first, so the coin count is only looked at for a logged-in user.
        if (!PurchaseManager.isLoggedIn()) {
            // Stores the id as an int in MainActivity before login starts; a non-numeric presetId
            // throws NumberFormatException here, before login is reached.
            MainActivity.setPendingPresetId(Integer.parseInt(presetId));
            PurchaseManager.login(activity, true, openPreset);
        } else if (MainActivity.getCoinsCount() >= price) {
            new AlertDialog.Builder(activity)
                    .setTitle(json.optString("name"))
                    .setMessage(activity.getString(R.string.buy_preset_for_coins, price))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The purchase runs only after the user confirms; cancel just closes
                            // the dialog.
                            PurchaseManager.buyPreset(activity, presetId, openPreset);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(json.optString("name"))
                    .setMessage(R.string.not_enough_coins)
                    .setPositiveButton(R.string.get_coins, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The get-coins button hands off to MainActivity.openInnerScreen with
                            // request code 7861; nothing else happens here.
                            MainActivity.openInnerScreen((byte) 5, 7861, activity);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Keeps the listener; with ads on it hears onSuccess, otherwise onFailure. A null listener
     * notifies the kept one again.
     */
    static void notifyAdsListener(Activity activity, AppUtils.Listener listener) {
        // A null listener keeps the stored one, so a later call with null repeats the check
        // against the current ads setting.
        if (listener != null) {
            adsListener = listener;
        }
        // There is nothing to notify until some caller has supplied a listener.
        if (adsListener == null) {
            return;
        }
        if (MainActivity.isAdsEnabled()) {
            // Ads are set up before the listener hears onSuccess, so the listener can rely on the
            // interstitial existing.
            initAds(activity);
            adsListener.onSuccess();
        } else {
            adsListener.onFailure();
        }
    }

    static void initAds(Activity activity) {
        if (MainActivity.isAdsEnabled() && interstitial == null) {
            // Created once, from the application context rather than the activity. Later calls
            // keep this object until AdController.destroy clears it.
            interstitial = new InterstitialAd(activity.getApplicationContext());
        }
    }

    static void loadBannerAd(Activity activity) {
        // Needs an R.id.adsContainer in the activity's current layout; if there is none, or ads
        // are off, nothing happens.
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.adsContainer);
        if (!MainActivity.isAdsEnabled() || container == null) {
            return;
        }
        // Clearing the container first leaves one main banner showing. The new banner replaces the
        // old reference in the shared field, which onResume and AdController.destroy read.
        container.removeAllViews();
        banner = new BannerAdView(activity);
        container.addView(banner);
        banner.loadAd();
    }

    static void loadSecondaryBanner(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.adsContainer);
        if (!MainActivity.isAdsEnabled() || container == null) {
            return;
        }
        // This banner is added next to whatever the container already holds and is not stored in
        // banner.
        BannerAdView secondaryBanner = new BannerAdView(activity);
        container.addView(secondaryBanner);
        secondaryBanner.loadAd();
    }

    public static void showInterstitialAd(Activity activity) {
        // Nothing is shown unless ads are on, initAds has run and the ad has finished loading.
        if (MainActivity.isAdsEnabled() && interstitial != null && interstitial.isLoaded()) {
            interstitial.show(activity);
            // Starts loading the next interstitial right after showing this one, so a later call
            // can show again.
            interstitial.load();
        }
    }

    static void onStartInterstitial(Activity activity) {
        if (!MainActivity.isAdsEnabled()) {
            return;
        }
        // initAds runs under the same ads-enabled check, so interstitial is set before isLoaded is
        // called.
        initAds(activity);
        // Skips reloading an ad that is already loaded and waiting.
        if (!interstitial.isLoaded()) {
            interstitial.load();
        }
    }

    static void onResume() {
        // Only the banner held in the shared field is resumed.
        if (MainActivity.isAdsEnabled() && banner != null) {
            banner.onResume();
        }
    }

    static void handlePendingUrl(String url, Bundle extras, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            // If no app can open the url, an info dialog asks for a web browser instead of letting
            // the exception escape.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showDialog(activity, R.string.info, R.string.please_install_web_browser,
                    -1, R.string.ok, -1, false, -1);
        }
    }
}
