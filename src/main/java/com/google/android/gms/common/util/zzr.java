/*
 * Finds the current process's name by reading /proc/<pid>/cmdline, then caches the result in a
 * static field. The pid is captured once, when the class loads. StrictMode disk-read checks are
 * lifted only while the file is being opened.
 */
package com.google.android.gms.common.util;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;

public final class zzr {
    private static final int b;
    private static String a;

    static {
        b = android.os.Process.myPid();
    }

    /**
     * A null result is not cached, so a failed read is tried again on the next call.
     */
    public static String a() {
        if (a == null) {
            a = a(b);
        }
        return a;
    }

    private static String a(int i) {
        BufferedReader bufferedReader;
        // Non-positive pids return null without touching the file system.
        if (i <= 0) {
            return null;
        }
        Closeable closeable = null;
        try {
            StrictMode.ThreadPolicy allowThreadDiskReads = StrictMode.allowThreadDiskReads();
            try {
                // Capacity 25 covers the path: 6 characters for /proc/, up to 10 digits for the
                // pid and 8 for /cmdline make 24.
                bufferedReader = new BufferedReader(new FileReader(new StringBuilder(25).append("/proc/").append(i).append("/cmdline").toString()));
            } catch (Throwable th) {
                // The earlier thread policy is restored on both the failure path and the success
                // path, before any line is read.
                StrictMode.setThreadPolicy(allowThreadDiskReads);
                throw th;
            }
            try {
                StrictMode.setThreadPolicy(allowThreadDiskReads);
                // trim removes leading and trailing characters at or below a space, which include
                // NUL.
                String trim = bufferedReader.readLine().trim();
                zzn.a(bufferedReader);
                return trim;
            } catch (IOException e) {
                zzn.a(bufferedReader);
                return null;
            } catch (Throwable th) {
                closeable = bufferedReader;
                zzn.a(closeable);
                throw th;
            }
        } catch (IOException e2) {
            bufferedReader = null;
            zzn.a(bufferedReader);
            return null;
        } catch (Throwable th2) {
            closeable = null;
            zzn.a(closeable);
            throw th2;
        }
    }
}
