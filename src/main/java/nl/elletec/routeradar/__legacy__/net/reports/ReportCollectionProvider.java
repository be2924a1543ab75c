/*
 * Gives access to a report collection held by some other object.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

public interface ReportCollectionProvider {
	
	ReportCollection getReportCollection();

}
