/*
 * Plays one radio station, chosen by its index in the intent. Playback is driven by start and stop
 * messages sent through a Messenger to the CBNRadio service, which is started in onCreate and
 * bound in onResume on the grandparent context. onResume matches the play and stop buttons to the
 * shared CBNRadio.mp, CBNRadio.ShouldPlay and CBNRadio.currStreamURL. A background task then waits
 * for the binding and switches playback to this station when needed. updateViews loads the
 * station's program and ad images, then starts handler loops that refresh them every syncPeriod
 * and adPeriod milliseconds. A phone listener stops playback during calls, and onDestroy removes
 * the loops, the listener and the binding.
 */
package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class RadioActivity extends Activity implements View.OnClickListener {
		
	ImageView btnPlay;
	ImageView btnStop;
	ImageView imgProgram;
	ImageView imgAd;
	TextView txtProgramAuthor;
	TextView txtProgramTime;
	TextView txtProgramTitle;
	/**
	 * Set when a call stopped playback. The next onResume then only restarts play and skips its
	 * usual setup.
	 */
	private Boolean wasPaused = false;
	
	Integer currRadio = -1;
	String radioURL;
	/**
	 * True when CBNRadio.currStreamURL equals this station's URL, ignoring case, meaning any
	 * shared playback belongs to this station.
	 */
	boolean sameStreams = false;
	/**
	 * Written by the service connection on the main thread and polled from the AsyncTask thread in
	 * onResume, hence volatile. It is null until bound and again after a disconnect.
	 */
	volatile Messenger mService = null;
	boolean mIsBound;
	PhoneStateListener phoneListener;
	// Runs the ad and program refresh loops, so that they can be removed.
	final Handler handler = new Handler();
    /**
     * Sent as replyTo with every request so the service can answer. IncomingHandler receives those
     * answers.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
	ProgressDialog alert;
	AudioManager audioManager;
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.radio_activity);
       
       Intent it = getIntent();
       // pos must be a valid station index, because both the name array and GetRadiostation are
       // indexed with it.
       currRadio = it.getIntExtra("pos",-1);
       
       String[] streamNames = CBNRadio.ms.GetRadioStationNames().toArray(new String[0]);
       
       TextView txt = (TextView)findViewById(R.id.txtCurrRadio);
       txt.setText(streamNames[currRadio]);
       radioURL = CBNRadio.ms.GetRadiostation(currRadio).GetUrl(); 
       
       ((ImageView)findViewById(R.id.btnBack)).setOnClickListener(this);
       
       btnPlay = (ImageView)findViewById(R.id.btnPlayerPlay);
       btnPlay.setOnClickListener(this);
       btnStop = (ImageView)findViewById(R.id.btnPlayerStop);
       btnStop.setOnClickListener(this);
       
       
       Intent serv = new Intent(this,CBNRadio.class);
       // The service is started here as well as bound later, so it keeps running after
       // doUnbindService in onDestroy until it is stopped.
       startService(serv);
       
       imgProgram = (ImageView)findViewById(R.id.imgProgram);
       imgAd = (ImageView)findViewById(R.id.imgAdBanner);
       
       txtProgramTitle = (TextView)findViewById(R.id.txtProgramTitle);
       txtProgramTitle.setText("");
       
       txtProgramAuthor = (TextView)findViewById(R.id.txtProgramAuthor);
       txtProgramAuthor.setText("");
       
       txtProgramTime = (TextView)findViewById(R.id.txtProgramTime);
       txtProgramTime.setText("");
       
       
       wasPaused = false;
       
       // When a call rings or is taken while playing, playback stops and wasPaused makes onResume
       // restart it. Idle, which listen() also reports at once, is no call.
       CBNRadio.ms.telephonyManager.listen(phoneListener = new PhoneStateListener(){
        	@Override
        	public void onCallStateChanged(int state, String incomingNumber) {
        		// called when state changes
        		super.onCallStateChanged(state, incomingNumber);
        		if(state != TelephonyManager.CALL_STATE_IDLE && CBNRadio.mp != null && CBNRadio.mp.isPlaying() && CBNRadio.ShouldPlay){
        			stopPlay();
        			wasPaused=true;
        		}
        	}
        },PhoneStateListener.LISTEN_CALL_STATE);
       
       
   }
  
   @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnPlayerStop:
			stopPlay();
			break;
		case R.id.btnPlayerPlay:
			startPlay();
			break;
		}
		
	}
    
    /**
     * MSG_START_Player asks the service to play currStreamURL, so that is set before sending. If
     * mService is still null the send throws, is caught, and no buffering dialog appears.
     */
    private void startPlay(){
    	CBNRadio.currStreamURL=radioURL;
    	Message msg = Message.obtain(null,
                CBNRadio.MSG_START_Player);
        msg.replyTo = mMessenger;
        try
        {
            mService.send(msg);
            // IncomingHandler closes this dialog once the service answers with MSG_START_Player.
            ShowBufferingDialog();
        } catch (RemoteException e){
        	// There is nothing special we need to do if the service has crashed.
        	e.printStackTrace();
        } catch (Exception e){
        	e.printStackTrace();
        }
    	
    	
    }
    
    /**
     * MSG_STOP_Player asks the service to stop; the buttons flip to the stopped state only if the
     * send did not throw.
     */
    private void stopPlay(){
    	Message msg = Message.obtain(null,
                CBNRadio.MSG_STOP_Player);
        msg.replyTo = mMessenger;
        try
        {
            mService.send(msg);
            setStop();
        } catch (RemoteException e){
        	// There is nothing special we need to do if the service has crashed.
        	e.printStackTrace();
        } catch (Exception e){
        	e.printStackTrace();
        }
    }
	    
	    /**
	     * Exactly one of the two buttons is visible at a time: stop while playing, play while
	     * stopped.
	     */
	    private void setPlay(){
	    	btnStop.setVisibility(View.VISIBLE);
        	btnPlay.setVisibility(View.GONE);
        }
	    private void setStop(){
	    	btnStop.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
        }
   
   
   /** When the activity is in foreground (running)*/
   @Override
   protected void onResume() {
       super.onResume();
       // After a call interruption, only playback is restarted. The binding, buttons and refresh
       // loops from the earlier resume stay as they are.
       if (wasPaused){
    	   startPlay();
    	   wasPaused=false;
       }else{
	       // Binding completes asynchronously, and mService stays null until onServiceConnected
	       // runs. That is why the task below polls it.
	       if(!mIsBound)doBindService();
	       if(radioURL.equalsIgnoreCase(CBNRadio.currStreamURL))sameStreams=true;
	       else sameStreams=false;
	       
	       // A ShouldPlay left true while the player is not playing is cleared, so the buttons
	       // below show the stopped state.
	       if(CBNRadio.mp !=null && CBNRadio.ShouldPlay && !CBNRadio.mp.isPlaying())
	    	   	CBNRadio.ShouldPlay = false;
	       
	       // Example: station A is playing and this is station B. sameStreams is false, so play is
	       // shown, and the task below stops A and starts B.
	       if(CBNRadio.ShouldPlay && sameStreams){
	    	   setPlay();
	       }else setStop();
	       
	       setSeekBar();
	    		   
	       updateViews(CBNRadio.ms.GetRadiostation(currRadio));
	       
	       
	       // Once bound, the task handles three cases. If no player exists or it is not playing,
	       // this station starts at once. If it was playing another station, a stop is sent, the
	       // task waits in 200 ms steps until mp stops, then starts this station. If it is playing
	       // and no stop was sent, nothing changes.
	       final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	    	   	
	   			@Override
	   			protected Void doInBackground(Void... e) {

	   				Boolean stopping = false;
	   				//wait until we connect to the service
	   				
	   				while(mService == null){
	   					try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
	   				}
	   					
	   				// stopPlay and startPlay touch views and show a dialog, so they run on the UI thread.
	   				if (CBNRadio.ShouldPlay && !sameStreams){
	   					stopping = true;
	   					runOnUiThread(new Runnable(){public void run(){ stopPlay();}});
	   				}
		   				
		   					// When switching stations, waits for the old stream to stop playing
		   					// before starting the new one. With no player yet, the service makes one.
		   					if(CBNRadio.mp == null || !CBNRadio.mp.isPlaying())runOnUiThread(new Runnable(){public void run(){ startPlay();}});
		   					else if( stopping){
		   						while(CBNRadio.mp.isPlaying()){
		   							try {
		   								Thread.sleep(200);
		   							} catch (InterruptedException e1) {
		   								e1.printStackTrace();
		   							}
		   						}
		   						runOnUiThread(new Runnable(){public void run(){ startPlay();}});
		   					}
	   				return null;
	   			}
	   		};
	   		task.execute();
       }
       
   }
   
  /**
   * Dismisses any dialog still held in alert before replacing it, so the earlier one is not left
   * on screen. This dialog is shown on the parent, the buffering dialog on the grandparent.
   */
  private synchronized void ShowLoadingDialog(){
	   if (alert != null)alert.dismiss();
	   alert = ProgressDialog.show(getParent(),null,"Sincronizando...",true,true);
   }
   
   /**
    * The background part refreshes ad data through CBNRadio.ms. onPostExecute, on the main thread,
    * shows the image and sets the banner click to open adImgLink, but only when that link is
    * non-empty.
    */
   public void updateAd(final MobileSakti.RadioStation RS){
   		
   		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	    	 	
	    		@Override
	    		protected Void doInBackground(Void... e) {
	    		
					CBNRadio.ms.RefreshAd(RS,RadioActivity.this);
					
					RS.GetAdDrawable();
	    			
	    			return null;
	    		}
	    		
	    		@Override
	    		protected void onPostExecute(Void result) {
	    			
	    			 
	    			imgAd.setImageDrawable(RS.GetAdDrawable());
	    			imgAd.setOnClickListener(new View.OnClickListener() {

	    				public void onClick(View v) {
	    					if (RS.adImgLink != null && !"".equals(RS.adImgLink)){ 
	    						Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(RS.adImgLink));
	    						startActivity(intent);
	    					}
	    				}
	    			});
	    			 // Reschedules itself every adPeriod milliseconds on the main thread, until the
	    			 // activity finishes.
	    			 if (!isFinishing())handler.postDelayed(new Runnable(){public void run(){ updateAd(RS);}}, RS.adPeriod); 
	    		}
	    	};
	    	task.execute();
	    		
	    	
   }
   
   /**
    * Follows the same pattern as updateAd for the current program: RefreshSync runs in the
    * background, then the main thread fills the image, author, title and a time line. Example:
    * start "10:00" and end "11:00" give "10:00 - 11:00".
    */
   public void updateSync(final MobileSakti.RadioStation RS){
	
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	    	 	
	    		@Override
	    		protected Void doInBackground(Void... e) {
	    		
					CBNRadio.ms.RefreshSync(RS);
					
					RS.GetProgramDrawable();
	    			
	    			return null;
	    		}
	    		
	    		@Override
	    		protected void onPostExecute(Void result) {
	    			
	    			imgProgram.setImageDrawable(RS.GetProgramDrawable());
	    	  		txtProgramAuthor.setText(RS.currProgramAuthor);
	    	   		txtProgramTitle.setText(RS.currProgramName);
	    	   		txtProgramTime.setText(RS.currProgramStartTime + " - " + RS.currProgramEndTime);
	    	   		
	    			 // Repeats the program refresh every syncPeriod milliseconds, until the activity
	    			 // finishes.
	    			 if (!isFinishing())handler.postDelayed(new Runnable(){public void run(){ updateSync(RS);}}, RS.syncPeriod); 
	    		}
	    	};
	    	task.execute();
	   
   }
   
   /**
    * First render for a station: shows the loading dialog, loads the program and ad images in the
    * background, fills every view, and then starts the refresh loops for RS.
    */
   public void updateViews(final MobileSakti.RadioStation RS){
   	ShowLoadingDialog();
   	final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
    	 	
    		@Override
    		protected Void doInBackground(Void... e) {
    		
				RS.GetAdDrawable();
				RS.GetProgramDrawable();
    			
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(Void result) {
    			if (alert != null)alert.dismiss();
    			while (alert != null && alert.isShowing())alert.dismiss();
    			imgProgram.setImageDrawable(RS.GetProgramDrawable());
    	  		txtProgramAuthor.setText(RS.currProgramAuthor);
    	   		txtProgramTitle.setText(RS.currProgramName);
    	   		txtProgramTime.setText(RS.currProgramStartTime + " - " + RS.currProgramEndTime);
    			
    			imgAd.setImageDrawable(RS.GetAdDrawable());
    			imgAd.setOnClickListener(new View.OnClickListener() {

    				public void onClick(View v) {
    					if (RS.adImgLink != null && !"".equals(RS.adImgLink)){ 
    						Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(RS.adImgLink));
    						startActivity(intent);
    					}
    				}
    			});
   			 	// Starts the periodic ad and program refresh loops after the first render, in
   			 	// place of those that an earlier resume started.
   			 	handler.removeCallbacksAndMessages(null);
   			 	handler.post(new Runnable(){public void run(){ updateAd(RS);}}); 
   			 	handler.post(new Runnable(){public void run(){ updateSync(RS);}}); 
    		}
    	};
    	task.execute();
    		
    	
   }


	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onDestroy() {
		// Removing all handler callbacks ends both refresh loops. Tasks already running see
		// isFinishing and do not reschedule.
		handler.removeCallbacksAndMessages(null);
		// Passing the same listener object with LISTEN_NONE unregisters it.
		CBNRadio.ms.telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		doUnbindService();
		super.onDestroy();
	}
	/**
	 * Maps the seek bar directly to the STREAM_MUSIC volume steps. The maximum is the stream's
	 * maximum and the progress is its current level. Example: with a maximum of 15 and a level of
	 * 7, dragging to 10 sets level 10. Flags 0 sets the volume without showing the system volume
	 * UI.
	 */
	private void setSeekBar(){
		//Control the volume
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		SeekBar sb=(SeekBar)findViewById(R.id.seekBar);
		sb.setMax(maxVolume);
		sb.setProgress(curVolume);
		sb.setThumbOffset(0);

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				
			}
		});
    }

	/**
	 * mIsBound decides whether onResume binds and whether doUnbindService unbinds. After a
	 * disconnect mService is null again, so startPlay and stopPlay sends throw and are caught.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			mService = new Messenger(service);
			mIsBound = true;
			
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mIsBound = false;
			}
    	};
	void doBindService() {
		// Binds on the parent of the parent activity, so doUnbindService must unbind on that same
		// context.
		Context p = getParent().getParent();
		p.bindService(new Intent(this,CBNRadio.class), mConnection, Context.BIND_AUTO_CREATE);
		
	}
    
	void doUnbindService() {
		if (mIsBound) {
	       // Detach our existing connection from the context that bound it.
		   getParent().getParent().unbindService(mConnection);
		   mIsBound = false;
		}
	}
    
	private void ShowBufferingDialog()
	{
		// Overwrites alert, so the handler's cancel reaches only the most recent dialog.
		alert = ProgressDialog.show(getParent().getParent(),null,"Buffering...",true,true);
	}
	
	/**
	 * Created with the activity on the main thread, so replies from the service run there and may
	 * touch views. Only MSG_START_Player is handled.
	 */
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
            	case CBNRadio.MSG_START_Player:
                {
            		setPlay();
                	// MSG_START_Player from the service means playback started, so the buffering
                	// dialog is closed.
                	if (alert != null)alert.cancel();
                	getParent().getParent().setProgressBarIndeterminateVisibility(false);
                    break;
                }
            	
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
