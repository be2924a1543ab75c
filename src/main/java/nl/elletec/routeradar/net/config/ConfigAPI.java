package nl.elletec.routeradar.net.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.AutoFetchable;
import com.google.gson.JsonSyntaxException;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.net.api.ApiClientBase;
import nl.elletec.routeradar.net.api.RouteradarApi;

/**
 * Singleton client that bootstraps the API configuration and persists it in shared preferences.
 */
public class ConfigAPI extends ApiClientBase implements AutoFetchable.FetchObserver{
	private static final ConfigAPI instance = new ConfigAPI();

	public static ConfigAPI getInstance() {
		return instance;
	}

	public final ConfigEndpoint endpoint;

	private ConfigAPI() {
		super(System.getProperty("routeradar.config.url", "https://api.traffic-service.example/api/v1/"));
		this.endpoint = getDefaultRetrofit().create(ConfigEndpoint.class);
	}

	// region bootstrapping
	/**
	 * Callback interface for the bootstrapper.
	 */
	public static interface BootstrapListener {
		/**
		 * Called when the bootstrapper has successfully received a configuration
		 * from the API.
		 */
		void onBootstrapDidFinish();

		/**
		 * Called when the bootstrapper's attempts to receive a configuration
		 * from the API have failed.
		 *
		 * @param e The exception with details of the error.
		 */
		void onBootstrapDidFail(Exception e);
	}

	private BootstrapListener bootstrapListener;

	private ConfigModel configModel;

	/**
	 * Attempt to load the API configuration through the configuration model.
	 *
	 * @param listener A callback to notify of subsequent success or failure.
	 * @return The result of the configuration model's fetchIfNeeded.
	 */
	public boolean requestBootstrap(BootstrapListener listener) {
		// A later call replaces the listener; only the most recent one is notified.
		bootstrapListener = listener;
		// The model is created once and observed for the lifetime of this singleton.
		if (configModel == null) {
			configModel = new ConfigModel(RouteradarApplication.context);
			configModel.addObserver(this);
		}
		// May return without starting a fetch, in which case no callback follows from this call.
		return configModel.fetchIfNeeded();
	}

	/**
	 * Mark the bootstrap as finished and proceed with saving the
	 * configuration or reporting an error.
	 *
	 * @param config The configuration that was returned from the network or
	 *               {@code null} in error conditions.
	 */
	protected void finishBootstrap(final Config config) {
		RuntimeException error = null;
		// A null config covers network failure, cancellation and an empty response.
		if (config == null) {
			// configuration missing
			error = new RuntimeException("Routeradar configuration not loaded");
		} else {
			// save loaded config
			saveConfig(config);
		}

		// clear the instance in the RouteradarApi
		RouteradarApi.clearInstance();

		// The listener is notified at most once per request and cleared before, so one that
		// requests again from its callback is kept for that request.
		final BootstrapListener listener = bootstrapListener;
		bootstrapListener = null;
		if (listener != null) {
			if (error == null) {
				listener.onBootstrapDidFinish();
			} else {
				listener.onBootstrapDidFail(error);
			}
		}
	}
	// endregion

	// configuration storage
	/**
	 * Load the configuration from shared preferences. If no configuration
	 * resides in shared preferences or deserialization errors occur, an
	 * empty (unpopulated) configuration object will be returned.
	 *
	 * @return The configuration saved in shared preferences.
	 */
	public Config getSavedConfig() {
		SharedPreferences pref = RouteradarApplication.context
				.getSharedPreferences("8b9daf0fc77dfe1010599a9ddf821ce1", Context.MODE_PRIVATE);
		final String serializedConfig = pref.getString("383092378ccc68dce2b4cb5bfea1a203", null);
		Config conf = null;
		if (serializedConfig != null) {
			try {
				// Malformed JSON is treated as absent and falls back to an empty Config.
				conf = gson.fromJson(serializedConfig, Config.class);
			} catch (JsonSyntaxException e) {
				conf = null;
			}
		}
		// Never returns null.
		if (conf == null) {
			conf = new Config();
		}

		return conf;
	}

	/**
	 * Saves the API configuration to the app's shared preferences.
	 *
	 * @param config The configuration to serialize.
	 */
	private void saveConfig(Config config) {
		SharedPreferences pref = RouteradarApplication.context.getSharedPreferences("8b9daf0fc77dfe1010599a9ddf821ce1", Context.MODE_PRIVATE);
		final String json = gson.toJson(config);
		// apply writes asynchronously; getSavedConfig reads through the same preferences and sees
		// the new value.
		pref.edit().putString("383092378ccc68dce2b4cb5bfea1a203", json).apply();
	}

	// region autofetchable implementation
	@Override
	public long getFetchEventMask() {
		return 29;
	}

	@Override
	public void notifyFinished(AutoFetchable autoFetchable, Operation operation) {
		Config config = null;
		try {
			// An empty result list throws here and is reported as a failed bootstrap.
			config = (Config) ((ConfigModel)autoFetchable).getItem(0);
		} catch (IndexOutOfBoundsException e) {
			/* ignore */
		}
		finishBootstrap(config);
	}

	@Override
	public void notifyFailed(AutoFetchable autoFetchable, Operation operation, Throwable throwable) {
		finishBootstrap(null);
	}

	@Override
	public void notifyChanged(AutoFetchable autoFetchable) {

	}

	@Override
	public void notifyFailed(AutoFetchable autoFetchable, Operation operation, Operation operation1, Throwable throwable) {

	}

	@Override
	public void notifyStarted(AutoFetchable autoFetchable, Operation operation) {

	}

	@Override
	public void notifyStarted(AutoFetchable autoFetchable, Operation operation, Operation operation1) {

	}

	@Override
	public void notifyBeginUpdates(AutoFetchable autoFetchable) {

	}

	@Override
	public void notifyFinished(AutoFetchable autoFetchable, Operation operation, Operation operation1) {

	}

	@Override
	public void notifyCancelled(AutoFetchable autoFetchable, Operation operation, Operation operation1) {

	}

	@Override
	public void notifyEndUpdates(AutoFetchable autoFetchable) {

	}

	@Override
	public void notifyCancelled(AutoFetchable autoFetchable, Operation operation) {
		// Cancellation, such as during navigation, ends the bootstrap as a failure.
		finishBootstrap(null);
	}
	// endregion
}
