/*
 * Shows one row per map SDK package; each row's state text is worked out anew in getView from the
 * download manager's current id, its queue and a cached set of installed package names. That set
 * is reread in onResume and after each finished download. The manager's listener is set only
 * between onResume and onPause, so events posted while paused are dropped, and the reread in
 * onResume makes up for them. Every change ends with notifyDataSetChanged so the rows render
 * again.
 */
package nl.elletec.routeradar.__legacy__.sktools.download;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

import java.util.HashSet;
import java.util.Set;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.BaseActivity;
import nl.elletec.routeradar.__legacy__.app.MapVersionManager;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.sktools.download.manager.MapDownloadManager;
import nl.elletec.routeradar.__legacy__.sktools.download.model.DownloadEntry;

/**
 * Lists the map SDK's offline map packages with their state (not installed, queued, downloading,
 * installed). A tap on a package that is not installed downloads it; when a newer map version is
 * out, the update item switches to it and downloads the installed packages again. MainActivity
 * opens this screen for Pro users only.
 */
public class ResourceDownloadsListActivity extends BaseActivity implements MapDownloadManager.DownloadListener {

	/**
	 * Id of the only menu item added here; onOptionsItemSelected tells it apart from
	 * android.R.id.home.
	 */
	private static final int MENU_UPDATE = Menu.FIRST;

	private MapDownloadManager downloadManager;
	private ArrayAdapter<DownloadEntry> adapter;
	/**
	 * Names of the installed packages, read by getState and download.
	 */
	private final Set<String> installedIds = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legacy_resource_downloads_list_activity);

		ActionBar actionBar = getActionBar();
		// A tap on the up arrow arrives as android.R.id.home, which finishes the screen.
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setTitleWithFont(this, actionBar, getString(R.string.title_download_maps));

		downloadManager = MapDownloadManager.getInstance(this);
		// super.getView puts the entry's toString into text1; both texts are then set here, with
		// the name on top and the state below.
		adapter = new ArrayAdapter<DownloadEntry>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				DownloadEntry entry = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(entry.getName());
				((TextView) row.findViewById(android.R.id.text2)).setText(getState(entry));
				return row;
			}
		};
		// The rows are built once, from every SDK package. Later refreshes change only the state
		// texts, not the list.
		for (SKPackage mapPackage : SKPackageManager.getInstance().getPackages()) {
			adapter.add(new DownloadEntry(mapPackage.getName()));
		}
		ListView listView = (ListView) findViewById(R.id.resourceDownloadsListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				download(adapter.getItem(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the task starts, so the progress and finish posts reach this screen.
		downloadManager.setListener(this);
		// Packages may have been installed while the screen was paused.
		readInstalledPackages();
		adapter.notifyDataSetChanged();
		// goes on with a queue left from before
		downloadManager.getDownloadTask().start();
	}

	@Override
	protected void onPause() {
		downloadManager.setListener(null);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// update() calls invalidateOptionsMenu, so this check runs again after each update
		// attempt.
		if (MapVersionManager.getInstance(this).hasInstalledPackagesToUpdate()) {
			menu.add(Menu.NONE, MENU_UPDATE, Menu.NONE, R.string.download_maps_update)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case MENU_UPDATE:
				update();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDownloadProgress(String id, int percent) {
		// Comes for each new percent; getState reads the progress from the manager, not from this
		// argument.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadFinished(String id, boolean installed) {
		// The manager has already dropped the failed entry from its queue, so its row goes back to
		// not installed.
		if (!installed) {
			Toast.makeText(this, R.string.download_maps_download_failed, Toast.LENGTH_LONG).show();
		}
		readInstalledPackages();
		adapter.notifyDataSetChanged();
	}

	private void readInstalledPackages() {
		installedIds.clear();
		for (SKPackage installed : SKPackageManager.getInstance().getInstalledPackages()) {
			installedIds.add(installed.getName());
		}
	}

	/**
	 * The order of checks matters. The entry being fetched stays first in the queue, so it is
	 * matched as current before queued. Installed comes last, so after update() a package that is
	 * installed and queued again, say NL, shows queued rather than installed.
	 */
	private String getState(DownloadEntry entry) {
		if (entry.getId().equals(downloadManager.getCurrentId())) {
			return getString(R.string.download_maps_progress, downloadManager.getProgress());
		} else if (downloadManager.isQueued(entry.getId())) {
			return getString(R.string.download_maps_queued);
		} else if (installedIds.contains(entry.getId())) {
			return getString(R.string.download_maps_installed);
		}
		return getString(R.string.download_maps_not_installed);
	}

	/**
	 * An installed package is brought up to date only through update().
	 */
	private void download(DownloadEntry entry) {
		// A queued package that is not yet installed passes this check; add ignores the duplicate,
		// and start does nothing while the task runs.
		if (!installedIds.contains(entry.getId())) {
			downloadManager.add(entry);
			downloadManager.getDownloadTask().start();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Switches the map SDK to the newer map version, then fetches the installed packages again for
	 * it.
	 */
	private void update() {
		// When the switch fails, nothing is queued.
		if (MapVersionManager.getInstance(this).applyUpdate()) {
			for (SKPackage installed : SKPackageManager.getInstance().getInstalledPackages()) {
				downloadManager.add(new DownloadEntry(installed.getName()));
			}
			downloadManager.getDownloadTask().start();
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, R.string.download_maps_update_failed, Toast.LENGTH_LONG).show();
		}
		// Runs in both branches, so the update item is shown or hidden again.
		invalidateOptionsMenu();
	}

}
