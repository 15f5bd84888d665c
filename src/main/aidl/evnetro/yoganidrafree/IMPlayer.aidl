package evnetro.yoganidrafree;

/** What YogaTimer asks of MPlayerService; the service's binder implements it. */
interface IMPlayer {
	void init();
	void play(int id_file, boolean bell, boolean music, String music_file);
	void pause();
	void resume();
	void stop();
	int getDuration();
	void setMusicVolume(int vol);
	int getCurrentPosition();
}
