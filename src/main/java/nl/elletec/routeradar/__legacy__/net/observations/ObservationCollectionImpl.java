/*
 * Supplies the operations the model layer uses for the user's observation list: a sync fetches the
 * self user's observations, and a save posts an item only when it is NEW.
 */
package nl.elletec.routeradar.__legacy__.net.observations;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.FetchOperation;

import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItem;

public class ObservationCollectionImpl extends PreferenceAwareModelItem implements ObservationCollection {

	@Override
	public ListFetchOperation createSyncer(boolean forcedRefresh) {
		return new ObservationFetchOperation(this);
	}

	@Override
	public SaveOperation createSaveOperation(ModelEntity item) {
		Observation observation = (Observation) item;
		// Only NEW observations get an operation. Other states return null, as the fetch and
		// destroy factories below do, so updates and deletes are never sent.
		switch (observation.getState()) {
		case NEW:
			return new ObservationCreateOperation(observation);
		default:
			return null;
		}
	}

	@Override
	public FetchOperation createFetchOperation(ModelEntity collection) {
		return null;
	}

	@Override
	public DestroyOperation createDestroyOperation(ModelEntity item) {
		return null;
	}

}
