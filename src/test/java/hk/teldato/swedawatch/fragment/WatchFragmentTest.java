/*
 * Tests for the watch tab. The device list toggle follows the watch's link state, and the battery
 * image follows the level the watch reports. A second test checks that a quick switch from the
 * watch tab to the proximity tab still leaves the watch's readings flowing to the proximity tab.
 */
package hk.teldato.swedawatch.fragment;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchFragmentTest {

    private static int batteryImage(ImageView image) {
        // Gives the resource id the image's drawable was created from, so a level can be checked
        // against the expected battery picture.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void watchTabShowsConnectionAndBatteryLevel() throws Exception {
        final Host host = Host.start();
        final ImageView battery = (ImageView) host.activity.findViewById(R.id.Image_Battery);
        assertFalse(host.activity.findViewById(R.id.Toggle_DeviceList).isSelected());

        // The level is set before connecting, so the first reading after connection is 50. That
        // maps to battery_60, as 20 maps to battery_30 and 90 to battery_100.
        host.watch.setBatteryLevel(50);
        host.connectWatch();
        host.waitFor(() -> host.activity.findViewById(R.id.Toggle_DeviceList).isSelected());
        host.waitFor(() -> battery.getDrawable() != null && batteryImage(battery) == R.drawable.battery_60);

        host.watch.setBatteryLevel(20);
        host.waitFor(() -> batteryImage(battery) == R.drawable.battery_30);
        host.watch.setBatteryLevel(90);
        host.waitFor(() -> batteryImage(battery) == R.drawable.battery_100);

        // Dropping the link unselects the device list toggle again.
        host.watch.dropLink();
        host.waitFor(() -> !host.activity.findViewById(R.id.Toggle_DeviceList).isSelected());
    }

    @Test
    public void leavingTheWatchTabAtOnceLeavesTheWatchToTheNextTab() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.tap(R.id.Button_ProximityFragment);
        // Watch, then at once Proximity
        host.activity.findViewById(R.id.Button_WatchFragment).performClick();
        host.tap(R.id.Button_ProximityFragment);

        View indicator = host.activity.findViewById(R.id.Indicator_Watch);
        host.watch.setRssi(-100);
        // One stored alert after the weak signal shows the proximity tab still handles the watch's
        // readings after the quick switch.
        host.waitFor(() -> Alert.getAlertsCount() == 1);
        // the Proximity tab still gets the watch's signal readings
        assertTrue(indicator.getTranslationX() > 0);
    }
}
