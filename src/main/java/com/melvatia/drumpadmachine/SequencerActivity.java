/*
 * Hosts a SequencerFragment for one pad. On first creation, the pattern, current step and length
 * come from the intent extras built by openSequencer. On recreation, the pattern and length come
 * from the state saved in onSaveInstanceState, with the fragment found again in the container. A
 * secondary banner loads unless ads are disabled.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.trapdrumpadmachine.R;

public class SequencerActivity extends BaseDrumPadActivity {
    SequencerFragment sequencerFragment;
    int padNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_sequencer);

        // Defaults to pad 0 when no "padNum" extra is given.
        padNumber=getIntent().getIntExtra("padNum", 0);

        if (savedInstanceState == null) {
            sequencerFragment = new SequencerFragment();
            sequencerFragment.setPattern(padNumber, getIntent().getBooleanArrayExtra("pattern"));
            // The engine's current step is only applied on first creation.
            sequencerFragment.setCurrentStep(SoundEngine.getCurrentStep());
            // The length is read as a byte extra, defaulting to 32 steps.
            sequencerFragment.setStepCount(getIntent().getByteExtra("seqLength", (byte)32));
            getSupportFragmentManager().beginTransaction().add(R.id.container, sequencerFragment).commit();
        } else {
            sequencerFragment=(SequencerFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            sequencerFragment.setPattern(padNumber, savedInstanceState.getBooleanArray("pattern"));
            sequencerFragment.setStepCount(savedInstanceState.getInt("sequencerLength", 32));
        }

        if (!DrumPadMachineApplication.isAdsDisabled(getSharedPreferences("prefs", Context.MODE_PRIVATE)))
            AppHelper.loadSecondaryBanner(this);

        AppUtils.trackScreen(DrumPadMachineApplication.getAppContext(), "Sequencer");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate when savedInstanceState is not
        // null.
        outState.putBooleanArray("pattern", sequencerFragment.getCells());
        outState.putInt("sequencerLength", sequencerFragment.getStepCount());
    }

    @Override
    public void onBackPressed() {
        // Clears the leaving flag before finishing, so returning to the previous screen does not
        // release the sound engine.
        DrumPadMachineApplication.setLeavingApp(false);
        finish();
    }
}
