/*
 * Tracks map data versions reported through the map SDK's versioning listener and tells the app
 * whether, and which kind of, update is due. onNewVersionDetected stores the detected version as
 * pending, only when a local map version already exists, and notifies the single registered
 * callback. The query methods compare that pending version with the local version and with the
 * number of installed packages. applyUpdate switches the SDK to the pending version and starts the
 * download task. Construction registers the instance as the SDK's map update listener.
 */
package nl.elletec.routeradar.__legacy__.app;

import android.content.Context;
import android.util.Log;

import com.zentatec.ngx.packages.SKPackageManager;
import com.zentatec.ngx.versioning.SKMapVersioningListener;
import com.zentatec.ngx.versioning.SKVersioningManager;

import nl.elletec.routeradar.__legacy__.sktools.download.manager.MapDownloadManager;

public class MapVersionManager implements SKMapVersioningListener {
	
	/**
	 * Created lazily by getInstance; the context from the first call is the one kept.
	 */
	private static volatile MapVersionManager instance;

	public static MapVersionManager getInstance(Context context) {
		if (instance == null) {
			instance = new MapVersionManager(context);
		}
		return instance;
	}
	
	private Context context;
	private MapUpdateCallback listener;
	/**
	 * Zero means nothing pending; set by onNewVersionDetected and cleared only after a successful
	 * applyUpdate.
	 */
	private int pendingVersion;

	public MapVersionManager(Context context) {
		this.context = context;
		
		SKVersioningManager.getInstance().setMapUpdateListener(this);
	}
	
	public void setListener(MapUpdateCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * With local 5 and pending 7 this returns true; with pending 0 it returns false without asking
	 * the SDK.
	 */
	public boolean isUpdateAvailable() {
		if (pendingVersion != 0) {
			final int currentVersion = SKVersioningManager.getInstance().getLocalMapVersion();
			return (currentVersion < pendingVersion) ;
		}
		return false;
	}
	
	public boolean needsFirstDownload() {
		return isUpdateAvailable() && SKPackageManager.getInstance().getInstalledPackages().length == 0;
	}
	
	/**
	 * Requires installed packages and a local version below the fixed threshold 20160308.
	 */
	public boolean needsLegacyUpgrade() {
		return isUpdateAvailable() 
				&& SKPackageManager.getInstance().getInstalledPackages().length > 0
				&& SKVersioningManager.getInstance().getLocalMapVersion() < 20160308;
	}
	
	public boolean hasInstalledPackagesToUpdate() {
		return isUpdateAvailable() && SKPackageManager.getInstance().getInstalledPackages().length > 0;
	}
	
	/**
	 * On failure pendingVersion is kept, so a later call can try again.
	 */
	public boolean applyUpdate() {
		boolean result = SKVersioningManager.getInstance().updateMapsVersion(pendingVersion);
		if(result){
			MapDownloadManager.getInstance(context).getDownloadTask().start();
			pendingVersion = 0;
		}
		return result;
	}

	@Override
	public void onNewVersionDetected(int newVersion) {
		Log.d("RouteradarMapManager", String.format("New map version detected: %d", newVersion));
		int currentVersion = SKVersioningManager.getInstance().getLocalMapVersion();
		// A local version of zero or less leaves the pending version unchanged and raises no
		// callback.
		if(currentVersion > 0){
			this.pendingVersion = newVersion;
			if(listener != null){
				listener.onNewVersionAvailable();
			}
		}
	}

	@Override
	public void onMapVersionSet(int newVersion) {
		Log.d("RouteradarMapManager", String.format("Map version set: %d", newVersion));
	}

	@Override
	public void onNoNewVersionDetected() {
		Log.d("RouteradarMapManager", "No new map version detected");
	}

	@Override
	public void onVersionFileDownloadTimeout() {
		Log.d("RouteradarMapManager", "Version file download timeout occured");
	}

	public void onMapsUpdated() {
	}
	
}
