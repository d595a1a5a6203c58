/*
 * Plays a remote sound preview inside a given view group, wiring a MediaPlayer to that group's
 * play button, progress bar and loading caps. A four-state machine (idle, preparing, ready,
 * playing) decides what a click does. The first click prepares asynchronously and plays once
 * preparation ends, and later clicks toggle between start and stop. While playing, a timer copies
 * the position into a 0–1000 progress bar and the window is kept awake. setNextPlayer chains
 * players so that one finishing starts the next, and an optional listener hears each start and
 * stop.
 */
package com.melvatia.drumpadmachine.ui;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvatia.drumpadmachine.AppUtils;
import com.melvatia.trapdrumpadmachine.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewPlayer
{
    private ProgressBar progressBar;
    private View leftCap;
    private View rightCap;
    private ImageButton playButton;
    private MediaPlayer player;
    private Timer progressTimer;
    private PreviewPlayer nextPlayer;
    private PreviewListener listener;

    /**
     * IDLE until the first click, PREPARING while prepareAsync runs, READY once prepared, and
     * PLAYING while sound is running.
     */
    private static final byte STATE_IDLE = 0, STATE_PREPARING = 1, STATE_READY = 2, STATE_PLAYING = 3;

    private byte state = STATE_IDLE;
    /**
     * Set when a start is requested during preparation; onPrepared starts playback only if it is
     * still true, so a stop during preparation cancels the pending start.
     */
    private boolean playWhenReady = false;

    public PreviewPlayer(String soundUrl, String soundName,
            final ViewGroup parent, final Window window)
    {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Finishing stops this preview. When chained, the next one starts; otherwise
                // playback rewinds to the start.
                stop(window);
                if(nextPlayer != null) {
                    nextPlayer.start(window);
                }
                else {
                    mediaPlayer.seekTo(0);
                }
            }
        });

        progressBar = (ProgressBar)parent.findViewById(R.id.progressBar);
        // Progress is kept in thousandths of the duration.
        progressBar.setMax(1000);

        leftCap = parent.findViewById(R.id.progressbar_left_cap);
        rightCap = parent.findViewById(R.id.progressbar_right_cap);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar
                    .setIndeterminateDrawable(
                            parent.getResources().getDrawable(R.drawable.progressbar_indeterminate_animation, null)
                    );
        }
        else {
            progressBar
                    .setIndeterminateDrawable(
                            parent.getResources().getDrawable(R.drawable.progressbar_indeterminate_animation));
        }

        if(soundName != null)
        {
            TextView sampleName = (TextView)parent.findViewById(R.id.previewName);
            sampleName.setText(soundName);
        }

        try
        {
            // Only the source is set here; preparation starts on the first click, through
            // prepareAsync.
            player.setDataSource(soundUrl);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override public void onPrepared(MediaPlayer mediaPlayer)
                {
                    // READY is recorded even when the pending start was cancelled, so the next
                    // click starts playback with no further preparation.
                    state = STATE_READY;
                    if(playWhenReady)
                    {
                        setLoading(false);
                        start(window);
                    }
                }
            });
        }
        catch(IOException e)
        {
            // A source that can't be opened can't be prepared, so its play button stays off.
            parent.findViewById(R.id.playButton).setEnabled(false);
        }

        playButton = (ImageButton)parent.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                switch (state)
                {
                    case STATE_IDLE:
                        // When offline, a dialog is shown and the state stays IDLE, so the next
                        // click tries again.
                        if(!AppUtils.isOnline(view.getContext())) {
                            AppUtils.showDialog(view.getContext(), R.string.no_connection, R.string.check_connection, -1, R.string.ok, -1, false, -1);

                        }
                        else {
                            player.prepareAsync();
                            playWhenReady = true;
                            setLoading(true);
                            state = STATE_PREPARING;
                        }
                        break;
                    case STATE_PREPARING:
                        // A click while preparing toggles the pending start, cancelling it or
                        // arming it again.
                        if(playWhenReady)
                        {
                            stop(window);

                        }
                        else
                        {
                            start(window);
                        }
                        break;
                    case STATE_READY:
                        start(window);
                        break;
                    case STATE_PLAYING:
                        stop(window);
                        break;
                }
            }
        });


    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * The listener and the pause icon are updated before the state is checked, so they change even
     * in IDLE, where nothing starts.
     */
    void start(Window window)
    {
        if(listener != null) {
            listener.onStart();
        }

        playButton.setImageResource(R.drawable.icon_pause);

        switch (state)
        {
            case STATE_IDLE:
                break;
            case STATE_PREPARING:
                playWhenReady = true;
                setLoading(true);
                break;
            case STATE_READY:
                progressTimer = new Timer();
                // Every 50 ms the progress is position/duration*1000, so 1500 ms into a 6000 ms
                // sound gives 250. The task runs on the Timer's own thread.
                progressTimer.schedule(new TimerTask()
                {
                    @Override public void run()
                    {
                        int progress = Math.round(
                                (float)player.getCurrentPosition() / (float)player
                                        .getDuration() * 1000);
                        progressBar.setProgress(progress);

                    }

                }, 50L, 50L);

                player.start();
                state = STATE_PLAYING;
                break;
            case STATE_PLAYING:
                break;
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void stop(Window window)
    {
        switch (state)
        {
            case STATE_IDLE:
                break;
            case STATE_PREPARING:
                playWhenReady = false;
                setLoading(false);
                playButton.setImageResource(R.drawable.icon_play);
                break;
            case STATE_READY:
                break;
            case STATE_PLAYING:
                // progressTimer is created when entering PLAYING, so it is non-null here.
                progressTimer.cancel();
                player.pause();

                // Seek back to the start after a short delay.
                new Handler().postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        try
                        {
                            player.seekTo(0);
                        }
                        catch(IllegalStateException e)
                        {

                        }
                    }
                }, 100L);

                progressBar.setProgress(0);
                progressBar.invalidate();

                playButton.setImageResource(R.drawable.icon_play);

                // Going back to READY rather than IDLE means the next click starts again with no
                // new preparation.
                state = STATE_READY;
                break;
        }

        // Keep-screen-on is cleared and the listener is told in every state, including IDLE.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(listener != null) {
            listener.onStop();
        }
    }

    /**
     * Loading shows the bar as indeterminate with both end caps visible; otherwise the caps are
     * hidden.
     */
    void setLoading(boolean loading)
    {
        if(loading)
        {
            progressBar.setIndeterminate(true);
            leftCap.setVisibility(View.VISIBLE);
            rightCap.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setIndeterminate(false);
            leftCap.setVisibility(View.INVISIBLE);
            rightCap.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * stop runs first so the timer, window flag and listener are dealt with before the MediaPlayer
     * is freed.
     */
    public void release(Window window)
    {
        stop(window);
        player.release();
    }

    public void setNextPlayer(PreviewPlayer next) {
        nextPlayer = next;
    }

    public void setLooping(boolean looping)
    {
        // While looping, MediaPlayer does not report completion, so a chained next player is not
        // started.
        player.setLooping(looping);
    }

    public interface PreviewListener {
        void onStart();
        void onStop();
    }
}
