/*
 * Builds one menu list whose content and click behaviour depend on menuType: the main menu, sound
 * packs, records, coin packs, more apps, videos, a sample picker or a placeholder list.
 * onCreateView inflates a list or grid layout, installs a SimpleAdapter (often a MainListAdapter)
 * and sends every row click to handleItemClick, which switches on the same menuType. Sound packs
 * and the video feed are loaded on background threads and handed back to the main thread through
 * Handlers or view posts, while records are re-read from external storage when a result or update
 * arrives. menuType must be set through setMenuType before the view is created, and it survives
 * recreation through the saved state. The adapter, listView and presets fields are shared by view
 * creation, clicks and the loader threads.
 */
package com.melvatia.drumpadmachine;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.trapdrumpadmachine.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu fragment
 */
public class MenuFragment extends Fragment {
    /**
     * Bundle key under which onSaveInstanceState stores menuType and onCreateView restores it.
     */
    public static final String KEY_MENU_TYPE = "DMP_type";
    /**
     * Codes held in menuType and switched on in onCreateView and handleItemClick; 3 and 4 are not
     * declared here, and settings is opened with a literal 3.
     */
    protected static final byte
            M_TYPE_MAIN = 0,
            M_TYPE_SOUND_PACKS = 1,
            M_TYPE_RECORDS = 2,
            M_TYPE_GET_COINS = 5,
            M_TYPE_MORE_APPS = 6,
            M_TYPE_VIDEO = 7,
            M_TYPE_PICK_SAMPLE = 8,
            M_TYPE_WAIT = 9;

    /**
     * Action for each main menu row, looked up by row position through menuItems in
     * handleItemClick.
     */
    protected enum MenuAction {
        OPEN_PRESET, OPEN_RECORDS, GET_COINS, PITCH, VIDEO, MORE_APPS, FACEBOOK, VK, SETTINGS, CONTACT_US, DOWNLOAD_DPM
    }

