/*
 * A drum pad button that turns touches into sound playback, pitch stepping, sequencing or one of
 * several edit actions, depending on modes read from the hosting MainActivity and from
 * SoundEngine. DrumpadLayout drives it through handleTap and handleRelease. play and stopSound go
 * through SoundEngine, and the stream id it returns is kept here. The pad also holds per-pad
 * settings that are mirrored into the engine's preset (stop on release, looping, color), plus a
 * 32-cell pattern for the sequencer. onDraw overlays a sequence icon and, in edit mode, a text
 * summary of those settings.
 */
package com.melvatia.drumpadmachine.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.melvatia.drumpadmachine.BaseDrumPadActivity;
import com.melvatia.drumpadmachine.MainActivity;
import com.melvatia.drumpadmachine.kit.SoundEngine;

public class Pad extends Button {

	/**
	 * padNum is the index this pad uses in the preset and in host.pickSample.
	 */
	private int padNum, soundId, rawSampleId;
	private byte colorNum;
	private String soundPath;
	private boolean sequenced = false;
	private boolean paused = false;
	private boolean showingPitch = false; // true if touching the pad will change pitch, instead of playing sound

	/**
	 * -1 means no stream is playing; clearStream puts it back to -1.
	 */
	private int streamId = -1;
	/**
	 * setPitch turns the step into a playback rate of step/10 + 1, so -5 gives 0.5, 0 gives 1.0
	 * and 10 gives 2.0.
	 */
	private short pitchStep = 0; // -5 to 10
	private float pitch = 1;
	private boolean stopOnRelease = false;
	private boolean looped = false;
	private int choke = 0;
	private int fadeoutMs = 125;
	/**
	 * Kept at a fifth of fadeoutMs: 125 gives 25, and setFadeout recomputes it the same way.
	 */
	private int fadeStepInterval = fadeoutMs / 5;

	/**
	 * Only the first sequencerLength cells count toward isPatternEmpty; clearPattern clears all of
	 * them.
	 */
	private boolean[] pattern = new boolean[32];
	private byte sequencerLength = 32;

	private MainActivity host;
	private boolean editMode = false;

	private String sampleName;

	private CrossfadeDrawable fadeoutAnim;

	private int bgResource, pressedBgResource;


	public Pad(Context context) {
		super(context);
		initView(context);
	}

	public Pad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public Pad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// 20 times the display density in pixels, rounded half up. A density of 1.5 gives 30.
		int textSize = (int)(20 * getResources().getDisplayMetrics().density + 0.5f);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setTextColor(Color.WHITE);
		setTypeface(null, Typeface.BOLD);

