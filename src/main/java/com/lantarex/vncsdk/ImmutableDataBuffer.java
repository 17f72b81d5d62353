package com.lantarex.vncsdk;

/**
 * An ImmutableDataBuffer contains a chunk of data in the form
 * of a byte array, as received from a MessagingManager Callback.
 *
 * <pre>
 * connection.getMessagingManager().setCallback(new MessagingManager.Callback() {
 *         public void messageReceived(MessagingManager m, Connection c, ImmutableDataBuffer client_buf) {
 *             System.out.println("MessagingManager " + m + " messageReceived");
 *             for (byte b : client_buf.getData()) {
 *                 System.out.print(String.format("0x%02x ", b));
 *             }
 *             System.out.println();
 *         }
 *     });
 * </pre>
 */
public class ImmutableDataBuffer {

    /**
     * Returns the data contained in the ImmutableDataBuffer.
     */
    public byte[] getData() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Each call fetches the data from native code again.
        return nativeGetData(getNativePtr());
    }

    private native byte[] nativeGetData(final long nativePtr);

    long getNativePtr() {
        return nativePtr;
    }

    /**
     * Wraps the pointer without owning it. There is no destroy() or finalize(), so this class
     * never frees it.
     */
    ImmutableDataBuffer(final long nativePtr) {
        this.nativePtr = nativePtr;
    }

    long nativePtr;
}
