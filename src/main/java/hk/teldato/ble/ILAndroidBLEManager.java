/*
 * Drives Android's Bluetooth LE stack for the manager: it scans for advertising devices, keeps one
 * BluetoothGatt per device address in mGattMap, and sends each GATT event to mCallback by posting
 * it on mCallbackHandler. Service discovery, characteristic reads and writes, and notification
 * descriptor writes are not sent at once but submitted per address to the default ILBLETaskQueue,
 * and each job ends with an unlock, either in the matching GATT callback or directly when no
 * request went out. A connection attempt may post a TimeoutRunnable that closes the GATT if the
 * link is not up in time, and closeConnection defers closing a connected GATT until its disconnect
 * is reported. Construction needs mContext to be usable and Bluetooth switched on.
 */
package hk.teldato.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The annotation only tells lint that the APIs used here are meant for Jelly Bean MR2 and later;
 * it adds no runtime check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ILAndroidBLEManager extends ILBLEManager{
    private static final String TAG = "ILAndroidBLEManager";
    private Map<String,BluetoothDevice> mScannedDevices = null;
    private BluetoothManager mBluetoothManager = null;
    /**
     * An entry is added as soon as a connection starts and survives disconnects; only
     * closeConnection, the connection timeout or the deferred close in onConnectionStateChange
     * remove it. Its presence is what makes smartConnectDevice reconnect instead of starting a new
     * connection.
     */
    private Map<String,BluetoothGatt> mGattMap = null;

    /**
     * Throws a RuntimeException when there is no BluetoothManager, no adapter, or the adapter is
     * switched off, so a built instance always has an enabled adapter.
     */
    ILAndroidBLEManager(){
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            Log.d(TAG, "ILAndroidBLEManager - mBluetoothManager: "+mBluetoothManager);
            if (mBluetoothManager == null)
                throw new RuntimeException("mBluetoothManager == null");
        }

        // An adapter already set on the superclass is reused; otherwise the one from
        // BluetoothManager is taken.
        if (mBluetoothAdapter == null){
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            Log.d(TAG, "ILAndroidBLEManager - mBluetoothAdapter: "+mBluetoothAdapter);
        }
        if (mBluetoothAdapter == null)
            throw new RuntimeException("mBluetoothAdapter == null");
        else if(!mBluetoothAdapter.isEnabled())
            throw new RuntimeException("Bluetooth is not enabled");

        // GATT and scan callbacks change these on the binder thread while app calls use them.
        mGattMap = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
        mScannedDevices = Collections.synchronizedMap(new HashMap<String, BluetoothDevice>());
    }

    @Override
    protected void close() {
        // Every tracked GATT is closed before the superclass close runs.
        for(BluetoothGatt gatt : mGattMap.values()){
            gatt.close();
        }

        super.close();
    }

    @Override
    public boolean isScanning() {
        return mIsScanning;
    }

    @Override
    public void startScan() {
        // The mIsScanning flag guards against starting the same callback twice; a second call only
        // logs a warning.
        if(!isScanning()) {
            mBluetoothAdapter.startLeScan(mLeCallback);
            mIsScanning = true;
        }else{
            Log.w(TAG, "already scanning");
        }
    }

    @Override
    public void stopScan() {
        if(isScanning()){
            mBluetoothAdapter.stopLeScan(mLeCallback);
            mIsScanning = false;
        }else{
            Log.w(TAG, "not scanning");
        }
    }

    @Override
    public void secureStartScan() {
        // Unlike startScan, this ignores mIsScanning: it always stops the callback's scan, starts
        // it again and then sets the flag.
        mBluetoothAdapter.stopLeScan(mLeCallback);
        mBluetoothAdapter.startLeScan(mLeCallback);

        mIsScanning = true;
    }

    @Override
    public String getDeviceName(String ad) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and getName may
        // return null when the name is not known yet.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        return device.getName();
    }

    @Override
    public int getDeviceState(String ad) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        // Returns one of the BluetoothProfile STATE_ values as the system sees the GATT link,
        // whether or not this manager holds a GATT for the address.
        return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    @Override
    public BluetoothDevice getDevice(String ad) {
        // Scanned devices are checked first, then the device of a tracked GATT; null when the
        // address is in neither map.
        BluetoothDevice device = mScannedDevices.get(ad);
        if(device == null){
            BluetoothGatt gatt = mGattMap.get(ad);
            if(gatt != null){
                device = gatt.getDevice();
            }
        }
        return device;
    }

    @Override
    public boolean isDeviceConnected(String ad) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public boolean startNewConnection(String ad) {
        // Stays false when a GATT is already tracked for the address or the link is already up;
        // only a real connectGatt call returns true.
        boolean started = false;

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        Log.d(TAG, "mBluetoothAdapter.getRemoteDevice(address): "+device);
        if(mGattMap.containsKey(ad)){
            Log.w(TAG, "old gatt found");
        }else{
            if(isDeviceConnected(ad)){
                Log.w(TAG, "device already connected, address :"+ad);
            }else {
                BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);//true would re-connect automatically when the device becomes available.
                // Stored before the link is up, so closeConnection and the timeout can find a GATT
                // that is still connecting.
                mGattMap.put(ad, gatt);

                if(mHasConnectionTimeout){
                    TimeoutRunnable r = new TimeoutRunnable(gatt);
                    mTimeoutMap.put(ad, r);
                    // Example: with timeouts on, if STATE_CONNECTED has not arrived after 5000 ms,
                    // TimeoutRunnable closes this GATT and drops its entry, so the next
                    // smartConnectDevice starts a fresh connection.
                    mCallbackHandler.postDelayed(r, 5000L);
                }

                started = true;
            }
        }

        return started;
    }

    @Override
    public boolean connectDevice(String ad) {
        // Reuses the tracked GATT; returns false when the link is already up or no GATT is
        // tracked, for instance after closeConnection removed it.
        boolean started = false;

        if(isDeviceConnected(ad)){
            Log.w(TAG, "device already connected, address :"+ad);
        }else {
            BluetoothGatt gatt = mGattMap.get(ad);
            if(gatt == null){
                Log.d(TAG, "device has never been connected");
            }else {
                gatt.connect();

                if(mHasConnectionTimeout){
                    TimeoutRunnable r = new TimeoutRunnable(gatt);
                    mTimeoutMap.put(ad, r);
                    // A reconnect gets a 1000 ms window, against 5000 ms for a new connection.
                    mCallbackHandler.postDelayed(r, 1000L);
                }

                started = true;
            }
        }

        return started;
    }

    @Override
    public void smartConnectDevice(String ad) {
        if(mGattMap.containsKey(ad)){
            Log.d(TAG, "device will reconnect, "+ad);
            connectDevice(ad);
        }else{
            Log.d(TAG, "device will start new connection, "+ad);
            startNewConnection(ad);
        }
    }

    /**
     * Addresses whose GATT must be closed when the disconnect callback arrives rather than at
     * once.
     */
    private List<String> mCloseList = Collections.synchronizedList(new ArrayList<String>());
    @Override
    public boolean closeConnection(String ad) {
        // Returns false only when no GATT is tracked; for a connected device it returns true even
        // though the close happens later.
        boolean hasGatt = true;

        BluetoothGatt gatt = mGattMap.get(ad);
        if(gatt == null) {
            Log.w(TAG, "device has never been connected");
            hasGatt = false;
        }else{
            if(isDeviceConnected(ad)){
                Log.d(TAG, "device is connecting, disconnect now");
                // Added before disconnect so the state-change callback, which may arrive on
                // another thread, already finds the address.
                mCloseList.add(ad);
                gatt.disconnect();
            }else {
                // A pending connection timeout would otherwise fire later and remove the next
                // GATT made for this address.
                TimeoutRunnable r = mTimeoutMap.remove(ad);
                if(r != null && mCallbackHandler != null)
                    mCallbackHandler.removeCallbacks(r);
                gatt.close();
                mGattMap.remove(ad);
            }
        }
        return hasGatt;
    }

    @Override
    public boolean disconnectDevice(String ad) {
        // The GATT stays in mGattMap, so connectDevice can reconnect it later; the result arrives
        // in onConnectionStateChange.
        BluetoothGatt gatt = mGattMap.get(ad);
        boolean disconnecting;
        if(gatt == null || !isDeviceConnected(ad)){
            Log.w(TAG, "device is not connected");
            disconnecting = false;
        }else{
            gatt.disconnect();
            disconnecting = true;
        }
        return disconnecting;
    }

    @Override
    public boolean discoverService(final String ad) {
        final BluetoothGatt gatt = mGattMap.get(ad);
        boolean queued;
        if(gatt == null || !isDeviceConnected(ad)){
            Log.w(TAG, "device is not connected");
            queued = false;
        }else{
            // The job can run long after submission, so it checks the link again at run time; its
            // completion and unlock come from onServicesDiscovered.
            ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {
                @Override
                public void run() {
                    if(isDeviceConnected(gatt.getDevice().getAddress())) {
                        gatt.discoverServices();
                    }else{
                        Log.d(TAG, "device is no longer connected");
                        // Nothing was sent, so no callback will unlock the queue.
                        ILBLETaskQueue.getDefaultQueue().unlock();
                    }
                }
            });
            queued = true;
        }
        return queued;
    }

    @Override
    public boolean readRemoteRssi(String ad) {
        // Sent directly rather than through the task queue; the result arrives in
        // onReadRemoteRssi, which does not unlock the queue.
        BluetoothGatt gatt = mGattMap.get(ad);
        boolean requested;
        if(gatt == null || !isDeviceConnected(ad)){
            Log.w(TAG, "device is not connected");
            requested = false;
        }else{
            gatt.readRemoteRssi();
            requested = true;
        }

        return requested;
    }

    @Override
    public void beginReliableWrite() {
        // Applies to every tracked GATT, not to one address.
        for(BluetoothGatt gatt : mGattMap.values()){
            gatt.beginReliableWrite();
        }
    }

    @Override
    public void executeReliableWrite() {
        for(BluetoothGatt gatt : mGattMap.values()){
            gatt.executeReliableWrite();
        }
    }

    @Override
    public boolean writeCharacteristic(final String ad, final String serviceUuid, final String uuid, final byte[] value) {
        final BluetoothGatt gatt = mGattMap.get(ad);
        boolean queued = false;
        if(gatt == null || !isDeviceConnected(ad)){
            Log.w(TAG, "device is not connected");
        }else{
            // The service is looked up at enqueue time, so a write asked for before discovery has
            // found it returns false; the characteristic is looked up only when the job runs.
            final BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            if(service == null)
                Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
            else{
                Log.d(TAG, "enqueue writeCharacteristic - "+ad+" - "+uuid);
                ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {
                    @Override
                    public void run() {
                        if(isDeviceConnected(ad)) {
                            BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(uuid));
                            if(chara == null) {
                                Log.w(TAG, "cannot find requested characteristic, "+uuid);
                                // Nothing was sent, so no callback will unlock the queue.
                                ILBLETaskQueue.getDefaultQueue().unlock();
                            }else {
                                // The value is set when the job runs, on the characteristic object
                                // the GATT holds. A false return from writeCharacteristic means no
                                // onCharacteristicWrite will follow, so the queue is unlocked
                                // here.
                                chara.setValue(value);
                                if(!gatt.writeCharacteristic(chara))
                                    ILBLETaskQueue.getDefaultQueue().unlock();
                            }
                        }else{
                            Log.d(TAG, "device is no longer connected");
                            // Nothing was sent, so no callback will unlock the queue.
                            ILBLETaskQueue.getDefaultQueue().unlock();
                        }
                    }
                });
                queued = true;
            }
        }
        // True means the write was queued, not that it reached the device.
        return queued;
    }

    @Override
    public boolean readCharacteristic(final String ad, final String serviceUuid, final String uuid) {
        final BluetoothGatt gatt = mGattMap.get(ad);
        boolean queued;
        if(gatt == null || !isDeviceConnected(ad)){
            Log.w(TAG, "device is not connected");
            queued = false;
        }else{
            ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {
                @Override
                public void run() {
                    if(isDeviceConnected(ad)) {
                        // Unlike writeCharacteristic, the service is looked up when the job runs,
                        // so a missing service unlocks the queue here instead of making the method
                        // return false.
                        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
                        if (service == null) {
                            Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                            // Nothing was sent, so no callback will unlock the queue.
                            ILBLETaskQueue.getDefaultQueue().unlock();
                        } else {
                            BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(uuid));
                            // A missing characteristic skips the read through short-circuiting;
                            // both that and a refused read unlock at once.
                            if (chara == null || !gatt.readCharacteristic(chara))
                                ILBLETaskQueue.getDefaultQueue().unlock();
                        }
                    }else{
                        Log.d(TAG, "device is no longer connected");
                        // Nothing was sent, so no callback will unlock the queue.
                        ILBLETaskQueue.getDefaultQueue().unlock();
                    }
                }
            });
            queued = true;
        }
        return queued;
    }

    @Override
    public boolean notifyCharacteristic(final String ad, String serviceUuid, final String uuid, final boolean on) {
        final BluetoothGatt gatt = mGattMap.get(ad);
        boolean queued=false;
        if(gatt == null || !isDeviceConnected(ad)){
            Log.w(TAG, "device is not connected");
        }else{
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            if(service == null)
                Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
            else {
                final BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(uuid));
                if(chara == null) {
                    Log.w(TAG, "cannot find requested characteristic, "+uuid);
                    // Returns before anything is queued, so the queue is not touched.
                    return false;
                }
                // Local delivery of notifications is switched at once, outside the queue; only the
                // descriptor write that tells the device is queued.
                gatt.setCharacteristicNotification(chara, on);
                ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {
                    @Override
                    public void run() {
                        // Client Characteristic Configuration descriptor
                        BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID.fromString(UUID_NOTIFICATION_VALUE));
                        if(descriptor == null) {
                            Log.w(TAG, "characteristic has no configuration descriptor, "+uuid);
                            // Nothing was sent, so no callback will unlock the queue.
                            ILBLETaskQueue.getDefaultQueue().unlock();
                            return;
                        }
                        descriptor.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        // When the write is accepted, onDescriptorWrite unlocks the queue instead.
                        if(!gatt.writeDescriptor(descriptor))
                            ILBLETaskQueue.getDefaultQueue().unlock();
                    }
                });

                queued = true;
            }
        }
        return queued;
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; an empty array gives an empty string.
     */
    private String bytesToHex(byte[] b){
        char hexDigit[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < b.length; j++) {
            // The shift keeps the sign, so the mask is needed: for byte 0xA5 (-91), -91 >> 4 is
            // -6, and -6 & 0x0f is 10, giving 'a'; the low nibble 5 gives '5', so the pair is
            // "a5".
            buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
            buf.append(hexDigit[b[j] & 0x0f]);
        }

        return buf.toString();
    }

    /**
     * Maps an address to the timeout posted for its latest connection attempt.
     */
    private Map<String, TimeoutRunnable> mTimeoutMap = Collections.synchronizedMap(new HashMap<String, TimeoutRunnable>());
    /**
     * Posted when a connection starts. It is removed from the handler in onConnectionStateChange
     * once the device connects, or in closeConnection when the GATT is closed before that.
     */
    private class TimeoutRunnable implements Runnable{

        private BluetoothGatt gatt = null;
        TimeoutRunnable(BluetoothGatt g){
            gatt = g;
        }

        @Override
        public void run() {
            // Closes the GATT it was made for and removes the entry stored under that GATT's
            // device address.
            Log.d(TAG, "onConnectionTimeout, "+gatt.getDevice().getAddress());
            gatt.close();
            mGattMap.remove(gatt.getDevice().getAddress());
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            final String address = device.getAddress();

            // Relies on BluetoothDevice equality; a device not yet stored is put under its
            // address.
            if(!mScannedDevices.containsValue(device)){
                mScannedDevices.put(address, device);
            }

            // Zero delay, but posting moves the app callback onto the handler's thread; every scan
            // result is reported, repeated sightings included.
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (mCallback) {
                        mCallback.onDeviceScanned(address, rssi, scanRecord);
                    }
                }
            }, 0);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
            final String ad = gatt.getDevice().getAddress();
            if(newState == BluetoothProfile.STATE_CONNECTED){
                // A GATT that connects while its address has no entry is tracked again.
                if(!mGattMap.containsKey(ad)) {
                    mGattMap.put(ad, gatt);
                }

                // Cancels the pending timeout so a GATT that did connect is not closed by it.
                if(mTimeoutMap.containsKey(ad)){
                    mCallbackHandler.removeCallbacks(mTimeoutMap.get(ad));
                }

                mCallbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDeviceConnected(ad, status);
                    }
                }, 0);
            }else {
                // Any state other than connected aborts the queued jobs for this address before
                // reporting the disconnect. An operation in flight gets no completion callback once
                // the link is gone, so abortJob releases its hold on the queue too.
                ILBLETaskQueue.getDefaultQueue().abortJob(ad);
                mCallbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDeviceDisconnected(ad, status);
                    }
                }, 0);

                // Only addresses put in mCloseList by closeConnection are closed here; any other
                // disconnected GATT stays tracked for reconnecting.
                if(mCloseList.contains(ad)){
                    Log.d(TAG, "device gatt will be closed");
                    mGattMap.get(ad).close();
                    mGattMap.remove(ad);
                    mCloseList.remove(ad);
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Unlocks before posting, so the next queued job does not wait for the app's handling.
            ILBLETaskQueue.getDefaultQueue().unlock();
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onServiceDiscovered(gatt.getDevice().getAddress(), status);
                }
            }, 0);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            ILBLETaskQueue.getDefaultQueue().unlock();

            // The wrapper is built inside the posted Runnable, so it reads the characteristic when
            // the handler runs, not when the callback fired; status is not passed on.
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCharacteristicRead(gatt.getDevice().getAddress(), new ILBLEDeviceCharacteristic(characteristic));
                }
            }, 0);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            ILBLETaskQueue.getDefaultQueue().unlock();

            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCharacteristicWrite(gatt.getDevice().getAddress(), new ILBLEDeviceCharacteristic(characteristic));
                }
            }, 0);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications do not answer a queued request, so nothing is unlocked here.
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onNotify(gatt.getDevice().getAddress(), new ILBLEDeviceCharacteristic(characteristic));
                }
            }, 0);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logs; mCallback.onDescriptorRead is not called, and nothing is unlocked because
            // no descriptor read is queued here.
            Log.d(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite");
            // Completes the job queued by notifyCharacteristic; mCallback.onDescriptorWrite is not
            // called.
            ILBLETaskQueue.getDefaultQueue().unlock();
        }

        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, int status) {
            // No unlock, because reliable writes go straight to the GATT; status is dropped.
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onReliableWriteCompleted(gatt.getDevice().getAddress());
                }
            }, 0);
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, int status) {
            // No unlock, because readRemoteRssi sends its request outside the queue.
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onReadRemoteRssi(gatt.getDevice().getAddress(), rssi);
                }
            }, 0);
        }
    };


}
