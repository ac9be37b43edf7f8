// Stand-in for the Samsung BLE SDK BluetoothGattService: holds no characteristics.
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattService {

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return null;
    }
}
