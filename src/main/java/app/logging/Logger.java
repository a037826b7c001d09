package app.logging;

import android.util.Log;

/**
 * Writes the monitor's messages to the Android log under one tag.
 */
public class Logger {

    private static final String TAG = "LocationMonitor";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }
}
