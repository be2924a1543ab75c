// Stand-in for the map SDK com.zentatec.ngx: the library's logging switch (the stand-in logs nothing).
package com.zentatec.ngx.util;

public class SKLogging {

    private static boolean logsEnabled;

    public static void enableLogs(boolean enabled) {
        logsEnabled = enabled;
    }
}
