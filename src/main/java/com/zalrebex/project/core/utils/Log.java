/*
 * Sends each message to logcat and, when Constants.B_WRITE_LOG_TO_FILE is set, appends a
 * time-stamped line and any stack trace to today's weekday file under files/logs. The base names
 * cycle through the seven weekday numbers. deleteTomorrowLog and deleteBigLogs trim old or
 * oversized files, and deleteAllLogsFile empties the folder.
 */
package com.zalrebex.project.core.utils;

import com.zalrebex.project.MainApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: writes to logcat and, when Constants.B_WRITE_LOG_TO_FILE is on, appends to
 * one file per weekday (the file of the coming day is cleared, so a week of logs is kept).
 */
public class Log {
    /**
     * deleteBigLogs removes any file in the log folder larger than 10 * 1024 * 1024 = 10,485,760
     * bytes.
     */
    private static final long MAX_LOG_SIZE = 10 * 1024 * 1024;

    private static File getLogDir() {
        File dir = new File(MainApplication.Companion.getMainContext().getFilesDir(), "logs");
        // Creates the folder on first use; the result of mkdirs is not checked, so a failure only
        // shows later when a file cannot be written or listed.
        dir.mkdirs();
        return dir;
    }

    private static String getLogName(Calendar calendar, String suffix) {
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so on a Tuesday with suffix
        // "_copy" the path ends in log_3_copy.log.
        return new File(getLogDir(), "log_" + calendar.get(Calendar.DAY_OF_WEEK) + suffix + ".log").getAbsolutePath();
    }

    public static String getTodayLogName() {
        return getTodayLogName("");
    }

    /** Today's log file name with the suffix added (for a copy of it). */
    public static String getTodayLogName(String suffix) {
        return getLogName(Calendar.getInstance(), suffix);
    }

    public static void deleteTomorrowLog() {
        Calendar tomorrow = Calendar.getInstance();
        // Adding a day through DAY_OF_YEAR rolls over week and year ends, e.g. Saturday (7)
        // becomes Sunday (1), so the file removed is the next one to be written.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        new File(getLogName(tomorrow, "")).delete();
    }

    public static void deleteBigLogs() {
        File[] files = getLogDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.length() > MAX_LOG_SIZE) file.delete();
        }
    }

    public static void deleteAllLogsFile() {
        File[] files = getLogDir().listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    private static synchronized void toFile(String level, String tag, String msg, Throwable tr) {
        if (!Constants.B_WRITE_LOG_TO_FILE) return;
        // Opens in append mode and closes after every message; synchronized keeps lines from
        // different threads apart, and any write failure is swallowed so logging never throws to
        // the caller.
        try (FileWriter writer = new FileWriter(getTodayLogName(), true)) {
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            if (tr != null) writer.write(android.util.Log.getStackTraceString(tr) + "\n");
        } catch (Exception ignored) {
        }
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null" for logcat; the file line gets the same
        // text through string concatenation.
        android.util.Log.d(tag, String.valueOf(msg));
        toFile("D", tag, msg, null);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
        toFile("V", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, String.valueOf(msg), tr);
        toFile("I", tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
        toFile("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
        toFile("E", tag, msg, tr);
    }

    /** Joins the parts into one message. */
    public static void info(String tag, String... parts) {
        // Parts are joined with no separator, and no parts gives an empty message.
        StringBuilder msg = new StringBuilder();
        for (String part : parts) msg.append(part);
        i(tag, msg.toString());
    }
}
