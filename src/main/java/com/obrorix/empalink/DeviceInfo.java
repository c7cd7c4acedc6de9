/*
 * Holds a wristband's id and its hardware and firmware versions, decoded from the 20-byte
 * device-info body. EmpaLinkBLE fills one per advertising device. The same body, after a length
 * byte, opens each session dump.
 */
package com.obrorix.empalink;

/**
 * Identity and versions of a wristband, as read from its advertisement or from a session dump.
 */
class DeviceInfo {
    String deviceId;
    int hardwareRevision;
    int hardwareMajor;
    int hardwareMinor;
    int firmwareMajor;
    int firmwareMinor;
    int firmwareBugfix;
    int firmwareBuild;
    /**
     * Not set by decodeProtocol7Body; parseAdvertisement copies the body's first byte here.
     */
    int flags;

    /**
     * Reads the 20-byte device-info body of protocol 7 (the version at index 19), as stored first
     * in a session dump and advertised by the device. The flags byte is left to the caller.
     */
    void decodeProtocol7Body(byte[] packetBody) {
        // Body bytes 4 to 6 form the id: 0xA1 0xB2 0xC3 becomes "a1b2c3".
        byte[] device_id_bytes = {packetBody[4], packetBody[5], packetBody[6]};

        deviceId = HashUtils.toHexString(device_id_bytes);

        // hardwareRevision keeps the signed byte, while hardwareMajor masks the
        // same byte to 0..255.
        hardwareRevision = packetBody[12];
        hardwareMajor = packetBody[12] & 0xFF; // unsigned value

        hardwareMinor = packetBody[13] & 0xFF;
        firmwareMajor = packetBody[14] & 0xFF;
        firmwareMinor = packetBody[15] & 0xFF;
        firmwareBugfix = packetBody[16] & 0xFF;
        // Build number is little-endian over two unsigned bytes: 0x34 then 0x12
        // gives 0x1234 = 4660.
        firmwareBuild = (packetBody[17] & 0xFF) + ((packetBody[18] & 0xFF) << 8);
    }
}
