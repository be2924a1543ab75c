// Stand-in for Google Play services (gcm): the receiver of push messages. It hands each message
// (its action and extras) to the app's service that listens for that action, the
// GcmListenerService of the manifest.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        service.setPackage(context.getPackageName());
        if (null != intent.getExtras()) {
            service.putExtras(intent.getExtras());
        }
        // No wake lock is held, unlike the real receiver.
        context.startService(service);
    }
}
