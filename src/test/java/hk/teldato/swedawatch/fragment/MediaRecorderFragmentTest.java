package hk.teldato.swedawatch.fragment;

import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderFragmentTest {

    private static Host openCamera() throws Exception {
        Host host = Host.start();
        host.addCameras();
        host.connectWatch();
        host.activity.findViewById(R.id.Button_CameraFragment).performClick();
        host.createSurfaces();
        host.pass(Duration.ofMillis(1500));
        return host;
    }

    /** The photos or videos in the app's camera folder (one folder for the whole JVM run). */
    private static int files(String suffix) {
        String[] names = new File(Model.getInstance().getPathStorageCamera()).list((dir, name) -> name.endsWith(suffix));
        return names == null ? 0 : names.length;
    }

    private static int rows(Host host, Uri collection, String suffix) {
        try (Cursor cursor = host.app.getContentResolver().query(collection, null, MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{"%" + suffix}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void watchKeyTakesPhotoIntoFolder() throws Exception {
        Host host = openCamera();
        int photos = files(".jpg");
        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> files(".jpg") == photos + 1);
        assertEquals(host.app.getString(R.string.captured), ShadowToast.getTextOfLatestToast());
        View thumbnail = host.activity.findViewById(R.id.Image_Thumbnail);
        host.waitFor(() -> thumbnail.getTag() != null);
        assertTrue(new File((String) thumbnail.getTag()).exists());
        assertTrue(rows(host, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ".jpg") > 0);
    }

    @Test
    public void timerDelaysThePhoto() throws Exception {
        Host host = openCamera();
        int photos = files(".jpg");
        host.activity.findViewById(R.id.camera_timer).performClick();
        assertTrue(host.watch.pressBottomShort());
        TextView countDown = host.activity.findViewById(R.id.Text_CountDown);
        host.waitFor(() -> "2".equals(countDown.getText().toString()));
        assertEquals(photos, files(".jpg"));
        host.waitFor(() -> files(".jpg") == photos + 1);
        assertFalse(countDown.isShown());
    }

    @Test
    public void videoModeKeyStartsAndStopsRecording() throws Exception {
        Host host = openCamera();
        host.activity.findViewById(R.id.camera_video).performClick();
        int videos = files(".mp4");
        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> {
            host.createSurfaces();
            return files(".mp4") == videos + 1;
        });
        TextView time = host.activity.findViewById(R.id.Text_RecordTime);
        host.waitFor(() -> "00:00:02".equals(time.getText().toString()));
        assertTrue(time.isShown());

        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> rows(host, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ".mp4") == 1);
        assertFalse(time.isShown());
    }

    @Test
    public void toggleFlashAndBottomLongKey() throws Exception {
        Host host = openCamera();
        host.activity.findViewById(R.id.camera_flash).performClick();
        // The back camera's own parameters (the shadow hands every opening of a camera the same).
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Camera.open(0).getParameters().getFlashMode());

        host.activity.findViewById(R.id.camera_toggle).performClick();
        host.idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        assertTrue(host.watch.pressBottomLong());
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(host.app.getString(R.string.findmealert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
