/*
 * Sensor states sent, together with a sensor type, to the status delegate's sensor-status
 * callback.
 */
package com.obrorix.empalink.config;

public enum EmpaSensorStatus {
    NOT_ON_WRIST,
    ON_WRIST,
    DEAD,
}
