package nl.elletec.routeradar.__legacy__.map;

/**
 * subscribe reports its result as a boolean; unsubscribe takes no listener.
 */
public interface LocationFix
{

	public abstract boolean subscribe(LocationListener2 locationListener);

	public abstract void unsubscribe();

}
