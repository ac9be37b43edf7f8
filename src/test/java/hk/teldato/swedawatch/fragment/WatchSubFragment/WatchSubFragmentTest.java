package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class WatchSubFragmentTest {
    @Test
    public void soundAndVibrationSwitchesShapeTheScreensPattern() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.tap(R.id.Button_Call);
        host.tapSwitch("Incoming call");
        host.tapSwitch("Sound");
        host.tapSwitch("Vibration");
        host.activity.onBackPressed();
        host.idle();
        host.tap(R.id.Button_Message);
        host.tapSwitch("Low phone battery");
        host.tapSwitch("Vibration");

        int before = host.watch.getWrites().size();
        Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ring.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "91234567");
        host.app.sendBroadcast(ring);
        assertArrayEquals(new byte[]{(byte) 0xdd, 0, 3, 0, 0, 0, 0}, host.nextWrite(before));

        before = host.watch.getWrites().size();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertArrayEquals(new byte[]{(byte) 0xdd, 0, 0, 3, 0, 0, 5}, host.nextWrite(before));
    }
}
