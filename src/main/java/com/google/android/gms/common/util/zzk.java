/*
 * Reads device power state from the sticky battery-status broadcast and from PowerManager. a packs
 * plug state and screen state into a two-bit code. b returns the battery charge as a fraction and
 * caches it in the static fields for up to a minute. Both methods use the shared BATTERY_CHANGED
 * filter.
 */
package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

public final class zzk {
    /**
     * Last battery fraction read. It stays NaN until a read succeeds, and while it is NaN, b
     * always queries the broadcast.
     */
    private static float c;
    /**
     * Value of elapsedRealtime, in milliseconds, at the last refresh attempt.
     */
    private static long b;
    private static IntentFilter a = new IntentFilter("android.intent.action.BATTERY_CHANGED");

    static {
        c = Float.NaN;
    }

    /**
     * Returns -1 when there is no context, no application context or no power service. Otherwise,
     * screen on and unplugged gives 2, and screen off and charging gives 1.
     */
    @TargetApi(20)
    public static int a(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return -1;
        }
        boolean isPlugged;
        boolean isInteractive = true;
        // Passing a null receiver returns the current sticky broadcast without registering
        // anything.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, a);
        // Any of the low three plug-type bits counts as plugged. A missing broadcast counts as
        // unplugged.
        if (((batteryStatus == null ? 0 : batteryStatus.getIntExtra("plugged", 0)) & 7) != 0) {
            isPlugged = true;
        } else {
            isPlugged = false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService("power");
        if (powerManager == null) {
            return -1;
        }
        if (zzq.e()) {
            if (!powerManager.isInteractive()) {
                isInteractive = false;
            }
        } else if (!powerManager.isScreenOn()) {
            isInteractive = false;
        }
        // bit 1: screen is on/interactive, bit 0: device is plugged in
        return (isInteractive ? 2 : 0) | (isPlugged ? 1 : 0);
    }

    public static synchronized float b(Context context) {
        float f;
        synchronized (zzk.class) {
            // A value read 30 seconds ago that is not NaN is returned as is. After 60000 ms, or
            // while the value is NaN, the broadcast is read again.
            if (SystemClock.elapsedRealtime() - b < 60000 && !Float.isNaN(c)) {
                f = c;
            } else {
                Intent batteryStatus = context.getApplicationContext().registerReceiver(null, a);
                if (batteryStatus != null) {
                    // For example, level 45 and scale 100 give 0.45. If no broadcast arrives, c
                    // keeps its previous value but the timestamp still advances.
                    c = ((float) batteryStatus.getIntExtra("level", -1)) / ((float) batteryStatus.getIntExtra("scale", -1));
                }
                b = SystemClock.elapsedRealtime();
                f = c;
            }
        }
        return f;
    }
}
