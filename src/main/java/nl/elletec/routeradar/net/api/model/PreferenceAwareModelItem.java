/*
 * Base for list models whose loading pauses while navigation is active: fetch turns into a
 * cancellation, and auto-fetch reaches the superclass only when requested and navigation is off.
 * Each instance listens to the default shared preferences from construction until finalize, and a
 * change to one key re-evaluates auto-fetch.
 */
package nl.elletec.routeradar.net.api.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltaro.model.content.impl.AbstractContentList;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;

abstract public class PreferenceAwareModelItem extends AbstractContentList implements SharedPreferences.OnSharedPreferenceChangeListener {
	public PreferenceAwareModelItem() {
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
	 * The requested auto-fetch value, kept apart from the effective one so it can be re-applied
	 * later.
	 */
	private boolean autoFetchEnabled;

	@Override
	public void setIsAutoFetchEnabled(boolean isAutoFetchEnabled) {
		this.autoFetchEnabled = isAutoFetchEnabled;
		super.setIsAutoFetchEnabled(autoFetchEnabled &&
				!RouteradarApplication.isNavigationActive());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("bd48c1358d268149ef002edce2a5702b".equals(key)) {
			// Re-applies the stored request so the effective setting reflects the current
			// navigation state.
			setIsAutoFetchEnabled(autoFetchEnabled);
		}
	}
}
