package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class splash2 extends Activity {
    /** Called when the activity is first created. */
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splash2);
        
        ImageView iv = (ImageView) findViewById(R.id.imgLoadBanner);
        // Relies on splash1 having waited for ms to exist and for the data to load.
        iv.setImageDrawable(CBNRadio.ms.GetLoadBannerDrawable());
        findViewById(R.id.imgLoadBanner).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
				        Uri.parse(CBNRadio.ms.GetLoadBannerLink())));
			}
		});
        
        /* New Handler to start the activity 
         * this is the main activity of the application.
         * We will be going to it without wanting to let the user
         * to click anything.
         * */
        new Handler().postDelayed(new Runnable(){ 

           public void run() { 
            /* Create an intent that will start the main activity. */
            Intent mainIntent = new Intent(splash2.this, home.class); 
            splash2.this.startActivity(mainIntent); 
 
            /* Finish splash activity after the new activity is created */
            splash2.this.finish(); 
           } 
      }, 2500);
    }
}
