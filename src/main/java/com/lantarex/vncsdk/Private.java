package com.lantarex.vncsdk;

/** INTERNAL: Used to control SDK behavior in order to implement embedded SDK functionality. */
public final class Private {
     private Private() {
    }

    static {
        // Loading the native library here, when the class is first used, ensures it is present
        // before any native method below is called.
        Library.ensureLoaded();
    }

    /**
     * INTERNAL: Performs one step of processing the event loop.
     * @param maxWaitMilliseconds Maximum amount of time to wait in method.
     */
    public static void eventLoopStep(int maxWaitMilliseconds) {
        nativeEventLoopStep(maxWaitMilliseconds);
    }

    /**
     * INTERNAL: Force the use of the VNC Cloud data relay.
     */
    public static void forceCloudDataRelay() {
        nativeForceCloudDataRelay();
    }

    /**
     * INTERNAL: Interrogate the values of private parameters.<br>
     * @param name The parameter to get.
     * @return The value; a VncException is thrown if it cannot be obtained
     */
    public static String getParameter(String name) throws Library.VncException {
        // A null result is how the native layer reports failure, so it is turned into a
        // VncException instead of being returned.
        String value = nativeGetParameter(name);
        if (value == null) {
            Library.throwVncException("Private.getParameter()");
        }
        return value;
    }

    /**
     * INTERNAL: Returns the current value of the receive stream pos of a viewer
     * @param viewer The viewer object to use.
     * @return The receive stream pos
     */
    public static int getReceiveStreamPos(Viewer viewer) {
        // A null viewer is rejected before its native handle is read.
        if (viewer == null) {
            throw new IllegalArgumentException("viewer is a mandatory argument");
        }
        long vPtr = viewer.getNativePtr();
        // A handle of 0 means the viewer has already been destroyed, so 0 is never passed to the
        // native call.
        if (vPtr == 0) {
            throw new Library.DestroyedObjectException();
        }
        return nativeGetReceiveStreamPos(vPtr);
    }

    private native static int nativeGetReceiveStreamPos(long vPtr);

    /**
     * INTERNAL: Write string to the logger at given logging level.
     * @param level The level to write at
     * @param system The System entry for the log
     * @param message The message to be logged
     */
    public static void loggerWrite(Logger.Level level, String system, String message) {
        nativeLoggerWrite(level, system, message);
    }

    /**
     * INTERNAL: Sets the cloud deployment properties.
     */
    public static void setCloudDeployment(byte[] deployment) {
        nativeSetCloudDeployment(deployment);
    }

    /**
     * INTERNAL: Set the value of private parameters.<br>
     * @param name The parameter to set.
     * @param value The new parameter string value
     */
    public static void setParameter(String name, String value) throws Library.VncException {
        // A false result means the native layer did not accept the name or value.
        if (!nativeSetParameter(name, value)) {
            Library.throwVncException("Private.setParameter()");
        }
    }

    private static native void nativeEventLoopStep(int maxWaitMilliseconds);

    private static native void nativeForceCloudDataRelay();

    private static native String nativeGetParameter(String name);

    private static native void nativeLoggerWrite(Logger.Level level, String system, String message);

    private static native void nativeSetCloudDeployment(byte[] deployment);

    private static native boolean nativeSetParameter(String name, String value);
}
