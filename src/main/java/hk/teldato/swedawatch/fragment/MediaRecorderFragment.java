/*
 * Runs a camera screen that takes photos and records video, driven by the watch's bottom key and
 * on-screen buttons, and shows a thumbnail of the newest photo or video in the app's camera
 * storage folder. The outer fragment holds the mode, the camera facing, the timer and the
 * sensor-derived orientation. It swaps one of three inner fragments (back photo, front photo,
 * video) into R.id.Container_CameraPreview, and each opens its camera in onResume and releases it
 * in onPause, so a swap hands the camera over. Installing the video fragment starts a recording
 * once its preview surface exists, and swapping the photo fragment back stops it. Inner fragments
 * find the outer one by tag and update its buttons, isRecording flag, record timer and thumbnail,
 * while decoding and picked-URI lookups run on a background HandlerThread.
 */
package hk.teldato.swedawatch.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.teldato.camera.CameraScaleGestureDetector;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.SWActivity;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.service.SWButtonParser;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.BitmapUtils;
import hk.teldato.swedawatch.util.SWUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Must be added to its fragment manager under the tag MediaRecorderFragment's simple class name,
 * since each inner fragment looks it up by that tag in onAttach; otherwise their link to this
 * fragment stays null.
 */
public class MediaRecorderFragment extends SWFragment {

    private static final String TAG = "MediaRecorderFragment";

    /**
     * Lets onActivityResult tell the result of the media picker, opened from the thumbnail, apart
     * from other results.
     */
    private static final int REQUEST_CODE_GET_MEDIA = 7001;

    /**
     * Selects what the bottom key does: Photo takes a picture and Video starts or stops a
     * recording. Also passed to each inner fragment to choose its camera setup.
     */
    private enum Mode {
        Photo,
        Video
    }

    /**
     * Its tag holds the file path of the media shown, set by updateThumbnail and read when it is
     * clicked; the inner fragments also post to it to get back onto the UI thread.
     */
    ImageView ivThumbnail;
    Button btnToggle;
    Button btnPhoto;
    Button btnVideo;
    Button btnTimer;
    Button btnFlash;
    TextView mTextZoomLevel;
    TextView mTextRecordTime;
    TextView mTextCountDownTime;

    /**
     * True only between a successful MediaRecorder.start and stopRecording, both done by the video
     * inner fragment; toggleVideo reads it to choose between starting and stopping.
     */
    private boolean isRecording;

    /**
     * Inner fragments are created lazily, one per facing for photos and one for video, and the
     * same instances are reused for every swap into the preview container.
     */
    private InnerMediaRecorderFragment photoFragmentBack;
    private InnerMediaRecorderFragment photoFragmentFront;
    private InnerMediaRecorderFragment videoFragment;

    /**
     * Ticks the on-screen record time; created by startRecording and stopped by stopRecording.
     */
    private UpdateRecordTimeRunnable mUpdateRecordTimeRunnable;

    private final int cameraFlashIcons[] = {R.drawable.camera_flash_auto, R.drawable.camera_flash_on,
            R.drawable.camera_flash_off};

    /**
     * cameraTimerIcons and cameraTimer are parallel arrays indexed by the timer button's tag:
     * index 1 shows the 2-second icon and sets a 2-second countdown.
     */
    private final int cameraTimerIcons[] = {R.drawable.timer0sec, R.drawable.timer2sec, R.drawable.timer10sec};
    private final int cameraTimer[] = {0, 2, 10};
    RelativeLayout mLayoutRecordTime;
    /**
     * Posts to the HandlerThread made in onCreateView; null until then.
     */
    Handler backgroundHandler;
    // Read and written on the background thread only.
    private boolean thumbnailRetried;

    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    /**
     * One of the ORIENTATION_ constants, written by the orientation listener and read when a photo
     * is saved or a recording starts; 0 means no reading yet.
     */
    private int orientation = 0;

    /**
     * Facing of the photo fragment to show; changeCamera flips it and getPhotoFragment picks by
     * it. The video fragment always uses the back camera.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Changed only by the photo and video buttons; it decides what the bottom key does and which
     * inner fragment the flash button acts on.
     */
    private Mode currentMode = Mode.Photo;

