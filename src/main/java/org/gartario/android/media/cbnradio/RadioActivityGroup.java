/*
 * Tab group activity that opens the radio list as its first child screen, tagged "Radios", when
 * created.
 */
package org.gartario.android.media.cbnradio;

import android.content.Intent;
import android.os.Bundle;

public class RadioActivityGroup extends TabGroupActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("Radios",
				new Intent(this, Radios.class));
	}
}
