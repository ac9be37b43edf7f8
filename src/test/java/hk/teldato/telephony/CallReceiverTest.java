/*
 * Feeds phone-state broadcasts to the app and checks the watch commands and stored call alerts.
 * With the incoming switch on, ringing flashes red, and a pickup sends a command setting red,
 * vibration and buzzer to 1 with no extra alert. An off-hook not preceded by ringing counts as no
 * pickup. With only the missed switch on, ringing is silent, and the idle after unanswered ringing
 * sends the red command and a missed-call alert.
 */
package hk.teldato.telephony;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    /**
     * Byte 2 set to 3 is red flashing, and bytes 5 and 6 carry 4 and 5. SWServiceTest's version of
     * this call has 0 in byte 5 because vibration is off there.
     */
    private static final byte[] RED_CALL = {(byte) 0xdd, 0, 3, 0, 0, 4, 5};

    private static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        return intent;
    }

    @Test
    public void incomingCallFlashesRedUntilPickedUp() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.tap(R.id.Button_Call);
        // The incoming-call switch is tapped on the call screen before any broadcast.
        host.tapSwitch("Incoming call");

        int before = host.watch.getWrites().size();
        host.app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "91234567"));
        assertArrayEquals(RED_CALL, host.nextWrite(before));
        List<Alert> alerts = Alert.getAllAlerts();
        assertEquals(1, alerts.size());
        assertEquals(Alert.CallType.IncomingCall, alerts.get(0).getAlertResource());

        before = host.watch.getWrites().size();
        host.app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        // Off-hook straight after ringing is the pickup: the red, vibration and buzzer slots go to
        // 1.
        assertArrayEquals(new byte[]{(byte) 0xdd, 0, 1, 0, 0, 1, 1}, host.nextWrite(before));
        host.app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        host.idle();
        // Going idle after a pickup adds no missed-call alert.
        assertEquals(1, Alert.getAllAlerts().size());

        // A later outgoing call is no pickup: the next command is the next ring's.
        before = host.watch.getWrites().size();
        host.app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        // Two fake seconds give any command from this off-hook time to be written, so it would
        // show as the next write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        host.app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "91234567"));
        // The next write is the ring's, which proves the off-hook and idle before it wrote
        // nothing.
        assertArrayEquals(RED_CALL, host.nextWrite(before));
    }

    @Test
    public void missedCallAlertsEvenWithIncomingSwitchOff() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.tap(R.id.Button_Call);
        host.tapSwitch("Missed call");

        int before = host.watch.getWrites().size();
        host.app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "91234567"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three fake seconds of ringing, nothing is written and no alert is stored, because
        // the incoming switch is off.
        assertEquals(before, host.watch.getWrites().size());
        assertEquals(0, Alert.getAlertsCount());

        host.app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        // Idle straight after ringing is the missed call, and it sends the same red command as an
        // incoming call.
        assertArrayEquals(RED_CALL, host.nextWrite(before));
        List<Alert> alerts = Alert.getAllAlerts();
        assertEquals(1, alerts.size());
        assertEquals(Alert.CallType.MissedCall, alerts.get(0).getAlertResource());
    }
}
