package com.ixrotro.loop;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what the app does and its version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
