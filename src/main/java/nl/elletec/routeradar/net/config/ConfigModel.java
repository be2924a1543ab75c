/*
 * Configuration list model whose syncer requests Android configurations for this app's package
 * name and version name, while its per-item fetch, save and destroy factories return null.
 * Inherited navigation checks apply to its fetches, and loaded data counts as expired after three
 * hours.
 */
package nl.elletec.routeradar.net.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.FetchOperation;
import com.zaltaro.model.content.ModelEntity;

import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItem;

public class ConfigModel extends PreferenceAwareModelItem {
	private final Context context;

	public ConfigModel(Context context) {
		this.context = context;
	}

	@Override
	public ListFetchOperation createSyncer(boolean blocking) {
		final Context appContext = this.context.getApplicationContext();
		final String appId = appContext.getPackageName();
		// Remains null when the package lookup throws or no version name is set.
		String version = null;
		try {
			final PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appId, 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			/* ignored, version is null */
		}

		if (version == null) {
			// Without a version no syncer is produced, so no configuration request is built here.
			return null;
		} else {
			return new ConfigFetchOperation(this,
					ConfigEndpoint.PLATFORM_ANDROID, appId, version);
		}
	}

	@Override
	public FetchOperation createFetchOperation(ModelEntity contentItem) {
		return null;
	}

	@Override
	public SaveOperation createSaveOperation(ModelEntity contentItem) {
		return null;
	}

	@Override
	public DestroyOperation createDestroyOperation(ModelEntity contentItem) {
		return null;
	}

	@Override
	public long getExpirationTime() {
		// 3 × 60 × 60 × 1000 = 10,800,000 milliseconds.
		return 3 * 60 * 60 * 1000; // hours, minutes, seconds; milliseconds
	}
}
