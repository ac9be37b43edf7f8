/*
 * Tests the Bluetooth device picker opened from the main screen's device list toggle. It covers
 * pairing with the watch the host prepares, unpairing a watch that is already connected, and the
 * prompt shown when Bluetooth is off. openPicker waits until the list holds exactly one row, and
 * row reads that first row, so the tests rely on the host's watch being the only device listed.
 */
package hk.teldato.swedawatch.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.service.SWService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerActivityTest {

    private DevicePickerActivity openPicker(Host host) throws Exception {
        host.activity.findViewById(R.id.Toggle_DeviceList).performClick();
        final DevicePickerActivity picker = host.startNext(DevicePickerActivity.class);
        final ListView list = (ListView) picker.findViewById(R.id.DeviceList);
        // The list fills asynchronously. Waiting for one child keeps row() from returning null.
        host.waitFor(() -> list.getChildCount() == 1);
        return picker;
    }

    private View row(DevicePickerActivity picker) {
        return ((ListView) picker.findViewById(R.id.DeviceList)).getChildAt(0);
    }

    @Test
    public void pairConnectsTheWatchAndClosesThePicker() throws Exception {
        final Host host = Host.start();
        final DevicePickerActivity picker = openPicker(host);
        assertEquals("X-Watch TW-120\n(" + Host.WATCH_ADDRESS + ")", ((TextView) row(picker).findViewById(R.id.Text_DeviceInfo)).getText().toString());
        assertEquals(picker.getString(R.string.disconnected), ((TextView) row(picker).findViewById(R.id.Text_DeviceState)).getText().toString());

        // Pairing shows an alert dialog while it works, and the picker then finishes itself. The
        // checks after the wait therefore see the connected state.
        row(picker).findViewById(R.id.Button_Pair).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        host.waitFor(picker::isFinishing);

        SWService service = (SWService) host.service;
        assertTrue(service.hasConnectedDevice());
        // The paired address must be stored under SP_KEY_PAIREDDEVICE. The service must also have
        // subscribed to the watch's notifications and written at least one command to it.
        assertEquals(Host.WATCH_ADDRESS, Model.getInstance().getPreference("SP_KEY_PAIREDDEVICE", null));
        assertTrue(host.watch.isNotifying());
        host.waitFor(() -> host.watch.getWrites().size() > 0);
    }

    @Test
    public void unpairForgetsAndDisconnectsTheWatch() throws Exception {
        final Host host = Host.start();
        // Starting already connected makes the row's button read unpair, so the same click takes
        // the other path.
        final SWService service = host.connectWatch();
        DevicePickerActivity picker = openPicker(host);
        assertEquals(picker.getString(R.string.unpair), ((TextView) row(picker).findViewById(R.id.Button_Pair)).getText().toString());

        row(picker).findViewById(R.id.Button_Pair).performClick();
        host.waitFor(() -> !service.hasConnectedDevice());
        assertNull(Model.getInstance().getPairedDevice());
        assertFalse(host.watch.isConnected());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        Host host = Host.start();
        // The default adapter is disabled before the picker starts, so its start-up sees Bluetooth
        // off and shows msg_turnon_bt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.activity.findViewById(R.id.Toggle_DeviceList).performClick();
        host.startNext(DevicePickerActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.msg_turnon_bt), shadowOf(dialog).getMessage().toString());
    }
}
