/*
 * Serves as all three delegates of a test's app and turns each callback into one line of text, so
 * tests compare behaviour as lists of strings. Callbacks may arrive on other threads, so the list
 * is guarded by the object's lock. Each line is marked when it was not added on the main looper.
 */
package com.obrorix.empalink;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.obrorix.empalink.config.EmpaSensorStatus;
import com.obrorix.empalink.config.EmpaSensorType;
import com.obrorix.empalink.config.EmpaSessionEvent;
import com.obrorix.empalink.config.EmpaStatus;
import com.obrorix.empalink.delegate.EmpaDataDelegate;
import com.obrorix.empalink.delegate.EmpaSessionManagerDelegate;
import com.obrorix.empalink.delegate.EmpaStatusDelegate;

import java.util.ArrayList;
import java.util.List;

/** The three delegates of a test's app: each callback is kept as one line of text, marked when it came off the main thread. */
class Recorder implements EmpaDataDelegate, EmpaStatusDelegate, EmpaSessionManagerDelegate {
    private final List<String> events = new ArrayList<String>();

    synchronized List<String> events() {
        // Returns a copy, so tests can read or index it while callbacks keep arriving.
        return new ArrayList<String>(events);
    }

    synchronized boolean has(String event) {
        return events.contains(event);
    }

    private synchronized void add(String event) {
        // Looper.myLooper() is null on a thread without a looper, and that also counts as off the
        // main thread.
        events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main thread");
    }

    @Override public void didReceiveGSR(float gsr, double timestamp) { add("GSR " + gsr + " " + timestamp); }
    @Override public void didReceiveBVP(float bvp, double timestamp) { add("BVP " + bvp + " " + timestamp); }
    @Override public void didReceiveIBI(float ibi, double timestamp) { add("IBI " + ibi + " " + timestamp); }
    @Override public void didReceiveTemperature(float temp, double timestamp) { add("TEMP " + temp + " " + timestamp); }
    @Override public void didReceiveAcceleration(int x, int y, int z, double timestamp) { add("ACC " + x + " " + y + " " + z + " " + timestamp); }
    @Override public void didReceiveBatteryLevel(float level, double timestamp) { add("BATTERY " + level + " " + timestamp); }
    /**
     * Status lines are just the enum name, such as CONNECTED or DISCONNECTED.
     */
    @Override public void didUpdateStatus(EmpaStatus status) { add(status.name()); }
    @Override public void didUpdateSensorStatus(EmpaSensorStatus status, EmpaSensorType type) { add("SENSOR " + type + " " + status); }
    @Override public void didDiscoverDevice(BluetoothDevice device, String serialId, int rssi, boolean allowed) {
        add("FOUND " + device.getAddress() + " " + serialId + " " + rssi + " " + allowed);
    }
    @Override public void didRequestEnableBluetooth() { add("ENABLE BLUETOOTH"); }
    /**
     * Session lines are the event followed by its progress, such as UPLOAD_PROGRESS_UPDATE 1.0.
     */
    @Override public void didUpdateSessionStatus(EmpaSessionEvent event, float progress) { add(event + " " + progress); }
}
