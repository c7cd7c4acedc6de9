/*
 * Sensor kinds named in sensor-status updates sent to the status delegate.
 */
package com.obrorix.empalink.config;

public enum EmpaSensorType {
    BVP,
    GSR,
    ACC,
    TEMP,
}
