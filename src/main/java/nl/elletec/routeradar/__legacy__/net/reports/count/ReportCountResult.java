/*
 * Gson target for the report-count response, with fields marked @Expose for Gson setups that
 * require that annotation. The getters map the server's jam field names to the model's traffic-jam
 * names. A field absent from the response comes back as null.
 */
package nl.elletec.routeradar.__legacy__.net.reports.count;

import com.google.gson.annotations.Expose;

public class ReportCountResult {
	@Expose
	private Integer jamCount;

	@Expose
	private Float jamTotalLength;

	@Expose
	private Integer jamTotalJamsTrend;

	@Expose
	private Integer jamTotalLengthTrend;

	@Expose
	private Integer speedcontrolCount;

	public Integer getTrafficJamCount() {
		return this.jamCount;
	}

	public Float getTrafficJamLength() {
		return this.jamTotalLength;
	}

	public Integer getTrafficJamCountTrend() {
		return this.jamTotalJamsTrend;
	}

	public Integer getTrafficJamLengthTrend() {
		return this.jamTotalLengthTrend;
	}

	public Integer getSpeedcontrolCount() {
		return speedcontrolCount;
	}
}
