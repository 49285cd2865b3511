/*
 * Logs messages at warning level only when debug is true, which it is not here.
 */
package cn.zalvebex.quickstart.util;

import android.util.Log;

public class LogUtils {
    private static boolean debug = false;

    public static void logd(String TAG, String logString) {
        if(debug) {
            Log.w(TAG, logString);
        }
    }
}
