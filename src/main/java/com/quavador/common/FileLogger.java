/*
 * Writes timestamped log lines to a file in the app's external cache directory, and sends warnings
 * and errors to the Android log as well. A caller sets enabled, then calls openLogFile, which
 * lowers the level threshold, opens the file for appending with a header and sets fileReady. After
 * that, each level method checks enabled, fileReady and the threshold before passing the entry to
 * writeRecord, which formats and flushes it. All state is static and shared by every caller, and a
 * failed write closes the writer so later entries are dropped.
 */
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
 * 实现将SDK运行过程中的日志记录到本地文件，便于测试困难的场景时查找日志，
 * 最大的支持是因为带有时间戳，更有助于问题的查找和原因的分析。
 */
public final class FileLogger {
    
    /**
     * 标志位，用于整体控制当外部设置了此条日志记录之后是否真正打开
     */
    public static boolean enabled = false;
    
    /** 文件是否准备完毕，准备完毕之后才能写入日志到文件 */
    private static boolean fileReady = false;
    
    /**
     * 记录类型，默认是5，相当于WARN。
     */
    private static int level = Log.WARN;
    
    /**
     * Null until openLogFile opens the file, and null again after closeFile.
     */
    private static FileWriter writer = null;
    /**
     * The stamp runs from year to milliseconds with no separators except the dot before the
     * milliseconds.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
    /**
     * One Date is reused, and its time is reset to now before each use.
     */
    private static Date date = new Date();
    
    /**
     * 打开文件，准备记录日志到文件当中。
     * @param context 上下文环境
     * @param logFileName 需要写入的日志文件的名字，如果为空则默认写入到"quavador.log"文件中。
     */
    public static void openLogFile(Context context, String logFileName) {
        if (!FileLogger.enabled) {
            return;
        }
        // From WARN (5) down to VERBOSE (2), so every level passes the checks below once the file
        // is open.
        FileLogger.level = Log.VERBOSE;
        if (TextUtils.isEmpty(logFileName)) {
            logFileName = "quavador.log";
        }
        // The name is resolved inside the directory that Util.getExternalCacheDir returns for this
        // context.
        File logFile = new File(Util.getExternalCacheDir(context), logFileName);
        File logParent = logFile.getParentFile();
        if (logParent != null && !logParent.exists()) {
            logParent.mkdirs();
            // If the directory still cannot be created, the method returns with fileReady
            // unchanged, so nothing is written to the file.
            if (!logParent.exists()) {
                return;
            }
        }
        // Continues for a new file or an existing writable one; an existing read-only file is
        // skipped.
        if (!logFile.exists() || logFile.canWrite()) {
            try {
                // A file opened before is closed, not left open behind the new one.
                closeFile();
                // Append mode keeps the lines already in the file, and the header marks where this
                // opening starts.
                writer = new FileWriter(logFile, true);
                writer.write("*****************************************************\n");
                date.setTime(System.currentTimeMillis());
                writer.write(date.toString());
                writer.write("*****************************************************\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
                closeFile();
            }
            fileReady = true;
        }
    }
    
    /**
     * 写入一条日志类型为VERBOSE的条目，可以同时写入两个不同信息的String对象。
     */
    public static void verbose(final String tag, final String msg) {
        // Android levels are ordered 2 to 6, so with the default threshold WARN (5), verbose fails
        // its check because 2 < 5.
        if (FileLogger.enabled && fileReady && Log.VERBOSE >= level) {
            writeRecord("VERBOSE", tag, msg);
        }
    }

    /**
     * 写入一条日志类型为DEBUG的条目，可以同时写入两个不同信息的String对象。
     */
    public static void debug(final String tag, final String msg) {
        if (FileLogger.enabled && fileReady && Log.DEBUG >= level) {
            writeRecord("DEBUG", tag, msg);
        }
    }
    
    /**
     * 写入一条日志类型为INFO的条目，可以同时写入两个不同信息的String对象。
     */
    public static void info(final String tag, final String msg) {
        if (FileLogger.enabled && fileReady && Log.INFO >= level) {
            writeRecord("INFO", tag, msg);
        }
    }
    
    /**
     * 写入一条日志类型为WARNING的条目，可以同时写入两个不同信息的String对象。
     */
    public static void warn(final String tag, final String msg) {
        if (FileLogger.enabled && fileReady && Log.WARN >= level) {
            writeRecord("WARN", tag, msg);
        }
        // Sent to Logcat every time, whatever the state of enabled or the file.
        Log.println(Log.WARN, tag, msg);
    }
    
    /**
     * 写入一条日志类型为ERROR的条目，可以同时写入两个不同信息的String对象。
     */
    public static void error(final String tag, final String msg) {
        if (FileLogger.enabled && fileReady && Log.ERROR >= level) {
            writeRecord("ERROR", tag, msg);
        }
        Log.println(Log.ERROR, tag, msg);
    }
    
    /**
     * Synchronized, so lines from different threads do not interleave and the shared date and
     * formatter are used by one thread at a time.
     */
    private static synchronized void writeRecord(final String level, final String tag, final String msg) {
        if ( writer == null ) {
            return;
        }
        try {
            date.setTime(System.currentTimeMillis());
            // For example, "<stamp>: WARN/Net: timeout".
            writer.write(dateFormat.format(date) + ": " + level + "/" + tag + ": " + msg + "\n");
            writer.flush();
        } catch (Exception e) {
            closeFile();
        }
    }

    private static void closeFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ignore) {
            }
        }
        // Cleared even when close throws, so writeRecord stops at its null check.
        writer = null;
    }
}
