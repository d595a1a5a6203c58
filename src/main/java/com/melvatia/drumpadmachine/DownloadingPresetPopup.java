/*
 * Popup activity that reads the preset download parameters from its launch intent and builds one
 * PresetDownloadTask bound to its progress bar and two text views. It starts the task at once; the
 * cancel button cancels the task and closes the popup.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvatia.trapdrumpadmachine.R;

import java.io.File;

/**
 * Downloads and extracts a preset with the extras SoundEngine.startDownloadPopup puts, showing
 * the progress of the PresetDownloadTask, which closes the popup when it ends.
 */
public class DownloadingPresetPopup extends Activity {
    private PresetDownloadTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_downloading_preset);

        Intent intent = getIntent();
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // PresetDownloadTask sets progress in tenths of a percent.
        progressBar.setMax(1000);
        // The task gets the views directly and updates them itself. When the extras are absent,
        // samplesAmount falls back to 0 and logOpen to false.
        task = new PresetDownloadTask(this, intent.getStringArrayExtra("presetUrl"),
                new File(intent.getStringExtra("samplesDir")), intent.getStringExtra("presetId"),
                intent.getStringExtra("presetVersion"), progressBar,
                (TextView) findViewById(R.id.percentText), (TextView) findViewById(R.id.statusText),
                intent.getIntExtra("samplesAmount", 0), intent.getBooleanExtra("logOpen", false));
        task.execute();
    }

    public void cancel(View view) {
        // The popup closes straight after the cancel request, without waiting for the task to
        // react to it.
        task.cancel(false);
        finish();
    }
}
