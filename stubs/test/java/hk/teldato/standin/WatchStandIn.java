/*
 * Stand-in for the TW-120, the Bluetooth LE watch the app pairs with (a device; runs and tests
 * only). It plays the watch through Robolectric's Bluetooth shadows: ShadowBluetoothAdapter's LE
 * scan callbacks, ShadowBluetoothDevice's GATT connection interceptor, ShadowBluetoothGatt and
 * ShadowBluetoothManager.
 */
package hk.teldato.standin;

import static org.robolectric.Shadows.shadowOf;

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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

/**
 * The TW-120 watch. Once switched on, its radio runs every 500 ms on the main looper: while in
 * reach and not connected it advertises (each LE scan callback registered on the adapter gets the
 * device, named "TW-120" with the given address, the given RSSI and a scan record). It accepts a
 * GATT connection, serves service FFF0 (FFF1..FFF5; FFF3 takes writes, FFF4 notifies through its
 * 2902 descriptor) and battery service 180F / 2A19 with the given level, answers RSSI reads with
 * the given value, keeps every value written to FFF3 in order, and sends FFF4 key notifications
 * once the app wrote ENABLE_NOTIFICATION_VALUE to FFF4's 2902 descriptor. The link ends when the
 * app disconnects or closes its GATT, or on dropLink(). BluetoothManager.getConnectionState(device,
 * GATT) follows the link. Callbacks reach the app on the main looper (none after the app closed
 * the GATT), so tests idle it (ShadowLooper) to let them through.
 */
public class WatchStandIn {
    public static final String NAME = "TW-120";
    public static final UUID SERVICE = uuid("fff0");
    public static final UUID SEND_ENCRYPT = uuid("fff1");
    public static final UUID READ_ENCRYPT = uuid("fff2");
    public static final UUID SEND_DATA = uuid("fff3");
    public static final UUID NOTIFY_DATA = uuid("fff4");
    public static final UUID READ_DATA = uuid("fff5");
    public static final UUID CLIENT_CONFIG = uuid("2902");
    public static final UUID BATTERY_SERVICE = uuid("180f");
    public static final UUID BATTERY_LEVEL = uuid("2a19");

    private static final long RADIO_INTERVAL_MS = 500;

    private final String address;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private volatile int batteryLevel;
    private volatile int rssi;
    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    private BluetoothDevice device;
    private boolean inReach;
    private Link link;
    private Link pending;
    private boolean notifying;

    /**
     * @param address the watch's Bluetooth address, upper case, e.g. "C4:BE:84:00:12:0A"
     */
    public WatchStandIn(String address, int batteryLevel, int rssi) {
        this.address = address;
        this.batteryLevel = batteryLevel;
        this.rssi = rssi;
    }

