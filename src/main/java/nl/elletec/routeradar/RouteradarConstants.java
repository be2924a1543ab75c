package nl.elletec.routeradar;

public final class RouteradarConstants {

    /**
     * All keys are null here; any use must allow for null.
     */
    public static final String KEY_A = null;
    public static final String KEY_B = null;
    public static final String KEY_C = null;
}
