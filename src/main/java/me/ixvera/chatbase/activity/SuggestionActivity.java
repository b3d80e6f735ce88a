package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import me.ixvera.chatbase.R;

/**
 * The feedback screen opened from the settings' feedback row. The app has no feedback service, so
 * it shows the screen and goes back.
 */
public class SuggestionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
