package nl.elletec.routeradar.__legacy__.map;

/**
 * start reports its result as a boolean; stop takes no listener.
 */
public interface LocationFix
{

	public abstract boolean start(LocationListener2 locationListener);

	public abstract void stop();

}
