/*
 * Checks, in the SmartII build, that with the SMS switch on in MessageFragmentSmartII an incoming
 * SMS broadcast yields one watch command lighting only the amber LED, plus a stored SMS alert.
 */
package hk.teldato.swedawatch.service;

import android.content.Intent;
import android.provider.Telephony;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.fragment.WatchSubFragment.MessageFragmentSmartII;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs in the SmartII build (mvn test -PsmartII). */
@RunWith(RobolectricTestRunner.class)
public class SWServiceSmartIITest {
    @Test
    public void smsOnTheMessageScreenLightsTheAmberLedAlone() throws Exception {
        final Host host = Host.start();
        host.connectWatch();
        final View message = host.activity.findViewById(R.id.Button_Message);
        host.tap(R.id.Button_Message);
        // The second tap comes only once the button is fully opaque, and only then is the message
        // fragment expected in FrameContainer.
        host.waitFor(() -> message.getAlpha() == 1f);
        host.tap(R.id.Button_Message);
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.FrameContainer) instanceof MessageFragmentSmartII);
        host.tapSwitch("SMS");

        int before = host.watch.getWrites().size();
        host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        // amber flashing, every other LED off; vibration and buzzer as for messages
        assertArrayEquals(new byte[]{(byte) 0xdd, 1, 1, 3, 1, 4, 5}, host.nextWrite(before));
        assertEquals(Alert.ChatType.SMS, Alert.getAllAlerts().get(0).getAlertResource());
    }
}
