// Stand-in for Google Play services (analytics): makes the trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (null == instance) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignores configResId, whose XML the real one loads.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
