// Stand-in for Google Play services (common): the availability check. The stand-in services are
// always there, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * There is nothing to install or update, so no error can be resolved by the user.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Never null, unlike the real call for unresolvable errors.
        return new AlertDialog.Builder(activity).setMessage("Google Play services: " + errorCode).create();
    }
}
