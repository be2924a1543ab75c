package nl.elletec.routeradar.ui;

/**
 * The AnalyticsScreen interface. Implemented by screens and fragments in the application
 * that report themselves to analytics.
 */
public interface AnalyticsScreen
{
	/**
	 * Reports this screen as a page view; implementations may skip reporting.
	 */
	public void trackScreen();
}
