/*
 * Robolectric tests that drive the camera tab through the shared Host helper. Each test starts the
 * app, opens the tab, then presses the watch's bottom key or the on-screen buttons. It then waits
 * for results in the camera folder, in the media store, in toasts and in views. The camera folder
 * lasts for the whole JVM run, so photo and video counts are taken just before an action and
 * compared with the count after it. Two shadows, chosen per test with @Config, make opening a
 * camera fail or make prepare fail while the camera is locked. blockFolder swaps the folder for a
 * plain file and hands back the step that undoes the swap.
 */
package hk.teldato.swedawatch.fragment;

import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderFragmentTest {

    /**
     * Cameras are added before the camera tab is tapped, so the tab has cameras to open, and the
     * watch is connected so tests can press its keys. Surfaces are created after the tab is shown.
     * Letting 1500 ms of app time pass before returning gives the tab time to act on those
     * surfaces.
     */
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
        // File.list returns null when the folder does not exist or is not a directory, and that
        // case counts as zero files.
        String[] names = new File(Model.getInstance().getPathStorageCamera()).list((dir, name) -> name.endsWith(suffix));
        return names == null ? 0 : names.length;
    }

    private static int rows(Host host, Uri collection, String suffix) {
        // The LIKE pattern "%" + suffix matches rows whose stored path ends with the suffix, for
        // example any path ending in ".jpg". Try-with-resources closes the cursor once the count
        // is read.
        try (Cursor cursor = host.app.getContentResolver().query(collection, null, MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{"%" + suffix}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void watchKeyTakesPhotoIntoFolder() throws Exception {
        Host host = openCamera();
        // The count before the key press is the baseline, because earlier tests in the same run
        // may already have left photos in the folder.
        int photos = files(".jpg");
        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> files(".jpg") == photos + 1);
        assertEquals(host.app.getString(R.string.captured), ShadowToast.getTextOfLatestToast());
        View thumbnail = host.activity.findViewById(R.id.Image_Thumbnail);
        // The thumbnail view's tag holds the saved file's path, and it is set only after the
        // capture, so the test waits for it before reading it.
        host.waitFor(() -> thumbnail.getTag() != null);
        assertTrue(new File((String) thumbnail.getTag()).exists());
        assertTrue(rows(host, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ".jpg") > 0);
    }

    @Test
    public void timerDelaysThePhoto() throws Exception {
        Host host = openCamera();
        int photos = files(".jpg");
        // With the timer on, the key press starts a countdown instead of taking the photo at once.
        host.activity.findViewById(R.id.camera_timer).performClick();
        assertTrue(host.watch.pressBottomShort());
        TextView countDown = host.activity.findViewById(R.id.Text_CountDown);
        // While the countdown shows "2", the folder still holds the baseline number of photos; the
        // photo lands only after the countdown ends.
        host.waitFor(() -> "2".equals(countDown.getText().toString()));
        assertEquals(photos, files(".jpg"));
        host.waitFor(() -> files(".jpg") == photos + 1);
        assertFalse(countDown.isShown());
    }

    @Test
    public void videoModeKeyStartsAndStopsRecording() throws Exception {
        Host host = openCamera();
        // Video mode is chosen before the baseline is taken, so the new .mp4 counted below comes
        // from the recording.
        host.activity.findViewById(R.id.camera_video).performClick();
        int videos = files(".mp4");
        assertTrue(host.watch.pressBottomShort());
        // Surfaces are created again on each poll until the recording's file shows up in the
        // folder, which happens while recording, before the stop press.
        host.waitFor(() -> {
            host.createSurfaces();
            return files(".mp4") == videos + 1;
        });
        TextView time = host.activity.findViewById(R.id.Text_RecordTime);
        // The record time reads hours, minutes and seconds, so "00:00:02" means two seconds of
        // recording.
        host.waitFor(() -> "00:00:02".equals(time.getText().toString()));
        assertTrue(time.isShown());

        // The second press stops recording. Only then does the video get a media store row and the
        // time text hide.
        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> rows(host, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ".mp4") == 1);
        assertFalse(time.isShown());
    }

    @Test
    public void toggleFlashAndBottomLongKey() throws Exception {
        Host host = openCamera();
        // One click on the flash button sets the back camera's flash mode to on.
        host.activity.findViewById(R.id.camera_flash).performClick();
        // The back camera's own parameters (the shadow hands every opening of a camera the same).
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Camera.open(0).getParameters().getFlashMode());

        // The toggle switches to camera id 1. idle lets the reopening run before the id is
        // checked.
        host.activity.findViewById(R.id.camera_toggle).performClick();
        host.idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // A long press of the bottom key raises the find-me alert even while the camera tab is
        // open.
        assertTrue(host.watch.pressBottomLong());
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(host.app.getString(R.string.findmealert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** The phone's camera while another app holds it: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Every open throws, as the platform does when the camera service cannot be reached, so
         * the tab must report the failure rather than get a camera.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** The phone's recorder: prepare fails while the app still holds the lock of the camera it was given. */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        /**
         * Prepare throws whenever a camera is set and its shadow still reports it locked. So
         * recording starts only if the camera is unlocked before prepare. Otherwise the shadow's
         * own prepare runs.
         */
        @Implementation
        protected void prepare() {
            if (getCamera() != null && ((ShadowCamera) Shadow.extract(getCamera())).isLocked()) {
                throw new RuntimeException("prepare failed");
            }
            super.prepare();
        }
    }

    /** Puts a plain file where the camera folder goes, so the folder cannot be made; the step returned undoes it. */
    static Runnable blockFolder() throws IOException {
        // The folder is renamed to the same path plus ".away", the parent is made if needed, and
        // an empty file takes the folder's path. If the folder did not exist yet, the first rename
        // just returns false and the undo step only deletes the file.
        File folder = new File(Model.getInstance().getPathStorageCamera());
        File away = new File(folder.getPath() + ".away");
        folder.renameTo(away);
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        return () -> {
            folder.delete();
            away.renameTo(folder);
        };
    }

    private static Fragment shown(Host host) {
        // Returns whatever fragment currently sits in the camera preview container.
        return host.activity.getSupportFragmentManager().findFragmentById(R.id.Container_CameraPreview);
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraIsReported() throws Exception {
        // No watch is connected here: the toast comes from tapping the tab and creating surfaces
        // alone.
        Host host = Host.start();
        host.addCameras();
        host.tap(R.id.Button_CameraFragment);
        host.createSurfaces();
        assertEquals(host.app.getString(R.string.msg_unable_to_connect_to_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void videoThenPhotoThumbnailsAndRows() throws Exception {
        // DeviceMediaRecorder is active, so this recording succeeds only if the tab unlocks the
        // camera before prepare.
        Host host = openCamera();
        host.activity.findViewById(R.id.camera_video).performClick();
        assertTrue(host.watch.pressBottomShort());
        TextView time = host.activity.findViewById(R.id.Text_RecordTime);
        host.waitFor(() -> {
            host.createSurfaces();
            return "00:00:01".equals(time.getText().toString());
        });
        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> rows(host, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ".mp4") == 1);
        // The stand-in's video cannot be decoded: no thumbnail, and no image row for the video.
        View thumbnail = host.activity.findViewById(R.id.Image_Thumbnail);
        // After the video stops, the thumbnail is hidden, and no image row is written for the .mp4
        // path.
        host.waitFor(() -> !thumbnail.isShown());
        assertEquals(0, rows(host, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ".mp4"));

        // Back in photo mode the surfaces are created again before the key press. The photo then
        // shows the thumbnail with a .jpg path and adds exactly one image row.
        host.activity.findViewById(R.id.camera_photo).performClick();
        host.createSurfaces();
        assertTrue(host.watch.pressBottomShort());
        host.waitFor(() -> thumbnail.isShown() && String.valueOf(thumbnail.getTag()).endsWith(".jpg"));
        assertEquals(1, rows(host, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ".jpg"));
    }

    @Test
    public void photoIsSavedWhenLeavingRightAfter() throws Exception {
        Host host = openCamera();
        // While the test holds the fragment's monitor, any code that synchronizes on that fragment
        // waits. That lets the test press the key, see the toast and leave the tab first, and the
        // photo's row must still appear afterwards.
        synchronized (shown(host)) {
            assertTrue(host.watch.pressBottomShort());
            host.waitFor(() -> host.app.getString(R.string.captured).equals(ShadowToast.getTextOfLatestToast()));
            host.tap(R.id.Button_WatchFragment);
        }
        host.waitFor(() -> rows(host, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ".jpg") == 1);
    }

    @Test
    public void leavingInVideoModeReleasesTheCamera() throws Exception {
        Host host = openCamera();
        // Reflection reads the fragment's private camera field while the tab is still shown, so
        // its shadow can be checked after leaving.
        Field field = shown(host).getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(shown(host));
        host.activity.findViewById(R.id.camera_video).performClick();
        host.tap(R.id.Button_WatchFragment);
        // Switching to video mode and then leaving the tab must leave that camera released.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void frontCameraWithoutFlashGetsNoFlashMode() throws Exception {
        Host host = openCamera();
        // The shadow hands every opening of camera 1 the same parameters. Removing both flash keys
        // here therefore changes what the tab sees when it switches to the front camera.
        Camera.Parameters front = Camera.open(1).getParameters();
        front.remove("flash-mode-values");
        front.remove("flash-mode");
        host.activity.findViewById(R.id.camera_toggle).performClick();
        host.createSurfaces();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // With no flash values on the front camera, the tab leaves the flash mode unset, so it
        // reads back as null.
        assertNull(Camera.open(1).getParameters().getFlashMode());
    }

    @Test
    public void videoWithoutFolderIsReported() throws Exception {
        Host host = openCamera();
        // The folder is blocked after the tab opens. The finally block restores it even if an
        // assertion fails, so later tests in the run still find the folder.
        Runnable unblock = blockFolder();
        try {
            host.activity.findViewById(R.id.camera_video).performClick();
            assertTrue(host.watch.pressBottomShort());
            host.waitFor(() -> {
                host.createSurfaces();
                return host.app.getString(R.string.msg_unable_to_record).equals(ShadowToast.getTextOfLatestToast());
            });
            // After the failed recording, the photo-mode button is shown again.
            assertTrue(host.activity.findViewById(R.id.camera_photo).isShown());
        } finally {
            unblock.run();
        }
    }
}
