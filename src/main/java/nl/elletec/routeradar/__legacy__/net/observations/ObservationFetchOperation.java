/*
 * Retrieves a user's observation list through the endpoint and acts as the Retrofit callback that
 * feeds the list to the given collection; the one-argument constructor uses UID_SELF.
 */
package nl.elletec.routeradar.__legacy__.net.observations;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.request.ListResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class ObservationFetchOperation extends ListResponseCallback<Observation> {

	private final String uid;
	
	public ObservationFetchOperation(ModelCollection collection) {
		this(collection, Observation.UID_SELF);
	}

	public ObservationFetchOperation(ModelCollection collection, String uid) {
		super(collection, false);
		this.uid = uid;
	}

	@Override
	protected void execute() {
		RouteradarApi.getInstance().observationsEndpoint.fetch(uid).enqueue(this);
	}

}
