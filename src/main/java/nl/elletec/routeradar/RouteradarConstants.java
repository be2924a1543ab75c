/*
 * Declares shared string constants for the API host, path prefix and key.
 */
package nl.elletec.routeradar;

public final class RouteradarConstants {

    public static final String API_HOST = null;
    public static final String API_PATH_PREFIX = null;
    public static final String KEY_C = null;
}
