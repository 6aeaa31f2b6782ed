package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.os.Bundle;

/**
 * Content of the third tab of home; it only shows the about layout.
 */
public class About extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layout-pt holds the Portuguese picture, so the locale picks about_en or about_pt.
		setContentView(R.layout.about);
	}
}
