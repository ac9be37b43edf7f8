/*
 * Drives the BLE layer through the app's SWService against a WatchStandIn. The tests check that
 * operations which fail never leave the task queue held, by showing that the find-me command still
 * reaches the watch afterwards. Each test starts with Host.start, which resets the static manager
 * and queue. The last test instead calls BLEReset directly and works on the bare queue. Waiting is
 * done by polling the WatchStandIn's recorded writes and its connection flags.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import hk.teldato.standin.WatchStandIn;
import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.service.SWService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The BLE library against the watch stand-in: an operation that cannot be sent still frees the
 * task queue, so the app's next command reaches the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class ILAndroidBLEManagerTest {
    private static final String WATCH = Host.WATCH_ADDRESS;
    private static final String SERVICE = WatchStandIn.SERVICE.toString();
    /**
     * A characteristic UUID these tests expect the watch not to offer under SERVICE; the notify
     * test asserts that an operation on it fails.
     */
    private static final String MISSING = "0000fff9-0000-1000-8000-00805f9b34fb";

    /**
     * Counts the writes first so that nextWrite waits for a new one. If the queue stays held, the
     * find-me write never arrives and waitFor's timeout fails the test.
     */
    private static void findMeReachesTheWatch(Host host) throws InterruptedException {
        int before = host.watch.getWrites().size();
        ((SWService) host.service).sendCommandForFindMe();
        host.nextWrite(before);
    }

    /**
     * Polls up to 100 × 50 ms, about 5 s of real time, without advancing the main looper. This
     * suits the queue's own worker thread.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aReadThatCannotBeSentFreesTheQueue() throws Exception {
        final Host host = Host.start();
        final SWService sw = (SWService) host.service;
        sw.connectDevice(WATCH);
        // The watch reports a connection, but the app's service discovery has not run yet.
        host.waitFor(host.watch::isConnected);
        // queued before the app's service discovery
        assertTrue(ILBLEManager.instance.readCharacteristic(WATCH, WatchStandIn.BATTERY_SERVICE.toString(), WatchStandIn.BATTERY_LEVEL.toString()));
        // Waits until the app's own setup has finished before issuing the read that cannot be
        // sent.
        host.waitFor(() -> sw.hasConnectedDevice() && host.watch.isNotifying());

        // Its return value is not checked; the test only needs the queue to be free afterwards.
        ILBLEManager.instance.readCharacteristic(WATCH, SERVICE, MISSING);
        findMeReachesTheWatch(host);
    }

    @Test
    public void aWriteToAMissingCharacteristicFreesTheQueue() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        // The write goes to a characteristic the watch lacks; the following find-me shows the
        // queue was not left held.
        ILBLEManager.instance.writeCharacteristic(WATCH, SERVICE, MISSING, new byte[]{1});
        findMeReachesTheWatch(host);
    }

    @Test
    public void notifyingWithoutAConfigurationDescriptorFreesTheQueue() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        // With no configuration descriptor to write, the call reports false.
        assertFalse(ILBLEManager.instance.notifyCharacteristic(WATCH, SERVICE, MISSING, true));
        // A valid notify after the failed one; both must leave the queue free for find-me.
        ILBLEManager.instance.notifyCharacteristic(WATCH, SERVICE, WatchStandIn.SEND_DATA.toString(), true);
        findMeReachesTheWatch(host);
    }

    @Test
    public void aDeviceMadeFromAnUnseenAddressKeepsIt() throws Exception {
        Host.start();
        // An address different from the WATCH address, given directly to the constructor; it must
        // be kept as given, and the device must start disconnected.
        ILBLEDevice device = new ILBLEDevice(ILBLEManager.instance, "C4:BE:84:00:12:0B");
        assertEquals("C4:BE:84:00:12:0B", device.getAddress());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, device.getState());
    }

    @Test
    public void aConnectionClosedWhileConnectingDoesNotTimeOutTheNextOne() throws Exception {
        Host host = Host.start();
        ILBLEManager manager = ILBLEManager.instance;
        // Turns on the connect timeout this test is about. The finally block turns it off again
        // because ILBLEManager.instance is shared static state.
        manager.setTryConnectTimeout(true);
        try {
            assertTrue(manager.startNewConnection(WATCH));
            // Closed while the first attempt is still connecting, so that attempt's timeout must
            // not act later.
            assertTrue(manager.closeConnection(WATCH));
            assertTrue(manager.startNewConnection(WATCH));
            host.waitFor(host.watch::isConnected);
            // If a timer from the closed attempt fired during these six seconds of looper time and
            // dropped the live connection, readRemoteRssi below would return false.
            host.pass(Duration.ofSeconds(6));
            assertTrue(manager.readRemoteRssi(WATCH));
        } finally {
            manager.setTryConnectTimeout(false);
        }
    }

    @Test
    public void abortingADeviceReleasesOnlyItsOwnOperation() throws Exception {
        // Resets directly instead of calling Host.start: no service and no watch, only the default
        // queue.
        BLEReset.reset();
        ILBLETaskQueue queue = ILBLETaskQueue.getDefaultQueue();
        List<String> ran = new CopyOnWriteArrayList<>();
        // each task stands for an operation sent and awaiting its callback
        queue.submit("A", () -> ran.add("A"));
        queue.submit("B", () -> ran.add("B"));
        queue.submit("C", () -> ran.add("C"));
        // Waits until a thread blocks on mHandlerAvailable: A has run and holds the permit, and B
        // waits behind it.
        waitUntil(queue.mHandlerAvailable::hasQueuedThreads);
        // B is dropped while it waits: A's operation keeps the queue
        queue.abortJob("B");
        // Gives the worker 300 ms of real time to run anything the abort unblocked; only A may
        // have run.
        Thread.sleep(300);
        assertEquals(Arrays.asList("A"), ran);
        // A is dropped with its operation in flight: no callback will free the queue
        queue.abortJob("A");
        // Aborting A releases its permit. B was dropped, so C runs next.
        waitUntil(() -> ran.size() == 2);
        assertEquals(Arrays.asList("A", "C"), ran);
    }
}
