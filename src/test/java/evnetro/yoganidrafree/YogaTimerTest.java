/*
 * Robolectric tests of a running session: playback, countdown, notifications, alarms, calls and
 * the end of the session. hostTheService runs before each test. It fakes media durations, records
 * every MediaPlayer created and registers the service binder. startSession sets preferences and
 * goes through the setup screen, so YogaTimer gets a real intent. The helpers find players by
 * source, read the next alarm's play flag and fetch the notification, and idle advances the main
 * looper's clock.
 */
package evnetro.yoganidrafree;

import static evnetro.yoganidrafree.ActGuidedTest.imageRes;
import static evnetro.yoganidrafree.ActGuidedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs sessions as the app joins them: ActGuided's Start opens YogaTimer, which binds MPlayerService.
 * The test does the host's part: it creates the service and hands its binder to the bind.
 */
@RunWith(RobolectricTestRunner.class)
public class YogaTimerTest {
	/**
	 * Every fake media source reports this length. The countdown starts at 1:00, so after 2.5 s
	 * (57.5 s left) the screen reads 0:57.
	 */
	private static final int TRACK_MS = 60000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Filled by the create listener, so the helpers can find the guided track, the bell and the
	 * music player by source.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private MPlayerService service;
	private ActivityController<YogaTimer> timer;

