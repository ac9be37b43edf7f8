/*
 * Tests the camera screen placed directly in FrameContainer. It covers a busy camera reported in a
 * dialog, recording started by the watch's bottom key in video mode, and a recording error while
 * MediaRecorderFragmentTest.blockFolder is in effect. showCamera adds cameras and connects the
 * watch before the fragment is shown, then creates its surfaces and lets simulated time pass. The
 * busy camera and the recorder come from MediaRecorderFragmentTest's shadows, chosen per test
 * through Config.
 */
package hk.teldato.swedawatch.fragment;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older camera screen (CameraFragment), shown in the tabs' place of the running app. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    private static Host showCamera() throws Exception {
        Host host = Host.start();
        host.addCameras();
        host.connectWatch();
        host.activity.getSupportFragmentManager().beginTransaction().replace(R.id.FrameContainer, new CameraFragment()).commit();
        host.idle();
        host.createSurfaces();
        // One second of simulated time lets posted camera start-up work run, and any failure
        // dialog appear, before a test looks.
        host.pass(Duration.ofMillis(1000));
        return host;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    @Config(shadows = MediaRecorderFragmentTest.BusyCamera.class)
    public void busyCameraIsReported() throws Exception {
        Host host = showCamera();
        assertEquals(host.app.getString(R.string.msg_unable_to_connect_to_camera), dialogMessage());
    }

    @Test
    @Config(shadows = MediaRecorderFragmentTest.DeviceMediaRecorder.class)
    public void videoModeKeyRecords() throws Exception {
        Host host = showCamera();
        host.activity.findViewById(R.id.camera_video).performClick();
        assertTrue(host.watch.pressBottomShort());
        TextView time = host.activity.findViewById(R.id.Text_RecordTime);
        // The record time reads 00:00:01 once a second of recording has passed, which shows the
        // key press started recording.
        host.waitFor(() -> "00:00:01".equals(time.getText().toString()));
    }

    @Test
    public void videoWithoutFolderIsReported() throws Exception {
        Host host = showCamera();
        Runnable unblock = MediaRecorderFragmentTest.blockFolder();
        // The finally runs the returned undo action even when an assertion fails.
        try {
            host.activity.findViewById(R.id.camera_video).performClick();
            assertTrue(host.watch.pressBottomShort());
            host.waitFor(() -> host.app.getString(R.string.msg_unable_to_record).equals(dialogMessage()));
        } finally {
            unblock.run();
        }
    }
}
