/*
 * Exercises SWService through a Host with a simulated watch. It covers an incoming-call pattern
 * and its reminder, shaped by the app's vibration toggle, and alerts that are kept though nothing
 * is written when no watch is connected. It covers the watch keys: top short sends a command,
 * bottom long raises a find-phone notification and dialog, and bottom short drops a named pin or
 * reports a missing location. It also covers a saved paired address that is reconnected on start
 * and again after the link drops. Commands are read from the writes at or after a count taken just
 * before each action.
 */
package hk.teldato.swedawatch.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.SWActivity;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.database.model.Pin;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SWServiceTest {

    /**
     * Broadcasts a ringing phone state that carries a number.
     */
    private static void ring(Host host) {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100");
        host.app.sendBroadcast(ringing);
    }

    private static String lastTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void patternReachesTheWatchOncePerTickAndObeysTheAppSwitches() throws Exception {
        final Host host = Host.start();
        host.connectWatch();
        // The incoming-call preference is set directly, not through the call screen.
        Model.getInstance().setPreference("SP_KEY_CALL_INCOMING", true);
        host.activity.findViewById(R.id.Toggle_Vibration).performClick();
        // The default of true makes this a real check that the click turned the switch off.
        assertFalse(Model.getInstance().getPreference("SP_KEY_APP_VIBRATION", true));
        int before = host.watch.getWrites().size();

        ring(host);
        host.waitFor(() -> host.watch.getWrites().size() > before);
        // red flashing fast, vibration left alone (switched off), buzzer mid
        assertEquals("dd000300000005", host.commands().get(before));
        // Compare CallReceiverTest's RED_CALL, dd 00 03 00 00 04 05: only slot 5 differs, 00 here
        // because vibration is switched off.
        host.waitFor(() -> host.commands().size() > before + 1);
        // ten ticks on the red LED turns to its slow-flash reminder and the buzzer reminds once
        assertEquals("dd000400000003", host.commands().get(before + 1));
    }

    @Test
    public void nothingIsWrittenWithoutAWatch() throws Exception {
        Host host = Host.start();
        Model.getInstance().setPreference("SP_KEY_CALL_INCOMING", true);
        ring(host);
        // Waiting for the stored alert shows the ring was handled before the empty write list is
        // checked.
        host.waitFor(() -> Alert.getAlertsCount() == 1);
        assertTrue(host.watch.getWrites().isEmpty());
    }

    @Test
    public void keysClearAlertsFindThePhoneAndDropPins() throws Exception {
        final Host host = Host.start();
        host.connectWatch();
        // A location is set before the keys are pressed, so the bottom-short press below has a fix
        // for its pin.
        host.locate(22.3193, 114.1694);
        host.idle();

        final int before = host.watch.getWrites().size();
        host.watch.pressTopShort();
        host.waitFor(() -> host.watch.getWrites().size() > before);
        // Every slot is 01, which the SmartII test's comment reads as LED off.
        assertEquals("dd010101010101", host.commands().get(before));

        host.watch.pressBottomLong();
        host.waitFor(() -> Alert.getAlertsCount() == 1);
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The sound URI must end in the id of the findmealert raw resource.
        assertTrue(notification.sound.toString().endsWith("/" + R.raw.findmealert));
        host.waitFor(() -> host.app.getString(R.string.findmealert).equals(lastTitle()));

        host.watch.pressBottomShort();
        host.waitFor(() -> Pin.getPinsCount() == 1);
        // The first dropped pin is named Pin 1.
        assertEquals("Pin 1", Pin.getAllPins().get(0).getName());
        host.waitFor(() -> host.app.getString(R.string.pinadded).equals(lastTitle()));
        List<Alert> alerts = Alert.getAllAlertsSortByType();
        // Summing the two sub types accepts the find-phone and drop-pin alerts in either order.
        assertEquals(Alert.OtherType.FindPhone.ordinal() + Alert.OtherType.DropPin.ordinal(),
                alerts.get(0).getAlertSubType() + alerts.get(1).getAlertSubType());
    }

    @Test
    public void tappingTheFindMeNotificationOpensTheApp() throws Exception {
        final Host host = Host.start();
        host.connectWatch();
        host.watch.pressBottomLong();
        host.waitFor(() -> Alert.getAlertsCount() == 1);
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(notification.contentIntent);
        // The notification's PendingIntent must target SWActivity.
        assertEquals(SWActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void twoPinDropsWithoutAFixBothStopAskingForLocation() throws Exception {
        final Host host = Host.start();
        host.connectWatch();
        final LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        host.watch.pressBottomShort();
        host.watch.pressBottomShort();
        // Each press without a fix registers its own location listener, so two are registered in
        // all.
        host.waitFor(() -> shadowOf(manager).getLocationUpdateListeners().size() == 2);
        host.pass(Duration.ofSeconds(4));
        // Four seconds later, neither listener is still registered.
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void bottomShortWithoutALocationSaysSo() throws Exception {
        final Host host = Host.start();
        host.connectWatch();
        // Waiting for no dialog first means the dialog seen next comes from this press.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == null);
        host.watch.pressBottomShort();
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(host.app.getString(R.string.msg_no_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No pin is saved without a location.
        assertEquals(0, Pin.getPinsCount());
    }

    @Test
    public void aPairedWatchIsFoundAgainAndReconnectsAfterADrop() throws Exception {
        // The paired address is stored before start, so the service finds the watch without
        // connectWatch.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP_KEY_SWEDAWATCH", Context.MODE_PRIVATE)
                .edit().putString("SP_KEY_PAIREDDEVICE", Host.WATCH_ADDRESS).commit();
        final Host host = Host.start();
        final SWService service = (SWService) host.service;
        // The service must be connected and the watch notifying before the link is dropped.
        host.waitFor(() -> service.hasConnectedDevice() && host.watch.isNotifying());

        host.watch.dropLink();
        // After the drop, the service reports no device and calls the watch again.
        host.waitFor(() -> !service.hasConnectedDevice() && host.watch.isBeingCalled());
        host.watch.comeBack();
        host.waitFor(service::hasConnectedDevice);
    }
}
