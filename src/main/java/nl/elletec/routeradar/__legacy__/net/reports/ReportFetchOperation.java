/*
 * Exposes the poll interval a report fetch operation asks for.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

public interface ReportFetchOperation {

	Integer getPollInterval();

}
