/*
 * Prompt with three buttons that the layout wires to rate, later and never. Rate and never both
 * persist a flag through doNotRate before closing, and rate also opens this app's own store page
 * through DownloadHelper.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melvatia.trapdrumpadmachine.R;

/**
 * Rating prompt shown by MainActivity every fifth launch. Rating or "never" sets "do_not_rate"
 * in "prefs", which stops the prompt; "later" only closes it.
 */
public class AskForRatingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_for_rating);
    }

    public void rate(View view) {
        doNotRate();
        DownloadHelper.openStorePage(this, getPackageName());
        finish();
    }

    public void later(View view) {
        finish();
    }

    public void never(View view) {
        doNotRate();
        finish();
    }

    /**
     * apply updates the preferences in memory at once and writes to disk in the background, so the
     * finish() that follows does not wait for the write.
     */
    private void doNotRate() {
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("do_not_rate", true).apply();
    }
}