		if(!isInEditMode()) {
			// Outside the layout editor the context is cast to MainActivity, so the pad must be
			// created inside one; host stays null in editor previews.
			host = (MainActivity)context;
		}
	}

	public Activity getActivity() {
		return host;
	}

	public void setSound(int soundId, int resourceSampleId) {
		this.soundId = soundId;
		this.rawSampleId = resourceSampleId;
	}

	public void setSound(int soundId, String soundPath) {
		this.soundId = soundId;
		this.soundPath = soundPath;
	}

	public void setColorNum(byte colorNum) {
		this.colorNum = colorNum;
	}

	public int getSoundId() {
		return soundId;
	}
	
	public int getRawSampleId() {
		return rawSampleId;
	}

	public String getSoundPath() {
		return soundPath;
	}

	public int getStreamId()
	{
		return streamId;
	}

	public byte getColorNum()
	{
		return colorNum;
	}

	public void clearStream() {
		streamId = -1;
	}

	public void setStreamId(int stream) {
		streamId = stream;
	}

	public void setPadNum(int padNum) {
		this.padNum = padNum;
	}

	public int getPadNum() {
		return padNum;
	}

	/**
	 * post queues the fade on the view's message queue so it runs on the UI thread. Both paths
	 * require setFadeoutAnim to have been called first.
	 */
	public void postFadeTransition(final int durationMillis) {
		post (new Runnable() {
			@Override
			public void run() {
				startFadeTransition(durationMillis);
			}
		});
	}

	private void startFadeTransition(final int durationMillis) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(fadeoutAnim);
		}
		else {
			setBackgroundDrawable(fadeoutAnim);
		}

		fadeoutAnim.startTransition(durationMillis);
	}

	public void play(boolean fromTouch) {
		// Any sound still playing from this pad is faded out before the new stream starts, and the
		// new stream id replaces the old one.
		stopSound();
		streamId = SoundEngine.playPad(this, fromTouch);
	}

	private void stopSound() {
		SoundEngine.fadeOutPad(this);
	}

	public void showPitch()
	{
		setText(Short.toString(pitchStep));
		showingPitch = true;
	}

	public void hidePitch()
	{
		showingPitch = false;
		setText("");
	}

	public float getPitchFloat() {
		return pitch;
	}

	public void setPitch(short pitchStep) {
		pitch = pitchStep / 10f + 1f;
		this.pitchStep = pitchStep;
	}

	/**
	 * Checks run in a fixed order: pitch stepping first, then nothing at all in sequence mode (the
	 * release handles that), then pause toggling for a sequenced pad, and otherwise the pad is
	 * highlighted and either plays or does the current edit action.
	 */
	public void handleTap() {
		if(!isClickable()) {
			return;
		}

		if(showingPitch)
		{
			// "hold pad" behavior: each tap raises the pitch up to 10, then wraps around to -5
			pitchStep++;

			// At 10 the increment gives 11, which wraps to -5, so setPitch then sets the rate to
			// 0.5.
			if(pitchStep > 10)
			{
				pitchStep = -5;
			}

			setPitch(pitchStep);
			play(true);
			setText(Short.toString(pitchStep));
		}
		else if (!host.isSequenceMode()) {
			if (sequenced) {
				togglePaused();
			}
			else
			{
				// highlight pad
				setBackgroundResource(pressedBgResource);

				if (SoundEngine.isEditMode()) {
					if (host.isSampleMode()) {
						host.pickSample(padNum);
					} else if (host.isTouchMode()) {

						stopOnRelease = !stopOnRelease;
						this.invalidate();
						SoundEngine.getPreset().setPadStopOnRelease(padNum, stopOnRelease);

					} else if (host.isPickColorMode()) {

						// cycle to the next pad color

						colorNum++;

						// Past the last color resource the index wraps back to 0.
						if (colorNum >= SoundEngine.getPadColorRes().length) {

							colorNum = 0;

						}

						SoundEngine.getPreset().setPadColorNum(padNum, colorNum);

						SoundEngine.setPadColor(this, colorNum);

						setBackgroundResource(pressedBgResource);
					} else if (host.isLoopMode()) {

						looped = !looped;

						SoundEngine.getPreset().setPadLooped(padNum, looped);

					} else if (host.isChokeMode()) {
						host.showChokeDialog(this);
					} else {
						play(true);
					}
				} else {
					play(true);
				}
			}
		}
	}

	/**
	 * In sequence mode the release decides what happens: a sequenced pad opens the sequencer, and
	 * an unsequenced one becomes sequenced. Either way the host leaves sequence mode.
	 */
	public void handleRelease() {
		if(!isClickable()) {
			return;
		}

		if(host.isSequenceMode())
		{
			if(sequenced) {
				host.toggleSequenceMode(null);
				host.openSequencer(this);
			}
			else {
				toggleSequenceMode();
				host.toggleSequenceMode(null);
			}
			return;
		}

		if(!sequenced) {
			// in case pad marked at "stop on release" then stop sound now
			if(stopOnRelease) {
				stopSound();
			}

			// Outside sequencing, every release of a clickable pad starts the 100 ms background
			// fade, whether or not the sound was stopped.
			startFadeTransition(100); // Fade out during this time interval
			return;
		}
	}

	/**
	 * Each flip is reported to SoundEngine with the window, which requires the context to be a
	 * BaseDrumPadActivity.
	 */
	public void togglePaused()
	{
		if(paused)
		{
			paused = false;
			SoundEngine.onPadReleased(((BaseDrumPadActivity)getContext()).getWindow());
		}
		else
		{
			paused = true;
			SoundEngine.onPadHeld(((BaseDrumPadActivity)getContext()).getWindow());
		}

		invalidate();
	}

	/**
	 * Turning sequencing on registers the pad with the engine's active pads; turning it off goes
	 * through exitSequenceMode.
	 */
	public void toggleSequenceMode()
	{
		sequenced = !sequenced;

		if(sequenced) {
			SoundEngine.addActivePad(this);
		}
		else {
			exitSequenceMode();
		}
	}

	/**
	 * Unlike setIsSequenced, this also clears paused and removes the pad from the engine's
	 * active pads.
	 */
	public void exitSequenceMode() {
		sequenced = false;
		paused = false;
		SoundEngine.removeActivePad(this);
	}

	public void setStopOnRelease(boolean stopOnRelease) {
		this.stopOnRelease = stopOnRelease;
	}

	public boolean isStopOnRelease() {
		return stopOnRelease;
	}

	public void setLooped(boolean looped) {
		this.looped = looped;
	}

	public boolean isLooped() {
		return looped;
	}

	public void setChoke(int choke) {
		this.choke = choke;
	}

	public int getChoke() {
		return choke;
	}

	public void setFadeout(int fadeoutMs) {
		this.fadeoutMs = fadeoutMs;
		this.fadeStepInterval = fadeoutMs / 5;
	}

	public int getFadeStepInterval()
	{
		return fadeStepInterval;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(sequenced && !showingPitch)
		{
			Bitmap icon = paused ? host.getPausedSequenceIcon() : host.getSequenceIcon();
			// Shifting right by one halves the spare space to center the icon: a 200-pixel pad
			// with a 64-pixel icon draws it at 68.
			canvas.drawBitmap(icon, (getWidth() - icon.getWidth()) >> 1, (getHeight() - icon.getHeight()) >> 1, null);
		}

		if(editMode)
		{
			String text = sampleName;

			if(stopOnRelease) {
				text += "\non touch only";
			}
			else {
				text += "\nto end";
			}

			if(looped)
			{
				text += "\nlooped";
			}
			else {
				text += "\nnon looped";
			}

			if(choke == 0) {
				text += "\nno choke";
			}
			else {
				text += "\nchoke: " + choke;
			}

            TextPaint textPaint = host.getIndicatorPaint();

            // Text wraps at 90% of the canvas width and is drawn offset from the top-left corner
            // by one indicator text size in each direction.
            StaticLayout staticLayout = new StaticLayout(text, textPaint, (int)Math.round(canvas.getWidth() * 0.9), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();

            float textSize = host.getIndicatorTextSize();

            canvas.translate(textSize, textSize);
            staticLayout.draw(canvas);
            canvas.restore();
		}
	}

	/**
	 * cellNum must be between 0 and 31 for the default pattern.
	 */
	public void setCellChecked(int cellNum, boolean checked) {
		pattern[cellNum] = checked;
	}

	/**
	 * The array itself is returned, so a caller that writes to it changes this pad's pattern.
	 */
	public boolean[] getPattern() {
		return pattern;
	}

	public boolean isPaused() {
		return paused;
	}

	public byte getSequencerLength() {
		return sequencerLength;
	}

	public void setSequencerLength(byte length) {
		this.sequencerLength = length;
	}

	public void setEditMode(boolean editModeOn) {
		editMode = editModeOn;

		if(editModeOn) {
			setSampleName("<no sample>");
		}
		else {
			setSampleName(null);
		}

		invalidate();
	}

	public void setSampleName(String name) {
		sampleName = name;
		invalidate();
	}

	public void setBgResources(int bgResource, int pressedBgResource) {
		this.bgResource = bgResource;
		this.pressedBgResource = pressedBgResource;
	}

	public void setFadeoutAnim(CrossfadeDrawable animDrawable) {
		fadeoutAnim = animDrawable;
	}

	/**
	 * sequencerLength must not exceed the pattern's length, or the loop reads past the end of the
	 * array.
	 */
	public boolean isPatternEmpty() {
		for(int i = 0; i < sequencerLength; i++) {
			if(pattern[i] == true) {
				return false;
			}
		}

		return true;
	}

	public void setIsSequenced(boolean isSequenced) {
		sequenced = isSequenced;
	}

	/**
	 * Stores the given array itself, so later writes through it are seen here.
	 */
	public void setPattern(boolean[] newPattern) {
		pattern = newPattern;
	}

	public void clearPattern() {
		for(int i = 0; i < pattern.length; i++) {
			pattern[i] = false;
		}
	}
}
