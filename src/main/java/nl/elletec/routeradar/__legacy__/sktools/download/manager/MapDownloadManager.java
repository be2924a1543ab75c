package nl.elletec.routeradar.__legacy__.sktools.download.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.zentatec.ngx.packages.SKPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.__legacy__.sktools.download.DownloadStateStore;
import nl.elletec.routeradar.__legacy__.sktools.download.model.DownloadEntry;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads offline map packages one after the other from the map SDK's download server and
 * installs them in the SDK. The queue and the step of its first entry are kept in
 * DownloadStateStore, so downloads cut off with the process go on when the task starts again.
 */
public class MapDownloadManager {

	/**
	 * Told on the main thread.
	 */
	public interface DownloadListener {

		void onDownloadProgress(String id, int percent);

		void onDownloadFinished(String id, boolean installed);
	}

	private static final String TAG = "MapDownloadManager";

	// steps of the first entry in the queue
	private static final int STEP_DOWNLOAD = 0;
	private static final int STEP_INSTALL = 1;

	private static MapDownloadManager instance;

	public static synchronized MapDownloadManager getInstance(Context context) {
		if (instance == null) {
			// The application context is held, so the singleton keeps no activity alive.
			instance = new MapDownloadManager(context.getApplicationContext());
		}
		return instance;
	}

	private final DownloadStateStore stateStore;
	private final File downloadFolder;
	private final OkHttpClient client = new OkHttpClient();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<DownloadEntry> downloadQueue = new ArrayList<DownloadEntry>();
	private final DownloadTask downloadTask = new DownloadTask();
	private int downloadStepIndex;
	private int progress;
	private DownloadListener listener;

	private MapDownloadManager(Context context) {
		stateStore = new DownloadStateStore(context);
		downloadFolder = new File(context.getFilesDir(), "map_downloads");
		// The saved step belongs to the first queued entry. A file fully downloaded before the
		// process died is then installed without fetching it again.
		downloadStepIndex = stateStore.readInt("downloadStepIndex");
		String savedQueue = stateStore.readString("downloadQueue");
		if (!savedQueue.isEmpty()) {
			// Only the ids are saved, so each entry is rebuilt from its id.
			for (String id : new Gson().fromJson(savedQueue, String[].class)) {
				downloadQueue.add(new DownloadEntry(id));
			}
		}
	}

	/**
	 * Set and cleared on the main thread.
	 */
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public DownloadTask getDownloadTask() {
		return downloadTask;
	}

	/**
	 * Queues the package unless it is queued already; the task must be started to fetch it.
	 */
	public synchronized void add(DownloadEntry entry) {
		if (!isQueued(entry.getId())) {
			downloadQueue.add(entry);
			// The queue is saved on every change, so it survives the process.
			stateStore.saveDownloadQueue(downloadQueue);
		}
	}

	public synchronized boolean isQueued(String id) {
		for (DownloadEntry entry : downloadQueue) {
			if (entry.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The id of the package being fetched or installed, or null
	 */
	public synchronized String getCurrentId() {
		// Null while the task is not running, even with a queue left from before, so such entries
		// show as queued.
		return downloadTask.running && !downloadQueue.isEmpty() ? downloadQueue.get(0).getId() : null;
	}

	/**
	 * @return How much of the current package's file is in, in percent
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Works through the queue on a thread of its own, first entry first: download its map file,
	 * then install it in the map SDK. A failed entry is dropped and reported.
	 */
	public class DownloadTask implements Runnable {

		private boolean running;

		/**
		 * Does nothing while the task is running; entries queued meanwhile are taken along.
		 */
		public void start() {
			// running is checked and set under the manager's lock, the same one nextEntry() clears
			// it under. An add() and start() racing the thread's end is then either taken by the
			// loop or starts a new thread.
			synchronized (MapDownloadManager.this) {
				if (running) {
					return;
				}
				running = true;
			}
			new Thread(this, TAG).start();
		}

		@Override
		public void run() {
			DownloadEntry entry;
			// The entry stays first in the queue while processed and is removed only in
			// finishEntry(). If the process dies mid-download, it is still queued for the next
			// start.
			while ((entry = nextEntry()) != null) {
				boolean installed = false;
				try {
					installed = process(entry);
				} catch (IOException e) {
					Log.w(TAG, "Download of " + entry.getId() + " failed: " + e);
				}
				finishEntry(entry, installed);
			}
		}
	}

	/**
	 * Ends the task, under the same lock as start(), when the queue is empty.
	 */
	private synchronized DownloadEntry nextEntry() {
		if (downloadQueue.isEmpty()) {
			downloadTask.running = false;
			return null;
		}
		return downloadQueue.get(0);
	}

	/**
	 * A map file already in (step STEP_INSTALL) is not fetched again; installing moves it into the
	 * map SDK's folder.
	 */
	private boolean process(DownloadEntry entry) throws IOException {
		File file = new File(downloadFolder, entry.getId() + ".skm");
		// The step is saved only after the whole file is written. A cut-off download starts again
		// from byte zero, and FileOutputStream truncates the partial file.
		if (downloadStepIndex == STEP_DOWNLOAD) {
			if (!downloadFolder.isDirectory() && !downloadFolder.mkdirs()) {
				throw new IOException("Cannot make " + downloadFolder);
			}
			download(entry.getId(), file);
			synchronized (this) {
				downloadStepIndex = STEP_INSTALL;
				stateStore.saveStepIndex(downloadStepIndex);
			}
		}
		// This result is what finishEntry() reports as installed.
		return SKPackageManager.getInstance().addOfflinePackage(file.getPath(), entry.getId());
	}

	/**
	 * Fetches the package's map file from the map SDK's download server; anything but a 2xx answer
	 * fails.
	 */
	private void download(String id, File file) throws IOException {
		HttpUrl url = HttpUrl.parse(SKPackageManager.getInstance().getPackageURL(id));
		// HttpUrl.parse() gives null for a URL it cannot parse as http or https.
		if (url == null) {
			throw new IOException("No URL for package " + id);
		}
		// The file is opened before the status is checked, so a non-2xx answer leaves an empty
		// file. Both response and file are closed on every path.
		try (Response response = client.newCall(new Request.Builder().url(url).build()).execute();
				OutputStream out = new FileOutputStream(file)) {
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code() + " for package " + id);
			}
			long length = response.body().contentLength();
			InputStream in = response.body().byteStream();
			byte[] buffer = new byte[8192];
			long done = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// contentLength() is -1 when unknown, and progress then stays at 0. The product is
				// a long, so large files don't overflow: 3,000,000 of 12,000,000 bytes gives 25.
				if (length > 0) {
					setProgress(id, (int) (done * 100 / length));
				}
			}
		}
	}

	private void setProgress(final String id, final int percent) {
		synchronized (this) {
			// A post goes out only when the percent changes, at most 101 per file, not one per 8
			// KB buffer.
			if (percent == progress) {
				return;
			}
			progress = percent;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// listener is read on the main thread, where it is also set.
				if (listener != null) {
					listener.onDownloadProgress(id, percent);
				}
			}
		});
	}

	private void finishEntry(final DownloadEntry entry, final boolean installed) {
		synchronized (this) {
			// The processed entry is still at index 0, since add() only appends.
			downloadQueue.remove(0);
			// Step and progress are reset, so the next entry starts with a download at 0%.
			downloadStepIndex = STEP_DOWNLOAD;
			progress = 0;
			stateStore.saveStepIndex(downloadStepIndex);
			stateStore.saveDownloadQueue(downloadQueue);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onDownloadFinished(entry.getId(), installed);
				}
			}
		});
	}

}
