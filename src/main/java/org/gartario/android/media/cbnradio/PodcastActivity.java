/*
 * Plays one podcast URL through the CBNRadio service, exchanging Messenger messages with it and
 * reading its static player fields to decide which of the Play and Stop buttons to show. On resume
 * it binds through the grandparent context and waits in a background task until the binding yields
 * a Messenger. If a different stream is playing, that task stops it, and it then starts this
 * podcast. A phone-state listener stops playback during a call and sets a flag, so the next resume
 * restarts it. An ad banner refresh loop runs on the handler and is cancelled in onDestroy.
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
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PodcastActivity extends Activity implements OnClickListener {
	
	ImageView btnPlay;
	ImageView btnStop;
	ImageView imgAd;
	/**
	 * Taken from the "url" extra; startPlay copies it into CBNRadio.currStreamURL, and onResume
	 * compares it with that field, ignoring case, to set sameStreams.
	 */
	String podcastURL;
	ProgressDialog alert;
	AudioManager audioManager;
	/**
	 * Set only by the call listener after it stops playback; the next onResume then just calls
	 * startPlay and clears it, skipping the bind-and-refresh path.
	 */
	private Boolean wasPaused = false;
	boolean sameStreams = false;
	
	/**
	 * Volatile because the onResume background task polls it from a worker thread until
	 * onServiceConnected sets it; until then a send here fails into the catch-all handlers of
	 * startPlay or stopPlay.
	 */
	volatile Messenger mService = null;
	boolean mIsBound = false;
	PhoneStateListener phoneListener;
	// Runs the ad refresh loop, so that it can be removed.
	final Handler handler = new Handler();
	
	
	/**
	 * Passed as replyTo so the service records it as its client and can send MSG_STARTING_Player
	 * and MSG_START_Player back to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_activity);
        Intent it = getIntent();

        TextView title = (TextView)findViewById(R.id.txt2);
        TextView subtitle = (TextView)findViewById(R.id.txt3);
       	
        //TODO: smallscreen manual hack
        if (CBNRadio.displayHeight <= 320) {
            LinearLayout promoText = (LinearLayout) findViewById(R.id.podcastText);
            promoText.setPadding(25,5,0,5);

            subtitle.setLines(1);
   	        subtitle.setSingleLine();
   	        subtitle.setEllipsize(TextUtils.TruncateAt.END);
   	        subtitle.setTextSize(14);

        }
       	
       	title.setText(it.getStringExtra("pos0"));
       	subtitle.setText(it.getStringExtra("subtitle").trim());
       	podcastURL = it.getStringExtra("url");
        
        ImageView btnBack = (ImageView)findViewById(R.id.btnBack);  
        btnBack.setOnClickListener(this);
        
        btnPlay = (ImageView)findViewById(R.id.btnPlayerPlay);
        btnPlay.setOnClickListener(this);

        btnStop = (ImageView)findViewById(R.id.btnPlayerStop);
        btnStop.setOnClickListener(this);
        
        imgAd = (ImageView)findViewById(R.id.imgAdBanner);
        
        //TODO: smallscreen manual hack
        if (CBNRadio.displayHeight <= 320) {
        	imgAd.setMaxHeight((int) (imgAd.getHeight()*.7));
        	imgAd.setMaxWidth((int) (imgAd.getWidth()*.7));
        }
        // Started, not just bound, so the service keeps running after unbinding; its
        // onStartCommand returns START_STICKY.
        startService(new Intent(this, CBNRadio.class));
        wasPaused = false;

        // Stop playback when a call comes
        CBNRadio.ms.telephonyManager.listen(phoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			// A ringing or taken call stops playback, but only while playback is actually running;
			// idle, which listen() also reports at once, is no call.
			if (state != TelephonyManager.CALL_STATE_IDLE && CBNRadio.mp != null && CBNRadio.mp.isPlaying() && CBNRadio.ShouldPlay){
				stopPlay();
				wasPaused=true;
			}

		}
        },PhoneStateListener.LISTEN_CALL_STATE);
    }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
	 * The URL must be stored before the message is sent, because the service's background
	 * startRadio reads the static field. The buffering dialog appears only if send does not throw.
	 */
	private void startPlay(){
		CBNRadio.currStreamURL = podcastURL;
	
		Message msg = Message.obtain(null, CBNRadio.MSG_START_Player);
		msg.replyTo = mMessenger;
		
		
		try {
			mService.send(msg);
			ShowBufferingDialog();

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The buttons switch to the stopped state right after the send, without waiting for any reply.
	 */
	private void stopPlay(){
		Message msg = Message.obtain(null, CBNRadio.MSG_STOP_Player);
		msg.replyTo = mMessenger;
		
		try {
			mService.send(msg);
			setStop();

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Exactly one of the two buttons is visible at a time; setStop is the reverse.
	 */
	private void setPlay() {
		btnStop.setVisibility(View.VISIBLE);
		btnPlay.setVisibility(View.GONE);
	}
	
	private void setStop() {
		btnStop.setVisibility(View.GONE);
		btnPlay.setVisibility(View.VISIBLE);
	}


	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (wasPaused) {
			startPlay();
			wasPaused=false;
		} else {
			// mIsBound becomes true only in onServiceConnected, so a resume that comes before the
			// connection completes binds again.
			if (!mIsBound){
				doBindService();
			}
			if (podcastURL.equalsIgnoreCase(CBNRadio.currStreamURL)) {
				sameStreams = true;
			} else {
				sameStreams = false;
			}
			// The flag says play, but nothing is playing, for example while preparing or after an
			// error. Clearing it makes the button show Play, and the task below then neither stops
			// anything nor waits: because mp is not playing, it calls startPlay.
			if (CBNRadio.mp != null && CBNRadio.ShouldPlay && (!CBNRadio.mp.isPlaying()))  {
				CBNRadio.ShouldPlay = false;
			}
			
			if (CBNRadio.ShouldPlay && sameStreams) {
				setPlay();
			} else {
				setStop();
			}
			setSeekBar();

			// general refresh Ad banner
			refreshAdBanner();		
					
			AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {	
					// Traces: same stream already playing gives no call at all; another stream
					// playing gives stopPlay, a wait, then startPlay; nothing playing gives
					// startPlay alone.
					boolean stopping = false;
					while (mService == null) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// A different stream is playing, so it is stopped first and the new one starts
					// only after isPlaying turns false. stopPlay and startPlay touch views and show a
					// dialog, so they run on the UI thread.
					if (CBNRadio.ShouldPlay && !sameStreams) {
						stopping = true;
						runOnUiThread(new Runnable() { public void run() { stopPlay(); } });
					}
					// Reads the static player directly; with no player yet, the service makes one.
					if (CBNRadio.mp == null || !CBNRadio.mp.isPlaying()){
						runOnUiThread(new Runnable() { public void run() { startPlay(); } });
			
					} else if (stopping) {
						while (CBNRadio.mp.isPlaying()) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
						runOnUiThread(new Runnable() { public void run() { startPlay(); } });
					}
					return null;
				}
			};
			myTask.execute();
			
		}
	}
	
	//Ads
	//////////////////////////////////////////////////////////////////
	private void refreshAdBanner() {
		// The banner always comes from station index 0. Nothing is scheduled if that station is
		// null.
		final MobileSakti.RadioStation RS = CBNRadio.ms.GetRadiostation(0);
		
		if (RS != null) {
			AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {
					// The drawable is first fetched off the UI thread; onPostExecute calls
					// GetAdDrawable again to set the image.
					RS.GetAdDrawable();
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result){
					// The buffering dialog is closed here as well, and dismiss is repeated while
					// it still reports showing.
					if (alert != null) {
						alert.dismiss();
					}

					while (alert != null && alert.isShowing()) {
						alert.dismiss();
					}
					
					imgAd.setImageDrawable(RS.GetAdDrawable());
					imgAd.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// The banner opens a browser view only when the station has a
							// non-empty link.
							if (RS.adImgLink != null && !"".equals(RS.adImgLink)) {
								startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(RS.adImgLink)));
							}
						}
					});
					// Schedules updateAd after adPeriod milliseconds, which then keeps
					// rescheduling itself, in place of the loop that an earlier resume started.
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							updateAd(RS);		
						}
					}, RS.adPeriod);

				}
			
			};

			myTask.execute();

		}
	}

	
	/**
	 * Refreshes the ad in the background and reschedules itself every adPeriod, until the activity
	 * finishes.
	 */
	public void updateAd(final MobileSakti.RadioStation RS) {
		AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// RefreshAd runs on the worker thread with this activity passed in, and the
				// drawable is fetched there before the UI update.
				CBNRadio.ms.RefreshAd(RS, PodcastActivity.this);
				RS.GetAdDrawable();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result){
				imgAd.setImageDrawable(RS.GetAdDrawable());
				imgAd.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (RS.adImgLink != null && !"".equals(RS.adImgLink)) {
							startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(RS.adImgLink)));
						}
					}
				});
				// The isFinishing check ends the chain; onDestroy also removes any pending run.
				if (!isFinishing()) handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						updateAd(RS);		
					}
				}, RS.adPeriod);

			}
		
		};

		myTask.execute();

	}

		
		//Handler for communication with the serice
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by the service once playback has begun.
			case CBNRadio.MSG_START_Player:
				setPlay();
				if (alert != null) {
					alert.cancel();
				}
				
				// The grandparent activity holds the window's progress spinner, so it is hidden
				// there.
				getParent().getParent().setProgressBarIndeterminateVisibility(false);
				
				break;
			
			default:
				super.handleMessage(msg);
			}
		}
	}


    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established.
        	mService  = new Messenger(service);
            // onServiceConnected is the only place that sets mIsBound to true;
            // onServiceDisconnected clears both fields.
            mIsBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            mIsBound = false;
        }
    };
    
    /**
     * Binding uses the grandparent context, and doUnbindService must unbind from that same
     * context.
     */
    void doBindService() {
        // Establish a connection with the service through the top-level activity.
    	Context context = this.getParent().getParent();
        context.bindService(new Intent(this, CBNRadio.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection from the context that bound it.
            this.getParent().getParent().unbindService(mConnection);
            mIsBound = false;
        }
    }
    
	@Override
    protected void onStop() {
        super.onStop();

    }

	@Override
	protected void onDestroy() {
		// The ad loop is removed and the call listener detached before unbinding, so none of them
		// reaches the activity after it is gone.
		handler.removeCallbacksAndMessages(null);
		CBNRadio.ms.telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		doUnbindService();
		super.onDestroy();
	}
    
  /**
   * The bar's range is 0 to the music stream's maximum, and progress maps one to one onto volume;
   * with a maximum of 15, position 7 sets volume 7. Flag 0 shows no system volume UI.
   */
  private void setSeekBar(){
	
	audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

	int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    
	SeekBar volControl = (SeekBar) findViewById(R.id.seekBar);
	volControl.setMax(maxVolume);
	volControl.setProgress(curVolume);
	volControl.setThumbOffset(0);
	volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//STUB
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			//STUB
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
	});
	  
  }

  private void ShowBufferingDialog() {
      // The dialog is indeterminate and cancelable, and it is shown on the grandparent context
      // because this activity runs nested in a tab group.
      alert = ProgressDialog.show(this.getParent().getParent() , null, "Buffering...", true, true);

  }

}
