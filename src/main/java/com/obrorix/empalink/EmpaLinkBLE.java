/*
 * Runs the Bluetooth LE side of a wristband session as a locally bound Android service. Scan
 * results are parsed into DeviceInfo, remembered by address and reported to the status delegate.
 * connect opens a GATT client whose callback discovers services and asks the manager to start a
 * session. The callback also forwards data-characteristic notifications to the native core. On
 * disconnect it closes the client and ends the session. The manager passed to initialize is read
 * on every path, so initialize must come before any other call.
 */
package com.obrorix.empalink;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Bluetooth LE link to the wristband: scanning, connection and data notifications. Bound by
 * EmpaDeviceManager, which it calls back when a device is found, the link is up or the link ends.
 */
public class EmpaLinkBLE extends Service {

    private final String TAG = "EmpaLinkBLE";

    public static final UUID SERVICE_UUID = UUID.fromString("6f627278-0001-4534-8000-00805f9b34fb");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("6f627278-0002-4534-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int AD_TYPE_MANUFACTURER_SPECIFIC = 0xFF;
    private static final int DEVICE_INFO_SIZE = 20;
    private static final int PROTOCOL_VERSION = 7;

    /**
     * Lets a client in the same process get this service instance straight from the binder that
     * onBind returns.
     */
    public class LocalBinder extends Binder {
        EmpaLinkBLE getService() {
            return EmpaLinkBLE.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private Context context;
    private EmpaDeviceManager manager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice connectedDevice;
    /**
     * Set by disconnect and cleared by connect, so endSession learns whether the link ended on
     * request or was lost.
     */
    private boolean disconnectRequested;
    /**
     * Keyed by Bluetooth address; a later advertisement from the same address replaces the earlier
     * info.
     */
    private final HashMap<String, DeviceInfo> discoveredDevices = new HashMap<String, DeviceInfo>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    void initialize(Context context, EmpaDeviceManager manager) {
        this.context = context;
        this.manager = manager;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    void startScanning() {
        // With no adapter, or with Bluetooth off, the delegate is asked to enable it and no scan
        // starts.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            if (manager.statusDelegate != null) {
                manager.statusDelegate.didRequestEnableBluetooth();
            }
            return;
        }
        // The same scanCallback instance must be passed to stopLeScan for the scan to stop.
        bluetoothAdapter.startLeScan(scanCallback);
    }

    void stopScanning() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    DeviceInfo getDeviceInfo(String address) {
        return discoveredDevices.get(address);
    }

    BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    void connect(BluetoothDevice device) {
        // Reset before each attempt, so losing this new link is not taken as a requested
        // disconnect.
        disconnectRequested = false;
        // With autoConnect false this is a direct, one-off connection attempt; its results arrive
        // in gattCallback.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    void disconnect() {
        if (bluetoothGatt != null) {
            // Set before the call, because the disconnected callback reads it.
            disconnectRequested = true;
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Needs an open GATT client with discovered services. bluetoothGatt is null before connect and
     * after the link ends.
     */
    void startStreaming() {
        BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic data = service != null ? service.getCharacteristic(DATA_CHARACTERISTIC_UUID) : null;
        if (data == null) {
            Log.e(TAG, "Data characteristic not found");
            return;
        }
        // Enabling notification locally is not enough: the device only sends notifications once
        // ENABLE_NOTIFICATION_VALUE is written to the characteristic's client configuration
        // descriptor.
        bluetoothGatt.setCharacteristicNotification(data, true);
        BluetoothGattDescriptor configuration = data.getDescriptor(CLIENT_CONFIGURATION_UUID);
        if (configuration != null) {
            configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(configuration);
        }
    }

    /**
     * Reads the device-info body from the manufacturer-specific AD structure of a scan record, or
     * returns null when the record has none for this protocol.
     */
    private DeviceInfo parseAdvertisement(byte[] scanRecord) {
        int i = 0;
        // Walks the AD structures. Each one is a length byte, a type byte and length - 1 data
        // bytes. A null record, or a zero length used as padding, ends the walk.
        while (scanRecord != null && i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            // Matches only a manufacturer-specific structure whose data is exactly the 20-byte
            // body, fits inside the record and has version 7 at body index 19. Example: length 21,
            // type 0xFF and start 2 need a record of at least 22 bytes, with byte 21 equal to 7.
            if (type == AD_TYPE_MANUFACTURER_SPECIFIC && length - 1 == DEVICE_INFO_SIZE
                    && start + DEVICE_INFO_SIZE <= scanRecord.length
                    && scanRecord[start + 19] == PROTOCOL_VERSION) {
                DeviceInfo info = new DeviceInfo();
                info.decodeProtocol7Body(Arrays.copyOfRange(scanRecord, start, start + DEVICE_INFO_SIZE));
                info.flags = scanRecord[start] & 0xFF;
                return info;
            }
            // Skips the length byte plus the bytes it counts, landing on the next structure's
            // length byte.
            i += length + 1;
        }
        return null;
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            DeviceInfo info = parseAdvertisement(scanRecord);
            if (info == null) {
                return;
            }
            // Stored before the delegate call, so the info can already be looked up by address
            // when the app reacts.
            discoveredDevices.put(device.getAddress(), info);
            // Null without a valid profile, in which case every device is reported as not allowed.
            HashSet<String> allowedDevices = manager.configuration.getDeviceIds();
            if (manager.statusDelegate != null) {
                // Called for every matching advertisement, so one device is reported again with
                // each new RSSI.
                manager.statusDelegate.didDiscoverDevice(device, info.deviceId, rssi,
                        allowedDevices != null && allowedDevices.contains(info.deviceId));
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered first; the session only begins in onServicesDiscovered.
                connectedDevice = gatt.getDevice();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedDevice = null;
                // close releases the client, and clearing bluetoothGatt makes a later disconnect
                // do nothing.
                gatt.close();
                bluetoothGatt = null;
                // Runs for requested and lost links alike; the flag tells the two apart.
                manager.endSession(disconnectRequested);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // After a failed discovery no session starts, and the link stays up without streaming.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                manager.startSession();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // Notifications from other characteristics are ignored.
                EmpaLinkCWrapper.didReceivePacket(manager, characteristic.getValue());
            }
        }
    };
}
