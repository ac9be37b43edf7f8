/*
 * Tests the Map tab. It covers saved pins shown as markers, a marker's bubble, a pin dropped by
 * the watch's bottom key at the current fix, deleting pins, having no fix, the key press just
 * after leaving the tab, and the screen going away before any fix arrives. openMap opens the tab
 * and returns the GoogleMap from its MapView. Pins are saved and read back through Pin, and
 * markers through the map.
 */
package hk.teldato.swedawatch.fragment;

import android.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.database.model.Pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private static GoogleMap openMap(Host host) {
        host.activity.findViewById(R.id.Button_MapFragment).performClick();
        host.idle();
        return ((MapView) host.activity.findViewById(R.id.map)).getMap();
    }

    @Test
    public void pinsBecomeMarkersWithBubblesAndWatchKeyDropsOne() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.locate(22.3, 114.2);
        new Pin(22.28, 114.16).save();
        GoogleMap map = openMap(host);
        assertEquals(1, map.getMarkers().size());
        // Waits until the camera has moved to the fix set by locate, latitude 22.3.
        host.waitFor(() -> map.getCameraPosition().target.latitude == 22.3);

        Marker saved = map.getMarkers().get(0);
        // After the marker click, the marker's icon carries a bitmap; the click elsewhere on the
        // map clears it again.
        map.performMarkerClick(saved);
        assertNotNull(saved.getIcon().getBitmap());
        // The description must be a time and a date: two-digit hour and minute with AM or PM, a
        // comma, then the day, a three-letter month and a four-digit year.
        assertTrue(Pin.getAllPins().get(0).getDescription().matches("\\d\\d:\\d\\d[AP]M, \\d{1,2} [A-Z][a-z]{2} \\d{4}"));
        map.performMapClick(new LatLng(0, 0));
        assertNull(saved.getIcon().getBitmap());

        assertTrue(host.watch.pressBottomShort());
        // The key press saves a second pin at the fix, adds its marker last, and records a DropPin
        // alert.
        host.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(2, Pin.getPinsCount());
        assertEquals(new LatLng(22.3, 114.2), map.getMarkers().get(1).getPosition());
        assertEquals(Alert.OtherType.DropPin, Alert.getAllAlerts().get(0).getAlertResource());

        // The delete button clears every pin and every marker, not only the selected one.
        host.activity.findViewById(R.id.Button_DeletePin).performClick();
        assertEquals(0, map.getMarkers().size());
        assertEquals(0, Pin.getPinsCount());
    }

    @Test
    public void withoutLocationSaysSoAndDropsNoPin() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        GoogleMap map = openMap(host);
        // Without a fix, opening the tab shows the no-location toast. The key press then shows an
        // alert with the same title and saves nothing.
        host.waitFor(() -> host.app.getString(R.string.msg_no_location).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(host.app.getString(R.string.msg_no_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, map.getMarkers().size());
        assertEquals(0, Pin.getPinsCount());
    }

    @Test
    public void leavingTheMapAtOnceLeavesTheWatchKeyToTheNextTab() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.locate(22.3, 114.2);
        // Map, then at once Proximity
        host.activity.findViewById(R.id.Button_MapFragment).performClick();
        // No idle between the Map click and this tap. The pin is still saved, but the dialog
        // titled pinadded must come from the Proximity tab.
        host.tap(R.id.Button_ProximityFragment);

        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> Pin.getPinsCount() == 1);
        host.idle();
        // the Proximity tab's key handling says so; the Map tab's would not
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(host.app.getString(R.string.pinadded), shadowOf(dialog).getTitle());
    }

    @Test
    public void noFixArrivingAfterTheScreenWentAwayIsDropped() throws Exception {
        Host host = Host.start();
        openMap(host);
        // SWActivity is destroyed right after the map opens, then four seconds pass with no fix.
        // The test passes as long as nothing throws.
        host.controller.pause().stop().destroy();
        host.pass(Duration.ofSeconds(4));
    }
}
