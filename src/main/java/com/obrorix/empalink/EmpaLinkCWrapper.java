/*
 * Static native bridge to the core. It sets device info, opens and closes session files, splits
 * the upload zip into chunks and takes each received packet. These methods work only once the
 * native library is loaded, which ChunkZipFileTest does by loading EmpaDeviceManager.
 */
package com.obrorix.empalink;

/**
 * Entry points of the native core (libempac): session files, packet decoding and chunking.
 */
final class EmpaLinkCWrapper {

    private EmpaLinkCWrapper() {
    }

    static native void setDeviceInfo(String deviceId, int hardwareRevision, int hardwareMajor, int hardwareMinor,
                                     int firmwareMajor, int firmwareMinor, int firmwareBugfix, int firmwareBuild, int flags);

    static native void beforeStreamingStarts(String docsDir);

    static native void afterStreamingStarts(double startUnixTime, String relativeSessionDir, String logsDir, String sessionId);

    static native void closeFiles();

    static native void obrorixDeviceManagerCoreDealloc();

    static native void chunkZipFile(String tmpZipPath, int chunkSize, String logsDir, String dumpName);

    /**
     * Writes the packet to the session dump, decodes it and calls back into the manager.
     */
    static native void didReceivePacket(EmpaDeviceManager manager, byte[] packet);
}
