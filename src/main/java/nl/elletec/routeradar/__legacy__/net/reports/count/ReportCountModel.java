/*
 * Read-only view of report counts: traffic jam count, total jam length, their trends, and the
 * speed-control count.
 */
package nl.elletec.routeradar.__legacy__.net.reports.count;

import com.zaltaro.model.content.ModelSource;

public interface ReportCountModel extends ModelSource {
	int getTrafficJamCount();
	float getTrafficJamLength();
	int getTrafficJamCountTrend();
	int getTrafficJamLengthTrend();
	int getSpeedcontrolCount();
}