    /**
     * Refreshes the main menu rows on the local "new-presets-updated" broadcast; only the main
     * menu case registers it, so the adapter it refreshes is the main menu adapter, and an
     * IllegalStateException during the refresh is ignored.
     */
    private BroadcastReceiver presetsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (listView != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            catch(IllegalStateException e) {

            }
        }
    };

    /**
     * Pack JSON objects in the same order as the sound pack rows, filled by createPresetsAdapter
     * or loadLocalPresets; a position below presets.size() is a pack row, and the row just past
     * them is the empty preset.
     */
    private ArrayList<JSONObject> presets;
    /**
     * Indexed by row position when a main menu row is clicked, so it needs one entry per main menu
     * row.
     */
    private MenuAction[] menuItems;
    private SimpleAdapter adapter;
    /**
     * Folder whose file names are listed for records or samples; record paths are built from it on
     * click, and it stays null until readable storage was found.
     */
    private File recordsFolder;
    /**
     * Either a ListView or a GridView; setAdapter and postAdapter cast it to whichever it is.
     */
    private AbsListView listView;

    /**
     * Left at 0 (M_TYPE_MAIN) unless setMenuType or the saved state sets it.
     */
    byte menuType;

    /**
     * Inflates the layout for menuType, fills it synchronously or starts a loader thread, attaches
     * the empty view and the click listener, and returns the layout; the loaders for sound packs
     * and videos finish later on their own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        boolean grid = false;
        ViewGroup menuLayout = null;
        final TextView menuTitle = (TextView) getActivity().findViewById(R.id.menuTitle);
        // On recreation the saved type is restored; if the key is missing the activity returns to
        // the main menu or finishes, and the switch below still runs with the current menuType.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_MENU_TYPE)) {
                menuType = savedInstanceState.getByte(KEY_MENU_TYPE);
            }
            else {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showMainMenu();
                }
                else {
                    getActivity().finish();
                }
            }
        }
        // Every case sets listView, which is used unconditionally after the switch. Only
        // GET_COINS leaves the adapter unset here. A menuType that was never set is 0, which
        // is M_TYPE_MAIN.
        switch(menuType) {
            // Sample picker: lists every file name in the samples folder, or shows one disabled
            // message row when storage is unreadable or the folder is missing or empty.
            case M_TYPE_PICK_SAMPLE:
                menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) menuLayout.findViewById(R.id.list);
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    // The media is readable
                    recordsFolder = new File(AppUtils.getExternalPath("Drumpad Machine Dev Samples"));
                    if (!recordsFolder.exists()) {
                        adapter = createMessageAdapter(getResources().getString(R.string.no_samples));
                        setAdapter(adapter);
                        break;
                    }
                    // File.list() returns null when the path is not a readable directory, so null
                    // and an empty array both lead to the same message.
                    String[] files = recordsFolder.list();
                    if (files == null || files.length == 0) {
                        adapter = createMessageAdapter(getResources().getString(R.string.no_samples));
                        setAdapter(adapter);
                        break;
                    }

                    ArrayList<HashMap<String, String>> filesList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < files.length; i++) {
                        HashMap<String, String> fileData = new HashMap<String, String>(1);
                        fileData.put("name", files[i]);
                        filesList.add(fileData);
                    }
                    String[] from = new String[]{"name"};
                    int[] to = new int[]{R.id.name};
                    // Each row shows one file name under the "name" key; handleItemClick reads
                    // that key back to build the picked path.
                    adapter = new SimpleAdapter(DrumPadMachineApplication.getAppContext(), filesList, R.layout.menu_item, from, to);
                    setAdapter(adapter);
                }
                else {
                    adapter = createMessageAdapter(getResources().getString(R.string.ext_storage_not_available));
                    setAdapter(adapter);
                }
                break;
            case M_TYPE_MAIN:
                menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) menuLayout.findViewById(R.id.list);
                // The main menu adapter is built by AppHelper, which is given this fragment; the
                // rows it builds must line up with menuItems.
                adapter = AppHelper.buildMainMenu(getActivity(), this);
                setAdapter(adapter);
                menuTitle.setText(R.string.menu);
                // Registered only in this case; onDestroy unregisters it in every case.
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        presetsUpdateReceiver, new IntentFilter("new-presets-updated"));
                break;
            case M_TYPE_RECORDS:
                menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) menuLayout.findViewById(R.id.list);
                adapter = createRecordsAdapter();
                setAdapter(adapter);
                menuTitle.setText(R.string.records);
                break;
            case M_TYPE_MORE_APPS:
                menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) menuLayout.findViewById(R.id.list);
                adapter = AppHelper.buildMoreAppsMenu(getActivity());
                setAdapter(adapter);
                menuTitle.setText(R.string.more_apps);
                break;
            case M_TYPE_GET_COINS:
                menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) menuLayout.findViewById(R.id.list);
                // The selector takes the background colour, so a pressed coin pack row does not
                // show a separate highlight.
                listView.setSelector(R.color.main_bg);
                AppHelper.showCoinPacks(this);
                menuTitle.setText(R.string.get_coins);
                break;
            case M_TYPE_SOUND_PACKS:
                // The width in dp picks list or grid: 1080 px at density 3.0 is 360 dp, so a list;
                // 1600 px at density 2.0 is 800 dp, so a grid.
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float density = metrics.density;
                int densityWidth = (int) (metrics.widthPixels / density);
                if (densityWidth < 600) {
                    menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                }
                else {
                    menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_grid, container, false);
                    grid = true;
                }
                listView = (AbsListView) menuLayout.findViewById(R.id.list);
                if (!grid) {
                    ((ListView)listView).setDivider(null);
                }
                // Final copies so the Handler and the loader thread below can read the chosen
                // layout and mode.
                final boolean isGrid = grid;
                final ViewGroup soundPacksLayout = menuLayout;
                // Created here on the main thread, so handleMessage runs there; it installs the
                // adapter the thread built and appends an inactive "more presets are coming" row
                // to the layout's parent view, below the list.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        setAdapter(adapter);
                        LinearLayout listParentView = (LinearLayout) soundPacksLayout.findViewById(R.id.menuListParentView);
                        ViewGroup presetInactiveItem = (ViewGroup) inflater.inflate(R.layout.list_inactive_item, null);
                        listParentView.addView(presetInactiveItem);
                        ((TextView) presetInactiveItem.findViewById(R.id.itemName)).setText(R.string.more_presets_are_coming);
                    }
                };
                Thread presetsInit = new Thread(new Runnable() {
                    public void run() {

                        // Low priority so loading presets does not hold up the UI.
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                        // Built off the main thread; the result is null when the fragment has lost
                        // its activity, and then neither the rows nor the open counts are shown.
                        adapter = createPresetsAdapter();
                        if (adapter != null) {
                            ((MainListAdapter) adapter).setGrid(isGrid);
                            handler.sendEmptyMessage(0);
                        } else {
                            // The fragment is gone, so there are no rows for open counts.
                            return;
                        }

                        // Fetches open counts after the rows are handed to the Handler; a reply
                        // that is not a JSON array of objects with presetId and openings ends in
                        // the catch below, and then no counts are shown.
                        String urlString = "http://stats.service.example:3560/api/v1/app/preset";
                        String answer = AppUtils.loadUrl(urlString);
                        try {
                            JSONArray jArray = new JSONArray(answer);
                            // A reply such as [{"presetId":12,"openings":3400}] maps id 12 to 3400
                            // opens.
                            final SparseIntArray openCounts = new SparseIntArray(jArray.length());
                            for(int i = 0; i < jArray.length(); i++) {
                                JSONObject jsonObject = jArray.getJSONObject(i);
                                int presetId = jsonObject.getInt("presetId");
                                int openings = jsonObject.getInt("openings");
                                openCounts.put(presetId, openings);
                            }
                            ((MainListAdapter)adapter).setOpenCounts(openCounts);
                            // With first visible position 4 and last 9 there are 6 children, and
                            // child i shows position i + 4.
                            int childCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1;
                            for (int i = 0; i < childCount; i++) {
                                View vc = listView.getChildAt(i);
                                final TextView presetOpens = (TextView) ((ViewGroup) vc).findViewById(R.id.preset_opens);
                                final int position = i + listView.getFirstVisiblePosition();
                                // Positions at or past presets.size() are the empty preset row,
                                // which has no pack id and no count.
                                if (position < presets.size()) {
                                    final int presetId = ((MainListAdapter) adapter).getPresetId(position);
                                    // Text changes are posted to the view so they run on the main
                                    // thread; an id missing from the reply shows 0, and 3400 reads
                                    // "3,400 opens" in an English locale.
                                    presetOpens.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            presetOpens.setText(NumberFormat.getNumberInstance().format(openCounts.get(presetId, 0))
                                                    + " " + presetOpens.getContext().getString(R.string.opens));
                                            // View.animate() exists only from API 12, so older
                                            // devices get the text without the fade.
                                            if(android.os.Build.VERSION.SDK_INT >= 12) {
                                                presetOpens.setAlpha(0f);
                                                presetOpens.animate().alpha(1f).setDuration(400);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // The view is returned without waiting; until the Handler installs the adapter the
                // list shows its empty view.
                presetsInit.start();
                menuTitle.setText(R.string.sound_packs);
                break;
            case M_TYPE_WAIT:
                menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) menuLayout.findViewById(R.id.list);

                // Five rows with no "name" entry, which SimpleAdapter binds as empty text; clicks
                // in this type do nothing.
                List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                for(int i = 0; i < 5; i++) {
                    list.add(new HashMap<String, String>());
                }
                String[] from = new String[]{"name"};
                int[] to = new int[]{R.id.name};
                adapter = new SimpleAdapter(DrumPadMachineApplication.getAppContext(), list, R.layout.menu_item, from, to);
                setAdapter(adapter);
                break;
            case M_TYPE_VIDEO:
                menuLayout = (ViewGroup) inflater.inflate(R.layout.menu_list, container, false);
                listView = (AbsListView) menuLayout.findViewById(R.id.list);
                // getColor(int, Theme) exists only from API 23, so older devices use the
                // one-argument overload.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    menuLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_dark, null));
                } else {
                    menuLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_dark));
                }
                ((ListView)listView).setDivider(null);
                menuTitle.setText(R.string.video_and_tutorials);
                // When offline, a single disabled message row is shown and the feed is never
                // requested.
                if (!AppUtils.isOnline(getActivity())) {
                    adapter = createMessageAdapter(getString(R.string.check_connection));
                    setAdapter(adapter);
                    break;
                }

                // Runs on the main thread with the lines the feed thread split; a line "abc;Intro"
                // gives video id "abc" and title "Intro", and a line without ";" gets the app name
                // as its title.
                final Handler videoFeedHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Bundle bundle = msg.getData();
                        String[] response = bundle.getStringArray("response");
                        if (response != null) {
                            String[] videoIds = new String[response.length];
                            ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>(response.length);
                            HashMap<String, String> map;
                            for (int i = 0; i < response.length; i++) {
                                String videoRecordLine = response[i];
                                String[] parts = videoRecordLine.split(";");
                                map = new HashMap<String, String>();
                                videoIds[i] = parts[0];
                                try {
                                    map.put("name", parts[1]);
                                }
                                catch(ArrayIndexOutOfBoundsException e) {
                                    map.put("name", DrumPadMachineApplication.getAppContext().getResources().getString(R.string.app_name));
                                }

                                data.add(map);
                            }
                            String[] from = {"name"};
                            int[] to = {R.id.name};
                            adapter = new MainListAdapter(DrumPadMachineApplication.getAppContext(), data, R.layout.video_feed_item, from, to, MenuFragment.M_TYPE_VIDEO);
                            ((MainListAdapter)adapter).setVideoIds(videoIds);
                        }
                        else {
                            // A null response means the feed came back empty; getString needs an
                            // attached fragment, so nothing is shown once it is detached.
                            if (!isAdded()) {
                                return;
                            }
                            adapter = createMessageAdapter(getString(R.string.can_not_load_video_feed));
                        }

                        setAdapter(adapter);
                    }
                };

                // Loads the feed off the main thread; an empty reply is sent as a null array, and
                // any other reply is split into lines ending in "\n" or "\r\n".
                Thread initVideoAdapters = new Thread(new Runnable() {
                    public void run() {
                        String response = AppUtils.loadUrl(AppHelper.getVideoFeedUrl());
                        Bundle data = new Bundle();
                        if (response.equals("")) {
                            data.putStringArray("response", null);
                        }
                        else {
                            data.putStringArray("response", response.split("\\r?\\n"));
                        }
                        Message msg = Message.obtain();
                        msg.setData(data);
                        videoFeedHandler.sendMessage(msg);
                    }
                });
                initVideoAdapters.start();
                break;
        }

        // Points the list at the layout's "empty" view, which shows while no adapter or an empty
        // one is set, for example while sound packs load.
        if (menuLayout != null) {
            listView.setEmptyView(menuLayout.findViewById(R.id.empty));
        }
        // Every click, whatever the menu type, goes through handleItemClick with the parent cast
        // to AbsListView.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick((AbsListView) parent, view, position, id);
            }
        };

        listView.setOnItemClickListener(listener);
        return menuLayout;
    }

    /**
     * Sets the adapter on the list at once, so it must be called on the main thread; the field is
     * kept in step for clicks and getAdapter.
     */
    void setAdapter(final SimpleAdapter adapter) {
        if (listView instanceof ListView) {
            ((ListView)listView).setAdapter(adapter);
        }
        else {
            ((GridView)listView).setAdapter(adapter);
        }
        this.adapter = adapter;
    }

    /**
     * Usable from any thread: the list change is posted to the view, but the field is updated at
     * once, so handleItemClick and getAdapter may already see the new adapter before the list
     * shows it.
     */
    void postAdapter(final SimpleAdapter adapter) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView instanceof ListView) {
                    ((ListView)listView).setAdapter(adapter);
                }
                else {
                    ((GridView)listView).setAdapter(adapter);
                }
            }
        });
        this.adapter = adapter;
    }

    /**
     * Null until an adapter has been set, for example while sound packs or the video feed are
     * still loading.
     */
    ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removes the dividers for the coins store once the activity exists. A grid has no
        // dividers, hence the type check.
        if (menuType == M_TYPE_GET_COINS) {
            if (listView instanceof ListView) {
                ((ListView)listView).setDivider(null);
            }
        }
    }

    /**
     * Entries must be in main menu row order, because handleItemClick indexes them by clicked
     * position.
     */
    protected void setMenuItems(MenuAction[] menuItems) {
        this.menuItems = menuItems;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView, so a recreated fragment rebuilds the same menu.
        outState.putByte(KEY_MENU_TYPE, menuType);
    }

    @Override
    public void onDestroy() {
        // For types other than the main menu the receiver was never registered;
        // LocalBroadcastManager ignores an unknown receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presetsUpdateReceiver);
        super.onDestroy();
    }

    /**
     * Builds a one-row disabled list with the message in the inactive item layout, used for every
     * "nothing to show" case in this class.
     */
    MainListAdapter createMessageAdapter(String message) {
        // Single inactive item that shows a message to the user
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", message);
        list.add(map);
        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.itemName};
        MainListAdapter adapter = new MainListAdapter(getActivity(), list, R.layout.list_inactive_item, from, to, MenuFragment.M_TYPE_RECORDS);
        adapter.setEnabled(false);
        return adapter;
    }

    /**
     * Runs on the loader thread: reads the presets JSON, skips hidden packs that are not unlocked,
     * sorts the rest by "orderBy" from high to low, and builds parallel lists of flags, prices,
     * ids and covers in the same order as the rows and presets.
     */
    private MainListAdapter createPresetsAdapter() {
        ArrayList<JSONObject> presetList = new ArrayList<JSONObject>();
        JSONObject packs = AppUtils.loadPresetsJson(DrumPadMachineApplication.getAppContext());
        ArrayList<HashMap<String, String>> data;
        ArrayList<Boolean> newFlags = new ArrayList<Boolean>();
        ArrayList<Short> prices = new ArrayList<Short>();
        ArrayList<Short> presetIds = new ArrayList<Short>();
        ArrayList<String> coverUrl = new ArrayList<String>();
        final MainListAdapter adapter;
        presets = new ArrayList<JSONObject>();
        try {
            Iterator<String> it = packs.keys();
            while (it.hasNext()) {
                JSONObject presetJson = packs.getJSONObject(it.next());

                // A hidden pack is listed only when it is already unlocked.
                if (presetJson.optBoolean("hidden")) {
                    boolean purchased = AppUtils.isPresetUnlocked(getActivity(), presetJson.getString("id"));
                    if (purchased == false) {
                        continue;
                    }
                }
                // A missing "orderBy" counts as 0, so such packs sort after all packs with a
                // positive order.
                int parsedPresetOrderIndex;
                try {
                    parsedPresetOrderIndex = Integer.parseInt(presetJson.getString("orderBy"));
                } catch (JSONException ex) {
                    parsedPresetOrderIndex = 0;
                }
                // Keep the list sorted by "orderBy", highest first
                boolean addedToList = false;
                // Inserts before the first entry whose order is lower or equal: with [5, 2], a new
                // 7 goes first, a new 2 lands between 5 and the old 2, and a new 1 is appended
                // below.
                for (int i = 0; i < presetList.size(); i++) {
                    JSONObject jsonObject = presetList.get(i);
                    int existingPresetOrderIndex;
                    try {
                        existingPresetOrderIndex = Integer.parseInt(jsonObject.getString("orderBy"));
                    } catch (JSONException ex) {
                        existingPresetOrderIndex = 0;
                    }
                    if (parsedPresetOrderIndex >= existingPresetOrderIndex) {
                        presetList.add(i, presetJson);
                        addedToList = true;
                        break;
                    }
                }
                if (!addedToList) {
                    presetList.add(presetJson);
                }
            }
            data = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < presetList.size(); i++) {
                JSONObject packInfo = presetList.get(i);
                HashMap<String, String> map = new HashMap<String, String>();
                String title = packInfo.getString("name");

                presets.add(packInfo); // Store for later use

                map.put("name", title);
                data.add(map);
                // One flag per row, telling whether the pack was opened before, so the adapter can
                // mark unopened packs.
                newFlags.add(AppUtils.isPresetOpened(getActivity(), packInfo.getString("id")));
                short price;
                try {
                    // A missing price becomes 0, and the value is narrowed to a short.
                    price = (short) packInfo.getInt("price");
                }
                catch(JSONException e) {
                    price = 0;
                }
                prices.add(price);
                short presetId;
                try {
                    // The string id is parsed as a short; a missing id becomes -1.
                    presetId = Short.parseShort(packInfo.getString("id"));
                }
                catch(JSONException e) {
                    presetId = -1;
                }
                presetIds.add(presetId);
                coverUrl.add(packInfo.optString("icon"));
            }
        }
        catch(JSONException | NullPointerException e) {
            // Null or malformed presets info falls back to the local preset list, so what the
            // loop filled before the failure is dropped.
            presets.clear();
            newFlags.clear();
            prices.clear();
            presetIds.clear();
            coverUrl.clear();
            data = loadLocalPresets();
            // In the fallback only ids are filled in; flags, prices and covers stay empty.
            for (String id : AppHelper.getPackIds()) {
                presetIds.add(Short.parseShort(id));
            }
        }
        // The row past the packs opens the empty preset "-1" (see handleItemClick).
        HashMap<String, String> emptyPreset = new HashMap<String, String>();
        emptyPreset.put("name", DrumPadMachineApplication.getAppContext().getString(R.string.empty_preset));
        data.add(emptyPreset);
        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.name};
        // The activity is null when the fragment was detached while this ran; the caller then
        // stops without showing rows.
        if (getActivity() == null) {
            return null;
        }
        // The host lets the adapter call back into this fragment.
        adapter = new MainListAdapter(getActivity(), data, R.layout.list_item_presets, from, to, M_TYPE_SOUND_PACKS);
        adapter.setNewFlags(newFlags);
        adapter.setPrices(prices);
        adapter.setPresetIds(presetIds);
        adapter.setCoverUrls(coverUrl);
        adapter.setHost(this);
        return adapter;
    }

    /**
     * On API 23 and higher without read permission, it asks for access using request code 176 and
     * returns a message row; otherwise it lists the records folder, storing each file name under
     * both "name" and "fullName".
     */
    private MainListAdapter createRecordsAdapter() {
        MainListAdapter adapter;
        // Without read permission on Android 6 and higher, ask the user for it.
        String state = null;
        if (android.os.Build.VERSION.SDK_INT >= 23 &&
            (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED)) {
            MainActivity activity = (MainActivity) getActivity();
            // The dialog is given request code 176, which onActivityResult answers on OK by
            // requesting the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AppUtils.showDialog(this, R.string.attention,
                        R.string.permission_request_read_records, -1, R.string.allow, R.string.deny, true, 176);
            }
            else {
                // We have to request storage read access.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 176);
            }
            adapter = createMessageAdapter(getResources().getString(R.string.permission_request_read_records));
        }
        else {
            state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // The media is readable
                recordsFolder = new File(AppUtils.getExternalPath(getResources().getString(R.string.records_folder)));
                if (!recordsFolder.exists()) {
                    adapter = createMessageAdapter(getResources().getString(R.string.no_records));
                } else {
                    // A null or empty listing both show the "no records" message.
                    String[] children = recordsFolder.list();
                    if (children == null || children.length == 0) {
                        adapter = createMessageAdapter(getResources().getString(R.string.no_records));
                    } else {
                        ArrayList<HashMap<String, String>> fileList = new ArrayList<HashMap<String, String>>();

                        for (int i = 0; i < children.length; i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("fullName", children[i]);
                            map.put("name", children[i]);
                            fileList.add(map);
                        }
                        String[] from = {"name"};
                        int[] to = {R.id.name};
                        adapter = new MainListAdapter(DrumPadMachineApplication.getAppContext(), fileList, R.layout.menu_item, from, to, M_TYPE_RECORDS);
                    }
                }
            }
            else {
                adapter = createMessageAdapter(getResources().getString(R.string.ext_storage_not_available));
            }
            // Set for every adapter of the storage branch; the permission message adapter above
            // gets no host.
            adapter.setHost(this);
        }
        return adapter;
    }

    /**
     * presetIndex is both the row position and the index in presets; the row view is found
     * relative to the first visible position, so row 7 with first visible 5 is child 2.
     */
    void showPresetDetails(int presetIndex) {
        JSONObject pack = presets.get(presetIndex);
        String presetId = pack.optString("id");
        // A pack with an empty "id" opens nothing.
        if (!presetId.isEmpty()) {
            ViewGroup vg = (ViewGroup) listView.getChildAt(presetIndex - listView.getFirstVisiblePosition());
            // The first opening marks the pack as opened and hides its new indicator right away.
            if (AppUtils.isPresetOpened(getActivity(), presetId) == false) {
                AppUtils.markPresetOpened(getActivity(), presetId);
                vg.findViewById(R.id.newIndicator).setVisibility(View.GONE);
            }
            // The pack's picture view is passed along with the pack when the preset screen opens.
            AppUtils.openPresetScreen(pack, getActivity(), vg.findViewById(R.id.pic));
        }
    }

    // Fallback preset list used when the presets info can't be read
    private ArrayList<HashMap<String, String>> loadLocalPresets() {
        // Appends to presets, so the caller clears it first; titles and ids are paired by index,
        // and on JSONException an empty row list is returned.
        ArrayList<HashMap<String, String>> data;
        try {
            data = new ArrayList<HashMap<String, String>>();
            String[] titles = AppHelper.getPackNames();
            String[] ids = AppHelper.getPackIds();
            for (int i = 0; i < titles.length; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", titles[i]);
                data.add(map);
                presets.add(AppHelper.createKit(ids[i]).toJson(false));
            }
        }
        catch (JSONException e) {
            data = new ArrayList<HashMap<String, String>>();
        }
        return data;
    }

    /**
     * Dispatches a row click by menuType; each case reads its own data, such as menuItems,
     * presets, the adapter or recordsFolder.
     */
    public void handleItemClick(AbsListView parent, View view, int position, long id) {
        Intent intent;
        final Activity activity = getActivity();
        switch(menuType) {
            case M_TYPE_PICK_SAMPLE:
                // The picked path is the samples folder plus "/" plus the row's name, so a row
                // "kick.wav" is passed on as that folder's "kick.wav".
                final String sampleName = ((HashMap<String, String>)listView.getAdapter().getItem(position)).get("name");
                ((PickSampleActivity)activity).onSamplePicked(AppUtils.getExternalPath("Drumpad Machine Dev Samples") + "/" + sampleName);
                break;
            case M_TYPE_MAIN:
                // menuItems must hold one action for each row of the main menu adapter, in the
                // same order. Settings (3) has no menu type of its own.
                if (menuItems[position] == MenuAction.OPEN_PRESET) {
                    ((MainActivity) getActivity()).openInnerScreenForResult(M_TYPE_SOUND_PACKS, 7861); // 'Choose preset'
                    ((MainActivity)activity).maybeShowInterstitial();
                }
                else if (menuItems[position] == MenuAction.OPEN_RECORDS) {
                    ((MainActivity) getActivity()).switchSideMenu(M_TYPE_RECORDS, true); // 'Choose record'
                    ((MainActivity)activity).maybeShowInterstitial();
                }
                else if (menuItems[position] == MenuAction.GET_COINS) {
                    ((MainActivity) getActivity()).openInnerScreenForResult(M_TYPE_GET_COINS, -1);
                }
                else if (menuItems[position] == MenuAction.PITCH) {
                    // Sets the activity's menu state to 1 and then reshows the main menu.
                    MainActivity mainActivity = (MainActivity)getActivity();
                    mainActivity.setMenuState((byte) 1);
                    mainActivity.showMainMenu();
                }
                else if (menuItems[position] == MenuAction.VIDEO) {
                    ((MainActivity) getActivity()).openInnerScreenForResult(M_TYPE_VIDEO, -1);
                    ((MainActivity)activity).maybeShowInterstitial();
                }
                else if (menuItems[position] == MenuAction.MORE_APPS) {
                    ((MainActivity) getActivity()).switchSideMenu(M_TYPE_MORE_APPS, true);
                }
                else if (menuItems[position] == MenuAction.FACEBOOK) {
                    ((MainActivity)getActivity()).showMainMenu();
                    // Logs the choice and opens the social page in any app that handles the link;
                    // when none does, a dialog asks the user to install one.
                    AppUtils.logEvent("user_go_to_facebook", "user_action");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.facebook.com/example.page"));
                    try { // If a browser is available...
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException e) {
                        AppUtils.showDialog(getActivity(), R.string.info,
                                R.string.please_install_web_browser_or_facebook_app, -1, R.string.ok, -1, false, -1);
                    }
                }
                else if (menuItems[position] == MenuAction.VK) {
                    ((MainActivity) getActivity()).showMainMenu();
                    // Same flow as the row above for the other social page.
                    AppUtils.logEvent("user_go_to_vkontakte", "user_action");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://vk.com/example.page"));
                    try { // If a browser is available...
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppUtils.showDialog(getActivity(), R.string.info,
                                R.string.please_install_web_browser_or_vk_app, -1, R.string.ok, -1, false, -1);
                    }
                }
                else if (menuItems[position] == MenuAction.SETTINGS) {
                    ((MainActivity) getActivity()).openInnerScreenForResult((byte) 3, -1);
                    // An interstitial is shown here only when ads are enabled.
                    if (MainActivity.isAdsEnabled()) {
                        AppHelper.showInterstitialAd(activity);
                    }
                }
                else if (menuItems[position] == MenuAction.CONTACT_US) {
                    ((MainActivity) getActivity()).showMainMenu();
                    AppUtils.sendFeedback(getActivity());
                }
                else if (menuItems[position] == MenuAction.DOWNLOAD_DPM) {
                    // Launches the installed app by package name if present, otherwise opens its
                    // download page.
                    if (AppUtils.isAppInstalled(activity, "com.melvatia.drumpadmachine")) {
                        startActivity(activity.getPackageManager().getLaunchIntentForPackage("com.melvatia.drumpadmachine"));
                    }
                    else {
                        DownloadHelper.openDownloadPage(getActivity());
                    }
                }
                break;
            case M_TYPE_SOUND_PACKS:
                // With 4 packs, positions 0 to 3 open pack details and position 4 is the empty
                // preset row.
                if (position < presets.size()) {
                    showPresetDetails(position);
                }
                else { // Return an empty preset
                    // The empty preset goes back as id "-1" with RESULT_OK, and the app marks no
                    // preset as loaded before finishing.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("presetId", "-1");
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    DrumPadMachineApplication.setPresetLoaded(false);
                    getActivity().finish();
                }
                break;
            case M_TYPE_VIDEO:
                // The URL is built by the adapter from the video id stored for that row.
                String videoUrl = ((MainListAdapter) adapter).getVideoUrl(position);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(videoUrl));
                startActivity(intent);
                // The custom slide animation replaces the default transition.
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                break;
            case M_TYPE_GET_COINS:
                // The clicked position picks which coin pack is bought.
                AppHelper.buyCoinPack(this, position);
                break;
            case M_TYPE_MORE_APPS:
                ((MainListAdapter)adapter).runAction(position);
                break;
            case M_TYPE_RECORDS:
                // Active pads are paused before the record starts playing.
                SoundEngine.pauseActivePads();
                // The record path is the records folder plus "/" plus the row's "fullName".
                intent = new Intent(getActivity(), PlayRecordActivity.class);
                intent.putExtra("record_path", recordsFolder.getPath() + "/" +
                        ((HashMap<String, String>)adapter.getItem(position)).get("fullName"));
                startActivity(intent);
                break;
            case M_TYPE_WAIT:
                break;
        }
    }

    /**
     * Code 176 requests read permission after the user accepts the explanation dialog; code 2564
     * rebuilds the records list on OK through postAdapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 176:
                if (resultCode == Activity.RESULT_OK) {
                    ActivityCompat.requestPermissions((MainActivity) getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 176);
                }
                break;
            case 2564:
                if (resultCode == Activity.RESULT_OK) {
                    // Must update records data.
                    postAdapter(createRecordsAdapter());
                }
                break;
        }
    }


    /**
     * Must be called before onCreateView, which chooses the layout, adapter and click handling
     * from this value.
     */
    public void setMenuType(byte menuType) {
        this.menuType = menuType;
    }

    public byte getMenuType() {
        return menuType;
    }

    /**
     * The argument is not used; this always rebuilds the records list and posts it to the view.
     */
    public void update(byte menuType) {
        postAdapter(createRecordsAdapter());
    }

    /**
     * Null until a records or sample list has found readable storage.
     */
    public File getRecordsFolder() {
        return recordsFolder;
    }
}
