/*
 * Fetches configurations for one platform, app id and version through the shared config endpoint,
 * acting as the call's own response callback. Each received item is prepared against the
 * configuration saved on disk before the list reaches the collection.
 */
package nl.elletec.routeradar.net.config;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.request.ListResponseCallback;

import java.util.List;

public class ConfigFetchOperation extends ListResponseCallback<Config> {
	private final String platform;
	private final String appId;
	private final String version;
	public ConfigFetchOperation(ModelCollection collection, String platform, String appId, String version) {
		super(collection, false);
		this.platform = platform;
		this.appId = appId;
		this.version = version;
	}

	@Override
	protected void execute() {
		ConfigAPI.getInstance().endpoint.fetch(platform, appId, version).enqueue(this);
	}

	@Override
	public void onItemsReceived(List<ModelEntity> modelItems) {
		// apparently stored on disk. This is managed through
		// ConfigAPI.getSavedConfig and thus should react
		// accordingly to changes.
		if (modelItems != null) {
			// Read once and shared by every received item.
			Config savedConfig = ConfigAPI.getInstance()
					.getSavedConfig();
			for (ModelEntity modelItem : modelItems) {
				((Config) modelItem).prepare(savedConfig);
			}
		}

		// Also runs for a null list, which skips preparation.
		super.onItemsReceived(modelItems);
	}
}
