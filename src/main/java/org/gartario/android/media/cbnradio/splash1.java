package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

public class splash1 extends Activity {
	
	int timeCnt = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash1);
        // Starting the service is what eventually sets CBNRadio.ms; proceed polls until it is set.
        startService(new Intent(splash1.this, CBNRadio.class));
        
        
        AsyncTask<Void, Void, Void> waitAndLoadLoadPic = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				proceed();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				/* New Handler to start the second splash screen
	             * without the user having to click anything.
	             * */
	            new Handler().postDelayed(new Runnable(){ 
	            	 @Override
	                public void run() { 
	                 /* Create an intent that will start the second splash screen. */
	                 Intent mainIntent = new Intent(splash1.this, splash2.class); 
	                 splash1.this.startActivity(mainIntent); 
	      
	                 /* Finish splash activity after the new activity is created */
	                 splash1.this.finish(); 
	                } 
	           }, (timeCnt>12)? 0: 2500-timeCnt*200);
			}			
			
		};
		waitAndLoadLoadPic.execute();
    }
	
	private void proceed()
	{
		// Only the polling for ms is counted; the wait for isLoaded is not included in timeCnt.
		timeCnt = 0;
		 while (CBNRadio.ms == null)
		 {
			 try {
				Thread.sleep(200);
				timeCnt++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }
		 
		 
		 // The data is loaded here on this background thread: a nested AsyncTask would wait behind
		 // this one where AsyncTasks run one at a time.
		 CBNRadio.ms.LoadData();
		
		while (!CBNRadio.ms.isLoaded()) //here we wait until the data is loaded.
		{
			 try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }
		// Called here on the background thread so splash2 can show the banner at once on the main
		// thread.
		CBNRadio.ms.GetLoadBannerDrawable();
	}
}
