package com.quavador.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lines are written to the file only after enabled is set and openLogFile has run. warn and error
 * always reach logcat too.
 */
public final class FileLogger {

    private static boolean ready = false;

    public static boolean enabled = false;

    private static int level = Log.WARN;

    private static FileWriter writer = null;
    
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
    
    private static Date date = new Date();

    public  static void openLogFile(Context context, String file) {
        if (!enabled) {
            return;
        }
        // Opening lowers the threshold to VERBOSE so debug and info pass. Until then only WARN and
        // above pass the level check.
        level = Log.VERBOSE;
        if (TextUtils.isEmpty(file)) {
            file = "quavador.log";
        }
        File logFile = new File(Util.getExternalCacheDir(context), file);
        File cache = logFile.getParentFile();
        if (cache != null && !cache.exists()) {
            cache.mkdirs();
            // If the directory cannot be created, ready stays false and all file output stays off.
            if (!cache.exists()) {
                return;
            }
        }
        if (logFile.canWrite()) {
            try {
                writer = new FileWriter(logFile, true);
                writer.write("*****************************************************\n");
                date.setTime(System.currentTimeMillis());
                writer.write(date.toString());
                writer.write("*****************************************************\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
                closeWriter();
            }
            ready = true;
        }
    }

    public static void debug(String tag, String msg) {
        if (!enabled) {
            return;
        }
        if (!ready) {
            return;
        }
        if (Log.DEBUG >= level) {
            writeLine("DEBUG", tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (!enabled) {
            return;
        }
        if (!ready) {
            return;
        }
        if (Log.INFO >= level) {
            writeLine("INFO", tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled && ready && Log.WARN >= level) {
            writeLine("WARN", tag, msg);
        }
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled && ready && Log.ERROR >= level) {
            writeLine("ERROR", tag, msg);
        }
        Log.e(tag, msg);
    }
    
    /**
     * Synchronized so lines from different threads don't interleave, and the shared date and
     * SimpleDateFormat are used by one thread at a time. Each line is "yyyyMMddHHmmss.SSS:
     * TYPE/tag: msg".
     */
    private static synchronized void writeLine(String type, String tag, String msg) {
        if (writer != null) {
            try {
                date.setTime(System.currentTimeMillis());
                writer.write(dateFormat.format(date) + ": " + type + "/" + tag + ": " + msg + "\n");
                writer.flush();
            } catch (Exception e) {
                // After a failed write the writer becomes null, and later lines are skipped.
                closeWriter();
            }
        }
    }
    
    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
        writer = null;
    }
}
