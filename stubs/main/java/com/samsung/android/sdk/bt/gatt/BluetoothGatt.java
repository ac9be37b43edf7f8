// Stand-in for the Samsung BLE SDK BluetoothGatt proxy: never handed out here; every call does
// nothing and reports failure.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class BluetoothGatt {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 2;

    public boolean registerApp(BluetoothGattCallback callback) {
        return false;
    }

    public void unregisterApp() {
    }

    public boolean startScan() {
        return false;
    }

    public void stopScan() {
    }

    public int getConnectionState(BluetoothDevice device) {
        return STATE_DISCONNECTED;
    }

    public boolean connect(BluetoothDevice device, boolean autoConnect) {
        return false;
    }

    public void cancelConnection(BluetoothDevice device) {
    }

    public boolean discoverServices(BluetoothDevice device) {
        return false;
    }

    public boolean readRemoteRssi(BluetoothDevice device) {
        return false;
    }

    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        return null;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return false;
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return false;
    }
}
