package com.lantarex.vncsdk;

/**
 * PixelFormat objects specify how the pixels are encoded in the various
 * FrameBuffer objects the library uses.
 */
public final class PixelFormat extends ImmutablePixelFormat {

    /**
     * Create a valid PixelFormat object.
     *
     * @param bitsPerPixel
     *     total number of bits in each pixel
     * @param depth
     *     number of bits in each pixel which are used to represent color
     * @param redMax
     *     maximum value of pixel red component
     * @param greenMax
     *     maximum value of pixel green component
     * @param blueMax
     *     maximum value of pixel blue component
     * @param redShift
     *     bit shift for the red component within each pixel
     * @param blueShift
     *     bit shift for the blue component within each pixel
     */
    public PixelFormat(int bitsPerPixel,
                       int depth,
                       int redMax,
                       int greenMax,
                       int blueMax,
                       int redShift,
                       int blueShift) throws Library.VncException {
        // nativeCreate runs before the superclass constructor stores the pointer. There is no
        // greenShift parameter, and a 0 result is caught just below.
        super(nativeCreate(bitsPerPixel, depth, redMax, greenMax, blueMax, redShift, blueShift));

        if (getNativePtr() == 0) {
            // Throws after super() has stored 0, so the failed object keeps a 0 pointer and
            // finalize() skips it.
            Library.throwVncException("PixelFormat.<init>()");
        }
    }

    /**
     * Destroy the PixelFormat instance.
     *
     * The instance cannot be used after calling destroy any method will raise a DestroyedObjectException.
     */
    public void destroy() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Only PixelFormat frees its pointer. The factory formats from ImmutablePixelFormat have
        // no destroy().
        nativeDestroy(getNativePtr());
        // Cleared after freeing, so later calls and finalize() see a destroyed object.
        nativePtr = 0;
    }

    static {
        Library.ensureLoaded();
    }

    private static native long nativeCreate(int bitsPerPixel,
                                            int depth,
                                            int redMax,
                                            int greenMax,
                                            int blueMax,
                                            int redShift,
                                            int blueShift);

    private native void nativeDestroy(final long nativePtr);

    protected void finalize() {
        // The guard avoids the exception destroy() would throw on 0.
        if (nativePtr != 0) {
            destroy();
        }
    }

    /**
     * Transfers ownership. This object stops freeing the native format, and its getters then
     * throw.
     */
    long takeNativePtr() {
        final long nativePtr = this.nativePtr;
        this.nativePtr = 0;
        return nativePtr;
    }
}
