/*
 * Shows a pad's step pattern as toggle buttons with a lamp per step, and keeps that pattern in
 * sync with the sound engine. The caller must call setPattern, setStepCount and setCurrentStep
 * before the view is created. While the fragment is resumed, it listens for local "new-tick"
 * broadcasts and moves the lit lamp to the tick's step. Each toggle writes to the shared pattern
 * array, tells SoundEngine, and updates activeCount. When the fragment is destroyed with no active
 * steps, the pad leaves sequence mode.
 */
package com.melvatia.drumpadmachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.trapdrumpadmachine.R;

public class SequencerFragment extends Fragment {
	private boolean[] cells;
	private int padNum;
	int stepCount;
	int currentStep;
	int previousStep;
	int activeCount = 0;
	private ToggleButton[] buttons = new ToggleButton[32];
	private ImageView[] lamps = new ImageView[32];

	/**
	 * Reads the step from the byte extra "tickNum", defaulting to 0 when it is absent; it is
	 * registered only between onResume and onPause.
	 */
	private BroadcastReceiver tickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onTick(intent.getByteExtra("tickNum", (byte) 0));
		}
	};
	
	private void onTick (int pos) {
		previousStep = currentStep;
		currentStep = pos;
		// The previous lamp goes off first, so a tick for the same step leaves it lit.
		turnOffStep(previousStep);
		// Ticks may run past the step count and are wrapped here; with stepCount 16, tick 20
		// lights step 4.
		if (pos >= stepCount) pos %= stepCount;
		lamps[pos].setImageResource(R.drawable.sequencer_lamp_on);
		if (buttons[pos].isChecked())
			buttons[pos].setBackgroundResource(R.drawable.sequencer_cell_beat);
	}
	
	private void turnOffStep (int pos) {
		if (pos >= stepCount) pos %= stepCount;
		lamps[pos].setImageResource(R.drawable.sequencer_lamp_off);
		if (buttons[pos].isChecked())
			buttons[pos].setBackgroundResource(R.drawable.sequencer_cell_set);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Without a pattern there is nothing to show, so the fragment backs out and returns a null
		// view.
		if (cells == null) {
			close();
		} else {
			v = inflater.inflate(R.layout.sequencer, container, false);
			v.findViewById(R.id.close_sequencer).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					close();
				}
			});
			v.findViewById(R.id.clear_sequence).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clearSequence();
				}
			});
			ViewGroup rows = (ViewGroup) v.findViewById(R.id.sequencer_rows);
			int i = 0;
			int j;
			// i counts only ViewGroup children, in row order, so each button's tag, lamps[i],
			// buttons[i] and cells[i] all refer to the same step.
			for (int r = 0; r < rows.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) rows.getChildAt(r);
				for (j = 0; j < row.getChildCount(); j++) {
					View curView = row.getChildAt(j);
					if (curView instanceof ViewGroup) {
						final ToggleButton button = (ToggleButton) curView.findViewById(R.id.sequencer_button);
						button.setTag(i);
						if (cells[i]) {
							button.setChecked(true);
							button.setBackgroundResource(R.drawable.sequencer_cell_set);
						}
						View area = curView.findViewById(R.id.sequencer_button_toggle_area);
						lamps[i] = (ImageView) curView.findViewById(R.id.sequencer_cell_tempo_light);
						buttons[i] = button;
						area.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View view, MotionEvent event) {
								// The step toggles on the initial press only, and returning true
								// consumes every event of the gesture.
								if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
									int index = (Integer) button.getTag();
									boolean newVal = !button.isChecked();
									setCell(newVal, button, index);
								}
								return true;
							}
						});
						++i;
					}
				}
			}
			// Lights the step set by setCurrentStep before the first tick arrives.
			onTick(currentStep);
		}
		return v;
	}
	
	/**
	 * Apply new step state on this pad
	 * @param newVal new beat state
	 * @param button toggler of the step
	 * @param index num of step
	 */
	private void setCell(boolean newVal, ToggleButton button, int index) {
		// cells is the array passed to setPattern, so the caller sees this change too.
		button.setChecked(newVal);
		cells[index] = newVal;
		SoundEngine.setStepChecked(padNum, index, newVal, getActivity());
		if (newVal) ++activeCount;
		else --activeCount;
		if (newVal) {
			button.setBackgroundResource(R.drawable.sequencer_cell_set);
		} else {
			button.setBackgroundResource(R.drawable.sequencer_cell_empty);
		}
	}
	
	private void clearSequence() {
		// Clearing goes through setCell, so the engine and activeCount are updated for each step
		// that was set.
		for (int i = 0; i < 32; i++)
			if (cells[i])
				setCell(false, buttons[i], i);
	}
	
	/**
	 * Stores the given array itself rather than a copy, and adds its set steps to activeCount.
	 */
	public void setPattern(int padNum, boolean[] pattern) {
		cells = pattern;
		this.padNum = padNum;
		int len = pattern.length;
		for (int i = 0; i < len; i++)
			if (pattern[i])
				++activeCount;
	}
	
	public void setCurrentStep(byte curStep) {
		currentStep = curStep;
	}
	
	private void close() {
		getActivity().onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
			registerReceiver(tickReceiver, new IntentFilter("new-tick"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
		unregisterReceiver(tickReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pad left with no set steps is taken out of sequence mode when the fragment goes away.
		if (activeCount == 0) {
			SoundEngine.exitSequenceMode(padNum);
		}
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	boolean[] getCells() {
		return cells;
	}

	int getStepCount() {
		return stepCount;
	}
}
