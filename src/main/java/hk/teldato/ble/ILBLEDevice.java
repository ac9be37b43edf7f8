/*
 * Pairs a BluetoothDevice with the manager and forwards reads, writes and notification changes to
 * that manager by the device's address.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothDevice;

public class ILBLEDevice {
    protected ILBLEManager mBLEManager = null;
    protected BluetoothDevice mDevice = null;

    /**
     * Leaves the manager null, so getManager throws until a subclass sets mBLEManager.
     */
    ILBLEDevice(){

    }

    /**
     * If the manager has neither scanned nor connected this address, mDevice is the adapter's
     * device for it.
     */
    public ILBLEDevice(ILBLEManager manager, String ad){
        mBLEManager = manager;
        mDevice = mBLEManager.getDevice(ad);
        if(mDevice == null)
            mDevice = mBLEManager.mBluetoothAdapter.getRemoteDevice(ad);
    }

    public ILBLEDevice(ILBLEManager manager, BluetoothDevice device){
        mBLEManager = manager;
        mDevice = device;
    }

    /**
     * Fails fast with a RuntimeException instead of a NullPointerException when no manager is set.
     */
    private ILBLEManager getManager(){
        if(mBLEManager == null)
            throw new RuntimeException("manager is not set");

        return mBLEManager;
    }

    public String getAddress(){
        return mDevice.getAddress();
    }

    public String getName(){
        return mDevice.getName();
    }

    public int getState(){
        return getManager().getDeviceState(getAddress());
    }

    /**
     * The manager's boolean result is discarded, so callers cannot tell whether the read was
     * queued.
     */
    protected void readCharacteristic(String serviceUuid, String uuid){
        getManager().readCharacteristic(mDevice.getAddress(), serviceUuid, uuid);
    }

    protected void writeCharacteristic(String serviceUuid, String uuid, byte[] value){
        getManager().writeCharacteristic(mDevice.getAddress(), serviceUuid, uuid, value);
    }

    protected void notifyCharacteristic(String serviceUuid, String uuid, boolean on){
        getManager().notifyCharacteristic(mDevice.getAddress(), serviceUuid, uuid, on);
    }
}
