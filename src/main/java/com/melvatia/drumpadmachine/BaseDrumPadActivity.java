/*
 * Base activity for the drum pad screens. It ties the shared SoundEngine to the app's foreground
 * state through the application's leaving-app flag: onStart loads or restores the engine, and
 * onStop releases it only when the flag is still set. Screens clear that flag before in-app
 * navigation, as openSequencer and onBackPressed do. It also routes activity results for the
 * purchase flow, the account-permission step and ads. When coins are enabled, it listens for a
 * local "got_user_data" broadcast to refresh the coin count and the sound-pack menu. Lifecycle
 * events are forwarded to the Batch SDK.
 */
package com.melvatia.drumpadmachine;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.drumpadmachine.ui.Pad;
import com.melvatia.trapdrumpadmachine.R;
import com.batch.android.Batch;

import org.json.JSONException;

public class BaseDrumPadActivity extends FragmentActivity {
    /// ******* COINS WALLET INTERACTIONS ********** ///
    private BroadcastReceiver coinsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.showCoinsReady(BaseDrumPadActivity.this);
            // The "data" extra is the wallet JSON, handled the same way as the walletJson from a
            // successful purchase.
            MainActivity.applyWalletState(intent.getStringExtra("data"), BaseDrumPadActivity.this);

            // update coins view
            updateCoinsView();

