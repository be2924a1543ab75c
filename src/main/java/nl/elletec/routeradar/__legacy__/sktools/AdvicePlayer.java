package nl.elletec.routeradar.__legacy__.sktools;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.RouteradarBaseMapView;

/**
 * Plays the audio files of an advice one after another on the configured stream. An advice of
 * lower priority than the one playing is dropped; any other advice interrupts it.
 */
public class AdvicePlayer implements MediaPlayer.OnCompletionListener {
	private static AdvicePlayer instance;

	private MediaPlayer player;
	private String[] audioFiles;
	private int nextFile;
	private int priority;

	public static synchronized AdvicePlayer getInstance() {
		if (instance == null) {
			instance = new AdvicePlayer();
		}
		return instance;
	}

	public synchronized void playAdvice(String[] audioFiles, int priority) {
		// audioFiles is non-null only while an advice plays, so an idle player takes any advice
		// and an equal priority replaces the current one.
		if (this.audioFiles != null && priority < this.priority) {
			return;
		}
		this.audioFiles = audioFiles;
		this.nextFile = 0;
		this.priority = priority;
		playNextFile();
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// Completions from any other MediaPlayer are ignored.
		if (mp == player) {
			playNextFile();
		}
	}

	/**
	 * Relative file names are taken from the advisor's resource path set at map initialisation. A
	 * file that cannot be played is skipped; after the last file the player is released.
	 */
	private void playNextFile() {
		while (audioFiles != null && nextFile < audioFiles.length) {
			// nextFile moves on before the file is tried, so a failing file is never retried.
			File file = new File(audioFiles[nextFile++]);
			if (!file.isAbsolute()) {
				file = new File(RouteradarBaseMapView.getStoragePath() + "/SKMaps/Advisor/Languages", file.getPath());
			}
			if (player == null) {
				player = new MediaPlayer();
			}
			try {
				// reset() puts a reused player back into the idle state that setDataSource()
				// needs.
				player.reset();
				player.setOnCompletionListener(this);
				player.setAudioStreamType(RouteradarApplication.getStreamType());
				player.setDataSource(file.getPath());
				player.prepare();
				player.start();
				return;
			} catch (IOException e) {
				// try the next file
			}
		}
		// Reached once every file has played or failed. Clearing audioFiles lets the next advice
		// of any priority in.
		audioFiles = null;
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
