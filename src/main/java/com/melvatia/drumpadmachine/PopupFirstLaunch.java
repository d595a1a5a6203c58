/*
 * Shows a 16:9 banner sized to the screen width. A tap on the banner, or the play action, logs an
 * event, opens the tutorial video URL with an ACTION_VIEW intent and closes the popup. Close just
 * finishes.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.melvatia.drumpadmachine.ui.ScaleImageView;
import com.melvatia.trapdrumpadmachine.R;

public class PopupFirstLaunch extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_first_launch);

		// The banner is built for the display width in pixels.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		ScaleImageView imageView = (ScaleImageView)findViewById(R.id.video_preview);
		imageView.setScales(16, 9);
		imageView.setImageBitmap(AppUtils.createBanner(getResources(), -1, metrics.widthPixels));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(null);
			}
		});
	}

	public void play(View view){
		AppUtils.logEvent("first_launch_banner_click", "user_action");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(AppHelper.getTutorialVideoUrl()));
		startActivity(intent);
		finish();
	}

	public void close(View view){
		finish();
	}
}
