package com.lantarex.vncsdk;

/**
 * A DisplayManager is associated with a Server instance and is used to interact
 * with the Displays captured by the Server.
 *
 * The DisplayManager is used to enumerate the available Displays,
 * by Id or index, as well as getting the current Display in use and
 * the Display information such as the name, resolution, and origin: The
 * top-left coordinate of the available virtual screen relative to
 * that Display.
 *
 * Individual displays can be selected for capture by the Server.
 *
 * <pre>
 * <code>
 * DisplayManager.Callback disp_callback = new DisplayManager.Callback() {
 *     public void displaysChanged(DisplayManager displayManager) {
 *         System.out.println("DisplayManager " + displayManager + " calling displaysChanged");
 *         System.out.println("DisplayManager " + displayManager + " display count = " + displayManager.getDisplayCount());
 *         for (int i = 0; i < displayManager.getDisplayCount(); i++) {
 *             System.out.println("DisplayManager " + displayManager + " index " + i +
 *                                " originX " + displayManager.getOriginX(i) +
 *                                " originY " + displayManager.getOriginY(i) +
 *                                " resolutionX " + displayManager.getResolutionX(i) +
 *                                " resolutionY " + displayManager.getResolutionY(i) +
 *                                " primary " + displayManager.isPrimary(i) +
 *                                " index " + displayManager.getDisplayIndex() +
 *                                " name " + displayManager.getName(i) +
 *                                " id " + displayManager.getId(i));
 *         }
 *     };
 * };
 * displayManager.setCallback(disp_callback);
 * displayManager.enable(true);
 * </code>
 * </pre>
 */
public abstract class DisplayManager {

    /**
     * Called with the same DisplayManager whose displays changed.
     */
    public interface Callback {
        /**
         * Raised when a new display configuration has been detected by the Server.
         *
         * @param displayManager The DisplayManager instance the displays have changed for.
         */
        void displaysChanged(DisplayManager displayManager);
    };

    /**
     * Enables display change callbacks to a DisplayManager Callback; disables if not.
     *
     * @param enable Set to true to enable display change callbacks
     */
    public void enable(boolean enable) throws Library.VncException {
        // Every method checks the subclass-supplied pointer for 0 first, so a manager whose owner
        // is gone throws DestroyedObjectException instead of reaching native code.
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Only the boolean result is checked. The failure detail comes from the library's last
        // error.
        if (!nativeEnable(getNativePtr(), enable)) {
            Library.throwVncException("DisplayManager.enable()");
        }
    }

