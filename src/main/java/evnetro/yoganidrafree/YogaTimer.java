/*
 * Runs one meditation session. It reads session parameters from the launch extras, starts
 * MPlayerService and binds to it on each resume, and once connected through IMPlayer starts
 * playback, an on-screen countdown and a repeating alarm that drives NotificationAlarmReceiver.
 * Play/pause pauses or resumes the player, cancels or rebuilds the countdown from the player's
 * remaining time, and reschedules the alarm with the matching play flag. The session ends when the
 * countdown finishes or the user confirms the abort dialog; both stop the service and finish, and
 * onDestroy cancels the alarm and notification. Volume changes are saved in default shared
 * preferences and sent to the service.
 */
package evnetro.yoganidrafree;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

public class YogaTimer extends Activity {
	/**
	 * Must equal the id NotificationAlarmReceiver posts under, so cancelNotification removes that
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 4233;
	private static final int DIALOG_ABORT = 1;

	/**
	 * Stays null until the first service connection creates it through updateTimer.
	 */
	private MyCountDownTimer cd=null;
	private SharedPreferences sp;
	
	int id_file;
	boolean bellEnd;
	boolean play_music;
	String musicFile;
	private ImageView iv_play_pause;
	private ImageView iv_stop;
	private SeekBar seek_vol;
	private int music_volume;
	/**
	 * Starts true because playback begins as soon as the service connects.
	 */
	private boolean playing = true;
	private Resources res;
	final String PREFS_NAME = "yogaNidraPref";
	final String PREF_KEY_MUSICVOL="music_volume";
	/**
	 * Null until onServiceConnected and again after a disconnect; calls on it are wrapped in try
	 * blocks.
	 */
	protected IMPlayer mpInterface;
	
	
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.yoga_timer);
		this.res = getResources();
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		loadFromPref();
		// The launch intent must carry extras; getBundle reads from the bundle without a null
		// check.
		getBundle(getIntent().getExtras());
		init_gui();
		// Starting the service as well as binding keeps it running after onPause unbinds, until
		// stopService is called.
		startService(new Intent(this, MPlayerService.class));
	}


	@Override
	public void onResume() {
		super.onResume();
		// Each bind leads to a fresh onServiceConnected call.
		bindService(new Intent(this,MPlayerService.class), mConnection , Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			Log.e("TAG", "service unbind");
			// unbindService throws if the connection isn't bound, which the catch absorbs.
			unbindService(mConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Log.e("TAG", "on destroy yoga timer ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// cancel notification every time here
		cancelNotificationAlarm(this);
		// A countdown left running would stop the service of a later session when it finishes.
		if (cd != null)
			cd.cancel();
	}
	private void loadFromPref() {
		// Uses 5 when no volume has been saved yet.
		this.music_volume=sp.getInt(PREF_KEY_MUSICVOL, 5);
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		// Consumes the back key and asks for confirmation instead of letting the activity close
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back Key
			showDialog(DIALOG_ABORT);
		} else {
			res = super.onKeyDown(keyCode, event);
		}
	
		return res;
	}
	
	/*
	 * setup gui
	 */

	private void init_gui() {
		// stop - button
		iv_stop = (ImageView) findViewById(R.id.stop);
		iv_stop.setOnClickListener(stop_listener);
		
		// play /pause button
		iv_play_pause=(ImageView) findViewById(R.id.play_pause);
		iv_play_pause.setOnClickListener(play_pause_listener);
		
		// volume seek
		this.seek_vol = (SeekBar) findViewById(R.id.seek_volume);
		// hide the volume controls if no music is played
		if(!play_music){
			this.seek_vol.setVisibility(SeekBar.INVISIBLE);
			ImageView vol_decr = (ImageView)findViewById(R.id.img_vol_decr);
			vol_decr.setVisibility(View.INVISIBLE);
			ImageView vol_incr = (ImageView)findViewById(R.id.img_vol_incr);
			vol_incr.setVisibility(View.INVISIBLE);
			TextView tv = (TextView) findViewById(R.id.tv_music_volume);
			tv.setVisibility(TextView.INVISIBLE);
			
		}
		else{
			this.seek_vol.setProgressDrawable(this.res.getDrawable(R.drawable.vol_seek));
			seek_vol.setOnSeekBarChangeListener(seek_vol_listener);
			this.seek_vol.setProgress(music_volume);
		}
	}


	private View.OnClickListener play_pause_listener=new View.OnClickListener() {
		public void onClick(View arg0) {
			// Pausing cancels the countdown, so the screen keeps its last value, and reschedules
			// the alarm with play false so the notification stays frozen too.
			if (playing){
				try {
					mpInterface.pause();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(cd != null)
					cd.cancel();
				setNotifyAlarm(false);
				iv_play_pause.setImageDrawable(res.getDrawable(R.drawable.icon_play));
				playing = false;
			} else {
				
				try {
					mpInterface.resume(); 
					// A CountDownTimer can't resume, so a new one is built from the player's
					// remaining time. Example: duration 1200000 and position 300000 give 900000
					// ms, shown as 15:00.
					cd = new MyCountDownTimer(mpInterface.getDuration()-mpInterface.getCurrentPosition(), 100);
					cd.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				setNotifyAlarm(true);
				iv_play_pause.setImageDrawable(res.getDrawable(R.drawable.icon_pause));
				playing = true;
			}
			iv_play_pause.invalidate();
		}
	};
	/*
	 * if user presses the stop button - show dialog
	 */
	private View.OnClickListener stop_listener = new View.OnClickListener() {
		public void onClick(View arg0) {
			showDialog(DIALOG_ABORT);
		}
	};
	private SeekBar.OnSeekBarChangeListener seek_vol_listener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar sb, int progress, boolean from_touch) {
			int volume = seek_vol.getProgress();
			music_volume = volume;
			SharedPreferences.Editor e = sp.edit();
			e.putInt(PREF_KEY_MUSICVOL, volume);
			// Saves each change at once so the next session's loadFromPref picks it up.
			e.commit();
			try {
				mpInterface.setMusicVolume(volume);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		public void onStartTrackingTouch(SeekBar arg0) { }
		public void onStopTrackingTouch(SeekBar arg0) { }
	};
	
	/*
	 * get bundle with passed parameters
	 */
	private void getBundle(Bundle mBundle) {
		// Missing keys yield 0, false or null.
		this.id_file = mBundle.getInt("IdFile");
		bellEnd=mBundle.getBoolean("bellEnd");
		play_music=mBundle.getBoolean("playMusic");
		musicFile=mBundle.getString("musicFile");
	}


	/*************************************
	 * countdown timer
	 *************************************/
	private class MyCountDownTimer extends CountDownTimer {
		/**
		 * Initialised when the timer is constructed, which is after setContentView has built the
		 * layout.
		 */
		TextView text_cd = (TextView) findViewById(R.id.timer_med_time);
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Example: 125400 ms left gives 125 seconds, so 2 minutes and 5 seconds, shown as
			// "2:05".
			int min  = (int) ((millisUntilFinished/1000)/60);
			int sec  = (int) ((millisUntilFinished/1000)%60);
			String suffix="";
			if(sec<10)
				suffix="0";
			text_cd.setText(min+":"+suffix+sec);
		}
		@Override
		public void onFinish() {
			text_cd.setText("0:00");
			playing = false;
			// Stops playback, and finish leads to onDestroy, which cancels the alarm and
			// notification.
			stopService(new Intent(YogaTimer.this, MPlayerService.class));
			finish();
		}
	}
	

/*
 * connection to the media player service
 */
	private ServiceConnection mConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.ServiceConnection#onServiceConnected(android.content
         * .ComponentName, android.os.IBinder)
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            // let's set the service to our internal interface
        	Log.e("TAG", "service connected");
        	mpInterface = IMPlayer.Stub.asInterface(service);
        	
        	// ONLY AFTER SERVICE DELIVERED FOR INTERFACE OPERATIONS
        	
        	
        	try {
        		mpInterface.init();	// first init player
        		// Playback and the countdown start only here, because the interface exists only
        		// once the connection is made.
        		mpInterface.play(id_file, bellEnd, play_music, musicFile);
    			updateTimer(mpInterface.getDuration()-mpInterface.getCurrentPosition());
				// Passing the current flag means a reconnect while paused schedules a frozen
				// notification rather than a running one.
				setNotifyAlarm(playing);	// start notification alarm, frozen while paused
				// DO THIS AFTER THE INIT
				mpInterface.setMusicVolume(music_volume);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android.content
         * .ComponentName)
         */
        public void onServiceDisconnected(ComponentName className) {
            // let's set the service to null so that we know it is broken
            mpInterface = null;
        }

    };
   
    
    /*
     * 
     * methods for notification alarm
     */
    public static void cancelNotificationAlarm(Context context) {

        // stop notification
    	cancelNotification(context);
        
        // Must match the intent built in setNotifyAlarm (same receiver, request code 0) for cancel
        // to find the pending alarm; extras play no part in that matching.
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);

    }
    
    public static void cancelNotification(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

    }

    /**
     * Back-dates the start by the player's position so both the screen and the receiver measure
     * from when playback would have begun. Example: now 1000000 and position 300000 give start
     * 700000; duration 1200000 gives done 1900000. If the interface is unavailable, startTime
     * stays at now.
     */
    public void setNotifyAlarm(boolean play) {

        Context context = getApplicationContext();

        long now = System.currentTimeMillis();
        long startTime = now;
        try {
			startTime -= mpInterface.getCurrentPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}

        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification_layout);
        view.setProgressBar(R.id.progress, 100, 0, false);
        view.setTextViewText(R.id.text, "");
        view.setTextViewText(R.id.progress_time, "0:00");


        Intent intent = new Intent(this, NotificationAlarmReceiver.class);
        intent.putExtra("startTime", startTime);
        try {
			intent.putExtra("doneTime", startTime + mpInterface.getDuration());
		} catch (Exception e) {
			e.printStackTrace();
		}
        intent.putExtra("remoteView", view);
        intent.putExtra("play", play);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // receiver sees the new play flag and times.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        // The first trigger time is in the past once playback has run, so the alarm fires at once
        // and then every 1000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, 1000, alarmIntent);

    }
	
	/*
	 * initialize timer
	 * called from connection establishment
	 */
	private void updateTimer(int millis) {
		// Only the first connection creates the countdown, so rebinding on resume doesn't start a
		// second one.
		if (cd == null) {
			cd = new MyCountDownTimer(millis, 100);
			cd.start();
		}
	}


	//***********************************
	// DIALOG
	//***********************************	

	/*
	 * create dialog to cancel exercise if back key pressed
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ABORT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// showDialog builds this once per activity and reuses it on later requests.
			builder.setMessage(getText(R.string.dia_abort_text)+ "\n\n").setCancelable(true).setTitle(R.string.dia_abort_title)
			.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// Stops the player before stopping the service; finish then runs
						// onDestroy, which cancels the notification alarm.
						mpInterface.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					stopService(new Intent(YogaTimer.this, MPlayerService.class));
					Log.e("TAG", "service finally killed");
					
					finish();
				}
			})
			.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling only closes the dialog; playback and the countdown go on.
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

}
