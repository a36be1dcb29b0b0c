/*
 * Writes log lines to logcat and, when a directory has been set, also appends them to a per-day
 * file there. The d, i and e methods all pass through the synchronized log, which filters by
 * level, writes the file and tells the caller whether to emit the logcat line. Level and directory
 * are static, so they apply process-wide.
 */
package com.qualaro.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs at or above the set level to logcat and, once a log dir is set, appends the lines to a
 * file of the day in it.
 */
public class LogUtils {
    public enum LogLevel { DEBUG, INFO, ERROR }

    /**
     * INFO by default, so d() calls stay silent until setLogLevel(DEBUG).
     */
    private static LogLevel level = LogLevel.INFO;
    private static String logDir;

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void setLogLevel(LogLevel l) {
        level = l;
    }

    public static void d(String tag, String msg) {
        if (log(LogLevel.DEBUG, tag, msg)) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (log(LogLevel.INFO, tag, msg)) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (log(LogLevel.ERROR, tag, msg)) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        // The throwable goes into the file line as text, while logcat receives it separately with
        // its stack trace.
        if (log(LogLevel.ERROR, tag, msg + ": " + tr)) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }

    private static synchronized boolean log(LogLevel l, String tag, String msg) {
        // Enum order decides: with level INFO, DEBUG compares below it and is dropped, while INFO
        // and ERROR pass.
        if (l.compareTo(level) < 0) {
            return false;
        }
        if (logDir != null) {
            Date now = new Date();
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
            // Opened in append mode and closed after each line; the day stamp in the name starts a
            // new file when the date changes.
            try (FileWriter w = new FileWriter(new File(logDir, "spp-" + day + ".log"), true)) {
                w.write(time + " " + l + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.e("LogUtils", "cannot write the log file", e);
            }
        }
        // True even when the file write failed, so the logcat line is still emitted.
        return true;
    }
}
