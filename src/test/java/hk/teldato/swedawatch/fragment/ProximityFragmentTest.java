/*
 * Robolectric tests for the proximity tab. They set the simulated watch's signal strength and
 * check what follows: the last byte array written to the watch, the stored alerts, dialogs,
 * notifications and the watch indicator's position. The watch is connected before the tab opens,
 * so signal readings reach the tab from the start. The two arrays below are compared byte for byte
 * with the watch's last write.
 */
package hk.teldato.swedawatch.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximityFragmentTest {
    private static final byte[] OUT_OF_RANGE = {(byte) 0xdd, 3, 3, 3, 3, 4, 5};
    private static final byte[] FIND_WATCH = {(byte) 0xdd, 0, 0, 0, 0, 3, 3};

    private static Host openProximity() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.activity.findViewById(R.id.Button_ProximityFragment).performClick();
        host.idle();
        return host;
    }

    /**
     * Returns the newest write. With no writes yet, get(-1) throws IndexOutOfBoundsException.
     */
    private static byte[] lastWrite(Host host) {
        List<byte[]> writes = host.watch.getWrites();
        return writes.get(writes.size() - 1);
    }

    @Test
    public void outOfRangeRaisesAlarmAndComingBackCancelsIt() throws Exception {
        Host host = openProximity();
        View indicator = host.activity.findViewById(R.id.Indicator_Watch);
        // At -100 the watch counts as out of range at the tab's starting limit, which stores one
        // OutOfRange alert, writes OUT_OF_RANGE and shows the out-of-range dialog.
        host.watch.setRssi(-100);
        host.waitFor(() -> Alert.getAlertsCount() == 1);
        assertArrayEquals(OUT_OF_RANGE, lastWrite(host));
        assertEquals(Alert.OtherType.OutOfRange, Alert.getAllAlerts().get(0).getAlertResource());
        assertEquals(host.app.getString(R.string.outofrange), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A positive X translation shows the indicator moved away from its resting place for the
        // weak signal.
        assertTrue(indicator.getTranslationX() > 0);

        // Coming back to -60 writes a different array, and the alert count stays at 1: returning
        // adds no alert.
        host.watch.setRssi(-60);
        host.waitFor(() -> !Arrays.equals(OUT_OF_RANGE, lastWrite(host)));
        assertArrayEquals(new byte[]{(byte) 0xdd, 1, 1, 1, 1, 1, 1}, lastWrite(host));
        assertEquals(1, Alert.getAlertsCount());
    }

    @Test
    public void outOfRangeWithNoScreenInFrontIsANotification() throws Exception {
        Host host = openProximity();
        // With the activity paused, the same weak signal gives a notification carrying the
        // out-of-range text, and no dialog is shown.
        host.controller.pause();
        host.watch.setRssi(-100);
        host.waitFor(() -> Alert.getAlertsCount() == 1);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(host.app.getString(R.string.outofrange), shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void seekbarLimitIsStoredAndAlarmSwitchedOffRaisesNothing() throws Exception {
        Host host = openProximity();
        View seekbar = host.activity.findViewById(R.id.Seekbar);
        long now = SystemClock.uptimeMillis();
        // A down and up touch at the seekbar's left edge (x 0, vertical middle) sets the limit,
        // which is stored as 5 under SP_KEY_PROXIMITY_DISTANCE.
        seekbar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, seekbar.getHeight() / 2f, 0));
        seekbar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, seekbar.getHeight() / 2f, 0));
        assertEquals(5f, Model.getInstance().getPreference("SP_KEY_PROXIMITY_DISTANCE", 0f), 0.01f);

        // Turning the alarm switch off stores false. Ten seconds at -80 then raise neither an
        // alert nor a dialog.
        host.activity.findViewById(R.id.Switch_ProximityAlert).performClick();
        assertEquals(false, Model.getInstance().getPreference("SP_KEY_PROXIMITY_ALARM", true));
        host.watch.setRssi(-80);
        host.pass(Duration.ofSeconds(10));
        assertEquals(0, Alert.getAlertsCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Switching the alarm back on while the signal is still -80 raises the alert that was held
        // back, with the same OUT_OF_RANGE write.
        host.activity.findViewById(R.id.Switch_ProximityAlert).performClick();
        host.waitFor(() -> Alert.getAlertsCount() == 1);
        assertArrayEquals(OUT_OF_RANGE, lastWrite(host));
    }

    @Test
    public void findWatchMakesWatchVibrateAndBuzzOnce() throws Exception {
        Host host = openProximity();
        // The Find Watch button writes FIND_WATCH to the watch and stores a FindWatch alert as the
        // first alert.
        host.activity.findViewById(R.id.Button_FindWatch).performClick();
        host.waitFor(() -> Arrays.equals(FIND_WATCH, lastWrite(host)));
        assertEquals(Alert.OtherType.FindWatch, Alert.getAllAlerts().get(0).getAlertResource());
    }
}
