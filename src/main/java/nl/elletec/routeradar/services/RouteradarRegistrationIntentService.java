/*
 * Runs on the IntentService worker thread. It gets a GCM token, hands it to MainApplication on the
 * main thread, then subscribes it to each topic.
 */
package nl.elletec.routeradar.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import nl.elletec.routeradar.application.main.MainApplication;

public class RouteradarRegistrationIntentService extends IntentService {

	private static final String TAG = "RRRegistrationIntentSvc";


	// GCM topics the device subscribes to
	private static final String[] topics = new String[] { "global" };

	/**
	 * Bound to the main looper so that application state is changed on the main thread, not the
	 * worker.
	 */
	Handler mainHandler;


	public RouteradarRegistrationIntentService() {
		super(TAG);
		mainHandler = new Handler(Looper.getMainLooper());
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			// "GCM" is the push messaging scope (INSTANCE_ID_SCOPE).
			String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");

			// save the token
			storeRegistrationId(token);

			// subscribe to topics
			subscribeToTopics(token);
		}
		catch (Exception e) {
			// The token is stored before subscribing, so a failed subscription still keeps it. Any
			// failure is only logged.
			Log.e(TAG, "Couldn't obtain the GCM registration id for the device", e);
		}
	}


	protected void storeRegistrationId(final String registrationId) {
		// A null or empty token is not stored.
		if (TextUtils.isEmpty(registrationId)) {
			return;
		}

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				MainApplication.getInstance().setGcmRegistrationId(registrationId);
				MainApplication.getInstance().updatePushRegistration();

			}
		});
	}


	private void subscribeToTopics(String registrationId) throws IOException {
		GcmPubSub pubSub = GcmPubSub.getInstance(this);

		for (String topic : topics) {
			// Each topic name becomes "/topics/<name>", here "/topics/global".
			pubSub.subscribe(registrationId, "/topics/" + topic, null);
		}

	}


}
