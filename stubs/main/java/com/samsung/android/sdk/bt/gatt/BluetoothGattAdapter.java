// Stand-in for the Samsung BLE SDK BluetoothGattAdapter: there is no Samsung GATT service here, so
// no proxy is ever handed out.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public final class BluetoothGattAdapter {

    private BluetoothGattAdapter() {
    }

    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }
}
