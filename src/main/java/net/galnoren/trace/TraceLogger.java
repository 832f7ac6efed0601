/*
 * Builds and emits timed trace lines marking the begin, steps and end of code sections, tagged
 * with the calling stack frame. Subclasses supply emit, which log forwards to. Timing and the
 * on/off switches are static, so they are shared by every logger instance and every thread. Each
 * entry records seconds since startNanos and since the previous entry from any logger.
 */
package net.galnoren.trace;

import java.util.Locale;

abstract public class TraceLogger {
    // ログメッセージ文字列の生成を支援するメソッド群と実装
    public static long startNanos = System.nanoTime(), lastNanos = startNanos;

    // ログ出力の制御に関する変数群
    public static boolean detailed = false;
    /**
     * Gates every begin, end and verbose entry point; log itself is not gated.
     */
    public static boolean enabled = false;
    /**
     * The verbose methods emit only when both enabled and verbose are true.
     */
    public static boolean verbose = false;

    protected TraceLogger() {}

    // これらのメソッドがデリゲートをエミットするようにして下さい。

    abstract protected void emit(final String message);

    @SuppressWarnings("unused")
    abstract protected void emit(final String tag, final String message);

    /**
     * Produces text such as "[ 1] a.B.run(B.java:10)", with the thread id padded to two places.
     */
    public static String formatLocation(final long threadId, final StackTraceElement caller) {
        return String.format(Locale.getDefault(),
                "[%2d] %s.%s(%s:%d)", threadId,
                caller.getClassName(), caller.getMethodName(),
                caller.getFileName(), caller.getLineNumber());
    }

    public static String callerLocation(int position, final String message) {
        final Thread thread = Thread.currentThread();
        // getStackTrace と本メソッドのフレームを飛ばす
        final StackTraceElement callee = thread.getStackTrace()[position + 2];
        final String location = formatLocation(thread.getId(), callee);
        return (null != message ? location + " " + message : location);
    }

    /**
     * Times are in seconds from nanoTime differences. With startNanos at 0, lastNanos at 1.5e9 and
     * now at 2.0e9, the line reads "2.000|0.500|BEGIN| ...". The decimal separator follows the
     * default locale. lastNanos is updated on every call, and initialize restarts the overall
     * clock at zero.
     */
    public static String formatEntry(final String tag, final String message, final boolean initialize) {
        final long now = System.nanoTime();
        final double overall, interval;
        if (initialize) {
            overall = interval = 0d;
            startNanos = now;
        } else {
            final double n = now, s = startNanos, l = lastNanos;
            overall = (n - s) / 1000000000d;
            interval = (n - l) / 1000000000d;
        }
        lastNanos = now;
        return String.format(Locale.getDefault(), "%3.3f|%3.3f|%s| %s", overall, interval, tag, message);
    }

    public void log(final String message) {
        emit(message);
    }

    // ログ出力のエントリポイント

    public void begin(int position, final String message, final boolean initialize) {
        if (!TraceLogger.enabled) return;
        // The message, or only a dashed rule when it is null, follows the caller location,
        // separated by two spaces because of the leading " ".
        log(formatEntry("BEGIN", callerLocation(position + 2,
                " " + (null != message ? message + " " +
                        "----------------------------------------" :
                        "----------------------------------------")), initialize));
    }

    /**
     * Passing true restarts the overall clock at this entry.
     */
    public void begin(final boolean initialize) { begin(1, null, initialize); }

    public void begin() { begin(1, null, false); }

    public void end(int position, final String message) {
        if (!TraceLogger.enabled) return;
        log(formatEntry("END  ", callerLocation(position + 2,
                " " + (null != message ? message + " " +
                        "----------------------------------------" :
                        "----------------------------------------")), false));
    }

    public  void end() { end(1, null); }

    public void verboseBegin(int position, final String message) {
        if (!TraceLogger.enabled) return;
        if (!TraceLogger.verbose) return;
        log(formatEntry("BEGIN", callerLocation(position + 2, message), false));
    }

    public void verboseBegin() { verboseBegin(1, null); }

    public void verboseStep(int position, final String message) {
        if (!TraceLogger.enabled) return;
        if (!TraceLogger.verbose) return;
        log(formatEntry("STEP ", callerLocation(position + 2, message), false));
    }

    public void verboseStep(final String message) { verboseStep(1, message); }

    public void verboseEnd(int position, final String message) {
        if (!TraceLogger.enabled) return;
        if (!TraceLogger.verbose) return;
        log(formatEntry("END  ", callerLocation(position + 2, message), false));
    }

    public void verboseEnd() { verboseEnd(1, null); }

}
