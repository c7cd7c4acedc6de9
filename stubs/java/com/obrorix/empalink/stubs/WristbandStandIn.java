package com.obrorix.empalink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.obrorix.empalink.EmpaLinkBLE;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the wristband, which can't be had here. It drives Robolectric's Bluetooth shadows
 * as the device would: it advertises its device-info body, accepts the GATT connection and
 * notifies data packets built from the values it is given. It holds no library logic.
 */
public class WristbandStandIn {
    public static final int GSR = 1, BVP = 2, ACC = 3, TEMP = 4, BATTERY = 5, IBI = 6, SENSOR_STATUS = 7, ERROR = 127;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] deviceInfo = new byte[20];
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    /**
     * @param serialId six hex digits
     * @param versions hardware major, minor; firmware major, minor, bugfix, build
     */
    public WristbandStandIn(Context context, String address, String serialId, int... versions) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        for (int i = 0; i < 3; i++) {
            deviceInfo[4 + i] = (byte) Integer.parseInt(serialId.substring(2 * i, 2 * i + 2), 16);
        }
        for (int i = 0; i < 5; i++) {
            deviceInfo[12 + i] = (byte) versions[i];
        }
        deviceInfo[17] = (byte) versions[5];
        deviceInfo[18] = (byte) (versions[5] >> 8);
        deviceInfo[19] = 7;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** One advertisement, heard by every LE scan running now. */
    public void advertise(int rssi) {
        ByteBuffer record = ByteBuffer.allocate(31);
        record.put(new byte[]{2, 0x01, 0x06, 21, (byte) 0xFF}).put(deviceInfo);
        for (BluetoothAdapter.LeScanCallback callback : List.copyOf(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record.array());
        }
    }

    /** Accepts the connection that the phone asked for: the link comes up and offers the data service. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(EmpaLinkBLE.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(EmpaLinkBLE.DATA_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(EmpaLinkBLE.CLIENT_CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The link drops without the phone asking (out of range, battery empty). */
    public void loseLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public void send(byte[] packet) {
        data.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, packet);
    }

    private static ByteBuffer packet(int type, long millis, int size) {
        return ByteBuffer.allocate(5 + size).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).putInt((int) millis);
    }

    /** GSR, BVP, TEMP or BATTERY. */
    public void sendValue(int type, long millis, float value) {
        send(packet(type, millis, 4).putFloat(value).array());
    }

    public void sendAcceleration(long millis, int x, int y, int z) {
        send(packet(ACC, millis, 6).putShort((short) x).putShort((short) y).putShort((short) z).array());
    }

    public void sendIbi(long millis, float seconds, int validity) {
        send(packet(IBI, millis, 5).putFloat(seconds).put((byte) validity).array());
    }

    public void sendSensorStatus(long millis, int sensorType, int sensorStatus) {
        send(packet(SENSOR_STATUS, millis, 2).put((byte) sensorType).put((byte) sensorStatus).array());
    }

    public void sendError(long millis, String text) {
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        send(packet(ERROR, millis, ascii.length).put(ascii).array());
    }
}
