package hk.teldato.ble;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Runs BLE tasks one at a time on one worker thread. Each task takes the single permit and does
 * not return it. unlock() must be called when the operation finishes, or the next task blocks the
 * worker thread.
 */
public class ILBLETaskQueue {
    private static final String TAG = "ILBLETaskQueue";
    private static ILBLETaskQueue queue = null;

    static int logSubmitCount = 0;
    static int logAfterRunnableCount = 0;
    static int logRemoveCount = 0;


    boolean mNeedAbortCurrentTask = false;
    /**
     * Pending wrapped tasks per address, guarded by locking the map itself. abortJob uses it to
     * remove them from the Handler.
     */
    Map<String,ArrayList<Runnable>>  mRunnableMap = new HashMap<String, ArrayList<Runnable>>();
    String mWorkingDevice = null;
    /**
     * Device whose operation holds the permit, from when its task takes it until unlock().
     */
    volatile String mLockingDevice = null;

    Semaphore mHandlerAvailable = new
            Semaphore(1, true);
    HandlerThread mWorkerThread = new
            HandlerThread("ILBLETaskQueue");
    Handler mWorkerHandler;

    private ILBLETaskQueue(){
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    static ILBLETaskQueue getDefaultQueue(){
        if (queue == null)
            queue = new ILBLETaskQueue();
        return queue;
    }

    void submit(String ad, Runnable r) {
        logSubmitCount++;
        final Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before waiting for the permit, so abortJob on this address can also
                    // make a task that is still blocked skip its job.
                    mWorkingDevice = ad;
                    mHandlerAvailable.acquire();
                    // If abort was set while waiting, skip r and return the permit just taken.
                    if (mNeedAbortCurrentTask) {
                        throw new InterruptedException();
                    }
                    mLockingDevice = ad;
                    Log.d(TAG, "r.run() before");
                    r.run();
                    logAfterRunnableCount ++;
                    Log.d(TAG, "r.run() after");


                    synchronized (mRunnableMap){
                        ArrayList<Runnable> rs = mRunnableMap.get(ad);
                        if (rs != null){
                            Log.d(TAG, "remove runnable");
                            // this is the wrapper that was added to the list, so the removal
                            // matches it.
                            rs.remove(this);
                            logRemoveCount ++;
                        }
                     }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    unlock();
                } finally {
                    mWorkingDevice = null;
                    mNeedAbortCurrentTask = false;
                }
            }
        };

        synchronized (mRunnableMap){
            ArrayList<Runnable> runnables = mRunnableMap.get(ad);
            if (runnables == null){
                runnables = new ArrayList<Runnable>();
                mRunnableMap.put(ad, runnables);
            }
            runnables.add(wrapper);
        }
        // Added to the map before posting, so abortJob can always find it.
        mWorkerHandler.post(wrapper);
    }

    /**
     * Releases and caps the permits at one. With 2 available after the release, 1 is taken back,
     * so only one task can start.
     */
    synchronized void unlock(){
        mLockingDevice = null;
        mHandlerAvailable.release();
        int permits = mHandlerAvailable.availablePermits();
        if (permits > 1)
            try {
                mHandlerAvailable.acquire(permits - 1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    void abortJob(String ad){
        synchronized (mRunnableMap){
            ArrayList<Runnable> runnables = mRunnableMap.get(ad);

            if (runnables != null){
                for (Runnable r: runnables){
                    mWorkerHandler.removeCallbacks(r);
                }
                mRunnableMap.remove(ad);
            }
        }
        // A task of this device still waiting for the permit skips its job once it gets it.
        if (ad.equals(mWorkingDevice)){
            mNeedAbortCurrentTask = true;
        }
        // This device's operation in flight gets no completion callback once its link is gone, so
        // its permit is released; a permit held by another device's operation is left alone.
        if (ad.equals(mLockingDevice)){
            unlock();
        }
    }
}
