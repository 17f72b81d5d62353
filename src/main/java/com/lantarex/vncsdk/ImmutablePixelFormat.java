package com.lantarex.vncsdk;

/**
 * ImmutablePixelFormat describes how pixels are encoded and cannot be
 * modified.
 */
public class ImmutablePixelFormat {

    /**
     * Get the bgr888 format.
     */
    public static ImmutablePixelFormat bgr888() {
        // The static factories do not check for 0. A 0 result would make every getter throw
        // DestroyedObjectException.
        return new ImmutablePixelFormat(nativeBgr888());
    }

    /**
     * Get the maximum blue pixel value.
     *
     * @return the maximum blue pixel value
     */
    public int blueMax() {
        // Each getter checks for 0 first, so a PixelFormat that has been destroyed or taken throws
        // instead of reaching native code.
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeBlueMax(getNativePtr());
    }

    /**
     * Get the blue pixel bit shift.
     *
     * @return number of bits blue pixel data is shifted in buffer
     */
    public int blueShift() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Shift and max values come straight from native code, with nothing validated here.
        return nativeBlueShift(getNativePtr());
    }

    /**
     * Get the bits per pixel.
     *
     * @return number of bits per pixel
     */
    public int bpp() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeBpp(getNativePtr());
    }

    /**
     * Get the depth in bits.
     *
     * @return depth in bits
     */
    public int depth() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeDepth(getNativePtr());
    }

    /**
     * Get the maximum green pixel value.
     *
     * @return the maximum green pixel value
     */
    public int greenMax() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeGreenMax(getNativePtr());
    }

    /**
     * Get the green pixel bit shift.
     *
     * @return number of bits green pixel data is shifted in buffer
     */
    public int greenShift() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeGreenShift(getNativePtr());
    }

    /**
     * Get the maximum red pixel value.
     *
     * @return the maximum red pixel value
     */
    public int redMax() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeRedMax(getNativePtr());
    }

    /**
     * Get the red pixel bit shift.
     *
     * @return number of bits red pixel data is shifted in buffer
     */
    public int redShift() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeRedShift(getNativePtr());
    }

    /**
     * Get the rgb555 format.
     */
    public static ImmutablePixelFormat rgb555() {
        // Same as bgr888(): unchecked pointer, never freed by this class.
        return new ImmutablePixelFormat(nativeRgb555());
    }

    /**
     * Get the rgb565 format.
     */
    public static ImmutablePixelFormat rgb565() {
        return new ImmutablePixelFormat(nativeRgb565());
    }

    /**
     * Get the rgb888 format.
     */
    public static ImmutablePixelFormat rgb888() {
        return new ImmutablePixelFormat(nativeRgb888());
    }

    private static native long nativeBgr888();

    private native int nativeBlueMax(final long nativePtr);

    private native int nativeBlueShift(final long nativePtr);

    private native int nativeBpp(final long nativePtr);

    private native int nativeDepth(final long nativePtr);

    private native int nativeGreenMax(final long nativePtr);

    private native int nativeGreenShift(final long nativePtr);

    private native int nativeRedMax(final long nativePtr);

    private native int nativeRedShift(final long nativePtr);

    private static native long nativeRgb555();

    private static native long nativeRgb565();

    private static native long nativeRgb888();

    long getNativePtr() {
        return nativePtr;
    }

    /**
     * Package-private. PixelFormat passes its own freshly created pointer through here.
     */
    ImmutablePixelFormat(final long nativePtr) {
        this.nativePtr = nativePtr;
    }

    /**
     * Not final, so PixelFormat.destroy() and takeNativePtr() can set it to 0.
     */
    long nativePtr;
}
