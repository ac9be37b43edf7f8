/*
 * Tests what a short press of the watch's bottom key does once Map tab auto check-in is on, in
 * each state the app can be in. On the Map tab it opens the check-in activity with its place list;
 * on the Watch tab it checks in at the nearest place. With no screen it checks in and posts a
 * notification, and with auto check-in turned off again it only drops a pin. fixAt gives the phone
 * a last known GPS fix and autoCheckInOnMapTab turns the preference on. title and latestFeedItem
 * read the outcome back from the newest alert dialog and from the graph's me/feed. Each test
 * connects the watch first, because the key press comes from it.
 */
package hk.teldato.swedawatch.activity;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Pin;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SWFacebookCheckInActivityTest {

    @Test
    public void bottomKeyOnMapTabChecksInAtPickedPlace() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        // The place list and the place named in the post depend on this fix. The test expects the
        // first listed place to be the one posted.
        fixAt(host, 22.3193, 114.1694);
        autoCheckInOnMapTab(host);
        assertTrue(Model.getInstance().getPreference("SP_KEY_FACEBOOK_AUTO_CHECKIN", false));

        host.watch.pressBottomShort();
        host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        SWFacebookCheckInActivity checkIn = host.startNext(SWFacebookCheckInActivity.class);
        // Also checks for PlaceList, so that some other dialog shown first does not end the wait.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.PlaceList) != null);
        Dialog places = ShadowDialog.getLatestDialog();
        ListView list = (ListView) places.findViewById(R.id.PlaceList);
        // Idling lets the list lay out its rows, so getChildAt(0) is not null.
        host.idle();
        list.getChildAt(0).performClick();
        places.findViewById(R.id.Button_CheckIn).performClick();
        // The check-in counts as done once a newer dialog replaces the places dialog; that
        // dialog's title is read next.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != places);

        assertEquals("Checked in", title());
        JSONObject post = latestFeedItem(host);
        assertEquals("Mong Kok Station", post.getJSONObject("place").getString("name"));
    }

    @Test
    public void noPlaceNearbySaysSo() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        // With this fix the test expects no nearby places, reported in an alert dialog title.
        fixAt(host, 0.0, 0.0);
        autoCheckInOnMapTab(host);
        host.watch.pressBottomShort();
        host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        host.startNext(SWFacebookCheckInActivity.class);
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No places nearby to check in.", title());
    }

    @Test
    public void bottomKeyOnWatchTabChecksInAtNearestPlace() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        fixAt(host, 22.2937, 114.1686);
        autoCheckInOnMapTab(host);
        // Leaving for the Watch tab keeps auto check-in on. From there the key checks in at once,
        // with no list shown.
        host.activity.findViewById(R.id.Button_WatchFragment).performClick();
        host.idle();
        host.watch.pressBottomShort();
        host.waitFor(() -> "Checked in".equals(title()));
        assertEquals("Star Ferry Pier", latestFeedItem(host).getJSONObject("place").getString("name"));
    }

    @Test
    public void bottomKeyWithNoScreenChecksInAndNotifies() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        fixAt(host, 22.2823, 114.1886);
        autoCheckInOnMapTab(host);
        // Pausing and stopping SWActivity leaves no screen in front, so the check-in result must
        // arrive as a notification.
        host.controller.pause().stop();
        host.idle();
        host.watch.pressBottomShort();
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        host.waitFor(() -> notifications.size() > 0);
        assertEquals("Checked in", shadowOf(notifications.getAllNotifications().get(0)).getContentText());
        assertEquals("Victoria Park", latestFeedItem(host).getJSONObject("place").getString("name"));
    }

    @Test
    public void bottomKeyOnMapTabOnlyDropsPinWithAutoCheckInOff() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        fixAt(host, 22.3193, 114.1694);
        autoCheckInOnMapTab(host);
        // A second click on the Facebook button turns auto check-in off. The preference must then
        // read false even when the default asked for is true.
        host.activity.findViewById(R.id.Button_Facebook).performClick();
        assertFalse(Model.getInstance().getPreference("SP_KEY_FACEBOOK_AUTO_CHECKIN", true));
        host.watch.pressBottomShort();
        // With auto check-in off, the key still saves one pin, and no activity may be started.
        host.waitFor(() -> Pin.getPinsCount() == 1);
        host.idle();
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    /** Turns on the Map tab's Facebook button (auto check-in). */
    static void autoCheckInOnMapTab(Host host) {
        host.activity.findViewById(R.id.Button_MapFragment).performClick();
        host.idle();
        host.activity.findViewById(R.id.Button_Facebook).performClick();
        host.idle();
    }

    /**
     * The newest alert dialog's title as a string, or null when no alert dialog has been shown.
     */
    static String title() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The phone's location fix, as the host gives it. */
    static void fixAt(Host host, double latitude, double longitude) {
        // Enables the GPS provider and sets a last known location stamped with the current time.
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Reads me/feed back from the graph with the app's session. */
    static JSONObject latestFeedItem(Host host) throws Exception {
        // The one-element array lets the callback lambda hand its response out, and waitFor polls
        // until it is set. A limit of 1 asks for only the newest post, read as data[0]; an empty
        // feed makes getJSONObject(0) throw.
        final Response[] got = new Response[1];
        Bundle parameters = new Bundle();
        parameters.putInt("limit", 1);
        new Request(Session.getActiveSession(), "me/feed", parameters, null, response -> got[0] = response).executeAsync();
        host.waitFor(() -> got[0] != null);
        return got[0].getGraphObject().getInnerJSONObject().getJSONArray("data").getJSONObject(0);
    }
}