    /**
     * Sets up what the phone would have (the BLE system feature, the Bluetooth adapter on, the
     * watch known to the adapter) and switches the watch on, so it starts advertising.
     */
    public synchronized void switchOn() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::connectionRequested);
        inReach = true;
        startRadio();
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public void setRssi(int value) {
        rssi = value;
    }

    public synchronized boolean isConnected() {
        return link != null;
    }

    public synchronized boolean isNotifying() {
        return notifying;
    }

    /**
     * Every value written to FFF3, oldest first (the 7-byte commands).
     */
    public List<byte[]> getWrites() {
        return new ArrayList<>(writes);
    }

    /**
     * The keys: each sends one FFF4 notification { 0, top, bottom } (top 1: top key short; bottom
     * 1: bottom key short, 2: bottom key long) and returns false when it cannot (no link, or
     * notifications not enabled). The app reads the value on its own thread after the callback,
     * so press one key at a time and wait for its effect.
     */
    public boolean pressTopShort() {
        return sendKeys(1, 0);
    }

    public boolean pressBottomShort() {
        return sendKeys(0, 1);
    }

    public boolean pressBottomLong() {
        return sendKeys(0, 2);
    }

    /**
     * The watch goes out of reach: the link drops (the app gets DISCONNECTED), it stops
     * advertising, and connection attempts wait until comeBack().
     */
    public synchronized void dropLink() {
        inReach = false;
        if (link != null) {
            shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    /** The app tries to connect while the watch is out of reach. */
    public synchronized boolean isBeingCalled() {
        return pending != null;
    }

    /**
     * The watch is in reach again: a connection attempt that waited completes, otherwise it
     * advertises again.
     */
    public synchronized void comeBack() {
        inReach = true;
        Link p = pending;
        pending = null;
        if (p != null && !shadowOf(p.gatt).isClosed()) {
            shadowOf(p.gatt).notifyConnection(address);
        }
        startRadio();
    }

    private synchronized boolean sendKeys(int top, int bottom) {
        if (link == null || !notifying) {
            return false;
        }
        final Link l = link;
        final byte[] value = { 0, (byte) top, (byte) bottom };
        l.deliver(() -> {
            l.keys.setValue(value);
            l.app.onCharacteristicChanged(l.gatt, l.keys, value);
        });
        return true;
    }

    private void startRadio() {
        main.removeCallbacks(radio);
        main.post(radio);
    }

    /**
     * Notices a GATT the app closed (the link goes, without callbacks) and advertises while in
     * reach and not connected.
     */
    private final Runnable radio = new Runnable() {
        @Override
        public void run() {
            boolean advertising;
            synchronized (WatchStandIn.this) {
                if (link != null && shadowOf(link.gatt).isClosed()) {
                    shadowOf(link.gatt).notifyDisconnection(address);
                    linkGone();
                }
                if (pending != null && shadowOf(pending.gatt).isClosed()) {
                    pending = null;
                }
                advertising = inReach && link == null;
            }
            if (advertising) {
                List<BluetoothAdapter.LeScanCallback> scanners;
                try {
                    scanners = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
                } catch (ConcurrentModificationException e) {
                    scanners = new ArrayList<>();
                }
                for (BluetoothAdapter.LeScanCallback scanner : scanners) {
                    scanner.onLeScan(device, rssi, scanRecord());
                }
            }
            main.postDelayed(this, RADIO_INTERVAL_MS);
        }
    };

    /**
     * Advertising data (flags, FFF0 service, complete local name) zero padded to 62 bytes.
     */
    private static byte[] scanRecord() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[62];
        byte[] head = { 2, 0x01, 0x06, 3, 0x03, (byte) 0xf0, (byte) 0xff, (byte) (name.length + 1), 0x09 };
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(name, 0, record, head.length, name.length);
        return record;
    }

    /**
     * Called by ShadowBluetoothDevice inside device.connectGatt: serves this GATT and puts the
     * relay between the shadow and the app's callback; the connection completes on the main
     * looper.
     */
    private void connectionRequested(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        shadow.addDiscoverableService(l.service);
        shadow.addDiscoverableService(l.batteryService);
        shadow.allowCharacteristicNotification(l.keys);
        main.post(() -> {
            if (!shadow.isClosed()) {
                shadow.notifyConnection(address);
            }
        });
    }

    private synchronized void connectionChanged(Link l, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (link == l) {
                return;
            }
            if (!inReach || link != null) {
                pending = l;
                return;
            }
            link = l;
            notifying = false;
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        } else {
            if (pending == l) {
                pending = null;
            }
            if (link == l) {
                linkGone();
            }
        }
        l.deliver(() -> l.app.onConnectionStateChange(l.gatt, status, newState));
    }

    private void linkGone() {
        link = null;
        notifying = false;
        // The watch is the only device the phone knows, so clearing the list drops it.
        ShadowBluetoothManager.reset();
    }

    private synchronized void descriptorWritten(Link l, BluetoothGattDescriptor descriptor) {
        if (link == l && descriptor.getCharacteristic() == l.keys && CLIENT_CONFIG.equals(descriptor.getUuid())) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * One GATT connection: the services served on it, and the relay the shadow calls instead of
     * the app's callback. It notes what the watch sees and hands each callback on to the app on
     * the main looper.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic keys = new BluetoothGattCharacteristic(NOTIFY_DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            int read = BluetoothGattCharacteristic.PROPERTY_READ;
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            service.addCharacteristic(characteristic(SEND_ENCRYPT, read | write));
            service.addCharacteristic(characteristic(READ_ENCRYPT, read));
            service.addCharacteristic(characteristic(SEND_DATA, write));
            keys.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(keys);
            service.addCharacteristic(characteristic(READ_DATA, read));
            battery.setValue(new byte[] { (byte) batteryLevel });
            batteryService.addCharacteristic(battery);
        }

        private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(new byte[1]);
            return c;
        }

        /**
         * Runs r on the main looper, unless the app has closed this GATT by then.
         */
        void deliver(Runnable r) {
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connectionChanged(this, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] v = value;
            if (c == battery) {
                v = new byte[] { (byte) batteryLevel };
                c.setValue(v);
            }
            final byte[] read = v;
            deliver(() -> app.onCharacteristicRead(g, c, read, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (SEND_DATA.equals(c.getUuid())) {
                writes.add(c.getValue().clone());
            }
            deliver(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            deliver(() -> app.onDescriptorRead(g, d, status, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            descriptorWritten(this, d);
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            deliver(() -> app.onReliableWriteCompleted(g, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int shadowRssi, int status) {
            final int value = rssi;
            deliver(() -> app.onReadRemoteRssi(g, value, status));
        }
    }
}
