/*
 * Posts the target observation to the self user's observations endpoint and, as the Retrofit
 * callback, receives the server's single-record reply.
 */
package nl.elletec.routeradar.__legacy__.net.observations;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class ObservationCreateOperation extends RecordResponseCallback<Observation> {

	public ObservationCreateOperation(Observation observation) {
		super(observation);
	}

	@Override
	protected void execute() {
		RouteradarApi.getInstance().observationsEndpoint.create("self", (Observation)  getTargetItem()).enqueue(this);
	}

}
