/*
 * Checks that an SMS broadcast, with the SMS switch on in the chat screen, sends one green command
 * and stores an SMS alert.
 */
package hk.teldato.telephony;

import android.content.Intent;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    @Test
    public void smsFlashesGreenAndSavesAlert() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.tap(R.id.Button_Chat);
        host.tapSwitch("SMS");

        int before = host.watch.getWrites().size();
        host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        // Green is slot 4. The SmartII build shows SMS on amber in slot 3 instead and sets the
        // other LEDs to 1.
        assertArrayEquals(new byte[]{(byte) 0xdd, 0, 0, 0, 3, 4, 5}, host.nextWrite(before));
        List<Alert> alerts = Alert.getAllAlerts();
        assertEquals(1, alerts.size());
        assertEquals(Alert.ChatType.SMS, alerts.get(0).getAlertResource());
    }
}
