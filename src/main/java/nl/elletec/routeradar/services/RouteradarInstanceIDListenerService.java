/*
 * Reacts to an instance ID token refresh by starting the registration service, which gets a new
 * token, stores it and subscribes it to topics.
 */
package nl.elletec.routeradar.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class RouteradarInstanceIDListenerService extends InstanceIDListenerService {


	@Override
	public void onTokenRefresh() {
		Intent intent = new Intent(this, RouteradarRegistrationIntentService.class);
		startService(intent);
	}


}
