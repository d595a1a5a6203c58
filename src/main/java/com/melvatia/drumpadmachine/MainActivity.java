/*
 * Runs the main drum pad screen: it builds two flippable scenes of pads and hands their combined
 * list to SoundEngine, keeps a top bar of control buttons that switches between a main state and a
 * pitch state, and hosts a left drawer whose side menu fragment is rebuilt on each close. Around
 * that it drives ads, a coin wallet shown in a top indicator, preset config and banner downloads,
 * push payloads and offer redemptions, persisting what it learns in the private "prefs"
 * SharedPreferences. Wallet state, the ads flag and the pending preset id live in static fields,
 * so they are shared by every instance and outlive recreation. Other screens are opened through
 * launchInnerScreen and report back through onActivityResult, keyed by request code.
 */
package com.melvatia.drumpadmachine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.DrumpadLayout;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.trapdrumpadmachine.R;
import com.batch.android.Batch;
import com.batch.android.BatchUnlockListener;
import com.batch.android.Feature;
import com.batch.android.Offer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseDrumPadActivity {

	// view flipper, because we have two scenes
	ViewFlipper sceneFlipper;
	// pad parent
	private DrumpadLayout sceneA;
	/**
	 * Only inflated when sceneCount is above 1, and every use of it is guarded by that same test.
	 */
	private DrumpadLayout sceneB;

	/**
	 * Flipped by toggleSequenceMode and read through isSequenceMode; it starts off on each new
	 * activity instance.
	 */
	private boolean sequenceMode = false;

	// side menu fragment
	private MenuFragment sideMenu;

	// wallet state
	private static int pendingPresetId = -1;
	/**
	 * Last coin balance taken from applyWalletState; being static, onStart can show the cached
	 * value at once before the sync answers, and getCoinsCount exposes it to other classes.
	 */
	private static int coinsCount;
	/**
	 * Static mirror of whether ads are shown: onCreate seeds it from prefs, setAdsEnabled changes
	 * it, and onStart turns it off when the stored "ads_disabled" flag was set while this was
	 * still true.
	 */
	private static boolean adsEnabled = true;
	/**
	 * Checked in onStart together with the wallet build flag; when false the coin indicator gets
	 * no login or sync work.
	 */
	static boolean walletEnabled = true;
	
	/**
	 * Both bitmaps are decoded once in onCreate and handed out through getSequenceIcon and
	 * getPausedSequenceIcon.
	 */
	private Bitmap sequenceIcon; 
	private Bitmap pausedSequenceIcon;
	
	
	// how much scenes we have. By default it's two.
	byte sceneCount = 2;
	
	/**
	 * Top bar state: 0 is the main control buttons and 1 is pitch mode; besides the reset in
	 * onCreate only setMenuState writes it, and onBackPressed and finish read it to step out of
	 * pitch mode before leaving.
	 */
	private byte currentMenu = 0;
	
	/**
	 * Edit toggles flipped by their button handlers and read through the matching is... getters;
	 * each starts false.
	 */
	private boolean sampleMode = false;
	private boolean touchMode = false;
	private boolean loopMode = false;
	private boolean pickColorMode = false;
	private boolean chokeMode = false;

	/**
	 * White paint sized from the new presets indicator dimension, while indicatorTextSize keeps
	 * half of that dimension, so a 24px dimension gives 12.
	 */
	private TextPaint indicatorPaint;
	private float indicatorTextSize;
	private SetStateFixingReceiver stateFixingReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is built before setMenuState because setMenuState inflates into
		// controlButtonsParent, which exists only after setupLayout has called setContentView.
		setupLayout(getResources().getConfiguration());
		currentMenu = 0;
		setMenuState(currentMenu);
	
		// All persisted state of this screen lives in the private "prefs" file, which the static
		// helpers below open as well.
		final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		adsEnabled = !DrumPadMachineApplication.isAdsDisabled(prefs);
		// Ads are initialised and the banner loaded only when the stored disabled flag is clear.
		if (isAdsEnabled()) {
			AppHelper.initAds(this);
			AppHelper.loadBannerAd(this);
		}
		// Fetches the presets config on every creation, without the 30 minute limit onStart
		// applies and without stamping the check time; the callback refreshes presets whatever
		// status code arrives.
		FileDownloadTask task = new FileDownloadTask(getApplicationContext(), AppHelper.getPresetsConfigUrl(), getFilesDir() + "/presets_config", true, new FileDownloadTask.DownloadCallback() {
			@Override
			public void onDownloaded(int statusCode) {
				AppUtils.updatePresets(MainActivity.this);
			}
		});
		task.execute();
		
		// Launch counter is read, bumped and written back, so the very first launch stores 1.
		int launchNum = prefs.getInt("launch_num", 0);
		launchNum++;
		Editor editor = prefs.edit();
		editor.putInt("launch_num", launchNum);
		editor.apply();
		//registering broadcast receiver for preset updates
		LocalBroadcastManager.getInstance(this).registerReceiver(
			newPresetsReceiver,
			new IntentFilter("new-presets-updated"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
			loadPresetReceiver,
			new IntentFilter("load-preset"));
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		sequenceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pad_sequence);
		pausedSequenceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pad_paused_sequence);
		// launch rate dialog every fifth time
		if (launchNum != 0 && (launchNum) % 5 == 0 && !prefs.getBoolean("do_not_rate", false)) {
			startActivity(new Intent(this, AskForRatingActivity.class));
		}
		// With the counter bumped first, launches 5, 10, 15 and so on start the rating screen
		// unless "do_not_rate" is set, and launch 1 shows only the first launch popup because 1 %
		// 5 is not 0.
		if (launchNum == 1) {
			startActivity(new Intent(this, PopupFirstLaunch.class));
		}

		// paint for text indicator about new presets arrived
		indicatorPaint = new TextPaint();
		indicatorPaint.setColor(Color.WHITE);
        indicatorPaint.setTextSize(getResources().getDimension(R.dimen.new_presets_indicator_text_size));
        indicatorTextSize = getResources().getDimension(R.dimen.new_presets_indicator_text_size) * 0.5f;
        
        // In the wallet build the store banner flag is refreshed too; the presets banner flag is
        // refreshed in every build.
        if (DrumPadMachineApplication.isWalletVersion) {
        	switch (0) {
			case 1:
		        stateFixingReceiver = new SetStateFixingReceiver(this);
		        LocalBroadcastManager.getInstance(this).registerReceiver(stateFixingReceiver, new IntentFilter("set_state_fixing"));
				break;
			default:
				break;
			}
	        updateBannerFlag(AppHelper.getStoreBannersConfigUrl(), "banners_store.json", "has_store_banner");
        }
		updateBannerFlag(AppHelper.getBannersConfigUrl(), "banners_presets.json", "has_presets_banner");
	}
	
	private void setupLayout(Configuration config) {

		// Called again from onConfigurationChanged, so every view, both scenes, their pads and the
		// side menu fragment are rebuilt from scratch, and the new pad list replaces the one
		// SoundEngine held.
		setContentView(R.layout.activity_main);

		// get scenes view flipper. If there are more than two scenes this must change
        sceneFlipper = (ViewFlipper) findViewById(R.id.scenes_container);
       
		// inflate drumpad scene view
		getLayoutInflater().inflate(R.layout.drumpad_scene, sceneFlipper);
		sceneA = (DrumpadLayout) sceneFlipper.getChildAt(0);

		if (sceneCount > 1) {
			getLayoutInflater().inflate(R.layout.drumpad_scene, sceneFlipper);
			sceneB = (DrumpadLayout) sceneFlipper.getChildAt(1);
		}
		
		// Scene A pads come first and scene B pads are appended, so a pad number is its index in
		// this combined list, which is how onActivityResult finds pads through
		// SoundEngine.getPads(); if each scene held 12 pads, the first pad of scene B would be
		// number 12.
		ArrayList<Pad> pads = collectPads(sceneA);
		sceneA.setPads(pads);
		
		if (sceneCount > 1) {
			ArrayList<Pad> padsScB = collectPads(sceneB);
			
			sceneB.setPads(padsScB);

			pads.addAll(padsScB);
		}
		SoundEngine.setPads(pads);

		// show side menu
		sideMenu = new MenuFragment();
		sideMenu.setMenuType(MenuFragment.M_TYPE_MAIN);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.sideMenuList, sideMenu);
		// commitAllowingStateLoss lets the transaction run even when state has already been saved,
		// which setupLayout can meet during a configuration change.
		fragmentTransaction.commitAllowingStateLoss();

		// disable any swipes on drawer layout except those which are made from menu button
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer stays locked closed so edge swipes can't open it; openMenu opens it
		// programmatically, onDrawerOpened unlocks it so it can be swiped shut, and onDrawerClosed
		// locks it again and resets the side menu to the main type.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawer.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View arg0, float arg1) {}

			@Override
			public void onDrawerOpened(View arg0) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

			@Override
			public void onDrawerClosed(View arg0) {
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				recreateSideMenu();
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// As soon as the user starts dragging the drawer, all pads in both scenes are
				// released.
				if (newState == DrawerLayout.STATE_DRAGGING) {
					sceneA.releaseAll();
					if (sceneCount > 1) {
						sceneB.releaseAll();
					}
				}
			}
		});
		// Wallet builds hide the plain back button; other builds hide the coin indicator and the
		// wallet back button.
		if (DrumPadMachineApplication.isWalletVersion) {
        	findViewById(R.id.button_back_no_wallet).setVisibility(View.GONE);
		} else {
			findViewById(R.id.coins_indicator).setVisibility(View.GONE);
			findViewById(R.id.button_back_wallet).setVisibility(View.GONE);			
		}
	}
	
	private void updateBannerFlag(String url, final String fileName, final String preferenceKey) {
		// Downloads a banner config to fileName in the files dir and turns it into a boolean
		// preference: a non-empty JSON array sets preferenceKey to true and an empty one removes
		// the key. Only a 200 status is parsed; other statuses, unreadable files and malformed
		// JSON leave the preference as it was. Parsing runs on a new thread, off the thread that
		// delivers the callback, and nothing is downloaded while offline.
		FileDownloadTask.DownloadCallback callback = new FileDownloadTask.DownloadCallback() {
    		
    		@Override
    		public void onDownloaded(final int statusCode) {
    			new Thread(new Runnable() {
					
					@Override
					public void run() {
	    				try {
	    					if (statusCode == 200) {
								JSONArray config = new JSONArray(AppUtils.readFile(new File(getFilesDir(), fileName)));
	    						
								Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
								if (config.length() > 0) {
									editor.putBoolean(preferenceKey, true);
								} else {
									editor.remove(preferenceKey);
								}
			    				editor.apply();
	    					}
	    				} catch (JSONException | IOException e) {
	    					
	    				}
					}
				}).start();
    		}
    	};
    	if (AppUtils.isOnline(this)) {
	    	FileDownloadTask task = new FileDownloadTask(getApplicationContext(), url, getFilesDir() + "/" + fileName, true, callback);
	    	task.execute();
    	}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setup layout according to configuration (portrait or landscape) 
		setupLayout(newConfig);
		// After the rebuild the buttons are inflated again for the state held before the change,
		// and SoundEngine.restorePadState then runs against the freshly registered pads.
		setMenuState(currentMenu);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
		}
		SoundEngine.restorePadState();
	}

	@Override
	protected void onStart() {
		final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		super.onStart();
		// Installs an offer listener on every start; each redeemed feature is handled by its
		// reference string and unknown references are skipped, then purchases are synced if a
		// player is signed in and the offer's "reward_message" is shown in a dialog.
		Batch.Unlock.setUnlockListener(new BatchUnlockListener() {
		    @Override
		    public void onRedeemAutomaticOffer(Offer offer) {
		        // The automatic offer has been redeemed
		        for (Feature offerFeature : offer.getFeatures()) {
		            String reference = offerFeature.getReference();
		            switch (reference) {
					case "UNLOCK_HIDDEN_PRESETS":
		            	// The feature value is a ';'-separated list of preset ids, each unlocked
		            	// on its own, so "a;b" unlocks a and then b.
		            	for (String id : offerFeature.getValue().split(";")) {
		            		AppUtils.unlockPreset(MainActivity.this, id);
		            	}
		            	break;
					case "ADS_REMOVAL":
		            	// Ads are removed now, and "ads_disabled_unsynced" records the removal for
		            	// the wallet sync.
		            	removeAds();
		                Editor editor = prefs.edit();
		                editor.putBoolean("ads_disabled_unsynced", true);
		                editor.apply();
		                break;
					case "PRESETS_UNLOCK":
		            	JSONArray mergedPresetsArray;
		            	// New ids are merged into the stored unsynced list: stored ["a"] plus the
		            	// value "b;c" gives ["a","b","c"]; a stored value that fails to parse is
		            	// replaced by a fresh array, dropping what it held.
		            	if (prefs.contains("unlocked_presets_unsynced")) {
		            		String presetIds = prefs.getString("unlocked_presets_unsynced", "[]");
		            		try {
		            			mergedPresetsArray = new JSONArray(presetIds);
		            		} catch (JSONException e) {
		            			mergedPresetsArray = new JSONArray();
		            		}
		            	} else {
		            		mergedPresetsArray = new JSONArray();
		            	}
		            	String[] unlockedPresets = offerFeature.getValue().split(";");
		            	for (String id : unlockedPresets) {
		            		mergedPresetsArray.put(id);
		            	}
		                editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
		                editor.putString("unlocked_presets_unsynced", mergedPresetsArray.toString());
		                editor.apply();
		            	break;
		            }
		        }
		        // The wallet sync hands the offers on to a signed-in player, or on the next start.
		        if (PurchaseManager.isLoggedIn()) {
		        	PurchaseManager.syncPurchases(false, MainActivity.this);
		        }
		        String message = (String) offer.getOfferAdditionalParameters().get("reward_message");
		        Resources res = getResources();
		        AppUtils.showDialog(MainActivity.this, res.getString(R.string.congrats), message, res.getString(R.string.ok));
		    }
		});
		// Catches a removal stored while this static flag was still true, for example by
		// applyWalletState called with an activity that isn't MainActivity.
		if (adsEnabled && prefs.getBoolean("ads_disabled", false)) {
			setAdsEnabled(false);
		}
		if (DrumPadMachineApplication.isWalletVersion) {
			if (walletEnabled) {
				// The cached coin count is shown at once; unsaved purchases and offers are synced,
				// then server updates refresh the wallet.
				if (PurchaseManager.isLoggedIn()) {
					showCoinsReady(this);
					final TextView textCoinsCount = (TextView) findViewById(R.id.coinsCount);
					textCoinsCount.setText(Integer.toString(coinsCount));
					PurchaseManager.syncPurchases(true, this);
					
					// The listener is tied to this activity through a weak reference; each
					// successful update replaces the coin count and wallet data and redraws the
					// indicator, while failures are ignored.
					PurchaseManager.listen(new PurchaseCallback() {

						@Override
						void onSuccess(String json) {
							applyWalletState(json, MainActivity.this);
							updateCoinsView();
						}

						@Override
						void onFailure() {}

					}, new WeakReference<Activity>(this));
				} else {
					//not logged in
					if (AppUtils.isOnline(this)) {
						showCoinsLoading(this);
						// Login passes false here where coinsIndicatorClick passes true; success
						// applies the returned wallet state and failure falls back to the log in
						// label.
						PurchaseManager.login(this, false, new PurchaseCallback() {
							@Override
							public void onSuccess(String json) {
								applyWalletState(json, MainActivity.this);
								updateCoinsView();
							}
							
							@Override
							public void onFailure() {
								showLoginCoins(MainActivity.this);
							}
						});
					} else {
						showLoginCoins(this);
					}
				}
			}
			// Once the ads listener reports success, the ad helper resumes and is given the chance
			// to start an interstitial.
			AppHelper.notifyAdsListener(this, new AppUtils.Listener() {
				
				@Override
				public void onFailure() {}
				
				@Override
				public void onSuccess() {
					AppHelper.onResume();
					AppHelper.onStartInterstitial(MainActivity.this);
				}
			});
		}
		// 1800000 ms is 30 minutes; a missing key reads as 0, so the first start always downloads,
		// and the check time is stamped in the callback whatever status the download returned.
		long lastConfigCheck = prefs.getLong("presets-config-last-check", 0);
		// download presets config at most once per 30 minutes
		if (System.currentTimeMillis() - lastConfigCheck > 1800000L) {
			FileDownloadTask task = new FileDownloadTask(getApplicationContext(), AppHelper.getPresetsConfigUrl(), getFilesDir() + "/presets_config", true, new FileDownloadTask.DownloadCallback() {
				@Override
				public void onDownloaded(int statusCode) {
					Editor editor = prefs.edit();
					editor.putLong("presets-config-last-check", System.currentTimeMillis());
					editor.apply();
					AppUtils.updatePresets(MainActivity.this);
				}
			});
			task.execute();
		}
		
        // A push payload carried by the launch intent is handled once: after a successful parse
        // the "batchPushPayload" extra is removed and the intent replaced, so a later onStart with
        // the same intent doesn't run it again, while malformed JSON leaves the extra in place.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Bundle b = extras.getBundle("batchPushPayload");
            if (b != null && b.containsKey("pushData")) {
                String data = b.getString("pushData");
                if (data != null && !data.equals("")) {
                    try {
                        handlePushPayload(new JSONObject(data));
                        extras.remove("batchPushPayload");
                        intent.replaceExtras(extras);
                        setIntent(intent);
                    } catch(JSONException e) {
                    }
                }
            }
        }
        // The marker is refreshed on every start as well as on each "new-presets-updated"
        // broadcast.
        updateNewPresetsMarker();
		try {
			Runtime.getRuntime().exec("logcat -c");
		} catch (IOException e) { }
	}
	
	
	private void handlePushPayload(final JSONObject payload) {
		// A payload without an "action" key counts as "openApp".
		String action = payload.optString("action", "openApp");
		// Actions other than promoteApp and showInfoDialog, without downloadPresetsConfig, run at
		// once. The rest need the info dialog file stored under the name taken from infoDialogURL;
		// when it is missing it is downloaded once and the action runs after that download,
		// whatever its result (a failed one only logs that the dialog can't be read).
		if (!(action.equals("promoteApp") || action.equals("showInfoDialog")) && !payload.optBoolean("downloadPresetsConfig", false)) {
			AppUtils.buildPushAction(payload, this).perform();
		} else {
			String infoDialogUrl, localFileName;
			File file;
			// The local copy is looked up by the file name AppUtils derives from the URL, and the
			// download writes to that same path.
			infoDialogUrl = payload.optString("infoDialogURL", "");
			localFileName = AppUtils.fileNameFromUrl(infoDialogUrl);
			file = new File(getFilesDir() + "/" + localFileName);
			if (!file.exists()) {
				FileDownloadTask downloadTask = new FileDownloadTask(this, infoDialogUrl, getFilesDir() + "/" + localFileName, false, new FileDownloadTask.DownloadCallback() {
					
					@Override
					public void onDownloaded(int statusCode) {
						AppUtils.buildPushAction(payload, MainActivity.this).perform();
					}
				});
				downloadTask.execute();
			} else {
				AppUtils.buildPushAction(payload, this).perform();
			}
		}
	}
	
	public static boolean isAdsEnabled() {
		return adsEnabled;
	}
	
	void maybeShowInterstitial() {
		if (isAdsEnabled()) {
			SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// Every second call shows an interstitial: the counter defaults to 1, a call that
			// reads 1 stores 2, and the next reads 2, shows the ad and stores 1 again. Nothing is
			// counted while ads are disabled.
			int requestCount = prefs.getInt("interstitial_request_count", 1);
			if (requestCount >= 2) {
				AppHelper.showInterstitialAd(this);
				requestCount = 1;
			} else {
				++requestCount;
			}
			Editor editor = prefs.edit();
			editor.putInt("interstitial_request_count", requestCount);
			editor.apply();
		}
	}
	
	public TextPaint getIndicatorPaint(){
		return indicatorPaint;
	}
	
	public float getIndicatorTextSize(){
		return indicatorTextSize;
	}

	
	/**
	 * View click handler that routes through onBackPressed, so the drawer and pitch state handling
	 * apply to it as well.
	 */
	public void backPressed(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// With the drawer open, sound packs, records, the store and more apps step back to the main
		// side menu and any other menu closes the drawer; with it closed, back leaves pitch mode or
		// finishes.
		if (drawer.isDrawerOpen(Gravity.LEFT)) {
			// drawer is opened, then just go back in drawer
			if (sideMenu == null) {
				showMainMenu();
			} else {
				switch (sideMenu.getMenuType()) {
				case MenuFragment.M_TYPE_SOUND_PACKS:
				case MenuFragment.M_TYPE_RECORDS:
				case MenuFragment.M_TYPE_GET_COINS:
				case MenuFragment.M_TYPE_MORE_APPS:
					// return from a sub menu to the main side menu
					switchSideMenu(MenuFragment.M_TYPE_MAIN, true);
					break;
				default:
					showMainMenu();
					break;
				}
			}
		} else {
			if (currentMenu == 0) {
				finish();
			} else {
				setMenuState((byte) 0);
			}
		}
	}

	public void openMenu(View view) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View menuContainer = findViewById(R.id.menuContainer);
			// In landscape the drawer container is widened to half the screen width, so a 1920
			// pixel wide screen gives 960; portrait keeps the width set in the layout.
			int width = getResources().getDisplayMetrics().widthPixels / 2;
			DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) menuContainer.getLayoutParams();
			layoutParams.width = width;
			menuContainer.setLayoutParams(layoutParams);
		}
		//show drawer menu
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.LEFT);
		// Opening always reports the main menu screen, since each close resets the drawer to the
		// main type.
		AppUtils.trackScreen(DrumPadMachineApplication.getAppContext(), getScreenName(MenuFragment.M_TYPE_MAIN));
	}
	
	static String getScreenName(byte type) {
		String screenName;
		// Maps a menu or screen type code to its analytics screen name; codes without a case, such
		// as 4, 8 or 9, fall to "<unknown screen>".
		switch (type) {
		case 0:
			screenName = "Menu Main";
			break;
		case 1:
			screenName = "Menu Presets";
			break;
		case 2:
			screenName = "Menu Records";
			break;
		case 3:
			screenName = "Settings";
			break;
		case 5:
			screenName = "Store";
			break;
		case 6:
			screenName = "More Apps";
			break;
		case 7:
			screenName = "Video Feed";
			break;
		case 10:
			screenName = "Info Dialog";
			break;
		default:
			screenName = "<unknown screen>";
			break;
		}
		return screenName;
	}

	void showMainMenu() {
		// close drawer menu
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Closing the drawer leaves the pad screen in view, so that is the screen tracked.
		drawer.closeDrawers();
		AppUtils.trackScreen(DrumPadMachineApplication.getAppContext(), "Main Activity");
	}

	void switchSideMenu(byte menuType, boolean backwards) {

		sideMenu = new MenuFragment();
		sideMenu.setMenuType(menuType);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Forward moves slide the new menu in from the right and the old one out to the left;
		// backwards reverses both, as onBackPressed uses when returning to the main menu.
		if (!backwards) {
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
		} else {
			fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
		}
		fragmentTransaction.replace(R.id.sideMenuList, sideMenu);
		fragmentTransaction.commitAllowingStateLoss();
		findViewById(R.id.sideMenuList).invalidate();
	}

	private void recreateSideMenu() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Removes whatever fragment sits in sideMenuList and adds a fresh main menu in one
		// transaction; setMenuType comes after add but before the commit, and the fragment is only
		// attached once the committed transaction runs.
		fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.sideMenuList));
		sideMenu = new MenuFragment();
		fragmentTransaction.add(R.id.sideMenuList, sideMenu);
		sideMenu.setMenuType(MenuFragment.M_TYPE_MAIN);

		fragmentTransaction.commitAllowingStateLoss();

	}
	
	static boolean disableAdsFlag(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Returns true only when this call turns the flag from unset or false to true; a second
		// call writes nothing and returns false.
		if (!prefs.getBoolean("ads_disabled", false)) {
			Editor editor = prefs.edit();
            editor.putBoolean("ads_disabled", true);
            editor.apply();
            return true;
        }
		return false;
	}
	
	void removeAds() {
		// When the flag was already set nothing happens here; onCreate and onStart derive
		// adsEnabled from the stored flag instead.
		if (disableAdsFlag(this)) {
			setAdsEnabled(false);
		}
	}
	
	void setAdsEnabled(boolean enabled) {
		// Turning ads on reloads the banner; turning them off empties the ad container and
		// detaches it from bottomPanel.
		if (enabled) {
			adsEnabled = true;
			AppHelper.loadBannerAd(this);
		} else {
			adsEnabled = false;
			removeAdsContainer();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An edited dev preset is saved each time the screen stops, before all pads in both scenes
		// are released.
		if (SoundEngine.isEditMode()) {
			SoundEngine.saveDevPreset(this);
		}
		sceneA.releaseAll();
		if (sceneCount > 1) {
			sceneB.releaseAll();
		}
	}

	@Override
	protected void onDestroy() {
		// Ad views are removed before super.onDestroy runs.
		removeAdsContainer();
		super.onDestroy();

		// Unregisters the two receivers onCreate registered with the same local broadcast manager.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newPresetsReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loadPresetReceiver);
		
		if (DrumPadMachineApplication.isWalletVersion) {
			AdController.destroy(getApplicationContext());
		}
	}
	
	private void removeAdsContainer() {
		ViewGroup adsContainer = (ViewGroup) findViewById(R.id.adsContainer);
		// Once the container has been detached the id no longer resolves, so a second call finds
		// nothing and does nothing.
		if (adsContainer != null) {
			adsContainer.removeAllViews();
			((ViewGroup) findViewById(R.id.bottomPanel)).removeView(adsContainer);
		}
	}

	void setMenuState(byte menuState) {
		currentMenu = menuState;
		// Every switch stops pad streams and empties controlButtonsParent before inflating the
		// buttons for the new state; values other than 0 and 1 leave the container empty.
		SoundEngine.stopPadStreams();
		ViewGroup buttonsContainer = (ViewGroup) findViewById(R.id.controlButtonsParent);
		buttonsContainer.removeAllViews();
		switch (menuState) {
		
		case 0:
			getLayoutInflater().inflate(R.layout.main_activity_control_buttons, (ViewGroup) findViewById(R.id.controlButtonsParent));
			// While a recording is in progress the freshly inflated record button gets its pressed
			// look, with the background chosen by orientation as toggleRecord does.
			if (SoundEngine.isRecording()) {
				ImageButton record = (ImageButton) findViewById(R.id.toggleButtonRecord);
				record.setImageResource(R.drawable.top_menu_icon_rec_pressed);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					record.setBackgroundResource(R.drawable.button_center_hor_pressed);
				} else {
					record.setBackgroundResource(R.drawable.button_center_ver_pressed);
				}
			}
			SoundEngine.hidePadPitches();
			AppUtils.trackScreen(DrumPadMachineApplication.getAppContext(), "Main Activity");
			break;
		case 1:
			getLayoutInflater().inflate(R.layout.menu_header_pitch, (ViewGroup) findViewById(R.id.controlButtonsParent));
			((TextView) findViewById(R.id.text_menu_header)).setText(R.string.pitch);
			SoundEngine.showPadPitches();
			SoundEngine.pauseActivePads();
			// Outside wallet builds pitch mode hides the scene switch button and gives the header
			// the right button background.
			if (!DrumPadMachineApplication.isWalletVersion) {
				buttonsContainer.findViewById(R.id.btn_change_scene).setVisibility(View.GONE);
				buttonsContainer.findViewById(R.id.text_menu_header).setBackgroundResource(R.drawable.button_right_bg);
			}
			AppUtils.trackScreen(DrumPadMachineApplication.getAppContext(), "Pitch Activity");
			break;
		default:
			break;
		}
		// The freshly inflated switch button is given the scene B icon when the flipper already
		// shows child 1.
		if (sceneCount > 1 && sceneFlipper != null) {
			if (sceneFlipper.getDisplayedChild() == 1) {
				((ImageButton) findViewById(R.id.btn_change_scene)).setImageResource(R.drawable.top_menu_icon_scene_b_states);
			}
		}
	}

	private void updateNewPresetsMarker() {
		// Shows the new preset count as text, so 3 shows "3"; zero or less hides the marker, and a
		// layout without the marker is skipped.
		int newPresets = AppUtils.getNewPresetsCount(getApplicationContext());
		TextView marker = (TextView) findViewById(R.id.newPresetsMarker);
		if (marker != null) {
			if (newPresets > 0) {
				marker.setVisibility(View.VISIBLE);
				marker.setText(Integer.toString(newPresets));
			} else {
				marker.setVisibility(View.GONE);
			}			
		}
	}

	@Override
	public void finish() {
		// A finish request while in pitch state (1) only returns to the main state; in any other
		// state the activity really finishes.
		if(currentMenu == 1) {
			setMenuState((byte) 0);
		}else {
			super.finish();
		}
	}
	
	public void switchScene(View view) {
		ImageButton change = (ImageButton) findViewById(R.id.btn_change_scene);
		// Toggles between the two flipper children, sliding toward the target scene, and sets the
		// switch button's icon to the scene now shown.
		if (sceneFlipper.getDisplayedChild() == 0) {
			sceneFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_right));
			sceneFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_left));
            sceneFlipper.setDisplayedChild(1);
            change.setImageResource(R.drawable.top_menu_icon_scene_b_states);
		} else {
			sceneFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_left));
			sceneFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_right));
            sceneFlipper.setDisplayedChild(0);
            change.setImageResource(R.drawable.top_menu_icon_scene_a_states);
		}
    }
	
	private  ArrayList<Pad> collectPads(ViewGroup scene) {
		// Expects the scene to hold row ViewGroups whose children are pad frames with the Pad as
		// each frame's first child; pads are returned row by row in child order.
		ArrayList<Pad> pads = new ArrayList<Pad>();
		
		for (int i = 0; i < scene.getChildCount(); i++) {
			ViewGroup child = (ViewGroup)scene.getChildAt(i);

			for (int j = 0; j < child.getChildCount(); j++) {
				ViewGroup padFrame = ((ViewGroup) child.getChildAt(j));

				Pad pad = (Pad) padFrame.getChildAt(0);
				pads.add(pad);
			}
		}
		return pads;
	}

	/**
	 * use this to open inner activity for result
	 * @param type activity type
	 * @param requestCode request code
	 */
	void openInnerScreenForResult(byte type, int requestCode) {
		// change menu state
		showMainMenu();
		// open new activity with data
		openInnerScreen(type, requestCode, this);
	}
	
	static void openInnerScreen(byte type, int requestCode, Activity activity) {
		// Launches with no extra data and no anchor, so the slide transition is used.
		launchInnerScreen(type, requestCode, activity, null, null);
	}
	
	/**
	 * Only when launched from MainActivity are active pads snapshotted and paused. The shared
	 * element transition needs API 21 or higher, type 10 and an anchor; a negative requestCode
	 * starts without expecting a result.
	 */
	static void launchInnerScreen(byte type, int requestCode, Activity activity, Bundle data, View anchor) {
        if (activity instanceof MainActivity) {
            SoundEngine.snapshotActivePads();
            SoundEngine.pauseActivePads();
        }
		DrumPadMachineApplication.setLeavingApp(false);
		Intent intent = new Intent(activity, InnerScreenActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("data", data);
        ActivityOptions options;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && type == 10 && anchor != null) {
            options = ActivityOptions.makeSceneTransitionAnimation(activity, anchor, "presetImage");
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode, options.toBundle());
            } else {
                activity.startActivity(intent, options.toBundle());
            }
        } else {
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            // The slide override is applied only in this branch, so it never replaces the shared
            // element transition above.
            activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
	}
	
	public void toggleRecord(View v) {
		// SoundEngine.toggleRecord reports an outcome code that the button look follows: 0
		// pressed, 1 and 3 back to normal, 2 asks for storage permission, and 4 warns that space
		// is short.
		int result = SoundEngine.toggleRecord(this);
		switch (result) {
		case 0: //record started
			ImageButton record = (ImageButton) v;
			record.setImageResource(R.drawable.top_menu_icon_rec_pressed);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				v.setBackgroundResource(R.drawable.button_center_hor_pressed);
			} else {
				v.setBackgroundResource(R.drawable.button_center_ver_pressed);
			}
			break;
		case 1: //record stopped
			resetRecordButton();
			break;
		case 2: //need permissions
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The storage request code is matched in onActivityResult and
				// onRequestPermissionsResult.
				AppUtils.showDialog(this, R.string.attention, R.string.permission_request_save_records, -1, R.string.allow, R.string.deny, true, storagePermissionRequest);
			} else {
				ActivityCompat.requestPermissions(this,
		                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequest);
			}
			break;
		case 3: //issue with SD card
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ext_storage_not_available), Toast.LENGTH_LONG).show();
			record = (ImageButton) v;
			record.setImageResource(R.drawable.top_menu_icon_rec_states);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				v.setBackgroundResource(R.drawable.button_center_hor_bg);
			} else {
				v.setBackgroundResource(R.drawable.button_center_ver_bg);
			}
			break;
		case 4:
			AppUtils.showDialog(this, R.string.warning, R.string.not_enough_space_to_record, -1, R.string.ok, -1, false, -1);
			break;
		default:
			break;
		}
	}
	
	public void resetRecordButton() {
		ImageButton record = (ImageButton) findViewById(R.id.toggleButtonRecord);
		if (record != null) {
			record.setImageResource(R.drawable.top_menu_icon_rec_states);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				record.setBackgroundResource(R.drawable.button_center_hor_bg);
			} else {
				record.setBackgroundResource(R.drawable.button_center_ver_bg);
			}
		}
		
	}
	
	public void toggleSequenceMode(View v){
		// The flag flips even when the sequencer button isn't in the current layout; only the
		// styling is skipped then. Portrait uses the centre horizontal backgrounds and landscape
		// the bottom ones.
		sequenceMode = !sequenceMode;
		ImageButton sequencerButton = (ImageButton) findViewById(R.id.toggleButtonSequencer);
		if (sequencerButton != null) {
			if (sequenceMode) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					sequencerButton.setBackgroundResource(R.drawable.button_center_hor_pressed);
				} else {
					sequencerButton.setBackgroundResource(R.drawable.button_bottom_pressed);
				}
				sequencerButton.setImageResource(R.drawable.top_menu_icon_sequencer_pressed);
			} else {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					sequencerButton.setBackgroundResource(R.drawable.button_center_hor_bg);
				} else {
					sequencerButton.setBackgroundResource(R.drawable.button_bottom_bg);
				}
				sequencerButton.setImageResource(R.drawable.top_menu_icon_sequencer_states);
			}
		}
	}

	public boolean isSequenceMode() {
		return sequenceMode;
	}

	public Bitmap getPausedSequenceIcon(){
		return pausedSequenceIcon;
	}
	
	public Bitmap getSequenceIcon() {
		return sequenceIcon;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 48652: // preloaded sample picked
			if (resultCode == RESULT_OK) {
				// Request 48652 comes from pickSample: the pad's old sound is unloaded before the
				// new sample loads, and the preset entry and pad label are updated to match; a
				// missing "padNum" reads as -1 and changes nothing.
				String path = data.getStringExtra("samplePath");
				int padNum = data.getIntExtra("padNum", -1);
				if (padNum != -1) {
					Pad pad = SoundEngine.getPads().get(padNum);
					SoundEngine.unloadSound(pad);
					SoundEngine.loadSample(pad, path);
					SoundEngine.getPreset().setPadSample(padNum, path);
					pad.setSampleName(new File(path).getName());
				}
			}
			break;
		case storagePermissionRequest: // storage write permission
			// toggleRecord opens the rationale dialog with this same code; confirming it asks
			// for the permission.
			if (resultCode == RESULT_OK) {
				ActivityCompat.requestPermissions(this,
	                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequest);
			}
			break;
		case 7861: // open preset
			if (resultCode == RESULT_OK) {
				// Opening any preset clears saved pad state and restarts sequences before the
				// load.
				SoundEngine.clearSavedPads();
				SoundEngine.restartSequences();
				String presetId = data.getStringExtra("presetId");
				// Preset id "-1" also adds the dev buttons at index 1 of main_content, unless they
				// are there already, before loading.
				if (presetId.equals("-1")) {
					if (findViewById(R.id.dev_preset_control) == null) {
						View devButtons = getLayoutInflater().inflate(R.layout.main_activity_dev_buttons, null);
						((ViewGroup)findViewById(R.id.main_content)).addView(devButtons, 1);
					}
					SoundEngine.loadPreset(this, presetId);
				} else {
					// Built-in presets open by id with their reported name; others are rebuilt
					// from the "presetDescr" JSON, and a malformed description opens nothing.
					if (AppUtils.isBuiltInPreset(presetId)) {
						SoundEngine.openAndReportPreset(this, presetId, data.getStringExtra("presetName"));
					} else {
						try {
							//presetDescr is a json represetation of preset
							SoundEngine.openPresetFromJson(this, new JSONObject(data.getStringExtra("presetDescr")), data.getBooleanExtra("openForSingleSession", false), true);
						} catch (JSONException e) {
						}
					}
				}
			}
			
		}
	}

	public void stopAllSequences(View v) {
		SoundEngine.stopAllSequences();
	}
	
	public void setSample(View v) {
		// Each edit toggle flips its flag and gives the tapped view its pressed or normal
		// background; toggles don't reset one another, so several can be on at once.
		sampleMode = !sampleMode;
		if (sampleMode) {
			v.setBackgroundResource(R.drawable.button_left_pressed);
		} else {
			v.setBackgroundResource(R.drawable.button_left_bg);
		}
	}
	
	public void toggleTouchMode(View v) {
		touchMode = !touchMode;
		if (touchMode) {
			v.setBackgroundResource(R.drawable.button_center_hor_pressed);	
		} else {
			v.setBackgroundResource(R.drawable.button_center_hor_bg);	
		}
	}
	
	public void loggleLoopMode(View v) {
		loopMode = !loopMode;
		if (loopMode) {
			v.setBackgroundResource(R.drawable.button_center_hor_pressed);	
		} else {
			v.setBackgroundResource(R.drawable.button_center_hor_bg);	
		}
	}
	
	public void toggleChokeMode(View v) {
		chokeMode = !chokeMode;
		if (chokeMode) {
			v.setBackgroundResource(R.drawable.button_right_pressed);	
		} else {
			v.setBackgroundResource(R.drawable.button_right_bg);
		}
	}
	
	public void exportPresetToJSON(View v) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/rfc822");
			String aEmailList[] = { "developer@example.com" };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Preset JSON");
			try { 
				// Writes the current preset's JSON into the app's external cache and shares it
				// through a chooser as a file stream; a write failure ends the method without any
				// message.
				File file = new File(getExternalCacheDir(), "dev_preset.json");
				FileOutputStream fileOutput = new FileOutputStream(file);
				fileOutput.write(SoundEngine.getPreset().toJson(true).toString().getBytes());
				fileOutput.close();	
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));	
				startActivity(Intent.createChooser(emailIntent, "Send preset"));
			} catch (IOException e) { return; }		
		} catch (JSONException e) { e.printStackTrace(); }	
	}
	
	
    @SuppressLint("NewApi")
	public void showChokeDialog(final Pad pad) {
        
        AlertDialog.Builder alertBox  = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View chokeView = inflater.inflate(R.layout.set_choke, null);

        // Choke groups run 0 to 12, with 0 meaning no choke; OK writes the value to the pad and to
        // the preset's pad entry and redraws the pad, while Cancel changes nothing.
        final NumberPicker picker = (NumberPicker) chokeView.findViewById(R.id.numberPicker);
        picker.setMinValue(0);
        picker.setMaxValue(12);
        picker.setValue(pad.getChoke());
        alertBox.setTitle("Set choke. 0 - no choke")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int choke = picker.getValue();
                        pad.setChoke(choke);
                        SoundEngine.getPreset().setPadChoke(pad.getPadNum(), choke);
                        pad.invalidate();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing - it will close dialog anyway
                    }
                }).setView(chokeView);
        AlertDialog dialog = alertBox.create();
        // The soft keyboard stays hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
    }

	public boolean isSampleMode() {
		return sampleMode;
	}

	public boolean isTouchMode() {
		return touchMode;
	}

	public boolean isLoopMode() {
		return loopMode;
	}
	
	public boolean isPickColorMode() {
		return pickColorMode;
	}
	
	public boolean isChokeMode() {
		return chokeMode;
	}

	public void pickSample(int padNum) {
		// The result comes back under 48652 carrying "samplePath" and this same "padNum".
		Intent intent = new Intent(this, PickSampleActivity.class);
		intent.putExtra("padNum", padNum);
		startActivityForResult(intent, 48652);
	}

	public void pickPadColor(View v) {
		pickColorMode = !pickColorMode;
		if (pickColorMode) {
			v.setBackgroundResource(R.drawable.button_center_hor_pressed);	
		} else {
			v.setBackgroundResource(R.drawable.button_center_hor_bg);	
		}
	}
	
	public static void setPendingPresetId(int presetId) {
		// Static, so the id is kept across activity instances; it reads -1 until first set.
		pendingPresetId = presetId;
	}
	
	static int getPendingPresetId() {
		return pendingPresetId;
	}
	
	static int getCoinsCount() {
		return coinsCount;
	}
	
	static void applyWalletState(String json, Activity activity) {
		try {
			// "current_coins" is read first, so a payload that lacks a later required key still
			// updates the count before the JSONException ends the method; a payload that isn't
			// JSON or lacks "current_coins" changes nothing.
			JSONObject serverState = new JSONObject(json);
			coinsCount = serverState.getInt("current_coins");
			JSONArray presetIdsArray;
			// "presetIds" may be an array or an object; an object becomes an array of its values
			// in the order names() lists them, so {"x":5} becomes [5].
			try {
			    presetIdsArray = serverState.getJSONArray("presetIds");
			} catch (JSONException e) {
			    JSONObject presetsMap = serverState.getJSONObject("presetIds");
			    presetIdsArray = presetsMap.toJSONArray(presetsMap.names());
			}
			// Ads count as removed only when "is_ads_removed" reads as "1"; a missing key reads as
			// "0".
			boolean isAdsRemoved = serverState.optString("is_ads_removed", "0").equals("1");
			// removeAds runs only for a MainActivity, but the stored flag below is written for any
			// activity and in both directions, so the server can also clear "ads_disabled".
			if (isAdsRemoved && activity instanceof MainActivity) {
				((MainActivity) activity).removeAds();
			}
    		AppHelper.handleFeedItems(activity, presetIdsArray);
    		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    		if (prefs.getBoolean("ads_disabled", false) != isAdsRemoved) {
    			Editor editor = prefs.edit();
    			editor.putBoolean("ads_disabled", isAdsRemoved);
    			editor.apply();
    		}
        } catch (JSONException e) {}
	}
	
	static void showLoginCoins(Activity activity) {
		// Replaces the coin icon with the log in label and clears any loading spin.
		ViewGroup coinsIndicator = (ViewGroup) activity.findViewById(R.id.coins_indicator);
		if (coinsIndicator != null) {
			ImageView image = (ImageView) coinsIndicator.findViewById(R.id.imageViewCoins);
			image.setVisibility(View.GONE);
			image.setAnimation(null);
			TextView textCoinsCount = (TextView) coinsIndicator.findViewById(R.id.coinsCount);
			textCoinsCount.setVisibility(View.VISIBLE);
			textCoinsCount.setText(R.string.log_in);
		}
	}
	
	static void showCoinsLoading(Activity activity) {
		ViewGroup coinsIndicator = (ViewGroup) activity.findViewById(R.id.coins_indicator);
		// Shows the rotating loading icon in place of the count; showCoinsReady and showLoginCoins
		// end the spin by clearing the animation.
		ImageView coins = (ImageView) coinsIndicator.findViewById(R.id.imageViewCoins);
		coins.setVisibility(View.VISIBLE);
		coins.setImageResource(R.drawable.wallet_loading_icon);
		Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotation_clockwise);
		coins.startAnimation(rotation);
		TextView textCoins = (TextView) coinsIndicator.findViewById(R.id.coinsCount);
		textCoins.setVisibility(View.GONE);
	}
	
	static void showCoinsReady(Activity activity) {
		// Shows the coin icon with an empty count; callers fill in the number, as onStart does
		// from coinsCount.
		ViewGroup coinsIndicator = (ViewGroup) activity.findViewById(R.id.coins_indicator);
		if (coinsIndicator != null) {
			ImageView image = (ImageView) coinsIndicator.findViewById(R.id.imageViewCoins);
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.coin_wallet);
			image.setAnimation(null);
			TextView textCoinsCount = (TextView) coinsIndicator.findViewById(R.id.coinsCount);
			textCoinsCount.setVisibility(View.VISIBLE);
			textCoinsCount.setText(null);		
		}
	}
	
	public void coinsIndicatorClick(View v) {
		if (PurchaseManager.isLoggedIn()) {
			// Request code 7861 sends a preset opened in the store into the open preset branch of
			// onActivityResult.
			openInnerScreenForResult(MenuFragment.M_TYPE_GET_COINS, 7861);
		} else {
			// When signed out, a tap shows a connection dialog while offline, and otherwise starts
			// login with the spinner shown until the callback replaces it.
			if (!AppUtils.isOnline(this)) {
				AppUtils.showDialog(this, R.string.no_connection, R.string.check_connection, -1, R.string.ok, -1, false, -1);
			} else {
				showCoinsLoading(this);
				PurchaseManager.login(this, true, new PurchaseCallback() {
					@Override
					public void onSuccess(String json) {
						applyWalletState(json, MainActivity.this);
						updateCoinsView();
					}
					
					@Override
					public void onFailure() {
						showLoginCoins(MainActivity.this);
					}
				});
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        case storagePermissionRequest: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		// A granted storage permission retries the record toggle that asked for it.
	        		toggleRecord(findViewById(R.id.toggleButtonRecord));
	            }
	            break;
	        }
	        case 176: {
	        	// records menu: refresh once permission was granted
	        	if (sideMenu.getMenuType() == MenuFragment.M_TYPE_RECORDS && grantResults.length > 0
		                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		sideMenu.update(sideMenu.getMenuType());
		        }
	        } break;
	        default:
	        	break;
	    }
	}

	/**
	 * Handles "load-preset" broadcasts; a missing "presetId" does nothing. With "logOpen" the
	 * preset's name is looked up for the report, and a lookup that throws JSONException falls back
	 * to a plain load.
	 */
	private BroadcastReceiver loadPresetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String id = intent.getStringExtra("presetId");
			boolean log = intent.getBooleanExtra("logOpen", false);
			if (id != null) {
				if (log) {
					try {
						SoundEngine.openAndReportPreset(MainActivity.this, id, AppUtils.getPresetJson(MainActivity.this, id).getString("name"));
					} catch (JSONException e) {
						SoundEngine.loadPreset(MainActivity.this, id);
					}
				} else {
					SoundEngine.loadPreset(MainActivity.this, id);
				}
			}
		}
	};
	private BroadcastReceiver newPresetsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Runs for each "new-presets-updated" broadcast, so the marker follows preset updates
			// while the activity is alive.
			updateNewPresetsMarker();
		}
	};
	
	
	static class SetStateFixingReceiver extends BroadcastReceiver {
		
		/**
		 * Held weakly so a registered receiver doesn't keep the activity from being collected;
		 * each broadcast syncs purchases with the "isFixing" extra, false when absent, and is
		 * dropped once the activity is gone.
		 */
		WeakReference<Activity> activityRef;
		
		public SetStateFixingReceiver(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (activityRef.get() != null) {
				PurchaseManager.syncPurchases(intent.getBooleanExtra("isFixing", false), activityRef.get());
			}
		}
	}
	
	/**
	 * Request code of the storage permission request.
	 */
	private final int storagePermissionRequest = 143;
}
