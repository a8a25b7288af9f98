/*
 * Shows the intro page with one of two titles and closes when its negative button is tapped.
 * SplashActivity starts it with KEY_SPLASH_TYPE set to "FirstRun", which picks the welcome title.
 * Any other value, or none, picks the menu intro title.
 */
package com.velviren;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

/*
 * The intro: on the first run (KEY_SPLASH_TYPE FirstRun) with a welcome, or from the menu
 */
public class DisplayOnceActivity extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_once_layout);
		((TextView) findViewById(R.id.title)).setText(
				"FirstRun".equals(getIntent().getStringExtra("KEY_SPLASH_TYPE")) ? R.string.my_games_welcome
						: R.string.string_intro_menu);
		findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
