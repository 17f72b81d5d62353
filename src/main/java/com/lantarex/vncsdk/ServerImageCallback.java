package com.lantarex.vncsdk;

import android.media.ImageReader;

/** This callback implements android.media.ImageReader.OnImageAvailableListener. Images that become
available on the image reader are fed to the SDK for the linked server. */
public class ServerImageCallback
        implements ImageReader.OnImageAvailableListener {
    // Private
    private Server mServer;
    private native boolean nativeOnImageAvailable(long nativeServer,
                                                  Object imageReader);
    // Public
    /** Constructor used to link in the server that receives the images. */
    public ServerImageCallback(Server server) {
        // The server receives every image made available on the reader until destroy is called.
        mServer = server;
    }
    /** Unlinks the server; later images are ignored. */
    public void destroy() {
        // Unlinks the server, so later images are not passed to the native layer.
        mServer = null;
    }
    /** Called when a new image is available from the image reader. */
    public void onImageAvailable(ImageReader reader) {
        // Images are forwarded only while a server is linked.
        Server server = mServer;
        if (server != null) {
            nativeOnImageAvailable(server.getNativePtr(), reader);
        }
    }
}
