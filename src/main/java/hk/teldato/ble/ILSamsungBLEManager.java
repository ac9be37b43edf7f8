/*
 * Adapts the Samsung BLE SDK's GATT proxy to the ILBLEManager operations, handling one remote
 * device at a time. The constructor binds to the GATT profile, and the proxy, once it arrives,
 * gets mGattCallbacks registered on it. Requests go out through mBluetoothGatt, and their results
 * come back in mGattCallbacks, which reposts them to mCallbackHandler so that mCallback hears them
 * there. Characteristic reads, writes and notification setup run as jobs on ILBLETaskQueue's
 * default queue, one GATT operation per job. The queue is unlocked either by the matching GATT
 * callback or at once when nothing was sent. All connection state is static, so every instance
 * shares it.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ILSamsungBLEManager extends ILBLEManager {

	private static final String TAG = "ILSamsungBLEManager";

	/**
	 * Scan results keyed by address; both onScanResult and getDevice lock on the map itself before
	 * touching it.
	 */
	private static Map<String, BluetoothDevice> mDiscoveredDevice = new HashMap<String, BluetoothDevice>();
    /**
     * Set only once the GATT profile proxy has connected, and cleared when it disconnects;
     * scanning, connecting and every GATT request go through it.
     */
    private static BluetoothGatt mBluetoothGatt = null;
    /**
     * The single device being connected or already connected; while it is non-null, connectDevice
     * refuses to start another connection, and any non-connected state change clears it.
     */
    private static BluetoothDevice mBluetoothDevice = null;
    /**
     * Set on STATE_CONNECTED and cleared on any other state; the characteristic callbacks receive
     * no device, so this is the address they report.
     */
    private static String mDeviceAddress = null;
    /**
     * True from a successful connectDevice until the link comes up or the attempt is given up;
     * onConnectionStateChange uses it to tell a failed attempt from a real disconnect.
     */
    private static boolean mIsConnecting = false;
    
	/**
	 * Throws RuntimeException when Bluetooth is off; the proxy arrives later through
	 * mProfileServiceListener, so mBluetoothGatt is still null straight after construction.
	 */
	ILSamsungBLEManager(){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()){
			throw new RuntimeException("Bluetooth is not enabled");
		}
		BluetoothGattAdapter.getProfileProxy(mContext, mProfileServiceListener, BluetoothProfile.GATT);
	}

	/**
	 * Only GATT profile events are acted on; registering mGattCallbacks is what routes every later
	 * scan, connection and characteristic event into this class.
	 */
	private BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "onServiceConnected() - client. profile is" + profile);

            if (profile == BluetoothProfile.GATT) {
            	Log.d(TAG, " Inside GATT onServiceConnected() - client. profile is" + profile);
                mBluetoothGatt = (BluetoothGatt) proxy;
                mBluetoothGatt.registerApp(mGattCallbacks);
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.GATT && mBluetoothGatt != null) {
                mBluetoothGatt.unregisterApp();
                mBluetoothGatt = null;
            }
        }
    };

	/**
	 * Each handler forwards its event to mCallback by posting to mCallbackHandler with zero delay,
	 * so the listener runs on the handler's looper after this callback has returned.
	 */
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback(){

		@Override
		public void onScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// An equal device already in the cache skips the put, but every result, repeated or
			// not, still reaches onDeviceScanned below.
			synchronized (mDiscoveredDevice) {
				if (!mDiscoveredDevice.containsValue(device)){
					mDiscoveredDevice.put(device.getAddress(), device);
				}
			}
			mCallbackHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Scan deliveries hold mCallback's monitor; the other deliveries in this class
					// do not.
					synchronized (mCallback){
						mCallback.onDeviceScanned(device.getAddress(), rssi, scanRecord);
					}
				}
			}, 0);
		}
		
		@Override
		public void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState){
			
			final String address = device.getAddress();
			Log.d(TAG, "onConnectionStateChange" + " - device: " + device.getAddress() + " - newState: " + newState + " - status: " + status + " - isDeviceConnected(): " + isDeviceConnected(address));
			// The address is recorded and the connecting phase ended before the listener is told,
			// so requests it makes from onDeviceConnected see a connected state.
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				mDeviceAddress = address;
				mIsConnecting = false;
				mCallbackHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCallback.onDeviceConnected(address, status);
					}
				}, 0);
			} else{
				Log.d(TAG, "onConnectionStateChange - mIsConnecting: " + mIsConnecting);
				// Jobs queued for this address are aborted so that none wait for a callback from a
				// link that is gone; clearing mBluetoothDevice lets connectDevice start again.
				ILBLETaskQueue.getDefaultQueue().abortJob(address);
				mDeviceAddress = null;
				mBluetoothDevice = null;
				// A drop during connecting counts as a failed attempt and does not post
				// onDeviceDisconnected. For example, connectDevice("A") sets mIsConnecting; a
				// disconnected state then arrives, and mHasConnectionTimeout is false;
				// connectDevice("A") passes its checks because mBluetoothDevice was just cleared,
				// so it retries. If mHasConnectionTimeout is set, the attempt is dropped instead.
				if (mIsConnecting){
					if (!mHasConnectionTimeout){
						connectDevice(address);
					} else{
						Log.d(TAG, "onConnectionTimeout, " + address);
						mIsConnecting = false;
					}
				} else{
					mIsConnecting = false;
					mCallbackHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mCallback.onDeviceDisconnected(address, status);
						}
					}, 0);
				}
				Log.d(TAG, "mDeviceAddress = null");
			}
		}
		
		@Override
		public void onServicesDiscovered(final BluetoothDevice device, final int status) {
			mCallbackHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCallback.onServiceDiscovered(device.getAddress(), status);
				}
			}, 0);
		}
		
		@Override
		public void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic){
			// Notifications are reported under mDeviceAddress together with the changed
			// characteristic.
			mCallbackHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCallback.onNotify(mDeviceAddress, new ILBLEDeviceCharacteristic(characteristic));
				}
			}, 0);
		}
		
		@Override
		public void onCharacteristicWrite(final BluetoothGattCharacteristic characteristic, final int status){
			// The queue is unlocked before the status check, so a failed write still frees it for
			// the next job; only successful writes reach the listener.
			ILBLETaskQueue.getDefaultQueue().unlock();
			if (status == android.bluetooth.BluetoothGatt.GATT_SUCCESS){
				mCallbackHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCallback.onCharacteristicWrite(mDeviceAddress, new ILBLEDeviceCharacteristic(characteristic));
					}
				}, 0);
			}
		}
		
		@Override
		public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic, int status){
			// As with writes, the queue is released whatever the status, and failed reads are not
			// reported.
			ILBLETaskQueue.getDefaultQueue().unlock();
			if (status == android.bluetooth.BluetoothGatt.GATT_SUCCESS){
				mCallbackHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCallback.onCharacteristicRead(mDeviceAddress, new ILBLEDeviceCharacteristic(characteristic));
					}
				}, 0);
			}
		}
		
		// This class submits no descriptor read, so there is no queue to release here.
		@Override
		public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status){
			
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status){
			// This completes the descriptor write that a notifyCharacteristic job sent; it frees
			// the queue and reports nothing to mCallback.
			ILBLETaskQueue.getDefaultQueue().unlock();
			super.onDescriptorWrite(descriptor, status);
		}
		
		@Override
		public void onReadRemoteRssi(final BluetoothDevice device, final int rssi, int status){
			mCallbackHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The device parameter is not used; the reading is reported under
					// mDeviceAddress.
					mCallback.onReadRemoteRssi(mDeviceAddress, rssi);
				}
			}, 0);
		}
	};
	
	@Override
	public boolean isScanning() {
		return mIsScanning;
	}
	@Override
	public void startScan() {
		// mIsScanning only changes here and in stopScan and secureStartScan.
		if (!isScanning()) {
			mBluetoothGatt.startScan();
			mIsScanning = true;
		} else{
			Log.w(TAG, "already scanning");
		}
	}
	@Override
    public void stopScan() {
		if (isScanning()){
			mBluetoothGatt.stopScan();
			mIsScanning = false;
		} else{
			Log.w(TAG, "not scanning");
		}
	}
	@Override
	public void secureStartScan() {
		// Stops and restarts the scan without checking mIsScanning, so a scan is left running
		// either way.
		mBluetoothGatt.stopScan();
		mBluetoothGatt.startScan();
		mIsScanning = true;
	}
	@Override
	public String getDeviceName(String address) {
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		return device.getName();
	}
	@Override
	public int getDeviceState(String address) {
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		return mBluetoothGatt.getConnectionState(device);
	}
	@Override
	public BluetoothDevice getDevice(String address) {
		BluetoothDevice device;
		synchronized (mDiscoveredDevice) {
			device = mDiscoveredDevice.get(address);
		}
		if (device==null) {
			device = mBluetoothAdapter.getRemoteDevice(address);
		}
		return device;
	}
	@Override
	public boolean isDeviceConnected(String address) {
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		return mBluetoothGatt.getConnectionState(device) == BluetoothGatt.STATE_CONNECTED;
	}
	@Override
	public boolean startNewConnection(String address) {
		Log.d(TAG, "Samsung BLE does not support startNewConnection(), will call connectDevice()");
		
		if (isDeviceConnected(address)) {
			Log.w(TAG, "device already connected, address :" + address);
			return false;
		}
		
		return connectDevice(address);
	}
	@Override
	public boolean connectDevice(String address) {
		if (isDeviceConnected(address)) {
			Log.w(TAG, "device already connected, address :" + address);
		} else if (mBluetoothDevice != null){
			Log.w(TAG, "Samsung BLE does not support multiple connection");
		} else {
			final BluetoothDevice device = getDevice(address);

			if (device==null) {
				Log.w(TAG, "device has never been discovered, address :" + address);
			} else{
				mBluetoothDevice = device;

				mBluetoothGatt.connect(device, false);
				
				mIsConnecting = true;
				return true;
			}
		}
		return false;
	}
	@Override
	public void smartConnectDevice(String address) {
		startNewConnection(address);
	}
	@Override
	public boolean closeConnection(String address) {
		Log.d(TAG, "Samsung BLE does not support closeConnection(), will call disconnectDevice()");
		return disconnectDevice(address);
	}
	@Override
	public boolean disconnectDevice(String address) {

		if (mBluetoothDevice!=null && isDeviceConnected(address)){
			mBluetoothGatt.cancelConnection(mBluetoothDevice);
			return true;
		}
		
		Log.w(TAG, "device is not connected");
		return false;
	}
	@Override
	public boolean discoverService(final String address) {
		if (mBluetoothDevice!=null && isDeviceConnected(address)){
			mBluetoothGatt.discoverServices(mBluetoothDevice);
			return true;
		}
		Log.w(TAG, "device is not connected");
		return false;
	}
	@Override
	public boolean readRemoteRssi(String address) {
		if (mBluetoothDevice!=null && isDeviceConnected(address)){
			mBluetoothGatt.readRemoteRssi(mBluetoothDevice);
			return true;
		}
		Log.w(TAG, "device is not connected");
		return false;
	}
	@Override
	public boolean writeCharacteristic(final String address, final String serviceUuid, final String uuid, final byte[] value) {
		if (mBluetoothDevice!=null && isDeviceConnected(address)){
			
			if (!mBluetoothDevice.getAddress().equals(address)){
				Log.w(TAG, "Samsung BLE does not support multiple connection");
			} else{
				final BluetoothGattService service = mBluetoothGatt.getService(mBluetoothDevice, UUID.fromString(serviceUuid));
				if (service == null){
					Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
				}else{
					ILBLETaskQueue.getDefaultQueue().submit(address, new Runnable() {
						
						@Override
						public void run() {
							try {
								if (isDeviceConnected(address)){
									final BluetoothGattCharacteristic charac = service.getCharacteristic(UUID.fromString(uuid));
									charac.setValue(value);
									if (!mBluetoothGatt.writeCharacteristic(charac)){
										ILBLETaskQueue.getDefaultQueue().unlock();
									}
								} else{
									Log.d(TAG, "device is no longer connected");
									// Nothing was sent, so no callback will unlock the queue.
									ILBLETaskQueue.getDefaultQueue().unlock();
								}
							} catch (Exception e) {
								e.printStackTrace();
								ILBLETaskQueue.getDefaultQueue().unlock();
							}
						}
					});
					return true;
				}
			}
		} else {
			Log.w(TAG, "device is not connected");
		}
		return false;
	}
	@Override
	public boolean readCharacteristic(final String address, final String serviceUuid, final String uuid) {

		if (mBluetoothDevice!=null && isDeviceConnected(address)){
			if (!mBluetoothDevice.getAddress().equals(address)){
				Log.w(TAG, "Samsung BLE does not support multiple connection");
			} else {
				ILBLETaskQueue.getDefaultQueue().submit(address, new Runnable() {
					
					@Override
					public void run() {
						if (isDeviceConnected(address)){
							final BluetoothGattService service = mBluetoothGatt.getService(mBluetoothDevice, UUID.fromString(serviceUuid));
							if (service == null){
								Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
								// Nothing was sent, so no callback will unlock the queue.
								ILBLETaskQueue.getDefaultQueue().unlock();
							}else{
								final BluetoothGattCharacteristic charac = service.getCharacteristic(UUID.fromString(uuid));
								if (charac == null || !mBluetoothGatt.readCharacteristic(charac)){
									ILBLETaskQueue.getDefaultQueue().unlock();
								}
							}
						}else{
							Log.d(TAG, "device is no longer connected");
							// Nothing was sent, so no callback will unlock the queue.
							ILBLETaskQueue.getDefaultQueue().unlock();
						}
					}
				});
				return true;
			}
		} else {
			Log.w(TAG, "device is not connected");
		}
		return false;
	}
	@Override
	public boolean notifyCharacteristic(final String address, final String serviceUuid, final String uuid, final boolean on) {
		if (mBluetoothDevice!=null && isDeviceConnected(address)){
			
			if (!mBluetoothDevice.getAddress().equals(address)){
				Log.w(TAG, "Samsung BLE does not support multiple connection");
			} else {
				final BluetoothGattService service = mBluetoothGatt.getService(mBluetoothDevice, UUID.fromString(serviceUuid));
				if (service == null){
					Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
				}else{
					final BluetoothGattCharacteristic charac = service.getCharacteristic(UUID.fromString(uuid));
					if (charac == null){
						Log.w(TAG, "cannot find requested characteristic, " + uuid);
						return false;
					}
					
					mBluetoothGatt.setCharacteristicNotification(charac, on);
					
					ILBLETaskQueue.getDefaultQueue().submit(address, new Runnable() {
						
						@Override
						public void run() {
							// Client Characteristic Configuration descriptor
							BluetoothGattDescriptor clientConfig = charac.getDescriptor(UUID.fromString(UUID_NOTIFICATION_VALUE));
							// A characteristic without this descriptor gets local delivery changed
							// but nothing written to the device.
							if (clientConfig!=null){
								if (on) {
									clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								} else{
									clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
								}
								
								if (!mBluetoothGatt.writeDescriptor(clientConfig)){
									ILBLETaskQueue.getDefaultQueue().unlock();
								}
							} else{
								// Nothing was sent, so no callback will unlock the queue.
								ILBLETaskQueue.getDefaultQueue().unlock();
							}
						}
					});
					return true;
				}
			}
		} else {
			Log.w(TAG, "device is not connected");
		}
		return false;
	}
}
