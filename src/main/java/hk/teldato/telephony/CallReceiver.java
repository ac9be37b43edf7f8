/*
 * Turns phone-state broadcasts into three local broadcasts (incoming ring, picked up, missed) by
 * tracking two static flags across calls to onReceive. A ring that carries a number sets incoming.
 * OFFHOOK while incoming means the call was answered. IDLE while still incoming and not answered
 * means it was missed. The flags are static so they persist across receiver instances.
 */
package hk.teldato.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallReceiver extends BroadcastReceiver {

    private static final String TAG = "CallReceiver";

    /**
     * Cleared at each new ring and set on an answered OFFHOOK; while true, the IDLE branch cannot
     * report a missed call.
     */
    private static boolean pickedUp = false;
    private static boolean incoming = false;

    public final static String IncomingCallBroadcast = "IncomingCallBroadcast";
    public final static String PickedUpCallBroadcast = "PickedUpCallBroadcast";
    public final static String MissedCallBroadcast = "MissedCallBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            Log.d(TAG, "CallReceiver onReceive - phoneNumber: " + phoneNumber);
            Log.d(TAG, "CallReceiver onReceive - state: " + state);
            Log.d(TAG, "CallReceiver onReceive - pickedUp: " + pickedUp);
            Log.d(TAG, "CallReceiver onReceive - incoming: " + incoming);

            // A RINGING broadcast without a number is ignored, so it sets no flags. Example:
            // RINGING with a number sets incoming, then IDLE sends MissedCallBroadcast; RINGING,
            // OFFHOOK, IDLE sends only IncomingCallBroadcast and PickedUpCallBroadcast.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) && phoneNumber != null) {
                // Incoming call start ring
                pickedUp = false;
                incoming = true;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IncomingCallBroadcast));
            } else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && incoming) {
                // Incoming call is picked up; the call is then no longer ringing, so a later
                // outgoing call's OFFHOOK is no pickup.
                pickedUp = true;
                incoming = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PickedUpCallBroadcast));
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && !pickedUp && incoming) {
                // Incoming call is missed
                incoming = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MissedCallBroadcast));
            }
        }
    }
}
