/*
 * Finds a peripheral that advertises one of two known services, connects to it over GATT, and
 * carries text both ways between it and the native side through BTLEManager. initialize must run
 * first: it gets the default adapter and builds both callbacks, which startScanning and the scan
 * callback rely on. A scan result opens the GATT client and stops the scan. The connect callback
 * then asks for a larger MTU, the MTU callback starts service discovery, and discovery enables
 * notifications on the first matching characteristic and reports the connection. Incoming
 * notifications are passed on as strings, and writeData sends text to the same characteristic,
 * found again through findCharacteristic.
 */
package ru.tordeno.Piktomir;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.javascript.AppActivity;

public class BluetoothLeService {
    private final static String TAG = "BluetoothLeService";

    /**
     * Two service/characteristic pairs are accepted, the plain pair and the ALT pair. Both go into
     * the scan filters, and findCharacteristic always resolves a service to its own partner
     * characteristic.
     */
    private final static UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID ALT_SERVICE_UUID = UUID.fromString("00001488-0000-1000-8000-00805f9b34fb");
    private final static UUID ALT_CHARACTERISTIC_UUID = UUID.fromString("00002017-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptors with this UUID are the only ones onServicesDiscovered writes the
     * notification-enable value to.
     */
    private final static UUID NOTIFICATION_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private ScanCallback scanCallback;
    private BluetoothGattCallback gattCallback;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * GATT client of the current peripheral, assigned when a scan result arrives; it stays null
     * until the first match.
     */
    private BluetoothGatt gatt;
    /**
     * Kept so stopScanning stops the same scanner that startScanning used; while it is null,
     * stopScanning does nothing.
     */
    private BluetoothLeScanner leScanner;

    /**
     * Called once from initialize. The scan callback reads gattCallback only when a result
     * arrives, so assigning gattCallback after it in this method is enough.
     */
    private void setupCallbacks() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // The scan settings leave the callback type at its default of all matches, so
                // filtered results take this branch. autoConnect false makes this a direct
                // connection attempt, and the scan is stopped once it has begun.
                if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    gatt = result.getDevice().connectGatt(AppActivity.getAppContext(), false, gattCallback);
                    stopScanning();
                }
            }
        };

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected to GATT server.");

                    // Service discovery is started only from onMtuChanged, so a connection alone
                    // never discovers services; this request is what moves the sequence forward.
                    BluetoothLeService.this.gatt.requestMtu(512);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server.");
                    // The client is closed so that a new scan opens a fresh one without leaking it.
                    gatt.close();
                    BTLEManager.emitDisconnected();
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // Discovery starts whether or not the request succeeded, so a refused MTU leaves
                // the default size but still completes the connection.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "Successfully requested MTU value " + mtu);
                } else {
                    Log.i(TAG, "Request MTU value failed. error code: " + status);
                }

                Log.i(TAG, "Attempting to start service discovery:" + BluetoothLeService.this.gatt.discoverServices());
            }

            // New services discovered
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Services are checked in the order the stack reports them, and the break after
                // emitConnected binds the link to the first recognised one, even when a device
                // offers both known services.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    for (BluetoothGattService service : gatt.getServices()) {
                        // The UUID is compared as text. UUID.toString always gives lowercase, and
                        // so do the constants once converted, so letter case in the declared
                        // strings does not matter.
                        BluetoothGattCharacteristic characteristic = findCharacteristic(service, service.getUuid().toString());
                        if (characteristic == null) {
                            continue;
                        }

                        Log.i(TAG, "Service has characteristic " + characteristic.getUuid().toString());
                        BluetoothLeService.this.gatt.setCharacteristicNotification(characteristic, true);

                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            Log.i(TAG, "Characteristic has descriptor " + descriptor.getUuid().toString());
                            // setCharacteristicNotification only enables local delivery; writing
                            // the client configuration descriptor asks the peripheral to send
                            // notifications. Only one write may be pending, so others get none.
                            if (!descriptor.getUuid().equals(NOTIFICATION_CONFIG_UUID)) {
                                continue;
                            }
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BluetoothLeService.this.gatt.writeDescriptor(descriptor);
                        }
                        // The default write type is a write with response, which applies to later
                        // writeData calls on this characteristic.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                        // The native side hears of a connection only once a usable characteristic
                        // exists, not when the link comes up; a device without one stays connected
                        // without any notice.
                        BTLEManager.emitConnected();
                        break;
                    }
                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // The whole value is decoded as a string starting at offset 0. Only the
                // characteristic chosen during discovery has notifications turned on.
                BTLEManager.emitReceivedData(characteristic.getStringValue(0));
            }
        };
    }

    // Returns the data characteristic of a known service, or null for other services
    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, String uuid) {
        UUID cUUID;

        // Maps a service UUID to its partner characteristic; for example, the ALT service yields
        // ALT_CHARACTERISTIC_UUID. getCharacteristic still returns null if the service lacks it,
        // and callers skip such services.
        if (uuid.equals(SERVICE_UUID.toString())) {
            cUUID = CHARACTERISTIC_UUID;
        }
        else if (uuid.equals(ALT_SERVICE_UUID.toString())) {
            cUUID = ALT_CHARACTERISTIC_UUID;
        }
        else {
            return null;
        }

        return service.getCharacteristic(cUUID);
    }

    /**
     * Stops scanning, and closes the connection once one exists.
     */
    public void disconnect() {
        // With no client yet, only the scan is stopped. close unregisters the GATT callback, so
        // this path does not lead to emitDisconnected.
        if (gatt == null) {
            stopScanning();
            return;
        }

        gatt.close();
        stopScanning();
    }

    public void initialize() {
        AppActivity.getAppContext();

        // If getting the adapter or building the callbacks fails, the adapter is left null, which
        // isBluetoothAvailable reports as unavailable.
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            setupCallbacks();
        }
        catch (Exception e) {
            bluetoothAdapter = null;
        }
    }

    public boolean isBluetoothAvailable() {
        PackageManager packageManager = AppActivity.getAppContext().getPackageManager();
        // All three must hold: the device supports BLE, an adapter was obtained, and that adapter
        // is switched on.
        return (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    public void startScanning() {
        // Filters in one list act as alternatives, so a device that advertises either service UUID
        // matches.
        ScanFilter filter1 =
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();

        ScanFilter filter2 =
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ALT_SERVICE_UUID)).build();

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(filter1);
        filters.add(filter2);

        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

        // The scanner is fetched again on each call and stored, so stopScanning stops exactly this
        // scan.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        leScanner.startScan(filters, scanSettingsBuilder.build(), scanCallback);
    }

    // Send data to peripheral
    public void writeData(String data) {
        // The characteristic is looked up again on every write, with the same first-match order as
        // onServicesDiscovered. Writes therefore reach the characteristic whose notifications were
        // enabled.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(service, service.getUuid().toString());
            if (characteristic == null) {
                continue;
            }

            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
            break;
        }
    }

    public void stopScanning() {
        if (leScanner != null) {
            // stopScan must get the same callback object that was passed to startScan in order to
            // end that scan.
            leScanner.stopScan(scanCallback);
        }
    }
}
