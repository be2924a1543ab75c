/*
 * Fetches the rush-hour prediction list asynchronously through the shared API client, prepares
 * each received item and tracks the server's Poll-Interval header. Items are prepared before the
 * base class receives the list, so their derived fields are already set. The poll interval starts
 * at 300 seconds. On success or error, a numeric header replaces it before the base handling runs.
 */
package nl.elletec.routeradar.__legacy__.net.reports.predictions;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.request.ListResponseCallback;

import retrofit2.Response;

import java.util.Iterator;
import java.util.List;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class RushhourPredictionOperation extends ListResponseCallback<RushhourPredictionImpl> {
	/**
	 * In seconds. 300 stays in effect when there is no response or no numeric header, so the
	 * collection still gets an interval.
	 */
	private Integer pollInterval = 300;

	public RushhourPredictionOperation(ModelCollection source) {
		super(source, false);
	}

	@Override
	protected void execute() {
		RouteradarApi
				.getInstance()
				.reportsEndpoint
				.fetchRushhourPredictions()
				.enqueue(this);
	}

	@Override
	public void onItemsReceived(List<ModelEntity> result) {
		// Every entry is cast to RushhourPredictionImpl, the list's element type; a null list is
		// passed on unprepared.
		if (result != null)
			for (Iterator<ModelEntity> it = result.listIterator(); it.hasNext(); )
				((RushhourPredictionImpl) (it.next())).prepare();

		super.onItemsReceived(result);
	}

	public Integer getPollInterval() {
		return pollInterval;
	}

	@Override
	protected void onSucceeded() {
		readPollInterval();

		super.onSucceeded();
	}

	@Override
	protected void onErrored(Throwable error) {
		readPollInterval();

		super.onErrored(error);
	}

	// Reads the server-provided "Poll-Interval" header, if present and numeric
	protected void readPollInterval() {
		Response response = ((Response)getResponse());

		if (response != null) {
			String pollIntervalValue = response
					.headers()
					.get("Poll-Interval");

			if (pollIntervalValue != null)
				try {
					// Example: "60" sets 60, while "abc" is ignored and the previous value, at
					// first 300, stays.
					pollInterval = Integer.valueOf(pollIntervalValue);
				} catch (NumberFormatException ignored) {}
		}
	}
}
