/*
 * Plays one recorded audio file, given by the "record_path" extra, with a play/pause button and a
 * seek bar. A Timer moves the seek bar every 20 ms while playback runs; dragging stops the timer
 * and seeks on release. The screen is kept on only while playing. The activity closes at once if
 * the path is missing, has no extension or cannot be prepared.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvatia.trapdrumpadmachine.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayRecordActivity extends Activity {

    private MediaPlayer player;
    private Timer progressTimer;
    private ImageButton playButton;
    private TextView currentTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_record);
        AppUtils.initScreen(this);

        String recordPath = getIntent().getStringExtra("record_path");
        if ((recordPath == null) || recordPath.isEmpty()) {
            finish();
            return;
        }

        TextView header = (TextView)findViewById(R.id.header);
        header.setText(R.string.recording);

        String recordFileName = new File(recordPath).getName();
        // The file name needs an extension, which is then dropped for display, so "beat1.wav"
        // shows as "beat1".
        if (recordFileName.lastIndexOf(".") == -1) {
            finish();
            return;
        }
        recordFileName = recordFileName.substring(0, recordFileName.lastIndexOf("."));

        TextView recordNameTV = (TextView)findViewById(R.id.previewName);
        recordNameTV.setText(recordFileName);

        player = new MediaPlayer();
        try {
            final SeekBar seekBar=(SeekBar)findViewById(R.id.seekBar);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setSplitTrack(false);
            }

            player.setDataSource(recordPath);
            // prepare is synchronous; an IOException finishes the activity through the catch
            // below.
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the track, rewinds to the start and resets the seek bar, the
                    // icon and the keep-screen-on flag.
                    stopProgressTimer();
                    player.seekTo(0);
                    seekBar.setProgress(0);
                    playButton.setImageResource(R.drawable.icon_play);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps progress to milliseconds: with max 1000 and a duration of 8000 ms,
                    // progress 500 gives 4000 ms, shown as "0:04".
                    int resultingPlayerPosition = Math.round(((float)progress)/seekBar.getMax()*player.getDuration());

                    // if this value is bigger than track length, we may get playerpos == track length
                    resultingPlayerPosition = Math.min(resultingPlayerPosition, player.getDuration());

                    currentTimeView.setText(formatTime(resultingPlayerPosition));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the timer during a drag so it does not move the thumb under the
                    // finger.
                    stopProgressTimer();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int playerPosition = Math.round(((float)seekBar.getProgress())/seekBar.getMax()*player.getDuration());
                    playerPosition = Math.min(playerPosition, player.getDuration());

                    // Seeks to the released position, then restarts the timer whether or not
                    // playback is running.
                    player.seekTo(playerPosition);
                    startProgressTimer();
                }
            });

            playButton = (ImageButton)findViewById(R.id.playButton);
            currentTimeView = (TextView)findViewById(R.id.record_current_time);
            TextView totalTimeTV = (TextView)findViewById(R.id.record_length);
            totalTimeTV.setText("/"+formatTime(player.getDuration()));

            // Starts playback as soon as the screen opens.
            togglePlay(null);

        } catch (IOException ignored) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pausePlayback();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // player is null when onCreate finished before creating it.
            player.release();
        }
    }

    private void pausePlayback() {
        player.pause();
        stopProgressTimer();
        playButton.setImageResource(R.drawable.icon_play);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void togglePlay(View v) {
        if (player.isPlaying()) {
            pausePlayback();
        } else {
            player.start();
            startProgressTimer();
            playButton.setImageResource(R.drawable.icon_pause);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void startProgressTimer() {
        // never leave a previous timer running
        stopProgressTimer();
        // First runs after 20 ms and then every 20 ms. Progress is per mille of duration, so 3000
        // ms of 12000 ms sets 250.
        progressTimer=new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int progressVal = Math.round((((float)player.getCurrentPosition())/player.getDuration())*1000);
                SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
                seekBar.setProgress(progressVal);
            }
        },20, 20);
    }

    private void stopProgressTimer() {
        if (progressTimer!=null) {
            // The field keeps the cancelled timer until startProgressTimer replaces it.
            progressTimer.cancel();
            progressTimer.purge();
        }
    }

    private String formatTime(int timeMS) {
        // 75500 ms gives 75 s, formatted as "1:15".
        int seconds = timeMS/1000;
        return (seconds/60)+":"+String.format("%02d", (seconds%60));
    }

    public void back(View v) {
        finish();
    }
}
