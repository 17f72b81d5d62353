package com.lantarex.vncsdk;

/**
 * A global object (one for every process) that can log to a selected output.
 *
 * <pre>
 * Callback logCallback = new Callback() {
 *     public void logMessage(Level level, String msg) {
 *         System.out.println(level.toString() + ": SDK Logging: " + msg);
 *     }
 * };
 *
 * // A file or stderr based log can also be created.
 * Logger.createCustomLogger(logCallback);
 * Logger.setLevel(Logger.Level.DEBUG); // verbose logging
 * </pre>
 */
public final class Logger {

    /**
     * Reports logging events
     */
    public interface Callback {
        /**
         * Logging event callback invoked by the logging system.
         *
         * @param level The verbosity level of the message
         * @param msg The message provided by the logging system
         */
        void logMessage(Level level, String msg);
    }

    /**
     * Log verbosity level.
     *
     * The levels are ordered: ERROR < BASIC < FULL < DEBUG.
     */
    public enum Level {
        /** Log errors only. */
        ERROR,
        /** Also log informational events. */
        BASIC,
        /** Full detailed logging. */
        FULL,
        /** Debug logging. */
        DEBUG
    }

    /**
     * Creates an Android specific logger.
     */
    public static void createAndroidLogger() {
        // No result is returned, so a failure here is not reported to the caller.
        nativeCreateAndroidLogger();
    }

    /**
     * Creates a custom logger.
     */
    public static void createCustomLogger(Callback callback) throws Library.VncException {
        // Failure is reported through the library's last error. callback is not checked for null
        // here.
        if (!nativeCreateCustomLogger(callback)) {
            Library.throwVncException("Logger.createCustomLogger()");
        }
    }

    /**
     * Creates a logger backed by a file.
     *
     * @param filepath Path of log file to use
     */
    public static void createFileLogger(String filepath) throws Library.VncException {
        // filepath is passed through unchecked. Failure becomes a VncException.
        if (!nativeCreateFileLogger(filepath)) {
            Library.throwVncException("Logger.createFileLogger()");
        }
    }

    /**
     * Creates a stderr logger.
     */
    public static void createStderrLogger() {
        // Like createAndroidLogger, failures are not reported.
        nativeCreateStderrLogger();
    }

    /**
     * Destroys the global Logger instance for the process.
     */
    public static void destroyLogger() {
        // Acts on the one process-wide logger. There is no per-instance state.
        nativeDestroyLogger();
    }

    /**
     * Sets the log verbosity level.
     */
    public static void setLevel(Level level) {
        // The enum is passed to native code as given, and null is not checked. Verbosity follows
        // declaration order, ERROR lowest to DEBUG highest.
        nativeSetLevel(level);
    }

    static {
        Library.ensureLoaded();
    }

    private native static void nativeCreateAndroidLogger();

    private native static boolean nativeCreateCustomLogger(Callback logCallback);

    private native static boolean nativeCreateFileLogger(String filename);

    private native static void nativeCreateStderrLogger();

    private native static void nativeDestroyLogger();

    private native static void nativeSetLevel(Level level);

    /**
     * Static API only, with no instances.
     */
    private Logger() {}
}
