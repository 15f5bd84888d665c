/*
 * Lets the user pick a session length, an end bell and an optional background music file, then
 * launches YogaTimer with those choices as extras. Choices are read from the default
 * SharedPreferences in onCreate and kept in fields. The listeners update those fields, and
 * saveToPref writes them back only when Start is pressed. The three duration toggles behave as a
 * one-of-three group through one shared listener, but checking either of the other two unchecks it
 * again and opens MarketDialog. A music file picked in FileChooser comes back through
 * onActivityResult.
 */
package evnetro.yoganidrafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ActGuided extends Activity
{
	/**
	 * Dialog ids passed to showDialog and turned into dialogs in onCreateDialog.
	 */
	private static final int DIALOG_HELP = 3;
	private static final int DIALOG_ABOUT = 4;
	private static final int DIALOG_MARKET = 5;
	private static final int MENU_HELP = Menu.FIRST;
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int MENU_QUIT = Menu.FIRST + 2;

	/**
	 * Request code for FileChooser; onActivityResult matches replies on it.
	 */
	private static final int MUSIC_RESULT = Activity.RESULT_FIRST_USER;

	private TextView bg_music_filename, bg_music_title;
	private ToggleButton time10, time20, time30;
	private CheckBox cb_bell;
	private ImageView music_toggle;

	/**
	 * View ids of the three duration toggles; tb_medTime holds the id of the toggle currently
	 * counted as selected, which the shared listener compares against.
	 */
	private int time10id, time20id, time30id, tb_medTime;

	/**
	 * Current choices: loadFromPref fills them, the listeners edit them and saveToPref stores
	 * them. medTime is 1, 2 or 3 for the first, second or third toggle. The initial true of
	 * play_music is overwritten on load.
	 */
	boolean bellEnd;
	int medTime;
	String music_file;
	boolean play_music = true;
	
	private SharedPreferences sp;
	final String PREFS_NAME = "yogaNidraPref";
	final String PREF_KEY_MEDTIME = "medtime";
	final String PREF_KEY_BELLEND = "bellend";
	final String PREF_KEY_MUSICFILE = "musicfile";
	final String PREF_KEY_PLAYMUSIC = "playmusic";

	/**
	 * Opens FileChooser in the folder of the current file, e.g. "/a/b/rain.mp3" gives "/a/b". The
	 * stored fallback text has no slash, so a fixed folder is used instead.
	 */
	private View.OnClickListener music_listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent choose_file_idx = new Intent(ActGuided.this, FileChooser.class);
			if ( music_file.contains("/") )
				choose_file_idx.putExtra("folder", music_file.substring(0, music_file.lastIndexOf('/')));
			else
				choose_file_idx.putExtra("folder", "/sdcard/MP3");
			// The chosen file arrives in onActivityResult under MUSIC_RESULT.
			ActGuided.this.startActivityForResult(choose_file_idx, MUSIC_RESULT);
		}

	};
	
	/**
	 * Icon and label are chosen from the old value of play_music before it is inverted, so muting
	 * shows the mute look.
	 */
	private View.OnClickListener music_toggle_listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if ( play_music ) {
				music_toggle.setImageResource(R.drawable.music_mute);
				bg_music_title.setText(R.string.text_music_mute);
			} else {
				music_toggle.setImageResource(R.drawable.music_on);
				bg_music_title.setText(R.string.text_music_on);
			}
			play_music = !play_music;
			
		}

	};
	
	private View.OnClickListener start_listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{

	        // Stores the current choices so the next onCreate restores them.
	        saveToPref();
	        
			Intent fmp_idx = new Intent(ActGuided.this, YogaTimer.class);
			// medTime (1 to 3) is sent under the key IdFile.
			fmp_idx.putExtra("IdFile", medTime);
			fmp_idx.putExtra("bellEnd", bellEnd);
			fmp_idx.putExtra("playMusic", play_music);
			fmp_idx.putExtra("musicFile", music_file);
			ActGuided.this.startActivity(fmp_idx);
		}
	};

	/**
	 * Keeps one duration toggle checked. setChecked inside this listener fires it again, so every
	 * branch has to cope with being re-entered.
	 */
	private CompoundButton.OnCheckedChangeListener tb_time_listener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton tb, boolean isChecked)
		{
			// A check on any toggle but the first is undone at once, medTime is reset to 1 and the
			// market dialog is shown.
			if ( tb.getId() != time10id && isChecked == true ) {
				tb.setChecked(false);
				medTime = 1;
				showDialog(DIALOG_MARKET);
			} else if ( isChecked == true ) {
				// tb_medTime moves to the new toggle before the old one is unchecked. The
				// re-entrant call for the old toggle then no longer matches tb_medTime, so it is
				// not re-checked.
				ToggleButton tbTemp = (ToggleButton) findViewById(tb_medTime);
				tb_medTime = tb.getId();
				tbTemp.setChecked(false);

				if ( tb.getId() == time10id ) {
					medTime = 1;
				} else if ( tb.getId() == time20id ) {
					medTime = 2;
				} else {
					medTime = 3;
				}
			} else if ( isChecked == false ) {
				// Tapping the selected toggle again to uncheck it is reversed, so the selection is
				// never left empty.
				if ( tb.getId() == tb_medTime )
					tb.setChecked(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guided);
		// Hardware volume keys adjust the media stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Button bt_file = (Button) findViewById(R.id.fbrowser);
		bt_file.setOnClickListener(music_listener);
		
		Button bt_start = (Button) findViewById(R.id.start);
		bt_start.setOnClickListener(start_listener);

		music_toggle = (ImageView) findViewById(R.id.music_toggle);
		music_toggle.setOnClickListener(music_toggle_listener);
		bg_music_title = (TextView) findViewById(R.id.bg_music_title);
		
		bg_music_filename = (TextView) findViewById(R.id.bg_music_filename);



		// The prefs must be set before loadFromPref, and loading must come before initGui, which
		// reads the loaded fields.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		loadFromPref();
		initGui();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every return to the foreground, not only on first start.
		YogaTimer.cancelNotificationAlarm(ActGuided.this);
	}
	
	/**
	 * First-run defaults: duration 1, bell on, the fallback file text, music off.
	 */
	private void loadFromPref() {
		medTime = sp.getInt(PREF_KEY_MEDTIME, 1);
        bellEnd = sp.getBoolean(PREF_KEY_BELLEND, true);
        music_file = sp.getString(PREF_KEY_MUSICFILE, "no file selected");
        play_music	= sp.getBoolean(PREF_KEY_PLAYMUSIC, false);
        Log.e("TAG", music_file);
	}
	
	private void initGui() {

		

		// set time toggle buttons
		time10 = (ToggleButton) findViewById(R.id.TB1);
		// Checks the toggle that matches the loaded medTime, and any value other than 1 or 2
		// selects the third. Listeners are attached only afterwards, so these first setChecked
		// calls do not run tb_time_listener.
		time10id = time10.getId();
		time20 = (ToggleButton) findViewById(R.id.TB2);
		time20id = time20.getId();
		time30 = (ToggleButton) findViewById(R.id.TB3);
		time30id = time30.getId();
		if ( medTime == 1 ) {
			tb_medTime = time10.getId();
			time10.setChecked(true);
		} else if ( medTime == 2 ) {
			tb_medTime = time20.getId();
			time20.setChecked(true);
		} else {
			tb_medTime = time30.getId();
			time30.setChecked(true);
		}
		time10.setOnCheckedChangeListener(tb_time_listener);
		time20.setOnCheckedChangeListener(tb_time_listener);
		time30.setOnCheckedChangeListener(tb_time_listener);

		cb_bell = (CheckBox) findViewById(R.id.checkbox);
		cb_bell.setChecked(bellEnd);
		// The checkbox has already toggled when the click arrives, so its new state is copied to
		// bellEnd.
		cb_bell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				bellEnd = cb.isChecked();
			}
		});
		
		// Only the "on" look is set here. When play_music is false, the image and label keep what
		// the layout defines.
		if ( play_music ) {
			music_toggle.setImageResource(R.drawable.music_on);
			bg_music_title.setText(R.string.text_music_on);
		}
		

		setSongName();

	}
	
	/**
	 * Shows the part after the last slash. With no slash, lastIndexOf gives -1, so the whole
	 * string shows. If music_file is null the call throws, and the fallback text is both shown and
	 * stored.
	 */
	private void setSongName() {
        try {
            bg_music_filename.setText(music_file.substring(music_file.lastIndexOf('/') + 1));
        } catch (Exception e) {
            bg_music_filename.setText("no file selected");
            music_file = "no file selected";
        }
	}

	/**
	 * Finishes the activity and then ends the whole process with System.exit.
	 */
	private void quit()
	{
		System.gc();
		this.finish();
		System.exit(0);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_HELP, 0, R.string.menu_title_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_title_about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_QUIT, 0, R.string.menu_title_quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays false for item ids not handled here.
		boolean ret = false;
		switch (item.getItemId()) {
			case MENU_HELP:
				showDialog(DIALOG_HELP);
				ret = true;
				break;
			case MENU_ABOUT:
				showDialog(DIALOG_ABOUT);
				ret = true;
				break;
			case MENU_QUIT:
				quit();
				ret = true;
				break;
		}

		return ret;
	}


	/**
	 * Builds the dialog for a showDialog id. The Activity keeps a created dialog and reuses it for
	 * later calls with the same id. Unknown ids give null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_HELP:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dia_help_text)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_menu_help)
					.setTitle(R.string.dia_help_title)
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				dialog = builder.create();
				break;
			case DIALOG_ABOUT:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.app_name) +" " + getText(R.string.version_string) + "\nCopyright 2011 Sample Studio (sample-studio.example)")
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setTitle(R.string.dia_about_title)
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				dialog = builder.create();
				break;
			case DIALOG_MARKET:
				// OnReadyListener receives the user's answer from MarketDialog.
				dialog = new MarketDialog(this, new OnReadyListener());
				break;
			default:
				dialog = null;
		}
		return dialog;
	}
	
	private class OnReadyListener implements MarketDialog.ReadyListener {
		/**
		 * Only a positive answer opens the store details page through an ACTION_VIEW intent; a
		 * negative one does nothing.
		 */
		public void ready(boolean ok) {
			if ( ok ) {
				Uri uri = Uri.parse("market://details?id=evnetro.yoganidra");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		}
	}
	
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        switch(requestCode){
	        case (MUSIC_RESULT) : {
	            // A null data intent leaves the current file as it was. Picking a file also
	            // switches music on, whatever the mute state was.
	            if (data != null) {
	            	music_file = data.getStringExtra("filename");
	                setSongName();
                	music_toggle.setImageResource(R.drawable.music_on);
                	bg_music_title.setText(R.string.text_music_on);
                	play_music = true;
	            }
	            break;
	        }
	        } // end-switch
	    }

    /**
     * commit writes synchronously, so the values are stored before start_listener launches the
     * timer.
     */
    private void saveToPref() {
        SharedPreferences.Editor prefs_editor = sp.edit();
        
        prefs_editor.putInt(PREF_KEY_MEDTIME, medTime);
        prefs_editor.putBoolean(PREF_KEY_BELLEND, bellEnd);
        prefs_editor.putString(PREF_KEY_MUSICFILE, music_file);
        prefs_editor.putBoolean(PREF_KEY_PLAYMUSIC, play_music);
        prefs_editor.commit();      
    }

}
