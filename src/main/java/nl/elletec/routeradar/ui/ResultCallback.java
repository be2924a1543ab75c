/*
 * Callback that receives a result object tagged with an integer identifier.
 */
package nl.elletec.routeradar.ui;

public interface ResultCallback {
    void onResult(int identifier, Object result);
}
