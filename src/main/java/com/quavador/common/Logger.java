/*
 * Routes SDK log lines to logcat and the file log according to three static switches. Debug and
 * info follow debugEnabled, while log, warn and error always reach logcat. Every level also
 * reaches FileLogger when logToFile is set.
 */
package com.quavador.common;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log: logcat while debugEnabled is set (warnings and errors always), and the file log
 * of {@link FileLogger} while logToFile is set.
 */
public final class Logger {
    public static boolean debugEnabled = false;
    public static boolean logToFile = false;
    /**
     * The partner mode: read by init, which then logs to logcat and to the named file.
     */
    public static boolean enabled = false;

    private Logger() {
    }

    /**
     * Copies enabled into both switches, so enabled must be set before this call. A later change
     * to enabled has no effect until init runs again.
     */
    public static void init(Context context, String fileName) {
        debugEnabled = enabled;
        logToFile = enabled;
        if (enabled) {
            FileLogger.openLogFile(context, fileName);
        }
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
        if (logToFile) {
            FileLogger.debug(tag, msg);
        }
    }

    /**
     * Short alias of debug, with the same switches.
     */
    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
        if (logToFile) {
            FileLogger.info(tag, msg);
        }
    }

    /**
     * Written whatever the switches are.
     */
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
        if (logToFile) {
            FileLogger.info(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        if (logToFile) {
            FileLogger.warn(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        if (logToFile) {
            FileLogger.error(tag, msg);
        }
    }
}
