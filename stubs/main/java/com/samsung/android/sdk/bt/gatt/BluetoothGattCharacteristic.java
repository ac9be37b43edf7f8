// Stand-in for the Samsung BLE SDK BluetoothGattCharacteristic: a value holder with no descriptors.
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattCharacteristic {

    private byte[] value;

    public UUID getUuid() {
        return null;
    }

    public int getPermissions() {
        return 0;
    }

    public byte[] getValue() {
        return value;
    }

    public boolean setValue(byte[] value) {
        this.value = value;
        return true;
    }

    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        return null;
    }
}
