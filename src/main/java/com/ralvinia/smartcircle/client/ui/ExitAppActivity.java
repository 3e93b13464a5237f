package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown, in a task of its own, when the client can't run on this phone: Android 6.0 or newer, or
 * another SmartCircle package installed. It has no layout; Close ends the app.
 */
public class ExitAppActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView message = new TextView(this);
		message.setText("SmartCircle Client can't run on this phone. It needs Android older than 6.0 and no other SmartCircle application installed.");

		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(message);
		layout.addView(close);
		setContentView(layout);
	}
}
