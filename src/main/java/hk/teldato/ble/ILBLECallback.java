/*
 * Declares the events a BLE manager reports to the app, each tied to a device address string,
 * along with a no-op implementation for callers that want to ignore them.
 */
package hk.teldato.ble;

public interface ILBLECallback {

    /**
     * scanRecord holds the advertising bytes passed to the scan callback.
     */
    public void onDeviceScanned(String ad, int rssi, byte[] scanRecord);
    /**
     * gattStatus is the status from the GATT connection-state change.
     */
    public void onDeviceConnected(String ad, int gattStatus);
    public void onDeviceDisconnected(String ad, int gattStatus);
    public void onServiceDiscovered(String ad, int serviceStatus);
    public void onCharacteristicRead(String ad, ILBLEDeviceCharacteristic serviceCharacteristic);
    public void onCharacteristicWrite(String ad, ILBLEDeviceCharacteristic serviceCharacteristic);
    public void onDescriptorRead(String ad);
    public void onDescriptorWrite(String ad);
    public void onNotify(String ad, ILBLEDeviceCharacteristic serviceCharacteristic);
    public void onReliableWriteCompleted(String ad);
    public void onReadRemoteRssi(String ad, int rssi);

    /**
     * Every method is empty, so it can stand in where events should be dropped or only some
     * methods overridden.
     */
    public static class Null implements ILBLECallback {

        @Override
        public void onDeviceScanned(String ad, int rssi, byte[] scanRecord) {

        }

        @Override
        public void onDeviceConnected(String ad, int gattStatus) {

        }

        @Override
        public void onDeviceDisconnected(String ad, int gattStatus) {

        }

        @Override
        public void onServiceDiscovered(String ad, int serviceStatus) {

        }

        @Override
        public void onCharacteristicRead(String ad, ILBLEDeviceCharacteristic serviceCharacteristic) {

        }

        @Override
        public void onCharacteristicWrite(String ad, ILBLEDeviceCharacteristic serviceCharacteristic) {

        }

        @Override
        public void onDescriptorRead(String ad) {

        }

        @Override
        public void onDescriptorWrite(String ad) {

        }

        @Override
        public void onNotify(String ad, ILBLEDeviceCharacteristic serviceCharacteristic) {

        }

        @Override
        public void onReliableWriteCompleted(String ad) {

        }

        @Override
        public void onReadRemoteRssi(String ad, int rssi) {

        }
    }
}
