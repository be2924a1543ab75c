// Stand-in for Crashlytics: the crash reporter. There is no crash server behind the stand-in, so
// the log lines go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
