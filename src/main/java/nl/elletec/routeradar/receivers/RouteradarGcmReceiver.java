package nl.elletec.routeradar.receivers;

import com.google.android.gms.gcm.GcmReceiver;

/**
 * Receives push messages from Google Cloud Messaging and hands them
 * to <tt>RouteradarGcmListenerService</tt>.
 *
 * @see nl.elletec.routeradar.services.RouteradarGcmListenerService
 */
public class RouteradarGcmReceiver extends GcmReceiver {

}
