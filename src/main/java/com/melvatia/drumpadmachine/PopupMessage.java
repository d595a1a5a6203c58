/*
 * A generic dialog set up entirely from intent extras: layout, header, message, button texts,
 * cancel-button visibility and an optional clarification line. It returns RESULT_OK or
 * RESULT_CANCELED to the caller. OK can also run a "removeFile" action described in the
 * "extraValues" bundle.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvatia.trapdrumpadmachine.R;

import java.io.File;

public class PopupMessage extends Activity {

    Bundle extraValues;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Bundle extras = getIntent().getExtras();
        // Falls back to popup_message when no "layout" extra is given.
        int layoutID = extras.getInt("layout", R.layout.popup_message);
        setContentView(layoutID);
        // 320 dp in pixels, for example 640 px at density 2.0.
        final int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView headerTV = (TextView)findViewById(R.id.header);
        headerTV.setText(extras.getString("header"));
        TextView messageTV = (TextView)findViewById(R.id.message);
        messageTV.setText(extras.getString("message"));
        if (extras.getString("okButtonText")!=null)
            ((TextView)findViewById(R.id.buttonOKText)).setText(extras.getString("okButtonText"));
        if (extras.getString("cancelButtonText")!=null)
            ((TextView)findViewById(R.id.buttonNegative)).setText(extras.getString("cancelButtonText"));
        // The cancel button is removed unless showCancelButton is true, so text set on it above
        // then has no visible effect.
        if (!extras.getBoolean("showCancelButton", false)) {
            View negativeBtn = findViewById(R.id.buttonNegative);
            if (negativeBtn != null)
                ((ViewGroup)negativeBtn.getParent()).removeView(negativeBtn);
        }
        String clarMessage = extras.getString("clarificationMessage");
        TextView clarMessageTV = (TextView)findViewById(R.id.clarificationMessage);
        // The clarification view is removed when no clarification message is given.
        if (clarMessage==null) {
            if (clarMessageTV!=null)
                ((ViewGroup)clarMessageTV.getParent()).removeView(clarMessageTV);
        } else
            clarMessageTV.setText(clarMessage);

        extraValues = extras.getBundle("extraValues");

    }

    public void okPressed(View view) {
        Bundle extras = getIntent().getBundleExtra("extraValues");
        // "removeFile" deletes the file at "filePath"; every other action is ignored, and OK is
        // returned either way.
        if ((extras!=null) && extras.containsKey("action")) {
            switch (extras.getString("action")) {
                case "removeFile": {
                    File file = new File(extras.getString("filePath"));
                    file.delete();
                    break;
                }
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    public void cancelPressed(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
