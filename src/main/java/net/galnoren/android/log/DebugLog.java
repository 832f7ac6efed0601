/*
 * A single shared logger built on TraceLogger. The inherited trace calls funnel into emit, which
 * writes to logcat, standard output, both or neither, depending on two static switches. The static
 * debug, warn and error helpers skip those switches and write straight to logcat, but only while
 * the inherited detailed flag is set. The three static instance fields all point at one object, so
 * all trace state is shared.
 */
package net.galnoren.android.log;

import android.util.Log;

import net.galnoren.trace.TraceLogger;

public final class DebugLog extends TraceLogger {
    public static DebugLog instance = new DebugLog();
    // Other names for the same logger; the switches are shared anyway.
    public static DebugLog trace = instance;
    public static DebugLog PerformanceLog = instance;
    public static boolean logToLogcat;
    public static boolean logToStdout;

    private DebugLog() {
    }

    @Override
    protected void emit(String tag, String log) {
        if (logToLogcat) {
            Log.d(tag, log);
        }
        if (logToStdout) {
            System.out.println(log);
        }
    }

    @Override
    protected void emit(String log) {
        emit("Stopwatch", log);
    }

    public static void debug(String tag, String msg) {
        if (!detailed) return;
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (!detailed) return;
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (!detailed) return;
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    /**
     * Writes the static field inherited from TraceLogger, so the change applies to every reference
     * to the logger.
     */
    public void setEnabled(boolean enabled) {
        TraceLogger.enabled = enabled;
    }

    // Each of these calls the positional form directly, so the caller's frame is reported.

    public void start(boolean initialize) { begin(1, null, initialize); }

    public void start() { begin(1, null, false); }

    public void stop() { end(1, null); }

    public void lap(String message) { verboseStep(1, message); }

    public void step(String message) { verboseStep(1, message); }
}
