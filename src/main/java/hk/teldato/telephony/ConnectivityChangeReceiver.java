/*
 * Reports network changes as local broadcasts. InternetConnectedBroadcast is sent when the active
 * network exists and is connected. InternetDisconnectedBroadcast is sent only when the intent
 * carries EXTRA_NO_CONNECTIVITY set to true.
 */
package hk.teldato.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

public class ConnectivityChangeReceiver  extends BroadcastReceiver {

    private static final String TAG = "ConnectivityChangeReceiver";

    public final static String InternetConnectedBroadcast = "InternetConnectedBroadcast";
    public final static String InternetDisconnectedBroadcast = "InternetDisconnectedBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(InternetConnectedBroadcast));
        } else if (intent.getExtras() != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(InternetDisconnectedBroadcast));
        }
    }
}
