/*
 * Checks the main activity right after start, and the cleanup when the camera tab is left. The
 * first test expects the Watch tab selected, the other tabs shown, a WatchFragment in
 * FrameContainer, and a bound SWService whose BLE manager already knows the host's watch by
 * address. The second shows the camera tab with cameras and surfaces present, then leaves it. It
 * expects the MediaRecorderFragment, looked up by its simple class name tag, to be gone.
 */
package hk.teldato.swedawatch.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.MediaRecorderFragment;
import hk.teldato.swedawatch.fragment.WatchFragment;
import hk.teldato.swedawatch.service.SWService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SWActivityTest {
    @Test
    public void startShowsWatchTabAndBindsService() throws Exception {
        Host host = Host.start();
        SWActivity activity = host.activity;
        assertTrue(activity.findViewById(R.id.Button_WatchFragment).isSelected());
        for (int id : new int[]{R.id.Button_ProximityFragment, R.id.Button_MapFragment, R.id.Button_CameraFragment}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FrameContainer) instanceof WatchFragment);
        SWService service = activity.getService();
        assertEquals(SWService.class, service.getClass());
        // the prepared BLE manager knows the watch the phone sees
        assertEquals("TW-120", service.getDeviceName(Host.WATCH_ADDRESS));
    }

    @Test
    public void leavingTheCameraTabDropsItsFragment() throws Exception {
        Host host = Host.start();
        host.addCameras();
        host.tap(R.id.Button_CameraFragment);
        host.createSurfaces();
        host.tap(R.id.Button_WatchFragment);
        assertNull(host.activity.getSupportFragmentManager().findFragmentByTag(MediaRecorderFragment.class.getSimpleName()));
    }
}
