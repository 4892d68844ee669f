/* Stand-in for ViseLog: hands on to android.util.Log through the planted trees. */
package com.vise.log;

import android.util.Log;

import com.vise.log.inner.LogcatTree;

import java.util.ArrayList;
import java.util.List;

public final class ViseLog {
    private static final String TAG = "ViseLog";
    private static final LogConfig CONFIG = new LogConfig();
    private static final List<LogcatTree> TREES = new ArrayList<>();

    private ViseLog() {
    }

    public static LogConfig getLogConfig() {
        return CONFIG;
    }

    public static void plant(LogcatTree tree) {
        TREES.add(tree);
    }

    public static void d(Object message) {
        log(Log.DEBUG, message);
    }

    public static void e(Object message) {
        log(Log.ERROR, message);
    }

    private static void log(int priority, Object message) {
        if (!CONFIG.allowLog) return;
        for (LogcatTree tree : TREES) tree.log(priority, TAG, String.valueOf(message));
    }

    public static final class LogConfig {
        boolean allowLog;

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }

        public LogConfig configShowBorders(boolean showBorders) {
            // Ignored here; real ViseLog then draws borders around each log.
            return this;
        }
    }
}
