/*
 * Persists download progress in a private SharedPreferences file: the current step index, and the
 * queue as a JSON array of entry ids. One editor is created up front and reused, and each save
 * commits synchronously.
 */
package nl.elletec.routeradar.__legacy__.sktools.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;

import nl.elletec.routeradar.__legacy__.sktools.download.model.DownloadEntry;

public class DownloadStateStore {
	private Context context;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	public DownloadStateStore(Context context) {
		this.context = context;
		preferences = this.context.getSharedPreferences("demoAppPrefs", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	/**
	 * A missing key reads as 0, so without a saved step the index starts at 0.
	 */
	public int readInt(String key) {
		return preferences.getInt(key, 0);
	}

	public String readString(String key) {
		return preferences.getString(key, "");
	}

	public void saveStepIndex(int downloadStepIndex) {
		editor.putInt("downloadStepIndex", downloadStepIndex);
		editor.commit();
	}

	/**
	 * Only ids are kept; entries with ids a and b are stored as ["a","b"] under downloadQueue,
	 * readable through readString.
	 */
	public void saveDownloadQueue(List<DownloadEntry> downloadQueue) {
		String[] downloadQueueStringArray = new String[downloadQueue.size()];
		for(int i=0; i<downloadQueue.size(); i++)
			downloadQueueStringArray[i] = downloadQueue.get(i).getId();
		String downloadQueueString = new Gson().toJson(downloadQueueStringArray);
		editor.putString("downloadQueue", downloadQueueString);
		editor.commit();
	}
}
