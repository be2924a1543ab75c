/*
 * Single-item counterpart of the list base: while navigation is active, fetch ends as a
 * cancellation with no operation and auto-fetch is held off. Registering on the default shared
 * preferences lets a change to one key re-evaluate auto-fetch.
 */
package nl.elletec.routeradar.net.api.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltaro.model.content.impl.AbstractContentItem;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;

abstract public class PreferenceAwareModelItemBase extends AbstractContentItem implements SharedPreferences.OnSharedPreferenceChangeListener {
	public PreferenceAwareModelItemBase() {
		PreferenceManager.getDefaultSharedPreferences(RouteradarApplication.context)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void finalize() throws Throwable {
		PreferenceManager.getDefaultSharedPreferences(RouteradarApplication.context)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}

	@Override
	public void fetch() {
		if (RouteradarApplication.isNavigationActive()) {
			didCancelOperation(null);
		} else {
			super.fetch();
		}
	}

	/**
	 * Caller's requested auto-fetch value; the superclass only sees it combined with the
	 * navigation check.
	 */
	private boolean autoFetchEnabled;

	@Override
	public void setIsAutoFetchEnabled(boolean isAutoFetchEnabled) {
		this.autoFetchEnabled = isAutoFetchEnabled;
		// Example: requesting true during navigation hands false to the superclass.
		super.setIsAutoFetchEnabled(autoFetchEnabled &&
				!RouteradarApplication.isNavigationActive());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("bd48c1358d268149ef002edce2a5702b".equals(key)) {
			setIsAutoFetchEnabled(autoFetchEnabled);
		}
	}
}
