package com.obrorix.empalink.delegate;

import android.bluetooth.BluetoothDevice;

import com.obrorix.empalink.config.EmpaSensorStatus;
import com.obrorix.empalink.config.EmpaSensorType;
import com.obrorix.empalink.config.EmpaStatus;

/**
 * <p>The <b>EmpaStatusDelegate</b>  is the interface to use to create a delegate in your application for receiving notifications related to a
 * connection status to the <b>Obrorix</b> device.</p>
 *
 */
public interface EmpaStatusDelegate {

    /**
     * Notifies when the <b>state</b> of current connection changes.
     *
     * @param status State of current connection.
     */
    void didUpdateStatus(EmpaStatus status);

    /**
     * Notifies when the status of a sensor changes, e.g. the band being worn or the device being dead.
     *
     * @param sensorStatus Possible values for the sensor status: not-on-wrist, on-wrist, dead.
     * @param type         Type of sensor status update.
     */
    void didUpdateSensorStatus(EmpaSensorStatus sensorStatus, EmpaSensorType type);

    /**
     * Notifies when a new <b>Obrorix device</b> has been discovered during the scan procedure.
     *
     * @param device   The discovered device represented by a BluetoothDevice.
     * @param serialId The device serial ID of the discovered Obrorix device.
     * @param rssi     The current RSSI.
     * @param allowed  Whether this device may be used.
     */
    void didDiscoverDevice(BluetoothDevice device, String serialId, int rssi, boolean allowed);

    /**
     * Notifies that Bluetooth needs to be enabled to continue with the requested operation.
     */
    void didRequestEnableBluetooth();
}
