/*
 * Runs the ILBLEManager on a background HandlerThread for the life of this Android service and
 * relays each ILBLECallback event to a single client callback on the client's own Looper. onCreate
 * starts the thread, prepares the manager with the service and that thread's Looper, and listens
 * for Bluetooth adapter state broadcasts. The broadcast receiver closes the manager when the
 * adapter goes off and prepares a new one when it comes back on. Subclasses learn of these changes
 * through onBluetoothStateChange. onDestroy stops the broadcasts, closes the manager and quits the
 * thread.
 */
package hk.teldato.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public abstract class ILBLEService extends Service implements ILBLECallback {
    private static final String TAG = "ILBLEService";

    /**
     * Returned from onBind, so a bound client can reach the running service instance through
     * getService.
     */
    public static class ILBLEServiceBinder extends Binder {
        private Service service;

        public ILBLEServiceBinder(Service service) {
            this.service = service;
        }

        public Service getService() {
            return service;
        }
    }

    /**
     * Stays null if prepareManager throws in onCreate. If it throws on a later STATE_ON, the field
     * keeps whatever value it held before.
     */
    protected ILBLEManager mBLEManager = null;
    protected ILBLEServiceBinder mBinder = new ILBLEServiceBinder(this);
    /**
     * Created on the Looper given to registerCallback. While it is null, every relayed event is
     * dropped before it is posted.
     */
    protected Handler mCallbackHandler = null;
    /**
     * Bound to mServiceThread's Looper in onCreate.
     */
    protected Handler mServiceHandler = null;
    /**
     * Goes up on each onBind and down on each onUnbind.
     */
    protected int mBindingCount = 0;

    private ILBLECallback mRegisteredCallback = null;
    /**
     * Its Looper is the one handed to prepareManager, in both onCreate and the STATE_ON branch.
     */
    private HandlerThread mServiceThread = null;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // EXTRA_STATE falls back to BluetoothAdapter.ERROR, which matches no case below, so a
            // broadcast without a state does nothing.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d(TAG, "BluetoothAdapter.STATE_OFF");
                    // The manager is closed but the reference is kept until STATE_ON replaces it.
                    if (mBLEManager != null)
                        mBLEManager.close();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                    // The subclass hears of the loss while the adapter is still turning off,
                    // before STATE_OFF closes the manager.
                    if (mBLEManager != null)
                        onBluetoothStateChange(false);
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "BluetoothAdapter.STATE_ON");

                    try {
                        // A fresh manager runs on the same service thread. If preparing it throws,
                        // cleanup runs and the subclass is not told that Bluetooth is on.
                        mBLEManager = ILBLEManager
                                .prepareManager(ILBLEService.this,
                                        ILBLEService.this, mServiceThread.getLooper());
                        onBluetoothStateChange(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ILBLEManager.cleanup();
                    }

                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                    break;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent i) {
        mBindingCount++;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent i) {
        mBindingCount--;
        return super.onUnbind(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");

        // The thread must be started before getLooper, because HandlerThread.getLooper blocks
        // until the thread's Looper exists.
        mServiceThread = new HandlerThread("ILBLEService");
        mServiceThread.start();
        mServiceHandler = new Handler(mServiceThread.getLooper());


        try {
            // A failure here leaves mBLEManager null. The receiver is still registered below, so a
            // later STATE_ON broadcast tries again.
            mBLEManager = ILBLEManager.prepareManager(this, this,
                    mServiceThread.getLooper());
        }catch (Exception e){
            e.printStackTrace();
            ILBLEManager.cleanup();
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "close BLEmanager");
        // The receiver is removed first, so no STATE_ON broadcast can build a new manager after it
        // is closed. The thread is quit last, after the manager that uses its Looper.
        unregisterReceiver(mReceiver);
        if (mBLEManager != null)
            mBLEManager.close();
        mServiceThread.quit();
    }

    // ============= ILBLEManager Callback Implementation ===================
    public void registerCallback(ILBLECallback callback) {
        // Uses the caller's Looper, so this must be called on a thread that has one, such as the
        // main thread. Otherwise myLooper returns null and no Handler can be built on it.
        registerCallback(callback, Looper.myLooper());
    }

    public void registerCallback(ILBLECallback callback, Looper looper) {
        // Only one callback is held, so a second registration replaces the first, along with its
        // Handler.
        if (mRegisteredCallback != null)
            Log.d(TAG, "callback was registered, will overwrite");
        mRegisteredCallback = callback;
        mCallbackHandler = new Handler(looper);
    }

    public void unregisterCallback() {
        // Events already posted still run, but they see the null callback and do nothing.
        mRegisteredCallback = null;
        mCallbackHandler = null;
    }

    /**
     * Each event is posted with a delay of 0 to the client's Handler, so it runs on the client's
     * Looper and not on the manager's thread. mRegisteredCallback is checked again inside run,
     * because unregisterCallback may clear it between posting and running. The arguments are final
     * so the Runnable can capture them.
     */
    public void onDeviceScanned(final String ad, final int rssi, final byte[] scanRecord) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onDeviceScanned(ad, rssi, scanRecord);
                }
            }, 0);
    }

    /**
     * Same relay as onDeviceScanned, carrying the address and status.
     */
    public void onDeviceConnected(final String ad, final int status) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onDeviceConnected(ad, status);
                }
            }, 0);
    }

    public void onDeviceDisconnected(final String ad, final int status) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onDeviceDisconnected(ad, status);
                }
            }, 0);
    }

    public void onServiceDiscovered(final String ad, final int status) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onServiceDiscovered(ad, status);
                }
            }, 0);
    }

    /**
     * The characteristic object itself is passed on when the Runnable runs later.
     */
    public void onCharacteristicRead(final String ad, final ILBLEDeviceCharacteristic chara) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onCharacteristicRead(ad, chara);
                }
            }, 0);
    }

    public void onCharacteristicWrite(final String ad, final ILBLEDeviceCharacteristic chara) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onCharacteristicWrite(ad, chara);
                }
            }, 0);
    }

    /**
     * Only the address reaches the client, and the same holds for onDescriptorWrite and
     * onReliableWriteCompleted below.
     */
    public void onDescriptorRead(final String ad) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onDescriptorRead(ad);
                }
            }, 0);
    }

    public void onDescriptorWrite(final String ad) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onDescriptorWrite(ad);
                }
            }, 0);
    }

    public void onNotify(final String ad, final ILBLEDeviceCharacteristic chara) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onNotify(ad, chara);
                }
            }, 0);
    }

    public void onReliableWriteCompleted(final String ad) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onReliableWriteCompleted(ad);
                }
            }, 0);
    }

    /**
     * Like the other relays, this does nothing if no callback Handler is registered at the moment
     * the manager reports the reading.
     */
    public void onReadRemoteRssi(final String ad, final int rssi) {
        if (mCallbackHandler != null)
            mCallbackHandler.postDelayed(new Runnable() {

                public void run() {
                    if (mRegisteredCallback != null)
                        mRegisteredCallback.onReadRemoteRssi(ad, rssi);
                }
            }, 0);
    }

    /**
     *
     * @param statusOn  : have Bluetooth
     */
    protected abstract void onBluetoothStateChange(boolean statusOn);
}
