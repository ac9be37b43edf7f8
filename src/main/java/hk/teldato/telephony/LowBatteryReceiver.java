/*
 * Relays every broadcast it receives, whatever its action, as an in-process intent with no extras.
 * Only receivers registered with LocalBroadcastManager hear it.
 */
package hk.teldato.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Turns the system's battery-low broadcast into the local PhoneLowBatteryBroadcast.
 */
public class LowBatteryReceiver extends BroadcastReceiver {

    private static final String TAG = "LowBatteryReceiver";

    /**
     * The action that local receivers register for.
     */
    public final static String PhoneLowBatteryBroadcast = "PhoneLowBatteryBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "LowBatteryReceiver onReceive - action: " + intent.getAction());
        // The incoming action is only logged, not checked, so any intent delivered here triggers
        // the relay.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PhoneLowBatteryBroadcast));
    }
}
