// Stands in for the FileLogger library's FL (com.bosphere.filelogger, not served by any registry):
// every line goes to logcat; once init and setEnabled(true) have run, lines at or above the minimum
// level are also appended to one file a day in the configured folder, and with the total-size
// retention policy the oldest files are deleted while the folder is over its maximum size.
package com.bosphere.filelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FL {
    static final int V = 0;
    static final int D = 1;
    static final int I = 2;
    static final int E = 3;

    private static final String[] LEVEL_NAMES = {"V", "D", "I", "E"};

    private static FLConfig config;
    private static boolean enabled;

    public static void init(FLConfig flConfig) {
        config = flConfig;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        write(V, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write(D, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write(I, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write(E, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        write(E, tag, msg, tr);
    }

    private static synchronized void write(int level, String tag, String msg, Throwable tr) {
        FLConfig c = config;
        if (!enabled || c == null || !c.logToFile || level < c.minLevel) return;
        if (!c.dir.isDirectory() && !c.dir.mkdirs()) return;
        Date now = new Date();
        File file = new File(c.dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + LEVEL_NAMES[level] + "/" + tag + ": " + msg);
            if (tr != null) tr.printStackTrace(out);
        } catch (IOException ignored) {
            return;
        }
        if (c.retentionPolicy == FLConfig.RETENTION_TOTAL_SIZE) trim(c, file);
    }

    /** Deletes the oldest files, never the one being written, while the folder is over its size. */
    private static void trim(FLConfig c, File current) {
        File[] files = c.dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            if (total <= c.maxTotalSize) break;
            if (f.equals(current)) continue;
            total -= f.length();
            f.delete();
        }
    }
}
