/*
 * Holds the latest report counts fetched by a ReportCountOperation and returns zero for any value
 * not yet received. When an operation finishes, the five values from its result are copied into
 * the fields. If the operation read a positive poll interval, that interval is converted from
 * seconds to milliseconds for automatic fetching. Only then does control pass to the base class.
 */
package nl.elletec.routeradar.__legacy__.net.reports.count;

import com.zaltaro.model.operation.Operation;

import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItemBase;

public class ReportCountModelImpl extends PreferenceAwareModelItemBase implements ReportCountModel {
	/**
	 * Boxed so that a value never received stays null; each getter turns null into zero.
	 */
	private Integer trafficJamCount;
	private Float trafficJamLength;
	private Integer trafficJamCountTrend;
	private Integer trafficJamLengthTrend;
	private Integer speedcontrolCount;

	@Override
	public int getTrafficJamCount() {
		return this.trafficJamCount != null ? this.trafficJamCount.intValue() : 0;
	}

	@Override
	public float getTrafficJamLength() {
		return this.trafficJamLength != null ? this.trafficJamLength.floatValue() : 0;
	}

	@Override
	public int getTrafficJamCountTrend() {
		return this.trafficJamCountTrend != null ? this.trafficJamCountTrend.intValue() : 0;
	}

	@Override
	public int getTrafficJamLengthTrend() {
		return this.trafficJamLengthTrend != null ? this.trafficJamLengthTrend.intValue() : 0;
	}

	@Override
	public int getSpeedcontrolCount() {
		return this.speedcontrolCount != null ? this.speedcontrolCount.intValue() : 0;
	}

	@Override
	protected Operation getFetchOperation(boolean forceRefresh) {
		return new ReportCountOperation(this);
	}

	@Override
	public void didFinishOperation(Operation op) {
		// The cast relies on op being the ReportCountOperation created by getFetchOperation; a
		// null result keeps the previous values.
		ReportCountResult result = ((ReportCountResult) op.getResult());

		if (result != null) {
			// Values are copied as they are, so a null in the result makes the matching getter
			// return zero again.
			this.trafficJamCount = result.getTrafficJamCount();
			this.trafficJamLength = result.getTrafficJamLength();
			this.trafficJamCountTrend = result.getTrafficJamCountTrend();
			this.trafficJamLengthTrend = result.getTrafficJamLengthTrend();
			this.speedcontrolCount = result.getSpeedcontrolCount();
		}

		// Poll interval is given in seconds
		Integer automaticFetchInterval = ((ReportCountOperation) op).getPollInterval();
		// Example: a header value of 30 gives 30000 ms; a null, zero or negative value leaves the
		// current interval unchanged.
		if ((automaticFetchInterval != null) && (automaticFetchInterval.intValue() > 0))
			this.setAutoFetchInterval(automaticFetchInterval.intValue() * 1000);

		// Called after the fields and interval are updated, so the base completion handling sees
		// the new values.
		super.didFinishOperation(op);
	}
}
