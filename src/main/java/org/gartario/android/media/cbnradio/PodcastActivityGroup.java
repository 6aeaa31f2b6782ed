/*
 * Tab group for podcasts whose first child, started on creation under the id "Podcasts", is the
 * category list.
 */
package org.gartario.android.media.cbnradio;

import android.content.Intent;
import android.os.Bundle;

public class PodcastActivityGroup extends TabGroupActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         
         this.startChildActivity("Podcasts", new Intent(this, Podcasts.class));

    }
	
	
}
