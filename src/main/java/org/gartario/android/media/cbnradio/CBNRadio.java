package org.gartario.android.media.cbnradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.galtavel.android.cbnradio.proxy.MediaProxy;
import com.galtavel.android.cbnradio.proxy.impl.MediaProxyImpl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Background service that owns the single MediaPlayer and takes commands from bound activities
 * through a Messenger.
 */
public class CBNRadio extends Service {
    
NotificationManager mNM;

/**
 * Only the last sender of MSG_START_Player gets the prepared and starting replies.
 */
Messenger currClient = null;


//Handler for communication with the activties
class IncomingHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START_Player:
			// Kept so onPrepared and the error retry can report back to the activity that asked to
			// play.
			currClient = msg.replyTo;
			startPlayer();
			break;
			
		case MSG_STOP_Player:
			stopPlayer();
			break;
				
		case MSG_NOTIFY_GOTOBACKGROUND:
			showNotification();
			break;
			
		case MSG_KILL:
			kill();
			break;
		
		default:
			super.handleMessage(msg);
		}
	}
}

final Messenger mMessenger = new Messenger(new IncomingHandler());

@Override
public IBinder onBind(Intent intent) {
	// A bound client is visible again, so the foreground notification is dropped.
	stopForegroundCompat(R.string.player_running);
	return  mMessenger.getBinder();
}

static final int MSG_FALSE = -1;
static final int MSG_START_Player = 1;
static final int MSG_STOP_Player = 2;
static final int MSG_SET_Stream = 3;
static final int MSG_NOTIFY_GOTOBACKGROUND = 4;
static final int MSG_CHK_URLS = 5;
static final int MSG_KILL = 666;
static final int MSG_STARTING_Player = 11;

/**
 * Static self reference that lets kill() reach the running instance; it is null before onCreate and
 * after onDestroy.
 */
static CBNRadio context = null;

public static String currStreamURL = "";
/**
 * Shared with the activities, which read isPlaying and ShouldPlay directly to sync their buttons.
 */
public static MediaPlayer mp = null;
/**
 * True from prepareAsync until stopPlayer; onUnbind and the error retry both rely on it to mean
 * playback is wanted.
 */
public static boolean ShouldPlay = false;
public static MobileSakti ms = null;

public static int displayHeight;
public static int displayWidth;

private static final Class[] mStartForegroundSignature = new Class[] {
    int.class, Notification.class};
private static final Class[] mStopForegroundSignature = new Class[] {
    boolean.class};


@Override
public boolean onUnbind(Intent intent) {
	// Keeps the player alive in the foreground after the last client unbinds while playback is
	// wanted.
	if (ShouldPlay) {
			showNotification(); 
	} 

	// Returning true makes the system call onRebind, which clears the notification again.
	return true;
}

@Override
public void onRebind(Intent intent) {
	stopForegroundCompat(R.string.player_running);
}

@Override
public void onCreate() {
	context = this;
	
	try {
		//Get Screen information
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
        Display d = w.getDefaultDisplay();  
        displayHeight = d.getHeight();  
        displayWidth = d.getWidth();
        
        // Looked up by reflection so the class still loads on platforms without startForeground; a
        // null method selects the fallback path.
        mStartForeground = this.getClass().getMethod("startForeground", mStartForegroundSignature);
        mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
	} catch (NoSuchMethodException e) {
	    // Running on an older platform.
	    mStartForeground = mStopForeground = null;
	}
	
	mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	ms = new MobileSakti(this);
	initPlayer();
	
}

@Override
public void onDestroy() {
	context = null;
	destroyPlayer();
	stopForegroundCompat(R.string.player_running);
	super.onDestroy();
}

@Override
public void onStart(Intent intent, int startId) {
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i("LocalService", "Received start id " + startId + ": " + intent);
    // Sticky, so the system recreates the service after killing it.
    return START_STICKY;
}

/**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        CharSequence text = getText(R.string.player_running);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.icon, text,
                System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, home.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.player_service_label),
                       text, contentIntent);
        
        // Send the notification.
        // We use a string id because it is a unique number.  We use it later to cancel.
        startForegroundCompat(R.string.player_running, notification);
    }


private Method mStartForeground;
private Method mStopForeground;
/**
 * The argument arrays are reused on every call, so these wrappers are not meant for concurrent
 * use.
 */
private Object[] mStartForegroundArgs = new Object[2];
private Object[] mStopForegroundArgs = new Object[1];

void startForegroundCompat(int id, Notification notification) {
    // If we have the new startForeground API, then use it.
    if (mStartForeground != null) {
        mStartForegroundArgs[0] = Integer.valueOf(id);
        mStartForegroundArgs[1] = notification;
        try {
			mStartForeground.invoke(this, mStartForegroundArgs);
		} catch (InvocationTargetException e) {
	        Log.w("CBNRadio", "Unable to invoke startForeground", e);
		} catch (IllegalAccessException e) {
	        Log.w("CBNRadio", "Unable to invoke startForeground", e);
		}
		
        return;
    }

    // Fall back on the old API.
    setForeground(true);
    // Older platforms need setForeground plus a manual notify using the same id that cancel uses
    // later.
    mNM.notify(id, notification);
}

