// Stand-in for the Samsung BLE SDK BluetoothGattDescriptor: a value holder.
package com.samsung.android.sdk.bt.gatt;

public class BluetoothGattDescriptor {

    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
    public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};

    public boolean setValue(byte[] value) {
        return false;
    }
}