    /**
     * Gets the number of displays detected by the Server.
     *
     * @return A positive integer indicating the current number of detected displays
     */
    public int getDisplayCount() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // The count comes straight from native code with no failure value checked. Valid indexes
        // for the per-display getters run from 0 to count - 1.
        return nativeGetDisplayCount(getNativePtr());
    }

    /**
     * Gets the index of the current Display selected by the Server.
     *
     * @return A positive integer indicating the current index of the Display selected by the Server
     */
    public int getDisplayIndex() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Returned as given. No failure value is checked here.
        return nativeGetDisplayIndex(getNativePtr());
    }

    /**
     * Gets the Id of a Display specified by the provided index.
     *
     * @param displayIndex The index of the Display the Id is returned for
     *
     * @return A String of the Display Id specified by the provided index
     */
    public String getId(int displayIndex) throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // For getId and getName, a null return is the only failure signal and becomes a
        // VncException. An index outside 0 to count - 1 reaches native code unchecked.
        String id = nativeGetId(getNativePtr(), displayIndex);

        // Turns null into an exception, so callers never receive a null id.
        if (id == null) {
            Library.throwVncException("DisplayManager.getId()");
        }

        return id;
    }

    /**
     * Gets the name of a Display specified by the provided index.
     *
     * @param displayIndex The index of the Display the name is returned for
     *
     * @return A String of the Display name specified by the provided index
     */
    public String getName(int displayIndex) throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Same rule as getId: a null name becomes a VncException, never a null return.
        String name = nativeGetName(getNativePtr(), displayIndex);

        if (name == null) {
            Library.throwVncException("DisplayManager.getName()");
        }

        return name;
    }

    /**
     * Gets the available origin X coordinate of a Display specified by the provided index.
     *
     * @param displayIndex The index of the Display the origin X coordinate is returned for
     *
     * @return An integer indicating the origin X coordinate for the Display
     */
    public int getOriginX(int displayIndex) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // The int getters have no failure value. Whatever the native call returns for an
        // out-of-range index is passed back unchanged, with no exception.
        return nativeGetOriginX(getNativePtr(), displayIndex);
    }

    /**
     * Gets the available origin Y coordinate of a Display specified by the provided index.
     *
     * @param displayIndex The index of the Display the origin Y coordinate is returned for
     *
     * @return An integer indicating the origin Y coordinate for the Display
     */
    public int getOriginY(int displayIndex) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Same as getOriginX: no bounds check on displayIndex and no error path.
        return nativeGetOriginY(getNativePtr(), displayIndex);
    }

    /**
     * Gets the resolution width of a Display specified by the provided index.
     *
     * @param displayIndex The index of the Display the resolution X coordinate is returned for
     *
     * @return An integer indicating the width for the Display's resolution
     */
    public int getResolutionX(int displayIndex) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Width is returned as given. Nothing is validated here.
        return nativeGetResolutionX(getNativePtr(), displayIndex);
    }

    /**
     * Gets the resolution height of a Display specified by the provided index.
     *
     * @param displayIndex The index of the Display the resolution Y coordinate is returned for
     *
     * @return An integer indicating the height for the Display's resolution
     */
    public int getResolutionY(int displayIndex) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Height is returned as given. Nothing is validated here.
        return nativeGetResolutionY(getNativePtr(), displayIndex);
    }

    /**
     * Gets whether display selection callbacks are enabled.
     *
     * @return Boolean flag indicating whether display selection callbacks are enabled
     */
    public boolean isEnabled() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Reports the state set through enable(). The value comes straight from native code.
        return nativeIsEnabled(getNativePtr());
    }

    /**
     * Gets if a Display specified by the provided index is considered the primary display.
     *
     * @param displayIndex The index of the Display the primary status is returned for
     *
     * @return Boolean flag indicating whether the Display specified by the provided index is the primary Display
     */
    public boolean isPrimary(int displayIndex) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // No error path. An out-of-range index yields whatever native code returns.
        return nativeIsPrimary(getNativePtr(), displayIndex);
    }

    /**
     * Gets whether a Display can be selected by the Server.
     *
     * @return Boolean flag indicating whether a Display can be selected by the Server
     */
    public boolean isSelectDisplayAllowed() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Returned as given. selectDisplay is not gated on this value here.
        return nativeIsSelectDisplayAllowed(getNativePtr());
    }

    /**
     * Select a display.
     *
     * @param displayIndex The index of the Display to select
     */
    public void selectDisplay(int displayIndex) throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // A false result, for example from an index the Server rejects, becomes a VncException.
        if (!nativeSelectDisplay(getNativePtr(), displayIndex)) {
            Library.throwVncException("DisplayManager.selectDisplay()");
        }
    }

    /**
     * Sets a Callback to listen to display change events.
     *
     * @param callback The callback to be used to notify display configuration changes
     */
    public void setCallback(Callback callback) throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // callback is not checked for null and is passed to native code as given.
        if (!nativeSetCallback(getNativePtr(), callback)) {
            Library.throwVncException("DisplayManager.setCallback()");
        }
    }

    static {
        // Forces the native library to load before any native method in this class runs.
        Library.ensureLoaded();
    }

    private native boolean nativeEnable(long nativePtr, boolean enable);

    private native int nativeGetDisplayCount(long nativePtr);

    private native int nativeGetDisplayIndex(long nativePtr);

    private native String nativeGetId(long nativePtr, int displayIndex);

    private native String nativeGetName(long nativePtr, int displayIndex);

    private native int nativeGetOriginX(long nativePtr, int displayIndex);

    private native int nativeGetOriginY(long nativePtr, int displayIndex);

    private native int nativeGetResolutionX(long nativePtr, int displayIndex);

    private native int nativeGetResolutionY(long nativePtr, int displayIndex);

    private native boolean nativeIsEnabled(long nativePtr);

    private native boolean nativeIsPrimary(long nativePtr, int displayIndex);

    private native boolean nativeIsSelectDisplayAllowed(long nativePtr);

    private native boolean nativeSelectDisplay(long nativePtr, int displayIndex);

    private native boolean nativeSetCallback(long nativePtr, Callback callback);

    /**
     * Package-private, so only classes in this package can subclass and supply getNativePtr().
     */
    DisplayManager() {}

    /**
     * Must return 0 once the underlying object is gone. All public methods depend on that value.
     */
    abstract long getNativePtr();
}
