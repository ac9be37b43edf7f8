/*
 * Runs between test runs. It cleans up the manager, stops the default queue's worker thread, and
 * nulls the queue's static field, so the next getDefaultQueue starts from nothing.
 */
package hk.teldato.ble;

import java.lang.reflect.Field;

/**
 * Clears the BLE manager's and task queue's static state, which outlives one run in the test JVM
 * as it never outlives a process on the phone.
 */
public class BLEReset {
    public static void reset() throws Exception {
        ILBLEManager.cleanup();
        // The earlier run's worker may wait for the permit of a task whose GATT callback never
        // came, with more of its tasks queued behind; it is left behind and a new queue, with a
        // worker of its own, starts free.
        ILBLETaskQueue.getDefaultQueue().mWorkerThread.quit();
        Field queue = ILBLETaskQueue.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // The target is null because the field is static.
        queue.set(null, null);
    }
}
