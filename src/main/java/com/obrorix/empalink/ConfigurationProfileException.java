/*
 * Unchecked exception carrying only a message, for operations that no valid configuration profile
 * allows.
 */
package com.obrorix.empalink;

/**
 * Thrown when no valid configuration profile allows the requested operation.
 */
public class ConfigurationProfileException extends RuntimeException {
    public ConfigurationProfileException(String message) {
        super(message);
    }
}
