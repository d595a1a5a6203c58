/*
 * Shows the tempo and changes it in 5 BPM steps between 10 and 240, applying each change to
 * SoundEngine at once. The value starts from prefs "BPM", default 120, and is saved back in
 * onPause.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.trapdrumpadmachine.R;

public class TempoPickerFragment extends Fragment {

    int bpm;
    View rootView;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tempo_picker, container, false);

        context = getActivity();
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        bpm = prefs.getInt("BPM", 120);

        TextView bpmText=(TextView)rootView.findViewById(R.id.editTextBPM);
        bpmText.setText(Integer.toString(bpm));

        ImageButton bpmUpButton=(ImageButton)rootView.findViewById(R.id.tempoUp);
        bpmUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped at 240, so 238 goes to 240 and the next tap stays at 240.
                bpm = Math.min(240, bpm + 5);
                updateBpm(bpm);
            }
        });

        ImageButton bpmDownButton=(ImageButton)rootView.findViewById(R.id.tempoDown);
        bpmDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped at 10, so 12 goes to 10.
                bpm = Math.max(10, bpm - 5);
                updateBpm(bpm);
            }
        });

        return rootView;
    }

    /**
     * Callers pass the bpm field, so the engine and the text show the same value.
     */
    private void updateBpm(int bpm) {
        SoundEngine.setBpm(bpm);
        TextView bpmText=(TextView)rootView.findViewById(R.id.editTextBPM);
        bpmText.setText(Integer.toString(this.bpm));
    }

    @Override
    public void onPause() {
        // Saved on pause so the next onCreateView reads the latest tempo.
        SharedPreferences.Editor editor=context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putInt("BPM", bpm);
        editor.apply();
        super.onPause();
    }
}
