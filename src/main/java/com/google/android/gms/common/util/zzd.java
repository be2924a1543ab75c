/*
 * Reports whether a package's ApplicationInfo flags have the 0x200000 bit set.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.internal.zzbgz;

public final class zzd {
    public static boolean a(Context context, String packageName) {
        "com.google.android.gms".equals(packageName);
        // If the package is not installed, the lookup throws NameNotFoundException. That exception
        // is swallowed, so the method returns false instead of propagating an error.
        try {
            // 0x200000 is the "stopped" bit of ApplicationInfo.flags
            if ((zzbgz.a(context).a(packageName, 0).flags & 2097152) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
