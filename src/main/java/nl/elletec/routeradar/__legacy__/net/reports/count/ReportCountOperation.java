/*
 * Sends the report-count request asynchronously through the shared API client and records the
 * server's Poll-Interval header for the model. The header is read on both success and error,
 * before the base callback handling runs. As a result, getPollInterval already reflects the
 * response when that handling happens.
 */
package nl.elletec.routeradar.__legacy__.net.reports.count;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.request.ValueResponseCallback;

import retrofit2.Response;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class ReportCountOperation extends ValueResponseCallback<ReportCountResult> {
	/**
	 * Stays null until a response carries a numeric header; a later unparseable header keeps the
	 * previous value.
	 */
	private Integer pollInterval;

	public ReportCountOperation(ModelSource source) {
		super(source, false);
	}

	public Integer getPollInterval() {
		return pollInterval;
	}

	@Override
	protected void execute() {
		// The request runs asynchronously with this object as its callback.
		RouteradarApi
				.getInstance()
				.reportsEndpoint
				.fetchCount()
				.enqueue(this);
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
		// A null response leaves pollInterval as it was.
		Response response = ((Response)getResponse());

		if (response != null) {
			String pollIntervalValue = response
					.headers()
					.get("Poll-Interval");

			if (pollIntervalValue != null)
				try {
					// Example: "120" gives 120, while "2m" throws NumberFormatException, which is
					// ignored.
					pollInterval = Integer.valueOf(pollIntervalValue);
				} catch (NumberFormatException ignored) {}
		}
	}
}
