/*
 * Robolectric tests for the ActGuided setup screen and its music FileChooser. Each test writes the
 * default shared preferences before launching through the real launcher intent. It then drives
 * clicks and reads the checked states, texts, drawable ids, started intents and dialogs back
 * through shadows. The helpers at the bottom inflate the chooser's adapter rows to read the names
 * and tap by name. The chooser's result is handed back to ActGuided by hand, as the host would.
 */
package evnetro.yoganidrafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActGuidedTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences ActGuided reads in onCreate and writes on Start. Tests commit
	 * values before launch so they are in place when the screen is built.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Each call builds a fresh activity, so it reflects whatever preferences are stored at that
	 * moment.
	 */
	private ActGuided launch() throws Exception {
		return (ActGuided) AppStart.startLauncherActivity();
	}

	/**
	 * Package-private so YogaTimerTest can reuse it on the timer screen.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	/**
	 * Compares the resource id the drawable was created from, not its pixels.
	 */
	static int imageRes(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Returns null when the click started nothing, so a missing session shows up as a null intent.
	 */
	private static Intent start(Activity a) {
		a.findViewById(R.id.start).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void setupScreenShowsSavedChoices() throws Exception {
		// Stored values map onto the screen this way: medtime 1 checks TB1, bellend false clears
		// the bell checkbox, and playmusic true shows the music-on icon and label. Only the last
		// path segment of musicfile is shown.
		prefs.edit().putInt("medtime", 1).putBoolean("bellend", false).putString("musicfile", "/music/calm/waves.mp3")
				.putBoolean("playmusic", true).commit();
		ActGuided a = launch();
		assertTrue(checked(a, R.id.TB1));
		assertFalse(checked(a, R.id.TB2) || checked(a, R.id.TB3));
		assertFalse(checked(a, R.id.checkbox));
		assertEquals(app.getString(R.string.text_music_on), text(a, R.id.bg_music_title));
		assertEquals(R.drawable.music_on, imageRes(a, R.id.music_toggle));
		assertEquals("waves.mp3", text(a, R.id.bg_music_filename));
	}

	@Test
	public void defaultsAndStoredFullLengthOpenNoDialog() throws Exception {
		// With no stored preferences the screen uses these defaults: TB1, bell on, music muted and
		// the "no file selected" label.
		ActGuided a = launch();
		assertTrue(checked(a, R.id.TB1) && checked(a, R.id.checkbox));
		assertEquals(app.getString(R.string.text_music_mute), text(a, R.id.bg_music_title));
		assertEquals("no file selected", text(a, R.id.bg_music_filename));

		// A stored longer length is restored as checked without raising the upgrade dialog. The
		// dialog comes only from tapping.
		prefs.edit().putInt("medtime", 3).commit();
		a = launch();
		assertTrue(checked(a, R.id.TB3));
		assertFalse(checked(a, R.id.TB1));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void onlyTheShortestLengthIsFreeAndTheChosenOneStays() throws Exception {
		ActGuided a = launch();
		// Tapping a locked length leaves it unchecked, keeps the previous choice and shows
		// MarketDialog instead.
		a.findViewById(R.id.TB2).performClick();
		assertFalse(checked(a, R.id.TB2));
		assertTrue(checked(a, R.id.TB1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MarketDialog && dialog.isShowing());

		a.findViewById(R.id.TB1).performClick();
		assertTrue(checked(a, R.id.TB1));
		// The shortest length is passed to the session as IdFile 1.
		assertEquals(1, start(a).getIntExtra("IdFile", 0));
	}

	@Test
	public void upgradeDialogOpensTheStorePageOnlyOnOk() throws Exception {
		ActGuided a = launch();
		a.findViewById(R.id.TB3).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// goback closes the dialog without starting anything.
		dialog.findViewById(R.id.goback).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		a.findViewById(R.id.TB3).performClick();
		// This reuses the dialog object from the first tap, so it expects the second tap to show
		// that same dialog again.
		dialog.findViewById(R.id.start_cd).performClick();
		assertFalse(dialog.isShowing());
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getScheme());
	}

	@Test
	public void bellAndMusicTogglesChangeIconLabelAndWhatStartPasses() throws Exception {
		ActGuided a = launch();
		// Both clicks flip the defaults: the bell goes off and the music goes on.
		a.findViewById(R.id.checkbox).performClick();
		a.findViewById(R.id.music_toggle).performClick();
		assertEquals(R.drawable.music_on, imageRes(a, R.id.music_toggle));
		assertEquals(app.getString(R.string.text_music_on), text(a, R.id.bg_music_title));
		Intent session = start(a);
		assertFalse(session.getBooleanExtra("bellEnd", true));
		assertTrue(session.getBooleanExtra("playMusic", false));

		a.findViewById(R.id.music_toggle).performClick();
		assertEquals(R.drawable.music_mute, imageRes(a, R.id.music_toggle));
		assertEquals(app.getString(R.string.text_music_mute), text(a, R.id.bg_music_title));
		// A second toggle goes back to mute, and the next Start passes playMusic false.
		assertFalse(start(a).getBooleanExtra("playMusic", true));
	}

	@Test
	public void startSavesChoicesAndOpensTheSession() throws Exception {
		// A stored file is carried through unchanged into both the intent and the preferences.
		prefs.edit().putString("musicfile", "/music/rain.mp3").commit();
		ActGuided a = launch();
		a.findViewById(R.id.checkbox).performClick();
		a.findViewById(R.id.music_toggle).performClick();
		Intent session = start(a);
		assertEquals(YogaTimer.class.getName(), session.getComponent().getClassName());
		assertEquals(1, session.getIntExtra("IdFile", 0));
		assertFalse(session.getBooleanExtra("bellEnd", true));
		assertTrue(session.getBooleanExtra("playMusic", false));
		assertEquals("/music/rain.mp3", session.getStringExtra("musicFile"));
		// Start writes every choice back under the same keys the screen reads at launch.
		assertEquals(1, prefs.getInt("medtime", 0));
		assertFalse(prefs.getBoolean("bellend", true));
		assertTrue(prefs.getBoolean("playmusic", false));
		assertEquals("/music/rain.mp3", prefs.getString("musicfile", null));
	}

	@Test
	public void menuShowsHelpAndAboutAndQuitEndsTheProcess() throws Exception {
		ActGuided a = launch();
		// Menu items are indexed from Menu.FIRST: help, then about (name and version), then quit.
		shadowOf(a).clickMenuItem(Menu.FIRST);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(app.getString(R.string.dia_help_text), shadowOf(help).getMessage().toString());
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(app.getString(R.string.app_name) + " " + app.getString(R.string.version_string)));

		// Stands in for System.exit. checkPermission allows everything else so the runner keeps
		// working, and checkExit throws with the status so the test can catch it. The finally
		// block removes the manager so later tests run without it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			shadowOf(a).clickMenuItem(Menu.FIRST + 2);
			fail("Quit did not end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The activity has already begun finishing before the exit call.
		assertTrue(a.isFinishing());
	}

	/**
	 * Inflates each adapter row and reads its name column, TextView01, to give the names in
	 * display order.
	 */
	private static List<String> entries(FileChooser chooser) {
		ListAdapter adapter = chooser.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((TextView) adapter.getView(i, null, chooser.getListView()).findViewById(R.id.TextView01)).getText().toString());
		return names;
	}

	private static void tap(FileChooser chooser, String name) {
		// The same index serves as both position and id, matching how the chooser looks up its
		// File list by position.
		int position = entries(chooser).indexOf(name);
		chooser.getListView().performItemClick(null, position, position);
	}

	private static IntentForResult chooseMusic(Activity a) {
		// fbrowser starts FileChooser for a result. The "folder" extra is the folder the browse
		// starts in.
		a.findViewById(R.id.fbrowser).performClick();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void fileChooserBrowsesAndReturnsTheChosenFile() throws Exception {
		File root = tmp.getRoot();
		File sub = tmp.newFolder("sub");
		File song = tmp.newFile("song.mp3");
		new File(sub, "other.mp3").createNewFile();
		// The saved music file sits in sub, so browsing starts in sub even though old.mp3 doesn't
		// exist.
		prefs.edit().putString("musicfile", sub.getPath() + "/old.mp3").commit();
		ActGuided a = launch();

		IntentForResult request = chooseMusic(a);
		assertEquals(sub.getPath(), request.intent.getStringExtra("folder"));
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();
		assertEquals(Arrays.asList("..", "other.mp3"), entries(chooser));
		tap(chooser, "..");
		// In the parent folder, folders come before files, so sub precedes song.mp3.
		assertEquals(Arrays.asList("..", "sub", "song.mp3"), entries(chooser));
		// Going down and back up rebuilds the list each time before the file is picked.
		tap(chooser, "sub");
		tap(chooser, "..");
		tap(chooser, "song.mp3");
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		// Delivers the chooser's result to ActGuided as onActivityResult would.
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals("song.mp3", text(a, R.id.bg_music_filename));
		// Picking a file also switches the music on.
		assertEquals(app.getString(R.string.text_music_on), text(a, R.id.bg_music_title));
		Intent session = start(a);
		assertEquals(song.getPath(), session.getStringExtra("musicFile"));
		assertTrue(session.getBooleanExtra("playMusic", false));
		// The next browse starts in the folder of the newly chosen file, the temporary root.
		assertEquals(root.getPath(), chooseMusic(a).intent.getStringExtra("folder"));
	}

	@Test
	public void missingFolderShowsOnlyTheWayUpAndBackChangesNothing() throws Exception {
		ActGuided a = launch();
		IntentForResult request = chooseMusic(a);
		// With no saved file the browse starts at "/sdcard/MP3". It has a parent, so ".." is
		// listed, and the test expects nothing else.
		assertEquals("/sdcard/MP3", request.intent.getStringExtra("folder"));
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();
		assertEquals(Arrays.asList(".."), entries(chooser));

		// Back sets no result, so the activity's default result code and a null intent are
		// delivered, and the screen keeps its muted state.
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
		shadowOf(a).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("no file selected", text(a, R.id.bg_music_filename));
		assertEquals(app.getString(R.string.text_music_mute), text(a, R.id.bg_music_title));
	}
}
