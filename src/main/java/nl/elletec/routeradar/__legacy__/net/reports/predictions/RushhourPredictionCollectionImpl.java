/*
 * Rush-hour prediction collection refreshed only by a list sync through
 * RushhourPredictionOperation; single-item fetch, save and destroy return null. After each
 * operation it takes the poll interval that operation read. On success the interval is used as is;
 * on failure it is capped at one minute, so retries come sooner.
 */
package nl.elletec.routeradar.__legacy__.net.reports.predictions;

import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.operation.FetchOperation;
import com.zaltaro.model.content.ModelEntity;

import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItem;

public class RushhourPredictionCollectionImpl extends PreferenceAwareModelItem implements RushhourPredictionCollection {
	@Override
	public ListFetchOperation createSyncer(boolean forceSync) {
		// forceSync is not passed on; each sync creates a new operation that starts from its
		// default interval.
		return new RushhourPredictionOperation(this);
	}

	@Override
	public FetchOperation createFetchOperation(ModelEntity parent) {
		return null;
	}

	@Override
	public SaveOperation createSaveOperation(ModelEntity entity) {
		return null;
	}

	@Override
	public DestroyOperation createDestroyOperation(ModelEntity entity) {
		return null;
	}

	@Override
	public void didFinishOperation(Operation op) {
		// The cast relies on op being the operation from createSyncer. Example: 300 seconds sets
		// 300000 ms; a null or non-positive value leaves the current interval.
		Integer automaticFetchInterval = ((RushhourPredictionOperation) op).getPollInterval();
		if ((automaticFetchInterval != null) && (automaticFetchInterval.intValue() > 0))
			this.setAutoFetchInterval(automaticFetchInterval.intValue() * 1000);

		super.didFinishOperation(op);
	}

	@Override
	public void didFailOperation(Operation op, Throwable err) {
		// Example: 30 s gives 30000 ms, while 300 s is cut to 60000 ms.
		Integer automaticFetchInterval = ((RushhourPredictionOperation) op).getPollInterval();

		// After a failure, retry no later than one minute from now
		if ((automaticFetchInterval != null) && (automaticFetchInterval.intValue() > 0))
			this.setAutoFetchInterval(
					(automaticFetchInterval.intValue() <= 60)
							? automaticFetchInterval.intValue() * 1000
							: 60 * 1000L);

		// Runs after the interval is set.
		super.didFailOperation(op, err);
	}

}
