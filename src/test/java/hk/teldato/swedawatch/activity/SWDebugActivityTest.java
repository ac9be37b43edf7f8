/*
 * Checks that each of the debug screen's four buttons sends one local broadcast. The debug button
 * shows only with Model.isDebugging set. Because the flag is set after start, the test switches to
 * another tab and back so the Watch tab is shown again with the flag in effect. The receiver is
 * registered on the debug activity's LocalBroadcastManager before the clicks. The expected list
 * gives the actions in click order: Post, Call, Message, Chat.
 */
package hk.teldato.swedawatch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SWDebugActivityTest {
    @Test
    public void debugButtonsSendTheirBroadcasts() throws Exception {
        Host host = Host.start();
        Model.isDebugging = true;
        host.activity.findViewById(R.id.Button_ProximityFragment).performClick();
        host.activity.findViewById(R.id.Button_WatchFragment).performClick();
        host.idle();
        assertTrue(host.activity.findViewById(R.id.Button_Debug).isShown());
        host.activity.findViewById(R.id.Button_Debug).performClick();
        SWDebugActivity debug = host.startNext(SWDebugActivity.class);

        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"FBHomeBroadCast", "ProxyMissedCallBroadcast", "ProxyMailUpdateBroadcast", "ProxySmsBroadcast"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(debug).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        for (int id : new int[]{R.id.Post, R.id.Call, R.id.Message, R.id.Chat}) {
            debug.findViewById(id).performClick();
        }
        // Idling lets the queued broadcasts be delivered before the received list is compared.
        host.idle();
        assertEquals(Arrays.asList("FBHomeBroadCast", "ProxyMissedCallBroadcast", "ProxyMailUpdateBroadcast", "ProxySmsBroadcast"), received);
    }
}
