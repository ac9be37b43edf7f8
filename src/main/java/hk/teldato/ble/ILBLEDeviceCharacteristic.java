/*
 * Holds the value, permissions and UUID of a GATT characteristic, taken from either the platform
 * type or the other imported characteristic type.
 */
package hk.teldato.ble;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;

import java.util.UUID;

public class ILBLEDeviceCharacteristic {

    public byte[] value;
    public int permission;
    public UUID uuid;

    /**
     * Leaves every field at its default: null value and UUID, zero permission.
     */
    ILBLEDeviceCharacteristic(){

    }

    public ILBLEDeviceCharacteristic(BluetoothGattCharacteristic characteristic){
        value = characteristic.getValue();
        permission = characteristic.getPermissions();
        uuid = characteristic.getUuid();
    }

    public ILBLEDeviceCharacteristic(android.bluetooth.BluetoothGattCharacteristic characteristic){
        value = characteristic.getValue();
        permission = characteristic.getPermissions();
        uuid = characteristic.getUuid();
    }

}