    /**
     * Delay in seconds before a photo is taken, taken from cameraTimer; 0 takes it at once.
     */
    int cameraCountDown;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick from the thumbnail's picker is handled; a cancelled pick does
        // nothing.
        if (requestCode == REQUEST_CODE_GET_MEDIA && resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            // The path lookup queries MediaStore synchronously, so it runs on the background
            // thread, and the viewer chooser is started from there too.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    String realPath = getRealPathFromURI(uri);
                    if (realPath != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The type comes from the path's extension, so any path without .jpg or
                        // .jpeg, such as an .mp4, opens as video.
                        if (realPath.contains(".jpg") || realPath.contains(".jpeg")) {
                            intent.setDataAndType(uri, "image/*");
                        } else {
                            intent.setDataAndType(uri, "video/*");
                        }
                        startActivity(Intent.createChooser(intent, ""));
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, and the layout's camera_capture view is hidden;
        // captures come from the bottom-key callback instead.
        View view = inflater.inflate(R.layout.fragment_camera, null);
        view.findViewById(R.id.camera_capture).setVisibility(View.GONE);

        // Background thread for path lookups and thumbnail decoding. Its handler is created once
        // per view, and its thread quits when the view is destroyed.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());

        ivThumbnail = (ImageView) view.findViewById(R.id.Image_Thumbnail);
        ivThumbnail.setOnClickListener(onThumbnailClicked);

        btnToggle = (Button) view.findViewById(R.id.camera_toggle);
        btnToggle.setOnClickListener(onToggleButtonClicked);

        btnPhoto = (Button) view.findViewById(R.id.camera_photo);
        btnPhoto.setOnClickListener(onPhotoButtonClicked);
        // Photo is the starting mode, matching the initial currentMode.
        btnPhoto.setSelected(true);

        btnVideo = (Button) view.findViewById(R.id.camera_video);
        btnVideo.setOnClickListener(onVideoButtonClicked);

        btnTimer = (Button) view.findViewById(R.id.camera_timer);
        btnTimer.setOnClickListener(onTimerButtonClicked);
        // Tags hold the current index into the timer and flash icon arrays; the timer handler
        // reads and advances its tag.
        btnTimer.setTag(0);

        btnFlash = (Button) view.findViewById(R.id.camera_flash);
        btnFlash.setOnClickListener(onFlashButtonClicked);
        btnFlash.setTag(0);

        mTextZoomLevel = (TextView) view.findViewById(R.id.Text_ZoomLevel);
        mTextRecordTime = (TextView) view.findViewById(R.id.Text_RecordTime);
        mTextCountDownTime = (TextView) view.findViewById(R.id.Text_CountDown);
        mLayoutRecordTime = (RelativeLayout) view.findViewById(R.id.Layout_RecordTime);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Quitting the looper ends the background thread; work still queued on it is dropped.
        backgroundHandler.getLooper().quit();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart - : " );
        FrameLayout fl = (FrameLayout) getActivity().findViewById(android.R.id.content);
        // While this screen is started, the activity's FrameContainer is pinned to the bottom of
        // its parent and the tab top line is hidden; onStop undoes both.
        if(fl != null){
            FrameLayout frameContainer = (FrameLayout) fl.findViewById(R.id.FrameContainer);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)frameContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            frameContainer.setLayoutParams(layoutParams);
            View tabTopLine = getActivity().findViewById(R.id.TabTopLine);
            if(tabTopLine != null){
                tabTopLine.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop - : " );
        FrameLayout fl = (FrameLayout) getActivity().findViewById(android.R.id.content);
        if(fl != null){
            FrameLayout frameContainer = (FrameLayout) fl.findViewById(R.id.FrameContainer);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)frameContainer.getLayoutParams();
            // Passing 0 as the anchor clears the ALIGN_PARENT_BOTTOM rule that onStart added.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
            frameContainer.setLayoutParams(layoutParams);
            View tabTopLine = getActivity().findViewById(R.id.TabTopLine);
            if(tabTopLine != null){
                tabTopLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume - : " );
        // Installs the photo fragment for the current facing, which opens the camera in its own
        // onResume.
        setIdleMode();

        updateThumbnail();
        // Registration waits one second and checks that the fragment is still resumed and the
        // activity and its service are present, since the fragment may be paused or detached by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SWActivity activity = (SWActivity) getActivity();
                if(activity != null && isResumed()){
                    SWService service = activity.getService();
                    if(service != null){
                        service.registerButtonCallback(createButtonCallback());
                    }
                }
            }
        },1000);
        // The listener is made once and reused; onPause disables it and each onResume enables it
        // again.
        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int degrees) {
                    int lastOrientation = orientation;

                    WindowManager windowManager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    // With the display at ROTATION_0, sensor degrees map as: 315 to 44 landscape
                    // normal, 225 to 314 portrait inverted, 135 to 224 landscape inverted, 46 to
                    // 134 portrait normal. At exactly 45 no branch matches and the previous value
                    // stays.
                    if (display.getRotation() == Surface.ROTATION_0) {
                        if (degrees >= 315 || degrees < 45) {
                            if (orientation != ORIENTATION_LANDSCAPE_NORMAL) {
                                orientation = ORIENTATION_LANDSCAPE_NORMAL;
                            }
                        } else if (degrees >= 225) {
                            if (orientation != ORIENTATION_PORTRAIT_INVERTED) {
                                orientation = ORIENTATION_PORTRAIT_INVERTED;
                            }
                        } else if (degrees >= 135) {
                            if (orientation != ORIENTATION_LANDSCAPE_INVERTED) {
                                orientation = ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        } else if (degrees > 45) {
                            if (orientation != ORIENTATION_PORTRAIT_NORMAL) {
                                orientation = ORIENTATION_PORTRAIT_NORMAL;
                            }
                        }
                    } else {
                        // With any other display rotation, the same sensor ranges map to labels
                        // shifted by one step: for example 0 degrees gives portrait normal and 250
                        // gives landscape normal.
                        if (degrees >= 315 || degrees < 45) {
                            if (orientation != ORIENTATION_PORTRAIT_NORMAL) {
                                orientation = ORIENTATION_PORTRAIT_NORMAL;
                            }
                        } else if (degrees >= 225) {
                            if (orientation != ORIENTATION_LANDSCAPE_NORMAL) {
                                orientation = ORIENTATION_LANDSCAPE_NORMAL;
                            }
                        } else if (degrees >= 135) {
                            if (orientation != ORIENTATION_PORTRAIT_INVERTED) {
                                orientation = ORIENTATION_PORTRAIT_INVERTED;
                            }
                        } else if (degrees > 45) {
                            if (orientation != ORIENTATION_LANDSCAPE_INVERTED) {
                                orientation = ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        }
                    }
                    if(lastOrientation != orientation){
                        Log.d(TAG,"  - mOriginalContainerWidth: " + orientation );
                    }

                }
            };
        }

