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
    int flags;
}
