/*
 * Stand-in for the robot: a Bluetooth LE peripheral played through Robolectric's Bluetooth shadows.
 * It advertises its service to the phone's next scan, accepts the connection the app opens, sends
 * notifications on its characteristic and shows what the app wrote to it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Robot {
    private static final UUID NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic characteristic;
    private final BluetoothGattService service;

    public Robot(String address, UUID serviceUuid, UUID characteristicUuid) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
    }

    /** Advertises the complete list of 128-bit service UUIDs, here just its own. */
    public void advertise() {
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(service.getUuid().getLeastSignificantBits()).putLong(service.getUuid().getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    public boolean isConnecting() {
        return !shadowOf(device).getBluetoothGatts().isEmpty();
    }

    private BluetoothGatt gatt() {
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** Accepts the connection that the app opened. */
    public void connect() {
        shadowOf(gatt()).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    public void send(String data) {
        characteristic.setValue(data);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic);
    }

    /** The app's latest write to the characteristic. */
    public String received() {
        return new String(shadowOf(gatt()).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    public boolean connectionClosed() {
        return shadowOf(gatt()).isClosed();
    }

    public void disconnect() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }
}
