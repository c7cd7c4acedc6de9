/*
 * Connection states sent to the status delegate through didUpdateStatus.
 */
package com.obrorix.empalink.config;

public enum EmpaStatus {
    READY,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCOVERING,
}
