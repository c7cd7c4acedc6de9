package com.obrorix.empalink.delegate;

/**
 * <p>The <b>EmpaDataDelegate</b> is the interface to use to create a delegate in your application for receiving remote <b>Obrorix
 * E4</b> notifications about physiological parameters recorded and transmitted by the remote device.</p>
 *
 */
public interface EmpaDataDelegate {

    /**
     * Notifies when some new <b>GSR</b> data from a connected E4 is available.
     *
     * @param gsr       New gsr value.
     * @param timestamp Timestamp of the sample.
     */
    void didReceiveGSR(float gsr, double timestamp);

    /**
     * Notifies when some new <b>Blood Volume Pulse</b> data from a connected E4 is available.
     *
     * @param bvp       New bvp value.
     * @param timestamp Timestamp of the sample.
     */
    void didReceiveBVP(float bvp, double timestamp);

    /**
     * Notifies when some new <b>Inter Beat Interval</b> data from a connected E4 is available.
     *
     * @param ibi       New ibi value.
     * @param timestamp Timestamp of the sample.
     */
    void didReceiveIBI(float ibi, double timestamp);

    /**
     * Notifies when some new <b>Temperature</b> data from a connected E4 is available.
     *
     * @param temp      New temperature value.
     * @param timestamp Timestamp of the sample.
     */
    void didReceiveTemperature(float temp, double timestamp);

    /**
     * Notifies when some new <b>Acceleration</b> data from a connected E4 is available.
     *
     * @param acc_x     Last sample of X axis of the accelerometer.
     * @param acc_y     Last sample of Y axis of the accelerometer.
     * @param acc_z     Last sample of Z axis of the accelerometer.
     * @param timestamp Timestamp of the sample.
     */
    void didReceiveAcceleration(int acc_x, int acc_y, int acc_z, double timestamp);

    /**
     * Notifies when some new <b>Battery Level</b> data from a connected E4 is available.
     *
     * @param battery_level New Battery Level.
     * @param timestamp     Timestamp of the sample.
     */
    void didReceiveBatteryLevel(float battery_level, double timestamp);
}