/**
 * This is a wrapper around the new stopForeground method, if it is available.
 * If running on an older platform, it calls the older 
 * setForeground(false) and cancels the notification.
 */
void stopForegroundCompat(int id) {
    // If we have the new stopForeground API, then use it.
    if (mStopForeground != null) {
        // TRUE also removes the notification, so no separate cancel is needed on this path.
        mStopForegroundArgs[0] = Boolean.TRUE;
        try {
			mStopForeground.invoke(this, mStopForegroundArgs);
		} catch (InvocationTargetException e) {
	        Log.w("CBNRadio", "Unable to invoke stopForeground", e);
		} catch (IllegalAccessException e) {
	        Log.w("CBNRadio", "Unable to invoke stopForeground", e);
		}
		
        return;
    }

    // Fall back on the old API.  Note to cancel BEFORE changing the
    // foreground state.
    mNM.cancel(id);
    setForeground(false);
}


private void initPlayer() {
	mp = new MediaPlayer();
	mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
}

private void startPlayer(){
	// Runs off the main thread so setDataSource and proxy setup do not block message handling; a stop
	// or kill that comes meanwhile waits for startRadio to finish.
	AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... arg0) {
			startRadio();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
		}
	
	};
	myTask.execute();

}

private synchronized void stopPlayer(){
	// The proxy is stopped and discarded so the next start builds a fresh one.
	if (proxy != null) {
		 proxy.stop();
		 proxy = null;
	}

	if (mp != null) {
		mp.stop();
	}
	ShouldPlay = false;
}

private synchronized void destroyPlayer() {
	if (proxy != null) {
		 proxy.stop();
		 proxy = null;
	}
	
	if (mp != null) {
		if (mp.isPlaying()){
			mp.stop();
		}
		// release frees the native player; mp is nulled so startRadio builds a new one with
		// initPlayer.
		mp.release();
		mp = null;
	}	
}

private int errorCounter = 0;
private StreamProxy proxy = null;
private MediaProxy mediaProxy = new MediaProxyImpl();

// Synchronized with stopPlayer and destroyPlayer, so a stop or kill never runs in the middle of it.
private synchronized void startRadio(){
	String currPlayBackURL = CBNRadio.currStreamURL;

	// Passing the current proxy lets the implementation reuse or replace it; the result may differ
	// from the stream URL.
	currPlayBackURL = mediaProxy.proxyURL(currPlayBackURL, false, proxy);
	proxy = mediaProxy.getProxy();

	if (mp == null) {
		initPlayer();
		} 
	// reset is needed before setDataSource whenever the player was used before.
	mp.reset();

	// This compares references, so it only skips the literal empty constant and not other empty
	// strings.
	if (currPlayBackURL != "") {
		try {
			//Set URL As Data Source
			mp.setDataSource(currPlayBackURL);

	        //Prepare MediaPlayer
			mp.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts only here, after asynchronous preparation finishes.
					mp.start();	
					if (currClient != null) {
						try {
							currClient.send(Message.obtain(null,
									MSG_START_Player));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			mp.setOnErrorListener(new OnErrorListener() { 
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					switch (what) {
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						if (ShouldPlay){
							// The count is only incremented, never read or capped, so retries go
							// on while ShouldPlay stays true.
							errorCounter++;
							mp.reset();
							String currPlayBackURL;
							
							// Older platforms play the stream URL directly
							if (Build.VERSION.SDK_INT < 8) {
								currPlayBackURL = CBNRadio.currStreamURL;
							}
							else {
							// true asks the proxy implementation to restart for the retry.
							currPlayBackURL = mediaProxy.proxyURL(CBNRadio.currStreamURL, true, proxy);
							proxy = mediaProxy.getProxy();
							}

							try {
								mp.setDataSource(currPlayBackURL);
								mp.prepareAsync();
								CBNRadio.ShouldPlay= true;
								if (currClient != null) {
									try{
										currClient.send(Message.obtain(null,
												MSG_STARTING_Player));
									}catch(RemoteException ex){
										ex.printStackTrace();
									}
								}

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						// Server death resets the player and returns false, so no further retry
						// happens and the completion listener may run.
						mp.reset();
						return false;
				    }
					// Returning true marks the error as handled for the unknown case and for other
					// codes.
					return true;
				}
			});
			
			mp.prepareAsync();
			// Set after prepareAsync, so the flag is true while buffering is still in progress.
			ShouldPlay = true;
			
			if (currClient != null) {
				try{
					currClient.send(Message.obtain(null,
					MSG_STARTING_Player));
				}catch(RemoteException ex){
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}

/**
 * Static and synchronized so callers without a service reference can shut it down; it does nothing
 * before onCreate or after onDestroy.
 */
public static synchronized void kill() {
	if (context != null) {
		context.destroyPlayer();
		context.stopForegroundCompat(R.string.player_running);		
		context.stopSelf();
	}
}

}