            // menu list may be visible, refresh its items
            if (BaseDrumPadActivity.this instanceof InnerScreenActivity){
                // Only an inner screen showing the sound-packs menu is refreshed;
                // notifyDataSetChanged makes its list rebind rows against the new wallet state.
                int currentScreenType = ((InnerScreenActivity)BaseDrumPadActivity.this).screenType;
                if (currentScreenType == MenuFragment.M_TYPE_SOUND_PACKS) {
                    MenuFragment menu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menuContentParent);
                    if (menu != null) {
                        BaseAdapter adapter = (BaseAdapter) menu.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Reads the count from MainActivity's static state. Screens whose layout has no coinsCount
     * view skip the update.
     */
    void updateCoinsView() {
        TextView coinsCount = (TextView)findViewById(R.id.coinsCount);
        if (coinsCount != null) {
            coinsCount.setText(Integer.toString(MainActivity.getCoinsCount()));
        }
    }

    /**
     * The leaving flag is cleared first so this activity's onStop does not release the sound
     * engine. A paused pad is resumed before the sequencer opens.
     */
    public void openSequencer(Pad pad) {
        DrumPadMachineApplication.setLeavingApp(false);

        if (pad.isPaused()) {
            pad.togglePaused();
        }
        Intent i = new Intent(this, SequencerActivity.class);
        i.putExtra("padNum", pad.getPadNum());
        i.putExtra("pattern", pad.getPattern());
        i.putExtra("seqLength", pad.getSequencerLength());
        // No case below matches this request code, so its result only reaches
        // super.onActivityResult.
        startActivityForResult(i, 64621);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case breaks out of the switch, so every request code still reaches
        // super.onActivityResult at the end.
        switch (requestCode) {
            case 7517:
                // Request 7517 hands the result code to PurchaseManager, with one callback for
                // failure and one for success.
                PurchaseManager.handleResult(resultCode, this, new PurchaseCallback() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    void onFailure() {
                        // The listener is cleared before it is invoked, so it is dropped even if
                        // the callback throws.
                        PurchaseManager.Listener listener = DrumPadMachineApplication.getPurchaseListener();
                        // listener is used only once
                        DrumPadMachineApplication.setPurchaseListener(null);
                        if (listener != null) {
                            listener.onCancelled();
                        }
                        // After a failed or cancelled purchase, falls back to
                        // MainActivity.showLoginCoins.
                        MainActivity.showLoginCoins(BaseDrumPadActivity.this);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    void onSuccess(String walletJson) {
                        // The wallet is applied before the listener fires, so the listener sees
                        // the updated state.
                        MainActivity.applyWalletState(walletJson, BaseDrumPadActivity.this);

                        PurchaseManager.Listener listener = DrumPadMachineApplication.getPurchaseListener();
                        // listener is used only once
                        DrumPadMachineApplication.setPurchaseListener(null);
                        if (listener != null) {
                            listener.onPurchased();
                        }

                        // reload the pending preset, if any
                        if (BaseDrumPadActivity.this instanceof MainActivity) {
                            MainActivity activity = (MainActivity) BaseDrumPadActivity.this;
                            // -1 means no preset is pending. If the preset JSON cannot be parsed,
                            // the pending preset id is reset to -1.
                            if (MainActivity.getPendingPresetId() != -1) {
                                try {
                                    // Loads the pending preset's JSON by its numeric id converted
                                    // to a string, for example id 12 becomes "12".
                                    SoundEngine.openPresetFromJson(activity,
                                            AppUtils.getPresetJson(activity,
                                                    Integer.toString(MainActivity.getPendingPresetId())),
                                            false, true);
                                } catch (JSONException e) {
                                    MainActivity.setPendingPresetId(-1);
                                }
                            }
                        }
                    }
                });
                break;

            case 57:
                // On RESULT_OK, asks for GET_ACCOUNTS with the same code 57, so the answer arrives
                // in onRequestPermissionsResult case 57.
                if (resultCode == Activity.RESULT_OK) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            57);
                } else {
                    MainActivity.showLoginCoins(this);
                }
                break;

            case 3421: {
                // The ads listener is notified with a null argument only when the launched
                // activity returned RESULT_OK.
                if (resultCode == Activity.RESULT_OK)
                    AppHelper.notifyAdsListener(this, null);
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 57: {
                // The purchase callback stored on the application is taken and cleared, so it
                // serves one permission answer only.
                PurchaseCallback callback = DrumPadMachineApplication.getPurchaseCallback();
                DrumPadMachineApplication.setPurchaseCallback(null);

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // invoke passed callback
                    PurchaseManager.queryPurchases(this, true, callback);
                } else {
                    MainActivity.showLoginCoins(this);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The coins receiver exists only when coinsEnabled is set; otherwise no wallet broadcasts
        // reach this screen.
        if (DrumPadMachineApplication.coinsEnabled)
            LocalBroadcastManager.getInstance(this).registerReceiver(coinsReceiver, new IntentFilter("got_user_data"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // SoundEngine is static state shared by all screens, so only a screen that starts while it
        // is unloaded initializes it and restores it.
        if (!SoundEngine.isLoaded()) {
            SoundEngine.initialize(this);
            // restoring state
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // An in-memory preset is reloaded first. Otherwise the id comes from prefs
            // "cur_preset_id", defaulting to "1".
            if (SoundEngine.hasPreset()) {
                SoundEngine.reloadCurrentPreset(this);
            } else {
                SoundEngine.loadPreset(this, prefs.getString("cur_preset_id", "1"));
            }

            // For preset id "-1" on MainActivity, dev controls are inserted at index 1 of
            // main_content. The dev_preset_control lookup keeps them from being added twice.
            if (SoundEngine.getCurrentPresetId()!=null && SoundEngine.getCurrentPresetId().equals("-1") && (this instanceof MainActivity) && (findViewById(R.id.dev_preset_control)==null)) {
                View devPresetControl = getLayoutInflater().inflate(R.layout.main_activity_dev_buttons, null);
                ViewGroup layout = (ViewGroup)findViewById(R.id.main_content);
                layout.addView(devPresetControl, 1);
            }

            // Brings back the pads that onStop snapshotted and paused before releasing the engine.
            SoundEngine.restoreActivePads();
        } else {
            // With the engine already loaded, only MainActivity restores active pads.
            if (this instanceof MainActivity) {
                SoundEngine.restoreActivePads();
            }
        }
        Batch.onStart(this);
    }

    /**
     * True between onResume and onPause.
     */
    private boolean resumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A pending URL is handled once the screen is resumed, then cleared so no later screen
        // handles it again.
        if (DrumPadMachineApplication.hasPendingUrl()) {
            // handle pending URL, if any
            AppHelper.handlePendingUrl(DrumPadMachineApplication.getPendingUrl(), DrumPadMachineApplication.getPendingUrlExtras(), this);
            // cleanup pending URL
            DrumPadMachineApplication.clearPendingUrl();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
        // Screens clear the flag before in-app navigation, and each stop re-arms it. If it is
        // still set here, the app is going to the background. Pads are snapshotted before release
        // and paused so restoreActivePads in onStart can bring them back. The record button is
        // reset before recording stops.
        if (DrumPadMachineApplication.isLeavingApp()) {
            // An existing snapshot is not overwritten, so the pads saved first are the ones
            // restored.
            if (!SoundEngine.hasSavedPads())
                SoundEngine.snapshotActivePads();
            SoundEngine.release();
            if (SoundEngine.isRecording()) {
                if (this instanceof MainActivity) {
                    ((MainActivity)this).resetRecordButton();
                }
                SoundEngine.stopRecording();
            }
            SoundEngine.pauseActivePads();
            SoundEngine.stopPadStreams();
        } else {
            DrumPadMachineApplication.setLeavingApp(true);
        }
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
        if (DrumPadMachineApplication.coinsEnabled)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(coinsReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag keeps this screen's onStop from releasing the engine when it finishes
        // back into another screen.
        DrumPadMachineApplication.setLeavingApp(false);
        finish();
    }
}
