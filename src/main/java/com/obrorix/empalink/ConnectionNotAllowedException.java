/*
 * Checked exception with only a message, so callers of connectDevice must handle a refused device.
 */
package com.obrorix.empalink;

/**
 * Thrown by connectDevice when the configuration profile does not allow the device.
 */
public class ConnectionNotAllowedException extends Exception {
    public ConnectionNotAllowedException(String message) {
        super(message);
    }
}
