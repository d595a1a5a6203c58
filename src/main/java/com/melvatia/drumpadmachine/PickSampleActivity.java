/*
 * Picker screen that hosts a MenuFragment in pick-sample mode. It returns the chosen path as its
 * result, together with the padNum extra it was launched with.
 */
package com.melvatia.drumpadmachine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvatia.trapdrumpadmachine.R;

/**
 * Lists the dev samples folder for the dev preset; the picked sample's path goes back to
 * MainActivity with the "padNum" it was started for.
 */
public class PickSampleActivity extends BaseDrumPadActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_screen);
        ((TextView) findViewById(R.id.menuTitle)).setText(R.string.inner_pick_sample);
        // Skipped on recreation, when the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            MenuFragment menu = new MenuFragment();
            menu.setMenuType(MenuFragment.M_TYPE_PICK_SAMPLE);
            getSupportFragmentManager().beginTransaction().add(R.id.menuContentParent, menu).commit();
        }
    }

    /**
     * Package-private entry point for reporting the pick. padNum comes back as -1 when the
     * launcher gave none.
     */
    void onSamplePicked(String path) {
        Intent result = new Intent();
        result.putExtra("samplePath", path);
        result.putExtra("padNum", getIntent().getIntExtra("padNum", -1));
        setResult(RESULT_OK, result);
        DrumPadMachineApplication.setLeavingApp(false);
        finish();
    }

    public void back(View view) {
        onBackPressed();
    }
}