	@Before
	public void hostTheService() {
		// Every source gets a duration of TRACK_MS and a preparation delay of 0, so players are
		// ready without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The service is created once per test and its binder is registered for the bind intent.
		// The test owns its lifetime and calls onDestroy itself.
		service = Robolectric.buildService(MPlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MPlayerService.class),
				new ComponentName(app, MPlayerService.class), service.onBind(null));
	}

	private YogaTimer startSession(boolean bell, File music) throws Exception {
		// No music stores playmusic false and the "no file selected" label as the file.
		prefs.edit().putBoolean("bellend", bell).putBoolean("playmusic", music != null)
				.putString("musicfile", music == null ? "no file selected" : music.getPath()).commit();
		Activity setup = AppStart.startLauncherActivity();
		setup.findViewById(R.id.start).performClick();
		timer = Robolectric.buildActivity(YogaTimer.class, shadowOf(setup).getNextStartedActivity()).setup();
		// Runs the posted work on the main looper, such as the service connection, before the test
		// looks at players.
		idle(0);
		return timer.get();
	}

	private static void idle(long millis) {
		// Moves the fake clock forward and runs every task that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Matches by raw resource id and returns null if no such player was created.
	 */
	private MediaPlayer player(int rawId) {
		for (MediaPlayer p : players)
			if (shadowOf(p).getSourceResId() == rawId)
				return p;
		return null;
	}

	/**
	 * Only the music file is set by URI; the track and the bell come from raw resources. Null
	 * means the music could not be opened.
	 */
	private MediaPlayer musicPlayer() {
		for (MediaPlayer p : players)
			if (shadowOf(p).getSourceUri() != null)
				return p;
		return null;
	}

	/**
	 * Returns null when no alarm is scheduled, so tests can tell no alarm apart from an alarm with
	 * play false.
	 */
	private Boolean alarmPlay() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("play", false);
	}

	private Notification notification() {
		// Returns the notification posted with id 4233, or null once it is cancelled.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4233);
	}

	@Test
	public void sessionPlaysCountsDownAndShowsItsNotification() throws Exception {
		File music = tmp.newFile("music.mp3");
		// Volume is stored in tenths: 7 gives 0.7 on the music player.
		prefs.edit().putInt("music_volume", 7).commit();
		YogaTimer t = startSession(false, music);
		assertTrue(player(R.raw.yn_7).isPlaying());
		assertTrue(musicPlayer().isPlaying() && musicPlayer().isLooping());
		assertEquals(0.7f, shadowOf(musicPlayer()).getLeftVolume(), 0.001f);
		idle(2500);
		assertEquals("0:57", text(t, R.id.timer_med_time));
		Notification ongoing = shadowOf(service).getLastForegroundNotification();
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Boolean.TRUE, alarmPlay());
	}

	@Test
	public void pauseAndResumeHoldPlaybackCountdownAndAlarm() throws Exception {
		YogaTimer t = startSession(false, null);
		// After 5.5 s of play and 10 s paused, 54.5 s are left (0:54). Another 5 s after resuming
		// gives 49.5 s (0:49).
		idle(5500);
		t.findViewById(R.id.play_pause).performClick();
		assertFalse(player(R.raw.yn_7).isPlaying());
		assertEquals(R.drawable.icon_play, imageRes(t, R.id.play_pause));
		assertEquals(Boolean.FALSE, alarmPlay());
		// Leaving and returning to the activity must not restart a paused session.
		timer.pause().resume();
		idle(10000);
		assertEquals("0:54", text(t, R.id.timer_med_time));
		assertFalse(player(R.raw.yn_7).isPlaying());
		assertEquals(Boolean.FALSE, alarmPlay());

		t.findViewById(R.id.play_pause).performClick();
		assertTrue(player(R.raw.yn_7).isPlaying());
		assertEquals(R.drawable.icon_pause, imageRes(t, R.id.play_pause));
		assertEquals(Boolean.TRUE, alarmPlay());
		idle(5000);
		assertEquals("0:49", text(t, R.id.timer_med_time));
	}

	@Test
	public void seekBarSetsMusicVolumeAndIsHiddenWithoutMusic() throws Exception {
		YogaTimer t = startSession(false, tmp.newFile("music.mp3"));
		((SeekBar) t.findViewById(R.id.seek_volume)).setProgress(3);
		assertEquals(3, prefs.getInt("music_volume", 0));
		assertEquals(0.3f, shadowOf(musicPlayer()).getLeftVolume(), 0.001f);
		timer.pause().resume();
		idle(0);
		assertEquals(0.3f, shadowOf(musicPlayer()).getLeftVolume(), 0.001f);

		t = startSession(false, null);
		// Without music the volume controls are INVISIBLE, so they keep their layout space.
		for (int id : new int[] { R.id.seek_volume, R.id.img_vol_decr, R.id.img_vol_incr, R.id.tv_music_volume })
			assertEquals(View.INVISIBLE, t.findViewById(id).getVisibility());
	}

	@Test
	public void stopAndBackAskBeforeEndingTheSession() throws Exception {
		YogaTimer t = startSession(false, null);
		t.findViewById(R.id.stop).performClick();
		AlertDialog abort = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the abort dialog keeps the session playing.
		abort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(abort.isShowing() || t.isFinishing());
		assertTrue(player(R.raw.yn_7).isPlaying());

		// Back opens the same abort dialog as Stop.
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(abort.isShowing());
		abort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(player(R.raw.yn_7).isPlaying());
		assertEquals(MPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(t.isFinishing());
		timer.pause().stop().destroy();
		// After destroy, a full track of idle time must bring no second stop request for the
		// service.
		idle(TRACK_MS);
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void theEndClosesTheScreenRingsTheBellAndStopsTheService() throws Exception {
		YogaTimer t = startSession(true, tmp.newFile("music.mp3"));
		// 500 ms past the track's length, so the end has been reached.
		idle(TRACK_MS + 500);
		assertEquals("0:00", text(t, R.id.timer_med_time));
		assertTrue(t.isFinishing());
		assertTrue(player(R.raw.bell_01).isPlaying());
		assertFalse(musicPlayer().isPlaying());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(notification());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		idle(TRACK_MS);
		// The test hosts the service, so it calls onDestroy itself. Afterwards every player must
		// be released and the phone listener removed.
		service.onDestroy();
		for (MediaPlayer p : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(app.getSystemService(TelephonyManager.class)).getEventFlags());
	}

	@Test
	public void musicThatCannotBePlayedLeavesTheSessionRunning() throws Exception {
		File music = tmp.newFile("notes.txt");
		// Opening that path now throws IOException, as a file that isn't audio would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(music.getPath())), new IOException("not audio"));
		YogaTimer t = startSession(false, music);
		assertNull(musicPlayer());
		assertTrue(player(R.raw.yn_7).isPlaying());
		idle(2500);
		assertEquals("0:57", text(t, R.id.timer_med_time));
	}

	@Test
	public void callsHoldPlaybackAndIdleResumesOnlyWhatWasPlaying() throws Exception {
		YogaTimer t = startSession(false, tmp.newFile("music.mp3"));
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		// Ringing and an answered call both hold both players, and idle resumes both.
		for (int call : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			shadowOf(phone).setCallState(call);
			idle(0);
			assertFalse(player(R.raw.yn_7).isPlaying() || musicPlayer().isPlaying());
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
			idle(0);
			assertTrue(player(R.raw.yn_7).isPlaying() && musicPlayer().isPlaying());
		}
		// Pausing by hand before a call keeps playback stopped after the call ends. Only what was
		// playing is resumed.
		t.findViewById(R.id.play_pause).performClick();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(0);
		assertFalse(player(R.raw.yn_7).isPlaying());
	}

	private View sendTick(long startTime, long doneTime, boolean play) {
		// The tick goes straight to the receiver with its start and done times, the play flag and
		// a RemoteViews to fill.
		app.sendBroadcast(new Intent(app, NotificationAlarmReceiver.class).putExtra("startTime", startTime)
				.putExtra("doneTime", doneTime).putExtra("play", play)
				.putExtra("remoteView", new RemoteViews(app.getPackageName(), R.layout.notification_layout)));
		idle(0);
		return shownNotification();
	}

	private View shownNotification() {
		// Applies the RemoteViews to real views so the tests can read the bar and the text.
		return notification().contentView.apply(app, new FrameLayout(app));
	}

	private static String timeShown(View notification) {
		return ((TextView) notification.findViewById(R.id.progress_time)).getText().toString();
	}

	@Test
	public void progressNotificationShowsElapsedAndLeftUntilCancelled() throws Exception {
		long now = System.currentTimeMillis();
		// Elapsed is 600500 ms of a 2401490 ms total, so the bar shows 25. Left is 1800990 ms,
		// which reads 30:00. The extra 990 ms covers the clock moving on before the receiver runs.
		View shown = sendTick(now - 600500, now + 1800990, true);
		assertEquals(25, ((ProgressBar) shown.findViewById(R.id.progress)).getProgress());
		assertEquals("30:00", timeShown(shown));
		// A tick with play false leaves the previous progress and time, even though its times
		// differ.
		shown = sendTick(now, now + 1000, false);
		assertEquals(25, ((ProgressBar) shown.findViewById(R.id.progress)).getProgress());
		assertEquals("30:00", timeShown(shown));

		YogaTimer t = startSession(false, null);
		// Fires the alarm the session really scheduled, so the time comes from the running
		// session.
		alarms.peekNextScheduledAlarm().operation.send();
		idle(0);
		assertTrue(timeShown(shownNotification()).matches("\\d+:\\d\\d"));
		// Opening the setup screen again cancels the notification and the alarm.
		AppStart.startLauncherActivity();
		assertNull(notification());
		assertNull(alarmPlay());

		t.findViewById(R.id.play_pause).performClick();
		// Pausing schedules an alarm again, and this fires it before the timer is destroyed.
		alarms.peekNextScheduledAlarm().operation.send();
		idle(0);
		timer.pause().stop().destroy();
		assertNull(notification());
		assertNull(alarmPlay());
	}
}
