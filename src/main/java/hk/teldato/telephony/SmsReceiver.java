/*
 * Relays each broadcast it receives as an in-process SmsBroadcast intent. The sender and text are
 * not passed on, so listeners learn only that a message arrived.
 */
package hk.teldato.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Turns the system's incoming-SMS broadcast into the local SmsBroadcast.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsReceiver";

    /**
     * The action that local receivers register for.
     */
    public final static String SmsBroadcast = "SmsBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "SmsReceiver onReceive - action: " + intent.getAction());
        // The incoming intent's extras are dropped; only the action goes out.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SmsBroadcast));
    }
}
