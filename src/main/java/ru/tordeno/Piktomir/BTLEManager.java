package ru.tordeno.Piktomir;

import org.cocos2dx.javascript.AppActivity;

/**
 * Main entry point of the java code for communicating with a BTLE device.
 * Public methods work with the bluetooth device,
 * native functions send information back to the C++ side.
 */
public class BTLEManager {
    /**
     * Single shared service; every public method does nothing until init has created it.
     */
    static private BluetoothLeService service;

    static public void locationRequested(){
        if (service!=null){
            service.startScanning();
        }
    }

    /**
     * A second call keeps the existing service and does not initialize again.
     */
    static public void init() {
        if (service == null) {
            service = new BluetoothLeService();
            service.initialize();
        }
    }

    static public boolean isBTLEAvailable() {
        return (service != null && service.isBluetoothAvailable());
    }

    /**
     * Only asks for location permission; the scan itself is started in locationRequested.
     */
    static public void scan() {
        if (service != null) {
            AppActivity.requestLocationPermission();
        }
    }

    static public void cleanup() {
        if (service != null){
            service.disconnect();
        }
    }

    static public void sendData(String data) {
        if (service != null){
            service.writeData(data);
        }
    }

    static public native void emitReceivedData(String data);
    static public native void emitConnected();
    static public native void emitDisconnected();
}
