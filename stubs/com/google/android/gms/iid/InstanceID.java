// Stand-in for Google Play services (iid): the app instance's tokens. A token is made on the device
// (random) once per sender and scope, and kept in the preferences of the application it was got for.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static InstanceID instance;

    private final Context context;

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (null == instance || instance.context != context.getApplicationContext()) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Unlike the real call, this never waits on the network or throws IOException.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (null == token) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            preferences.edit().putString(key, token).apply();
        }
        return token;
    }
}
