package hk.teldato.ble;

/**
 * Clears the BLE manager's and task queue's static state, which outlives one run in the test JVM
 * as it never outlives a process on the phone.
 */
public class BLEReset {
    public static void reset() {
        ILBLEManager.cleanup();
        ILBLETaskQueue.getDefaultQueue().unlock();
    }
}