        // Without orientation detection the listener stays off, so orientation keeps its last
        // value, 0 if it was never set.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause - : " );
        // The watch keys go back to their default handling until onResume registers again.
        SWService service = ((SWActivity) getActivity()).getService();
        if (service != null) {
            service.unregisterButtonCallback();
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        // Releases the camera right away instead of waiting for the removal below, which commits
        // later. The inner onPause null-checks its fields, so the second call made by the removal
        // is harmless. Video mode shows the video fragment only once a recording is started.
        InnerMediaRecorderFragment shown = getVideoFragment().isAdded() ? getVideoFragment() : getPhotoFragment();
        shown.onPause();
        getFragmentManager().beginTransaction().remove(shown).commit();
    }

    private OrientationEventListener orientationEventListener;

    private View.OnClickListener onPhotoButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Timer and camera toggle become usable again; video mode disables them.
            btnPhoto.setSelected(true);
            btnVideo.setSelected(false);
            btnTimer.setEnabled(true);
            btnToggle.setEnabled(true);
            currentMode = Mode.Photo;

        }
    };

    private View.OnClickListener onVideoButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A pending timed photo is cancelled so it cannot fire after the switch to video.
            if(countDownTimerRunnable != null){
                countDownTimerRunnable.stop();
            }
            // The video fragment always opens the back camera, so a front photo preview is
            // switched back to the back camera first.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                changeCamera();
            }
            btnPhoto.setSelected(false);
            btnVideo.setSelected(true);
            btnTimer.setEnabled(false);
            btnToggle.setEnabled(false);
            currentMode = Mode.Video;
        }
    };

    private View.OnClickListener onTimerButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            // The tag cycles 0, 1, 2, 0: from 2, (2 + 1) % 3 = 0 brings back the no-delay icon and
            // a countdown of 0.
            int nextTag = (int) v.getTag();
            nextTag = (nextTag + 1) % cameraTimerIcons.length;

            button.setBackgroundResource(cameraTimerIcons[nextTag]);

            button.setTag(nextTag);
            cameraCountDown = cameraTimer[nextTag];
        }
    };

    private View.OnClickListener onToggleButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeCamera();
        }
    };

    private View.OnClickListener onFlashButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            // Flash cannot be changed in video mode, nor without a camera.
            if (currentMode.equals(Mode.Video) || getCurrentFragment().camera == null) {
                return;
            }
            Camera.Parameters camParams = getCurrentFragment().camera.getParameters();
            List<String> flashList = camParams.getSupportedFlashModes();

            if (flashList == null) {
                Toast.makeText(getActivity(), getString(R.string.msg_camera_flash_not_supported), Toast.LENGTH_SHORT).show();
                return;
            }

            // Flash cycles off, on, auto, off, skipping modes the camera lacks: off goes to on, or
            // to auto if on is unsupported; on goes to auto, or to off; any other mode, auto
            // included, goes to off. If the flash is off and neither on nor auto is supported,
            // icon and mode stay unset and nothing changes.
            int icon = 0;
            String flashMode = null;
            if (camParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                if (flashList.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    icon = R.drawable.camera_flash_on;
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                } else if (flashList.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    icon = R.drawable.camera_flash_auto;
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                }
            } else if (camParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {

                if (flashList.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    icon = R.drawable.camera_flash_auto;
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                } else {
                    icon = R.drawable.camera_flash_off;
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                }

            } else {
                icon = R.drawable.camera_flash_off;
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
            }


            if (icon != 0) {
                button.setBackgroundResource(icon);
            }

            // The changed parameters are written back to the camera of the photo fragment now in
            // use.
            if (flashMode != null) {
                camParams.setFlashMode(flashMode);
                getCurrentFragment().camera.setParameters(camParams);
            }
        }
    };

    private View.OnClickListener onThumbnailClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Null until a thumbnail has been shown, and then the click is ignored.
            final String realPath = (String) ivThumbnail.getTag();
            if (realPath != null) {
                // The picker opens on images or on videos according to the file's extension; its
                // result comes back in onActivityResult.
                final Uri uri = realPath.contains(".jpg") || realPath.contains(".jpeg") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, uri);
                startActivityForResult(Intent.createChooser(photoPickerIntent, ""), REQUEST_CODE_GET_MEDIA);
            }
        }
    };

    private CountDownTimerRunnable countDownTimerRunnable;
    /**
     * Built fresh for each registration in onResume. Only a short press of the bottom key is taken
     * over; every other key goes to the default callback's handling.
     */
    private SWButtonParser.SWButtonCallback createButtonCallback() {
        return new SWUtil.DefaultButtonCallback(getActivity()){
        @Override
        public boolean onButtonPressed(final SWButtonParser.SWButtonResponse buttonResponse) {
            if(buttonResponse.compareTo(SWButtonParser.SWButtonResponse.BottomKeyShort) == 0){
                if(currentMode.equals(Mode.Photo)){
                    // A timed photo runs a countdown on the main thread that takes the picture
                    // after its last tick; the field keeps it so switching to video can cancel it.
                    if(cameraCountDown > 0){
                        countDownTimerRunnable = new CountDownTimerRunnable(new Handler(), cameraCountDown, new Runnable() {
                            @Override
                            public void run() {
                                getPhotoFragment().takePicture();
                            }
                        });
                    }else {
                        // takePicture ignores the press while an earlier capture has not returned
                        // yet.
                        getPhotoFragment().takePicture();
                    }
                }else {
                    // In video mode the same key starts a recording or, when one is running, stops
                    // it.
                    toggleVideo();
                }
                return true;
            }
            return super.onButtonPressed(buttonResponse);
        }
    };
    }
    /**
     * Flips the facing before asking for the photo fragment, since getPhotoFragment picks by
     * cameraId. The replace removes the previous inner fragment, whose onPause releases its
     * camera, and the new one opens the other camera in its onResume.
     */
    private void changeCamera() {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        Log.d(TAG, "replace fragment with photo fragment");
        getFragmentManager().beginTransaction().replace(R.id.Container_CameraPreview, getPhotoFragment()).commit();
    }

    /**
     * In video mode this is the video fragment even before it has been added.
     */
    private InnerMediaRecorderFragment getCurrentFragment() {
        return getFragmentForMode(currentMode);
    }

    private InnerMediaRecorderFragment getFragmentForMode(Mode mode) {
        return mode.equals(Mode.Photo) ? getPhotoFragment() : getVideoFragment();
    }

    /**
     * Returns the cached fragment for the current facing, creating it on first use; only the front
     * one is made with a non-default camera id.
     */
    private InnerMediaRecorderFragment getPhotoFragment() {
        InnerMediaRecorderFragment fragment;
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (photoFragmentBack == null) {
                photoFragmentBack = InnerMediaRecorderFragment.newInstance(Mode.Photo);
            }
            fragment = photoFragmentBack;
        } else {
            if (photoFragmentFront == null) {
                photoFragmentFront = InnerMediaRecorderFragment.newInstance(Mode.Photo, Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
            fragment = photoFragmentFront;
        }
        return fragment;
    }

    /**
     * Always for the back camera, the default of the one-argument newInstance.
     */
    private InnerMediaRecorderFragment getVideoFragment() {
        if (videoFragment == null) {
            videoFragment = InnerMediaRecorderFragment.newInstance(Mode.Video);
        }
        return videoFragment;
    }

    /**
     * Stopping swaps the photo fragment back: removing the video fragment runs its onPause, which
     * stops and saves the recording. Starting installs the video fragment, whose surfaceCreated
     * starts the recording.
     */
    private void toggleVideo() {
        Log.d(TAG, "toggleVideo");
        if (isRecording){
            setIdleMode();
        }else {
            Log.d(TAG, "replace fragment with video fragment");
            getFragmentManager().beginTransaction().replace(R.id.Container_CameraPreview, getVideoFragment()).commit();
        }
    }

    /**
     * Puts the photo fragment for the current facing into the preview container; used on resume,
     * to stop a recording and after a failed start.
     */
    private void setIdleMode() {
        Log.d(TAG, "setIdleMode");
        Log.d(TAG, "replace fragment with photo fragment");
        getFragmentManager().beginTransaction().replace(R.id.Container_CameraPreview, getPhotoFragment()).commit();
    }

    /**
     * Finds the newest image and newest video under the camera storage path through MediaStore
     * queries on the calling thread, and keeps the newer by DATE_TAKEN; a video wins only when
     * strictly newer, so an image and a video both at 1000 keep the image. Decoding runs on the
     * background thread and the result comes back through ivThumbnail.post. A missing folder
     * changes nothing; a folder with no indexed media hides the thumbnail.
     */
    private void updateThumbnail() {
        // One-element arrays are final references whose contents can still change, so the
        // runnables below can read them.
        final String[] latestPath = new String[1];
        latestPath[0] = null;
        final int[] orientationForImageUri = new int[1];
        // -1 means no rotation is applied when the thumbnail is shown.
        orientationForImageUri[0] = -1;

        File file = new File(Model.getInstance().getPathStorageCamera());
        if (file.exists() && file.isDirectory()) {
            long datetakenLatestImage = 0;
            String[] proj = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.DATE_TAKEN};
            Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    proj,
                    MediaStore.Images.Media.DATA + " LIKE ?",
                    new String[]{Model.getInstance().getPathStorageCamera() + "/%"},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientationColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
            int datetakenColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);

            if (cursor.moveToFirst()) {
                latestPath[0] = cursor.getString(column_index);
                datetakenLatestImage = cursor.getLong(datetakenColumnIndex);
                // Any exception reading the orientation leaves -1, and the image is then shown
                // unrotated.
                try {
                    orientationForImageUri[0] = cursor.getInt(orientationColumnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();

            proj = new String[]{MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_TAKEN};
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    proj,
                    MediaStore.Video.Media.DATA + " LIKE ?",
                    new String[]{Model.getInstance().getPathStorageCamera() + "/%"},
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            datetakenColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);

            if (cursor.moveToFirst()) {
                long datetakenLatestVideo = cursor.getLong(datetakenColumnIndex);
                if (datetakenLatestVideo > datetakenLatestImage) {
                    latestPath[0] = cursor.getString(column_index);
                }
            }

            cursor.close();
            if (latestPath[0] != null) {
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap thumbnail = null;
                        boolean isImage = false;

                        if (latestPath[0] != null) {
                            try {
                                // Both decoders are asked for the micro thumbnail size.
                                if (latestPath[0].contains(".jpg") || latestPath[0].contains(".jpeg")) {
                                    thumbnail = BitmapUtils.createImageThumbnail(latestPath[0], MediaStore.Images.Thumbnails.MICRO_KIND);
                                    isImage = true;
                                } else {
                                    thumbnail = ThumbnailUtils.createVideoThumbnail(latestPath[0], MediaStore.Images.Thumbnails.MICRO_KIND);
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                // Retried once; a file that fails again is left without a
                                // thumbnail.
                                if (!thumbnailRetried) {
                                    thumbnailRetried = true;
                                    ivThumbnail.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateThumbnail();
                                        }
                                    }, 500);
                                }
                            }
                        }

                        // A decode that returns null, or throws, hides the thumbnail; success
                        // clears the retry flag so a later failure gets its own retry.
                        if (thumbnail != null) {
                            thumbnailRetried = false;
                            final Bitmap finalThumbnail = thumbnail;
                            final boolean finalIsImage = isImage;
                            ivThumbnail.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The path is set together with the image so a click opens the
                                    // picker for the right media type.
                                    ivThumbnail.setTag(latestPath[0]);
                                    if (finalIsImage) {
                                        showThumbnail(finalThumbnail, orientationForImageUri[0]);
                                    } else {
                                        showThumbnail(finalThumbnail, -1);
                                    }
                                }
                            });
                        } else {
                            ivThumbnail.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideThumbnail();
                                }
                            });
                        }
                    }
                });
            } else {
                // Nothing was found, so the thumbnail is hidden right away on the calling thread.
                hideThumbnail();
            }
        }
    }

    private void hideThumbnail() {
        ivThumbnail.setRotation(0);
        ivThumbnail.setVisibility(View.INVISIBLE);
    }

    /**
     * Rotation is reset before the stored degrees are applied so an earlier rotated image does not
     * carry over; -1 keeps it upright, as for videos, and an image stored with orientation 90 is
     * turned 90 degrees clockwise.
     */
    private void showThumbnail(Bitmap thumbnail, int orientation) {
        ivThumbnail.setRotation(0);
        ivThumbnail.setVisibility(View.VISIBLE);
        if (orientation != -1) {
            ivThumbnail.setRotation(orientation);
        }
        ivThumbnail.setImageBitmap(thumbnail);
    }

    /**
     * Reads the ORIENTATION column of the first row for the URI; loadInBackground runs the query
     * synchronously on the calling thread.
     */
    private int getOrientationForImageUri(Uri uri) {
        String[] proj = {MediaStore.Images.ImageColumns.ORIENTATION};
        CursorLoader loader = new CursorLoader(getActivity(), uri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
        cursor.moveToFirst();
        return cursor.getInt(column_index);
    }

    /**
     * Maps a content URI from the picker to its file path through the DATA column of the first
     * row, closing the cursor before returning. loadInBackground queries synchronously, which is
     * why it is called on the background thread.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    // Inner fragment

    public static class InnerMediaRecorderFragment extends Fragment {

        private static final String KEY_MODE = "KEY_MODE";
        private static final String KEY_CAMERA_ID = "KEY_CAMERA_ID";

        /**
         * Set in onAttach and cleared in onDetach; code posted to run later checks it for null.
         */
        private MediaRecorderFragment mediaRecorderFragment;

        /**
         * Photo or Video, read from the arguments in onCreate; it selects the camera setup in
         * onResume and whether surfaceCreated starts recording.
         */
        private Mode mode;

        private FrameLayout previewContainer;
        private CameraPreview previewView;

        private Camera camera;
        /**
         * True while the preview runs and no capture is pending; takePicture needs it and clears
         * it until the picture callback restarts the preview.
         */
        private boolean isCameraPreview;

        private MediaRecorder mediaRecorder;
        private int cameraId;
        private CameraScaleGestureDetector scaleGestureDetector;
        /**
         * Path of the file being recorded, kept so stopRecording can add it to MediaStore.
         */
        private String currentFilePath;

        private static InnerMediaRecorderFragment newInstance(Mode mode) {
            return newInstance(mode, Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        /**
         * Mode and camera id go into the arguments Bundle, which the framework keeps when it
         * recreates the fragment, and onCreate reads them back.
         */
        private static InnerMediaRecorderFragment newInstance(Mode mode, int camera) {
            InnerMediaRecorderFragment fragment = new InnerMediaRecorderFragment();
            Bundle args = new Bundle(2);
            args.putSerializable(KEY_MODE, mode);
            args.putInt(KEY_CAMERA_ID, camera);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            Log.d(TAG, "InnerMediaRecorderFragment onAttach");
            super.onAttach(activity);
            // Inner fragments are committed through the outer fragment's manager, which is the
            // same manager searched here.
            mediaRecorderFragment = (MediaRecorderFragment) getFragmentManager().findFragmentByTag(MediaRecorderFragment.class.getSimpleName());
        }

        @Override
        public void onDetach() {
            Log.d(TAG, "InnerMediaRecorderFragment onDetach");
            super.onDetach();
            mediaRecorderFragment = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            mode = (Mode) args.get(KEY_MODE);
            // Falls back to the back camera when no id was stored.
            cameraId = args.getInt(KEY_CAMERA_ID, Camera.CameraInfo.CAMERA_FACING_BACK);

        }

        /**
         * Does nothing unless the preview is running, so a second press while a capture is pending
         * is dropped. The picture callback restarts the preview, which takePicture stops, and then
         * saves the JPEG bytes on a new thread.
         */
        public void takePicture() {
            if (isCameraPreview) {
                isCameraPreview = false;
                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                    }
                }, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, final Camera camera) {
                        camera.startPreview();
                        isCameraPreview = true;

                        // Saving runs off the callback thread. The lock keeps back-to-back
                        // captures from saving at the same time. The thread keeps the outer
                        // fragment and the resolver, since this fragment may be detached meanwhile.
                        final MediaRecorderFragment outer = mediaRecorderFragment;
                        final ContentResolver resolver = getActivity().getContentResolver();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (InnerMediaRecorderFragment.this) {
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                                    values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());

                                    File tempFile = null;
                                    try {
                                        File file = new File(Model.getInstance().getPathStorageCamera());
                                        if (!file.exists() || !file.isDirectory()) {
                                            file.mkdir();
                                        }
                                        // createTempFile makes a new empty file named PHOTO_, the
                                        // current millis, random characters and .jpg, so two
                                        // captures in the same millisecond still get different
                                        // files.
                                        tempFile = File.createTempFile("PHOTO_" + System.currentTimeMillis(), ".jpg", new File(Model.getInstance().getPathStorageCamera()));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // If the file could not be made, the row is inserted without a
                                    // path.
                                    if (tempFile != null) {
                                        values.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());
                                    }

                                    // Maps the outer orientation to the degrees stored with the
                                    // image: portrait normal 180, portrait inverted 0, landscape
                                    // normal 90 on the back camera and 270 on the front, landscape
                                    // inverted the reverse. With no reading yet (0), no
                                    // orientation is stored.
                                    int rotation = 270;
                                    switch (outer.orientation) {
                                        case ORIENTATION_PORTRAIT_NORMAL:
                                            rotation = 180;
                                            values.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
                                            break;
                                        case ORIENTATION_PORTRAIT_INVERTED:
                                            rotation = 0;
                                            values.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
                                            break;
                                        case ORIENTATION_LANDSCAPE_NORMAL:
                                            rotation = cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT ? 90 : 270;
                                            values.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
                                            break;
                                        case ORIENTATION_LANDSCAPE_INVERTED:
                                            rotation = cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
                                            values.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
                                            break;
                                    }

                                    // The row is inserted first and the bytes are written through
                                    // the URI it returns.
                                    final Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    try {
                                        OutputStream fos = resolver.openOutputStream(imageUri);
                                        try {
                                            fos.write(data);
                                        } finally {
                                            fos.close();
                                        }

                                        // The refresh is posted to the thumbnail view so
                                        // updateThumbnail runs on the UI thread; it checks this
                                        // fragment's link, which is null once detached.
                                        outer.ivThumbnail.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mediaRecorderFragment != null) {
                                                    mediaRecorderFragment.updateThumbnail();
                                                }
                                            }
                                        });
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();

                        // The toast appears as soon as the picture returns, before the save on the
                        // other thread has finished.
                        Toast.makeText(getActivity(), getString(R.string.captured), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        /**
         * A SurfaceView that registers itself for its own surface events; the camera is bound to
         * it in surfaceCreated.
         */
        public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

            /**
             * Every touch goes to the pinch-zoom detector made in surfaceCreated and is consumed.
             */
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                scaleGestureDetector.onTouchEvent(event);
                return true;
            }

            public CameraPreview(Context context) {
                super(context);
                getHolder().addCallback(this);
            }

            public void surfaceCreated(SurfaceHolder holder) {
                // In video mode, recording starts as soon as the surface exists. Installing the
                // video fragment is therefore what starts a recording. Without a camera there is
                // nothing to set up.
                if (camera == null) {
                    return;
                }
                try {
                    camera.setPreviewDisplay(previewView.getHolder());
                    camera.startPreview();
                    isCameraPreview = true;
                    scaleGestureDetector = CameraScaleGestureDetector.getDefaultDetector(getActivity(),mediaRecorderFragment.mTextZoomLevel, camera);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Runs even if starting the preview threw: sets the preview rotation and stores
                // the display degrees for getAdjustedSize.
                setCameraDisplayOrientation(cameraId, camera);
                if (mode.equals(Mode.Video)) {
                    initRecorder();
                    startRecording();
                }
            }

            /**
             * Nothing is released here; the camera is released in the fragment's onPause.
             */
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int w, int h) {
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The container stays empty until onResume adds a new preview view, and onPause
            // removes it again, so each resume gets a fresh surface and a fresh surfaceCreated.
            previewContainer = new FrameLayout(getActivity());
            previewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            return previewContainer;
        }

        @Override
        public void onResume() {
            Log.d(TAG, "InnerMediaRecorderFragment onResume mode: " + mode);
            super.onResume();

            previewView = new CameraPreview(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            previewContainer.addView(previewView, params);

            // The camera stays null when another app holds it; the user is told.
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.msg_unable_to_connect_to_camera), Toast.LENGTH_SHORT).show();
            }
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();

                View rootView = getActivity().getWindow().getDecorView();
                // The screen's measured size bounds the preview view; it is the expected size
                // passed to getAdjustedSize.
                Camera.Size maxSize = camera.new Size(rootView.getMeasuredWidth(), rootView.getMeasuredHeight());

                if (mode.equals(Mode.Photo)) {

                    List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
                    // The first supported picture size is used as is, and the preview size is then
                    // matched to its aspect ratio.
                    Camera.Size pictureSize = pictureSizeList.get(0);

                    parameters.setPictureSize(pictureSize.width, pictureSize.height);

                    List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
                    Camera.Size preferredPreviewSize = getPreferredPreviewSize(previewSizeList, pictureSize);

                    Log.d(TAG, "MediaRecorderFragment onResume - preferredPreviewSize.width: " + preferredPreviewSize.width);
                    Log.d(TAG, "MediaRecorderFragment onResume - preferredPreviewSize.height: " + preferredPreviewSize.height);

                    // The camera gets the matched size before getAdjustedSize changes the same
                    // object in place to the on-screen size.
                    parameters.setPreviewSize(preferredPreviewSize.width, preferredPreviewSize.height);

                    preferredPreviewSize = getAdjustedSize(preferredPreviewSize, maxSize);
                    previewView.getHolder().setFixedSize(preferredPreviewSize.width, preferredPreviewSize.height);

                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }

                } else {
                    // Video matches the preview to the frame size of the high-quality camcorder
                    // profile, which is the profile startRecording uses on the back camera.
                    CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                    Camera.Size size = camera.new Size(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
                    List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
                    Camera.Size preferredPreviewSize = getPreferredPreviewSize(previewSizeList, size);

                    Log.d(TAG, "MediaRecorderFragment onResume - preferredPreviewSize.width: " + preferredPreviewSize.width);
                    Log.d(TAG, "MediaRecorderFragment onResume - preferredPreviewSize.height: " + preferredPreviewSize.height);

                    parameters.setPreviewSize(preferredPreviewSize.width, preferredPreviewSize.height);

                    preferredPreviewSize = getAdjustedSize(preferredPreviewSize, maxSize);
                    previewView.getHolder().setFixedSize(preferredPreviewSize.width, preferredPreviewSize.height);

                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                }
                List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
                // Camera.Parameters lists FPS ranges from slowest to fastest, so the last entry is
                // the fastest range.
                int[] maxFps = fpsList.get(fpsList.size() - 1);
                parameters.setPreviewFpsRange(maxFps[0], maxFps[1]);

                // Flash is off whenever a camera that has one is reopened.
                if (parameters.getSupportedFlashModes() != null) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(parameters);
            }

            // Refreshes the outer thumbnail each time a preview comes up.
            if (mediaRecorderFragment != null) {
                mediaRecorderFragment.updateThumbnail();
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "InnerMediaRecorderFragment onPause mode: " + mode);
            super.onPause();
            // The recording is stopped and saved before the recorder is reset and released, and
            // the recorder goes before the camera it was given.
            if (mediaRecorder != null) {
                if(mediaRecorderFragment != null ){
                    if(mediaRecorderFragment.isRecording){
                        stopRecording();
                    }
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (camera != null) {
                // Releasing lets the next inner fragment, or another app, open the camera.
                camera.stopPreview();
                isCameraPreview = false;
                camera.release();
                camera = null;
            }
            if (previewContainer != null) {
                previewContainer.removeAllViews();
            }
        }

        /**
         * Returns the first preview size whose height-to-width ratio equals the target's exactly,
         * otherwise the first listed size. Equal fractions give equal doubles, so 1440x1080
         * matches a 4000x3000 picture (both 0.75) while 1920x1080 (0.5625) does not.
         */
        private Camera.Size getPreferredPreviewSize(List<Camera.Size> previewSizeList, Camera.Size actualSize) {
            for (Camera.Size previewSize : previewSizeList) {
                Log.d(TAG, "MediaRecorderFragment getPreferredPreviewSize - previewSize: " + previewSize.width + " x " + previewSize.height);
            }
            for (Camera.Size previewSize : previewSizeList) {
                Log.d(TAG, "MediaRecorderFragment getPreferredPreviewSize - previewSize: " + previewSize.width + " x " + previewSize.height);
                if ((double) previewSize.height / previewSize.width == (double) actualSize.height / actualSize.width) {
                    return previewSize;
                }
            }
            return previewSizeList.get(0);
        }

        /**
         * Turns the display rotation into degrees and sets the preview rotation from the sensor's
         * mounting angle. A back camera at 90 with the display at 0 gives (90 - 0 + 360) % 360 =
         * 90; a front camera at 270 gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
         */
        private void setCameraDisplayOrientation(int cameraId, Camera camera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // In onResume, getAdjustedSize runs before the new preview's surfaceCreated, so it
            // sees the degrees from this instance's previous surfaceCreated, or 0 the first time.
            currentOrientation = degrees;

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(result);
        }

        /**
         * Same mapping as the photo save, used for the recorder's orientation hint, except that
         * with no orientation reading yet it returns 180.
         */
        private int getCameraRotation() {
            int rotation = 270;
            switch (mediaRecorderFragment.orientation) {
                case ORIENTATION_PORTRAIT_NORMAL:
                    rotation = 180;
                    break;
                case ORIENTATION_PORTRAIT_INVERTED:
                    rotation = 0;
                    break;
                case ORIENTATION_LANDSCAPE_NORMAL:
                    rotation = cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT ? 90 : 270;
                    break;
                case ORIENTATION_LANDSCAPE_INVERTED:
                    rotation = cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
                    break;
                default:
                    rotation = 180;
            }
            return rotation;
        }

        private int currentOrientation;

        /**
         * With the display at 0 or 180 degrees, the camera's landscape size is first turned to
         * portrait. It is then scaled to fill expectedSize's height if tall or width if wide, and
         * clamped so neither side exceeds it, keeping the ratio. Example: 1440x1080 on a 720x1280
         * screen becomes 1080x1440 (ratio 1.333), takes height 1280 and width 960, then clamps to
         * width 720 and height 960.
         */
        private Camera.Size getAdjustedSize(Camera.Size actualSize, Camera.Size expectedSize) {
            if (currentOrientation == 0 || currentOrientation == 180) {
                int temp = actualSize.width;
                actualSize.width = actualSize.height;
                actualSize.height = temp;
            }

            double ratio = (double) actualSize.height / actualSize.width;
            if (ratio > 1) {
                actualSize.height = expectedSize.height;
                actualSize.width = (int) (expectedSize.height / ratio);
            } else {
                actualSize.width = expectedSize.width;
                actualSize.height = (int) (expectedSize.width * ratio);
            }
            if (actualSize.height > expectedSize.height) {
                actualSize.height = expectedSize.height;
                actualSize.width = (int) (expectedSize.height / ratio);
            }
            if (actualSize.width > expectedSize.width) {
                actualSize.width = expectedSize.width;
                actualSize.height = (int) (expectedSize.width * ratio);
            }
            return actualSize;
        }

        /**
         * The recorder gets the camera here, unlocked first so the recorder can take it. Sources
         * and output are set in startRecording.
         */
        private void initRecorder() {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.reset();
            camera.unlock();
            mediaRecorder.setCamera(camera);
        }

        /**
         * Must follow initRecorder. Sources are set before setProfile, which sets output format
         * and encoders, and the output file, prepare and start come last, the order MediaRecorder
         * requires. The photo and video buttons stay hidden for the whole recording.
         */
        private void startRecording() {

            mediaRecorderFragment.btnPhoto.setVisibility(View.GONE);
            mediaRecorderFragment.btnVideo.setVisibility(View.GONE);

            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // The hint is written into the file so players rotate the video; the frames themselves
            // are not rotated.
            mediaRecorder.setOrientationHint(getCameraRotation());

            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            } else {
                // The one-argument get returns the profile of the first back-facing camera; front
                // recordings look up the profile with the front facing constant.
                mediaRecorder.setProfile(CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_HIGH));
            }

            File tempFile = null;
            try {
                File file = new File(Model.getInstance().getPathStorageCamera());
                if (!file.exists() || !file.isDirectory()) {
                    file.mkdir();
                }
                // Named VIDEO_, the current millis, random characters and .mp4, in the camera
                // storage folder, which is created just above if missing.
                tempFile = File.createTempFile("VIDEO_" + System.currentTimeMillis(), ".mp4", new File(Model.getInstance().getPathStorageCamera()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // A file that could not be made fails the recording as prepare does.
                currentFilePath = tempFile.getAbsolutePath();
                mediaRecorder.setOutputFile(currentFilePath);
                mediaRecorder.prepare();
                mediaRecorder.start();
                // isRecording becomes true only after start succeeds. If an exception is thrown,
                // the user is told, the buttons come back and the photo fragment is put back.
                mediaRecorderFragment.isRecording = true;
                // The record-time display starts at 00:00:00 on a handler for the current, UI,
                // thread.
                mediaRecorderFragment.mUpdateRecordTimeRunnable = mediaRecorderFragment.new UpdateRecordTimeRunnable(new Handler());

                // The thumbnail is hidden during the recording; stopRecording shows it again.
                mediaRecorderFragment.ivThumbnail.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                Log.d(TAG, "CameraFragment startRecording - e.getMessage(): " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.msg_unable_to_record), Toast.LENGTH_SHORT).show();
                mediaRecorderFragment.btnPhoto.setVisibility(View.VISIBLE);
                mediaRecorderFragment.btnVideo.setVisibility(View.VISIBLE);
                mediaRecorderFragment.setIdleMode();
            }
        }

        /**
         * Called from onPause only while isRecording is true, before the recorder is reset. The
         * finished file is added to MediaStore with its path and time so updateThumbnail's video
         * query can find it, and a scan broadcast is sent for the inserted URI.
         */
        private void stopRecording() {

            mediaRecorderFragment.btnPhoto.setVisibility(View.VISIBLE);
            mediaRecorderFragment.btnVideo.setVisibility(View.VISIBLE);
            mediaRecorderFragment.mUpdateRecordTimeRunnable.stop();

            mediaRecorder.stop();

            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Video.Media.DATE_TAKEN, new Date().getTime());
            values.put(MediaStore.Video.Media.DATA, currentFilePath);
            Uri uri = getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            mediaRecorderFragment.ivThumbnail.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaRecorderFragment != null) {
                        mediaRecorderFragment.updateThumbnail();
                    }
                }
            });

            mediaRecorderFragment.isRecording = false;
            mediaRecorderFragment.ivThumbnail.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Counts seconds on its handler, one tick per second; the constructor shows the record-time
     * layout and posts the first tick at once, so the display reads 00:00:00 straight away.
     */
    private class UpdateRecordTimeRunnable implements Runnable {

        Handler mHandler;
        long mTime = 0;
        boolean stopped=false;

        private UpdateRecordTimeRunnable(Handler handler) {
            mLayoutRecordTime.setVisibility(View.VISIBLE);
            mHandler = handler;
            handler.post(this);
        }

        @Override
        public void run() {
            mTextRecordTime.setText(getRecordTimeString(mTime++));
            // stop sets stopped so a tick that is already running does not post another.
            if(!stopped){
                mHandler.postDelayed(this, 1000L);
            }
        }

        public void stop() {
            mHandler.removeCallbacks(this);
            stopped = true;
            mLayoutRecordTime.setVisibility(View.INVISIBLE);
        }


        /**
         * Splits seconds into hours, minutes and seconds: 3725 gives 1, 62 % 60 = 2 and 5, shown
         * as 01:02:05. Hours are not wrapped.
         */
        private String getRecordTimeString(long recordTime) {
            int hr = (int) (recordTime / 3600);
            int min = (int) ((recordTime / 60) % 60);
            int sec = (int) (recordTime % 60);
            return String.format("%02d:%02d:%02d", hr, min, sec);
        }

    }


    /**
     * Shows the seconds left once per second, then runs the callback. With a countdown of 2 it
     * shows 2 at once, 1 after one second and 0 after two, and that last tick also runs the
     * callback and hides the text, so the photo is taken about two seconds after the press.
     */
    private class CountDownTimerRunnable implements Runnable{
        Handler mHandler;
        long mTime;
        Runnable mCallback;

        private CountDownTimerRunnable(Handler handler, long countdown,Runnable callback) {
            mTextCountDownTime.setVisibility(View.VISIBLE);
            mTime = countdown;
            mHandler = handler;
            mCallback = callback;
            handler.post(this);
        }

        @Override
        public void run() {
            mTextCountDownTime.setText(mTime+"");
            --mTime;
            if(mTime>=0L){
                mHandler.postDelayed(this, 1000L);
            }else {
                mCallback.run();
                mTextCountDownTime.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * Removing the pending tick means the callback never runs; the video button uses this to
         * cancel a timed photo.
         */
        public void stop() {
            mHandler.removeCallbacks(this);
            mTextCountDownTime.setVisibility(View.INVISIBLE);

        }
    }
}
