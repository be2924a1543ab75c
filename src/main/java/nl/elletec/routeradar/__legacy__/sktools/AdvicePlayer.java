package nl.elletec.routeradar.__legacy__.sktools;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.RouteradarBaseMapView;

/**
 * Plays the audio files of a spoken advice one after another, from the advisor's language files,
 * on the stream of the alert sounds. An advice of the same or a higher priority stops the one
 * playing; one of a lower priority is dropped while another plays.
 */
public class AdvicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static AdvicePlayer instance;

	private final List<String> queue = new ArrayList<String>();
	private MediaPlayer player;
	private int priority;

	public static synchronized AdvicePlayer getInstance() {
		if (instance == null) {
			instance = new AdvicePlayer();
		}
		return instance;
	}

	public synchronized void playAdvice(String[] audioFiles, int priority) {
		if (player != null && priority < this.priority) {
			return;
		}
		release();
		queue.clear();
		queue.addAll(Arrays.asList(audioFiles));
		this.priority = priority;
		playNext();
	}

	private void playNext() {
		while (!queue.isEmpty()) {
			File file = new File(queue.remove(0));
			if (!file.isAbsolute()) {
				file = new File(RouteradarBaseMapView.getStoragePath() + "/SKMaps/Advisor/Languages", file.getPath());
			}
			player = new MediaPlayer();
			player.setAudioStreamType(RouteradarApplication.getStreamType());
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			try {
				player.setDataSource(file.getPath());
				player.prepare();
				player.start();
				return;
			} catch (IOException e) {
				// a file that cannot be played is skipped
				release();
			}
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		release();
		playNext();
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		playNext();
		return true;
	}
}
