package com.obrorix.empalink.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.obrorix.empalink.EmpaDeviceManager;
import com.obrorix.empalink.config.EmpaSensorStatus;
import com.obrorix.empalink.config.EmpaSensorType;
import com.obrorix.empalink.config.EmpaSessionEvent;
import com.obrorix.empalink.config.EmpaStatus;
import com.obrorix.empalink.delegate.EmpaDataDelegate;
import com.obrorix.empalink.delegate.EmpaSessionManagerDelegate;
import com.obrorix.empalink.delegate.EmpaStatusDelegate;
import com.obrorix.empalink.stubs.AndroidHost;
import com.obrorix.empalink.stubs.CloudStandIn;
import com.obrorix.empalink.stubs.WristbandStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that uses the SDK: it signs in with the key given as -Dapi.key, scans, stops at the first
 * wristband found and tries to connect to it, printing every callback and every answer of the
 * library. Runs under Robolectric with the wristband and cloud stand-ins; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp implements EmpaDataDelegate, EmpaStatusDelegate, EmpaSessionManagerDelegate {
    /**
     * Set once in run() before any call that can raise a callback, because didDiscoverDevice uses
     * it to stop scanning.
     */
    private EmpaDeviceManager deviceManager;
    /**
     * Written by didDiscoverDevice during wristband.advertise and read right after it. It stays
     * null when no matching advertisement arrived, and then the connect is skipped.
     */
    private BluetoothDevice found;

    @Test
    public void run() throws Exception {
        // The host's part: the cloud and the wristband stand-ins, and Android's service binding.
        CloudStandIn cloud = new CloudStandIn();
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.registerLinkService();
        // Scanning only starts with the adapter enabled. Otherwise startScanning asks the delegate
        // to enable Bluetooth and returns.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The serial A1B2C3 comes back as lowercase a1b2c3, because the id is read from the
        // advertised bytes through HashUtils.toHexString.
        WristbandStandIn wristband = new WristbandStandIn(app, "00:11:22:33:44:55", "A1B2C3", 2, 1, 3, 4, 5, 4660);

        deviceManager = new EmpaDeviceManager(app, this, this, this);
        // Runs the main-looper work queued by the constructor before the manager is used.
        AndroidHost.idle();
        try {
            // Without -Dapi.key the property is null and the call throws "API key not set". The
            // catch below prints that, and scanning still goes ahead.
            deviceManager.authenticateWithAPIKey(System.getProperty("api.key"));
            // The condition never holds, so this idles for the whole limit of 20, which gives the
            // sign-in's queued work time to finish.
            AndroidHost.idleUntil(() -> false, 20);
        } catch (RuntimeException e) {
            System.out.println("Sign-in: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        System.out.println("Scanning");
        deviceManager.startScanning();
        // The scan callback runs during this call, so found is already set when it returns.
        wristband.advertise(-58);
        if (found != null) {
            try {
                // Throws RuntimeException when no API key is set and ConnectionNotAllowedException
                // when the profile does not allow the device. Catching Exception prints either
                // one.
                deviceManager.connectDevice(found);
            } catch (Exception e) {
                System.out.println("Connect: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        deviceManager.cleanUp();
        cloud.stop();
    }

    @Override
    public void didDiscoverDevice(BluetoothDevice device, String serialId, int rssi, boolean allowed) {
        System.out.println("Discovered " + device.getAddress() + ", serial id " + serialId + ", RSSI " + rssi + ", allowed " + allowed);
        deviceManager.stopScanning();
        found = device;
    }

    @Override public void didUpdateStatus(EmpaStatus status) { System.out.println("Status: " + status); }
    @Override public void didUpdateSensorStatus(EmpaSensorStatus status, EmpaSensorType type) { System.out.println("Sensor " + type + ": " + status); }
    @Override public void didRequestEnableBluetooth() { System.out.println("Please enable Bluetooth"); }
    @Override public void didUpdateSessionStatus(EmpaSessionEvent event, float progress) { System.out.println("Session: " + event + " " + progress); }
    @Override public void didReceiveGSR(float gsr, double timestamp) { System.out.println("GSR " + gsr + " at " + timestamp); }
    @Override public void didReceiveBVP(float bvp, double timestamp) { System.out.println("BVP " + bvp + " at " + timestamp); }
    @Override public void didReceiveIBI(float ibi, double timestamp) { System.out.println("IBI " + ibi + " at " + timestamp); }
    @Override public void didReceiveTemperature(float temp, double timestamp) { System.out.println("Temperature " + temp + " at " + timestamp); }
    @Override public void didReceiveAcceleration(int x, int y, int z, double timestamp) { System.out.println("Acceleration " + x + " " + y + " " + z + " at " + timestamp); }
    @Override public void didReceiveBatteryLevel(float level, double timestamp) { System.out.println("Battery " + level + " at " + timestamp); }
}
