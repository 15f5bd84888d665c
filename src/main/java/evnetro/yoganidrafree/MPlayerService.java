/*
 * A bound service plays the guided recording R.raw.yn_7 and, optionally, a looping background
 * music file, while it runs in the foreground with an ongoing notification. Clients use the
 * IMPlayer binder: init registers a call-state listener, play starts playback, and the other
 * methods act on the shared players. mp_state is the state machine shared by the binder methods
 * and the call listener, which pauses playback during calls and restores it afterwards. When the
 * recording completes, the service stops playback, optionally rings a bell, leaves the foreground
 * and stops itself.
 */
package evnetro.yoganidrafree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MPlayerService extends Service {

	/**
	 * mp plays the recording and mp_music the background file. mp_music stays null unless play
	 * starts it, so each use of it is guarded by playMusic.
	 */
	private MediaPlayer mp, mp_music;
	private PhoneStateListener mCallListener;

	/**
	 * Playback states. The ONHOLD states record whether playback was running or paused when a call
	 * began, so the end of the call can restore the right state.
	 */
	private final int STATE_INIT = 0;
	private final int STATE_PLAY = 1;
	private final int STATE_PAUSE = 2;
	private final int STATE_FINISHED = 3;
	private final int STATE_ONHOLDPLAY = 4;
	private final int STATE_ONHOLDPAUSE = 5;

	private int mp_state = STATE_INIT;

	private boolean playMusic = false, play_bell = false;

	private NotificationManager mNM;
	/**
	 * The same id is used to start and to stop the foreground notification.
	 */
	private static final int NOTIFICATION_ID = 4233;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * If onCreate found startForeground by reflection, it is called; otherwise the service is
	 * marked foreground with setForeground and posts the notification itself. Failures to invoke
	 * are only logged.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("MyApp", "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("MyApp", "Unable to invoke startForeground", e);
			}
			return;
		} else {
			Log.e("TAG", "fall back on old api");
			setForeground(true);
			mNM.notify(id, notification);
		}

	}

	/**
	 * This is a wrapper around the new stopForeground method, if it is present
	 * on the device.
	 */
	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// true asks stopForeground to remove the notification as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("MyApp", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("MyApp", "Unable to invoke stopForeground", e);
			}
			return;
		} else {
			mNM.cancel(id);
			setForeground(false);
		}
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Looking the methods up at runtime lets the same code use startForeground and
			// stopForeground where the platform has them. If either lookup fails, both are set to
			// null and the fallback path is used.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStopForeground = null;
			mStartForeground = null;
		}


		long when = System.currentTimeMillis();

		// The view gets a fixed progress of 50 out of 100 and fixed texts; no code in this service
		// updates them later.
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);

		// set progress
		contentView.setProgressBar(R.id.progress, 100, 50, false);
		// set text
		contentView.setTextViewText(R.id.text, "test");
		// set progress time
		contentView.setTextViewText(R.id.progress_time, "time");

		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, YogaTimer.class);
		// Tapping the notification opens YogaTimer.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplication(), 0, notificationIntent, 0);

		Notification notification = new Notification(R.drawable.icon_bar, "Yoga Nidra", when);

		notification.contentIntent = contentIntent;
		notification.contentView = contentView;

		// Ongoing, not clearable by the user, and alerting only when first posted.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
		notification.defaults = 0;

		// The service enters the foreground as soon as it is created, before any play call.
		startForegroundCompat(NOTIFICATION_ID, notification);
	}

	@Override
	public void onDestroy() {
		Log.e("TAG", "stopping service");
		// Leaves the foreground, stops the call updates registered by init and frees both players.
		// The null checks cover a service destroyed before init or play.
		stopForegroundCompat(NOTIFICATION_ID);
		if (mCallListener != null)
			((TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE)).listen(mCallListener, PhoneStateListener.LISTEN_NONE);
		if (mp != null)
			mp.release();
		if (mp_music != null)
			mp_music.release();
	}

	/**
	 * These are static, so they are set when the class loads, before onCreate uses them, even
	 * though they are declared later.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

	private final IMPlayer.Stub mBinder = new IMPlayer.Stub() {

		// A ringing or off-hook call moves PLAY to ONHOLDPLAY with the players paused, and PAUSE
		// to ONHOLDPAUSE. Idle restarts playback from ONHOLDPLAY or returns to PAUSE. A pause made
		// before the call therefore survives it.
		private PhoneStateListener callListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);

				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.e("TAG", "CALL_STATE_IDLE, state: " + state);
					// If a player throws, the exception is printed and mp_state stays as it was.
					try {
						if (mp_state == STATE_ONHOLDPLAY) {
							mp.start();
							if (playMusic)
								mp_music.start();
							mp_state = STATE_PLAY;
						} else if (mp_state == STATE_ONHOLDPAUSE) {
							mp_state = STATE_PAUSE;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.e("TAG", "CALL_STATE_OFFHOOK");
					try {
						if (mp_state == STATE_PLAY) {
							if (mp.isPlaying())
								mp.pause();
							if (playMusic && mp_music.isPlaying())
								mp_music.pause();
							mp_state = STATE_ONHOLDPLAY;
						} else if (mp_state == STATE_PAUSE) {
							mp_state = STATE_ONHOLDPAUSE;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.e("TAG", "CALL_STATE_RINGING");
					try {
						if (mp_state == STATE_PLAY) {
							if (mp.isPlaying())
								mp.pause();
							if (playMusic && mp_music.isPlaying())
								mp_music.pause();
							mp_state = STATE_ONHOLDPLAY;
						} else if (mp_state == STATE_PAUSE) {
							mp_state = STATE_ONHOLDPAUSE;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					Log.e("TAG", "unknown call state: " + state);
				}
			}
		};

		@Override
		public void init() {
			TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
			assert (tm != null);

			// Call states are only tracked after init() has been called, until onDestroy.
			tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
			mCallListener = callListener;
		}

		@Override
		public void play(int id_file, boolean bell, boolean music, String music_file) throws DeadObjectException {
			Log.e("TAG", "start playing");

			// mp_state never goes back to STATE_INIT, so only the first play after creation runs;
			// later calls log and return.
			if (mp_state != STATE_INIT) {
				Log.e("TAG", "return already playing");
				return;
			}

			play_bell = bell;

			// On completion the teardown runs in order: stop marks the state finished, playBell
			// rings and silences the music, then the foreground ends and the service stops itself.
			mp = MediaPlayer.create(MPlayerService.this, R.raw.yn_7);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					YogaTimer.cancelNotificationAlarm(MPlayerService.this
							.getApplicationContext());
					
					try {
						stop();
					} catch (Exception e) {
						e.printStackTrace();
					}

					playBell();
					
					stopForegroundCompat(NOTIFICATION_ID);
					MPlayerService.this.stopSelf();
				}
			});
			// Music plays only if the file exists and can be played. playMusic guards every
			// mp_music use, because mp_music is null otherwise.
			if (music) {
				File fi = new File(music_file);
				if (fi.exists()) {
					mp_music = MediaPlayer.create(MPlayerService.this,
							Uri.parse(music_file));
					// MediaPlayer.create returns null when the file can't be prepared, so
					// playMusic records whether mp_music can be used.
					playMusic = mp_music != null;
					if (playMusic) {
						mp_music.setLooping(true);
						mp_music.start();
					}
				} else {
					Log.e("TAG", "set music to false because i could not find the file");
					playMusic = false;
				}
			}
			mp.start();
			mp_state = STATE_PLAY;

			Log.e("TAG", "changed state to play: " + mp_state);
		}
		

		// The bell player releases itself when done, since no field keeps it.
		private void playBell() {
			if (play_bell) {
				MediaPlayer mp_bell = MediaPlayer.create(MPlayerService.this, R.raw.bell_01);
				mp_bell.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp_bell.start();
			}

			if (playMusic) {
				if (mp_music.isPlaying())
					mp_music.stop();
			}
		}

		@Override
		public void pause() throws DeadObjectException {
			if (mp.isPlaying())
				mp.pause();
			if (playMusic && mp_music.isPlaying())
				mp_music.pause();

			mp_state = STATE_PAUSE;
		}

		@Override
		public void resume() throws DeadObjectException {
			mp.start();
			if (playMusic) {
				mp_music.start();
			}

			mp_state = STATE_PLAY;
		}

		@Override
		public void stop() throws DeadObjectException {
			if (mp.isPlaying())
				mp.stop();
			if (playMusic && mp_music.isPlaying())
				mp_music.stop();

			mp_state = STATE_FINISHED;
		}

		// Duration and position come from the recording only, in milliseconds.
		@Override
		public int getDuration() throws RemoteException {
			return mp.getDuration();
		}

		@Override
		public void setMusicVolume(int vol) throws RemoteException {
			if (playMusic) {
				// Maps 0 to 10 onto the player's 0 to 1 scale, e.g. 7 gives 0.7. Nothing happens
				// when there is no music player.
				float volume = (float) vol / 10;
				Log.e("TAG", "volume: " + volume);
				mp_music.setVolume(volume, volume);
			}
		}

		@Override
		public int getCurrentPosition() throws RemoteException {
			return mp.getCurrentPosition();
		}
	};

	/**
	 * Returns the same binder as onBind.
	 */
	public IBinder getBinder() {
		return mBinder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
