// Stands in for the FileLogger library's FLConfig (com.bosphere.filelogger, not served by any
// registry): the settings FL logs with, made by its Builder.
package com.bosphere.filelogger;

import android.content.Context;

import java.io.File;

public class FLConfig {
    /** retentionPolicy value: the log folder is kept within maxTotalSize. */
    static final int RETENTION_TOTAL_SIZE = 2;

    final int minLevel;
    final boolean logToFile;
    final File dir;
    final int retentionPolicy;
    final long maxTotalSize;

    private FLConfig(Builder b) {
        minLevel = b.minLevel;
        logToFile = b.logToFile;
        dir = b.dir;
        retentionPolicy = b.retentionPolicy;
        maxTotalSize = b.maxTotalSize;
    }

    public static class Builder {
        private int minLevel;
        private boolean logToFile;
        private File dir;
        private int retentionPolicy;
        private long maxTotalSize;

        public Builder(Context context) {
        }

        /** 0 (verbose) logs everything; 1 (debug), 2 (info) and 3 (error) drop the levels below them. */
        public Builder minLevel(int level) { minLevel = level; return this; }

        public Builder logToFile(boolean enabled) { logToFile = enabled; return this; }

        public Builder dir(File folder) { dir = folder; return this; }

        public Builder retentionPolicy(int policy) { retentionPolicy = policy; return this; }

        public Builder maxTotalSize(long bytes) { maxTotalSize = bytes; return this; }

        public FLConfig build() { return new FLConfig(this); }
    }
}
