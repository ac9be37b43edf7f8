/*
 * Shows a camera preview inside the host activity and takes photos or records video with the
 * legacy android.hardware.Camera API, storing results through MediaStore. onCreateView builds the
 * controls and a background looper, and shows a progress dialog whose show callback runs createUI.
 * onResume attaches a CameraPreview surface view, registers a watch-button callback and an
 * orientation listener, and opens the camera; onPause releases the camera and recorder again. When
 * CameraPreview's surface changes, it sets picture, preview, zoom, frame-rate and focus parameters
 * and fits the container to the preview's aspect ratio. Captures go through captureClicked, which
 * starts a countdown, takes a picture, or starts or stops recording, with mOrientation from the
 * listener deciding the stored rotation.
 */
package hk.teldato.swedawatch.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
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
import hk.teldato.swedawatch.util.SWUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

@Deprecated
public class CameraFragment extends SWFragment{

    /**
     * Used as the log tag and as the background HandlerThread's name, and returned by tag().
     */
    private final static String TAG = CameraFragment.class.getSimpleName();
    /**
     * mCameraMode holds one of these two values. captureClicked uses it to choose between
     * takePicture and recording, and surfaceChanged uses it to choose picture or video sizes and
     * focus modes.
     */
    private final static int CAMERA_MODE_PHOTO = 1;
    private final static int CAMERA_MODE_VIDEO = 2;

    /**
     * Orientation codes written by the orientation listener from sensor degrees. capture and
     * startRecording turn them into the rotation stored with a photo or the recorder's orientation
     * hint.
     */
    private final static int ORIENTATION_PORTRAIT_NORMAL = 1;
    private final static int ORIENTATION_PORTRAIT_INVERTED = 2;
    private final static int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private final static int ORIENTATION_LANDSCAPE_INVERTED = 4;

    public static String tag(){
        return TAG;
    }

    /**
     * onActivityResult acts only on results carrying this request code with RESULT_OK.
     */
    private static final int REQUEST_CODE_GET_MEDIA = 7001;

    SWActivity activity;

    Button btnPhoto, btnVideo;
    ImageView ivThumbnail;
    Button btnFlash, btnTimer, btnToggle;
    ProgressDialog progressDialog;

    // The first rear facing camera
    int mCurrentCameraId;
    /**
     * Display rotation in degrees (0, 90, 180 or 270), stored by setCameraDisplayOrientation.
     * surfaceChanged swaps the preview width and height when it is 0 or 180.
     */
    int mCurrentOrientation;
    /**
     * Null until onResume opens it and again after onPause releases it, or when Camera.open threw.
     * changeCamera swaps it for the other camera.
     */
    Camera mCamera;
    /**
     * A new recorder is made for each recording in startRecording.
     */
    MediaRecorder mRecorder;
    CameraPreview mCameraPreview;
    View mContentView;
    FrameLayout mContainer;
    TextView mTextZoomLevel, mTextRecordTime, mTextCountDownTime;
    RelativeLayout mLayoutRecordTime;
    /**
     * Zoom state, filled in surfaceChanged only when the camera reports zoom support.
     */
    int mMaxZoomLevel;
    int mCurrentZoomLevel;
    int mCameraCountDown;
    List<Integer> mZoomLevelList;
    /**
     * -1 marks the container size as not yet measured; surfaceCreated records it once, and
     * surfaceChanged fits each preview inside it.
     */
    int mOriginalContainerWidth = -1;
    int mOriginalContainerHeight = -1;
    /**
     * Path of the temporary mp4 made by startRecording; stopRecording registers it with
     * MediaStore.
     */
    private String mCurrentFilePath;

    /**
     * True while the preview runs. capture clears it before takePicture and onPictureTaken sets it
     * again, so a second capture before the first returns is ignored.
     */
    boolean isCameraPreview;
    /**
     * Runs work on the HandlerThread started in onCreateView, so content queries stay off the main
     * thread.
     */
    Handler backgroundHandler;

    /**
     * Stays 0 until the listener first reports a known range. With 0, no switch case in capture or
     * startRecording matches, so no rotation is stored and no orientation hint is set.
     */
    private int mOrientation = 0;
    int mCameraMode;
    private OrientationEventListener mOrientationEventListener;
    private CountDownTimerRunnable mCountDownTimerRunnable;
    private UpdateRecordTimeRunnable mUpdateRecordTimeRunnable;
    /**
     * Set only after MediaRecorder.start succeeds and cleared in stopRecording; captureClicked
     * uses it to choose between starting and stopping.
     */
    boolean isRecording;

    /**
     * Built around the current Camera object, so it is rebuilt each time mCamera is replaced.
     * CameraPreview passes every touch to it.
     */
    private CameraScaleGestureDetector scaleGestureDetector;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_GET_MEDIA && resultCode == Activity.RESULT_OK){
            final Uri uri = data.getData();
            // getRealPathFromURI runs a content query synchronously, so it is posted to the
            // background looper instead of running on the main thread.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    String path = getRealPathFromURI(uri);
                    if(path != null){
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The activity is started from the background thread, so it is given
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if(path.contains(".jpg") || path.contains(".jpeg")){
                            intent.setDataAndType(uri, "image/*");
                        }else{
                            intent.setDataAndType(uri, "video/*");
                        }
                        startActivity(Intent.createChooser(intent, ""));
                    }
                }
            });
        }
    }

    /**
     * Inflates the layout, wires every control to its listener, and starts the progress dialog
     * whose show callback leads to createUI. It also makes the background looper that
     * onDestroyView stops.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_camera, container, false);

        Log.d(TAG, "onCreateView - contentView: " + contentView);

        // The host must be an SWActivity; another activity type fails this cast with a
        // ClassCastException.
        activity = (SWActivity) getActivity();

        // A dedicated looper for background work such as the media path lookup. It quits when the
        // view is destroyed.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());

        ivThumbnail = (ImageView)contentView.findViewById(R.id.Image_Thumbnail);
        updateThumbnail();
        ivThumbnail.setOnClickListener(onThumbnailClicked);

        // Add controls
        btnFlash = (Button) contentView.findViewById(R.id.camera_flash);
        btnFlash.setOnClickListener(onFlashButtonClicked);
        btnFlash.setTag(0);
        btnTimer = (Button) contentView.findViewById(R.id.camera_timer);
        btnTimer.setOnClickListener(onTimerButtonClicked);
        // The timer button's tag is an index into cameraTimerIcons and cameraTimer; index 0 means
        // no countdown.
        btnTimer.setTag(0);
        btnToggle = (Button) contentView.findViewById(R.id.camera_toggle);
        btnToggle.setOnClickListener(onToggleButtonClicked);

        Button btn = (Button) contentView.findViewById(R.id.camera_capture);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureClicked();
            }
        });
        // The on-screen capture button is hidden, so captures come through the watch button
        // callback registered in onResume.
        btn.setVisibility(View.GONE);

        btnPhoto = (Button) contentView.findViewById(R.id.camera_photo);
        btnPhoto.setOnClickListener(onPhotoButtonClicked);
        btnPhoto.setSelected(true);
        // Photo mode is the start mode, matching the selected photo button.
        mCameraMode = CAMERA_MODE_PHOTO;

        btnVideo = (Button) contentView.findViewById(R.id.camera_video);
        btnVideo.setOnClickListener(onVideoButtonClicked);

        mTextZoomLevel = (TextView) contentView.findViewById(R.id.Text_ZoomLevel);
        mTextRecordTime = (TextView) contentView.findViewById(R.id.Text_RecordTime);
        mTextCountDownTime = (TextView) contentView.findViewById(R.id.Text_CountDown);
        mLayoutRecordTime = (RelativeLayout) contentView.findViewById(R.id.Layout_RecordTime);

        // The dialog can't be dismissed by the user. Its show listener posts createUI to the main
        // looper, so createUI runs after the dialog is on screen, and createUI removes the dialog
        // through mCameraPreview.post. createUI therefore needs mCameraPreview, which
        // refreshCameraPreview in onResume creates.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(activity.getString(R.string.msg_prepare_camera));
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        createUI();
                    }
                });
            }
        });
        progressDialog.show();

        // Kept so refreshCameraPreview can find the preview container after onCreateView returns.
        mContentView = contentView;
        return contentView;
    }

    /**
     * Pins the activity's FrameContainer to the bottom of its RelativeLayout parent and hides
     * TabTopLine; onStop undoes both. It then rebuilds the preview view, schedules the button
     * callback, enables the orientation listener and opens the current camera.
     * refreshCameraPreview runs before Camera.open and again after it, so a new surface meets an
     * open camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume - : ");
        // FrameContainer's layout params are cast to RelativeLayout.LayoutParams, so it must sit
        // in a RelativeLayout.
        FrameLayout fl = (FrameLayout) getActivity().findViewById(android.R.id.content);
        if(fl != null){
            FrameLayout frameContainer = (FrameLayout) fl.findViewById(R.id.FrameContainer);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameContainer.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            frameContainer.setLayoutParams(params);

            View topLine = getActivity().findViewById(R.id.TabTopLine);
            if(topLine != null){
                topLine.setVisibility(View.INVISIBLE);
            }
        }
        refreshCameraPreview();

        // The watch button callback is registered after 500 ms, unless the fragment was paused
        // meanwhile, and removed in onPause. A short bottom-key press captures, and other keys go
        // to the default handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SWService swService = activity.getService();
                if(swService != null && isResumed()){
                    swService.registerButtonCallback(new SWUtil.DefaultButtonCallback(getActivity()){
                        @Override
                        public boolean onButtonPressed(SWButtonParser.SWButtonResponse response) {
                            boolean isHandled = false;

                            // compareTo returns 0 only for the same enum constant, so only a short
                            // bottom-key press captures.
                            if(response.compareTo(SWButtonParser.SWButtonResponse.BottomKeyShort) == 0){
                                CameraFragment.this.captureClicked();
                                isHandled = true;
                            }else{
                                isHandled = super.onButtonPressed(response);
                            }

                            return isHandled;
                        }
                    });
                }
            }
        }, 500);

        // Made once and kept across resumes; enabled here and disabled in onPause.
        if(mOrientationEventListener == null){
            mOrientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {
                    // Maps sensor degrees to an orientation code, with one table for display
                    // ROTATION_0 and another for every other rotation. With ROTATION_0, a reading
                    // of 10 gives LANDSCAPE_NORMAL and 90 gives PORTRAIT_NORMAL; with another
                    // rotation, 10 gives PORTRAIT_NORMAL. A reading of exactly 45 falls in no
                    // range and leaves mOrientation as it was. ORIENTATION_UNKNOWN (-1), reported
                    // when the device lies flat, satisfies "< 45" and maps like 0.
                    int oldOrientation = mOrientation;
                    Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    if(display.getOrientation() == Surface.ROTATION_0){
                        if(orientation >= 315 || orientation < 45){
                            if(mOrientation != ORIENTATION_LANDSCAPE_NORMAL){
                                mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                            }
                        }else if(orientation < 315 && orientation >= 225){
                            if(mOrientation != ORIENTATION_PORTRAIT_INVERTED){
                                mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                            }
                        }else if(orientation < 225 && orientation >= 135){
                            if(mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                                mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        }else if (orientation < 135 && orientation > 45){
                            if(mOrientation != ORIENTATION_PORTRAIT_NORMAL){
                                mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                            }
                        }
                    }else{
                        if(orientation >= 315 || orientation < 45) {
                            if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                                mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                            }
                        }else if(orientation < 315 && orientation >= 225){
                            if(mOrientation != ORIENTATION_LANDSCAPE_NORMAL){
                                mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                            }
                        }else if(orientation < 225 && orientation >= 135){
                            if(mOrientation != ORIENTATION_PORTRAIT_INVERTED){
                                mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                            }
                        }else if (orientation < 135 && orientation > 45){
                            if(mOrientation != ORIENTATION_LANDSCAPE_INVERTED){
                                mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        }
                    }

                    // changeRotation is called only when the code actually changes, not on every
                    // sensor event.
                    if(oldOrientation != mOrientation){
                        changeRotation(mOrientation, oldOrientation);
                    }
                }
            };
        }

        // When the device can't detect orientation, the listener stays disabled and mOrientation
        // keeps its value.
        if (mOrientationEventListener.canDetectOrientation())
            mOrientationEventListener.enable();

        // Camera.open throws when the camera is in use or unavailable. The error dialog is shown
        // and mCamera stays null, so the block after it is skipped.
        try {
            mCamera = Camera.open(mCurrentCameraId); // attempt to get a Camera instance
        }catch (Exception e){
            e.printStackTrace();
            showErrorDialog(activity.getString(R.string.msg_unable_to_connect_to_camera), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
        }

        // Resets the zoom to 0 and starts the preview, then rebuilds the preview view, so its new
        // surface reaches surfaceChanged with the open camera. The gesture detector is rebuilt
        // around this camera.
        if(mCamera != null){
            mCurrentZoomLevel = 0;
            mCamera.startPreview();
            refreshCameraPreview();
            scaleGestureDetector = CameraScaleGestureDetector.getDefaultDetector(activity, mTextZoomLevel, mCamera);
            isCameraPreview = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart - : ");
    }

    private boolean isLeaving = false;

    /**
     * Unregisters the button callback and disables the listener before anything else, so no
     * capture starts while the camera is being released. A running recording is stopped before the
     * camera is released, because the recorder is using that camera. Releasing the camera lets
     * other apps open it.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause - : ");

        SWService swService = activity.getService();
        if(swService != null){
            swService.unregisterButtonCallback();
        }
        mOrientationEventListener.disable();

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if(isRecording){
            stopRecording();
            if(!isLeaving){
            }
        }
        if(mCamera != null) {
            isCameraPreview = false;
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if(mRecorder != null){
            mRecorder.release();
            mRecorder = null;
        }



    }

    /**
     * Passing 0 as the subject of addRule removes ALIGN_PARENT_BOTTOM, undoing the rule onResume
     * added.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop - : ");
        FrameLayout fl = (FrameLayout) getActivity().findViewById(android.R.id.content);
        if(fl != null){
            FrameLayout frameContainer = (FrameLayout) fl.findViewById(R.id.FrameContainer);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameContainer.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
            frameContainer.setLayoutParams(params);

            View topLine = getActivity().findViewById(R.id.TabTopLine);
            if(topLine != null){
                topLine.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the background looper; path lookups still queued on it do not run.
        backgroundHandler.getLooper().quit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy - : ");
        if(mRecorder != null)
            mRecorder.release();
    }

    /**
     * Restores the toggle and timer buttons that video mode disables.
     */
    private View.OnClickListener onPhotoButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            btnToggle.setEnabled(true);
            btnPhoto.setSelected(true);
            btnVideo.setSelected(false);
            btnTimer.setEnabled(true);
            mCameraMode = CAMERA_MODE_PHOTO;
        }
    };

    /**
     * When the front camera is active, switches to the back one first. The toggle is then
     * disabled, so a recording starts from the back camera. Camera ids are compared with facing
     * constants here, so id 0 is taken as back and id 1 as front.
     */
    private View.OnClickListener onVideoButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
                changeCamera();
            }
            btnToggle.setEnabled(false);
            btnPhoto.setSelected(false);
            btnVideo.setSelected(true);
            btnTimer.setEnabled(false);
            mCameraMode = CAMERA_MODE_VIDEO;
        }
    };

    private View.OnClickListener onThumbnailClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * Entry point for both the watch button and the hidden capture button. In photo mode with a
     * countdown of 2, the countdown runnable shows 2, 1 and 0 one second apart and then calls
     * capture. In video mode each call starts or stops recording, depending on isRecording.
     */
    private void captureClicked(){
        if(mCameraMode == CAMERA_MODE_PHOTO) {
            if (mCameraCountDown > 0) {
                mCountDownTimerRunnable = new CountDownTimerRunnable(new Handler(), mCameraCountDown);
            } else {
                capture();
            }
        }else{
            if(!isRecording) {
                startRecording();
            }else{
                stopRecording();
            }
        }
    }

    /**
     * Does nothing unless the preview is running. takePicture gets a shutter callback and a JPEG
     * callback, with no raw callback. The JPEG callback restarts the preview right away and writes
     * the bytes on a new thread, so the toast appears before the file is saved.
     */
    private void capture(){
        if(isCameraPreview) {
            isCameraPreview = false;
            mCamera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {

                }
            }, null, new Camera.PictureCallback() {

                @Override
                public void onPictureTaken(final byte[] data, Camera camera) {
                    Log.d(TAG, mContainer.getX() + " ," + mContainer.getY());
                    camera.startPreview();
                    isCameraPreview = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Locks on the fragment, so saves started by quick successive captures
                            // run one at a time.
                            synchronized (CameraFragment.this) {
                                ContentValues image = new ContentValues();
                                image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                                image.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());

                                // Maps the orientation code to the rotation stored in MediaStore.
                                // For example, LANDSCAPE_NORMAL gives 90 on the back camera and
                                // 270 on the front one. With mOrientation 0, no case matches and
                                // no ORIENTATION value is stored.
                                switch (mOrientation) {
                                    case ORIENTATION_PORTRAIT_NORMAL:
                                        image.put(MediaStore.Images.Media.ORIENTATION, 180);
                                        break;
                                    case ORIENTATION_PORTRAIT_INVERTED:
                                        image.put(MediaStore.Images.Media.ORIENTATION, 0);
                                        break;
                                    case ORIENTATION_LANDSCAPE_NORMAL:
                                        image.put(MediaStore.Images.Media.ORIENTATION, (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90));
                                        break;
                                    case ORIENTATION_LANDSCAPE_INVERTED:
                                        image.put(MediaStore.Images.Media.ORIENTATION, (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 90 : 270));
                                        break;
                                }

                                // The insert creates the MediaStore row, and the JPEG bytes are
                                // then written to the stream opened for its URI.
                                Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

                                try {
                                    OutputStream os = activity.getContentResolver().openOutputStream(uri);
                                    try {
                                        os.write(data);
                                    } finally {
                                        os.close();
                                    }
                                    // Views can be touched only on the main thread, so the
                                    // thumbnail update is posted to the ImageView.
                                    ivThumbnail.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateThumbnail();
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
                    Toast.makeText(activity, activity.getString(R.string.captured), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * MediaRecorder needs its calls in this order: camera and sources, orientation hint and
     * profile, output file, then prepare. setProfile also sets the output format, so it must come
     * after the sources. The camera is unlocked before the recorder is given it, so the recorder
     * can take it.
     */
    private void startRecording(){
        // The storage folder is made when it does not exist yet, since createTempFile below needs
        // it.
        File tempStorage = new File(Model.getInstance().getPathStorageCamera());
        if(!tempStorage.exists() && !tempStorage.isDirectory()){
            tempStorage.mkdirs();
        }

        mRecorder = new MediaRecorder();
        if(mRecorder != null && mCamera != null) {

            mRecorder.reset();
            mCamera.unlock();
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            switch (mOrientation) {
                case ORIENTATION_PORTRAIT_NORMAL:
                    mRecorder.setOrientationHint(180);
                    break;
                case ORIENTATION_PORTRAIT_INVERTED:
                    mRecorder.setOrientationHint(0);
                    break;
                case ORIENTATION_LANDSCAPE_NORMAL:
                    mRecorder.setOrientationHint(mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
                    break;
                case ORIENTATION_LANDSCAPE_INVERTED:
                    mRecorder.setOrientationHint(mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 90 : 270);
                    break;
            }

            // The back camera uses the default camera's high-quality profile; the front uses the
            // high-quality profile for the camera id equal to CAMERA_FACING_FRONT.
            if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                mRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            else
                mRecorder.setProfile(CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_HIGH));


            File file = null;
            try {
                // createTempFile puts random digits between prefix and suffix, giving a name like
                // VIDEO_<millis><digits>.mp4 in the storage folder.
                file = File.createTempFile("VIDEO_" + System.currentTimeMillis(), ".mp4", new File(Model.getInstance().getPathStorageCamera()));
            } catch (IOException e) {
                e.printStackTrace();
            }

                // If the file could not be made, or prepare or start throws, isRecording stays
                // false, so the next capture click calls startRecording again. The failed recorder
                // is released and the camera locked again for the preview.
                try {
                    mCurrentFilePath = file.getAbsolutePath();
                    Log.d(TAG, "onDeviceButtonUp - filePath: " + mCurrentFilePath);

                    mRecorder.setOutputFile(mCurrentFilePath);
                    mRecorder.prepare();
                    mRecorder.start();
                    // Starts the on-screen record clock only after the recorder has started.
                    mUpdateRecordTimeRunnable = new UpdateRecordTimeRunnable(new Handler());
                    isRecording = true;
                    // The thumbnail stays hidden while recording; stopRecording shows it again.
                    ivThumbnail.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Log.d(TAG, "CameraFragment startRecording - e.getMessage(): " + e.getMessage());
                    e.printStackTrace();
                    mRecorder.release();
                    mRecorder = null;
                    mCamera.lock();
                    showErrorDialog(activity.getString(R.string.msg_unable_to_record), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                        }
                    });
                }
        }
    }
    /**
     * Stops the record clock and then the recorder, which finishes the mp4, before releasing it.
     * The file path is then inserted into MediaStore's video table and a media scanner broadcast
     * is sent for the new URI. isRecording is cleared last, so the next capture click starts a new
     * recording.
     */
    private void stopRecording(){
        mUpdateRecordTimeRunnable.stop();
        mRecorder.stop();
        mRecorder.release();
        mCameraPreview.forceUpdate();

        ContentValues values = new ContentValues();
        // Only the DATA column is given, so the row points at the file path that startRecording
        // chose.
        values.put(MediaStore.Video.Media.DATA, mCurrentFilePath);
        Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        activity.sendBroadcast(mediaScanIntent);

        ivThumbnail.post(new Runnable() {
            @Override
            public void run() {
                updateThumbnail();
            }
        });
        isRecording = false;
        ivThumbnail.setVisibility(View.VISIBLE);
    }

    /**
     * Throws away the old preview view and adds a new full-size one. Its new surface calls
     * surfaceCreated and surfaceChanged, which set up whatever mCamera holds at that moment. When
     * mCamera is null, surfaceChanged's catch only logs the failure.
     */
    private void refreshCameraPreview() {
        mContainer = (FrameLayout) mContentView.findViewById(R.id.Container_CameraPreview);
        mContainer.removeAllViews();
        mCameraPreview = new CameraPreview(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.addView(mCameraPreview, params);
    }

    /**
     * Resets the camera id to 0 and dismisses the progress dialog once mCameraPreview processes
     * its message queue. It then rebuilds the gesture detector around the current mCamera.
     */
    private void createUI(){
        Log.d(TAG, "createUI - : ");
        mCurrentCameraId = 0;
        mCameraPreview.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });

        scaleGestureDetector = CameraScaleGestureDetector.getDefaultDetector(activity, mTextZoomLevel, mCamera);
    }

    private void updateThumbnail(){
    }

    /**
     * Clears any rotation before hiding, so a later showThumbnail starts from 0.
     */
    private void hideThumbnail(){
        ivThumbnail.setRotation(0);
        ivThumbnail.setVisibility(View.INVISIBLE);
    }
    /**
     * An orientation of -1 means no rotation is applied; any other value rotates the view by that
     * many degrees.
     */
    private void showThumbnail(Bitmap bitmap, final int orientation){
        ivThumbnail.setRotation(0);
        ivThumbnail.setVisibility(View.VISIBLE);
        if(orientation != -1){
            ivThumbnail.setRotation(orientation);
        }
        ivThumbnail.setImageBitmap(bitmap);
    }

    /**
     * Reads the ORIENTATION column of the first row for the URI. loadInBackground runs the query
     * on the calling thread.
     */
    private int getOrientationForImageUri(Uri imageUri) {
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.ORIENTATION
        };
        CursorLoader loader= new CursorLoader(getActivity(), imageUri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
        cursor.moveToFirst();
        return cursor.getInt(column_index);
    }

    /**
     * Reads the DATA column (the file path) of the first row and closes the cursor. The query runs
     * on the calling thread, which is why onActivityResult calls it from the background looper.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader= new CursorLoader(getActivity(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * Turns display rotation and sensor mounting into the preview's display rotation. Back camera
     * mounted at 90 with ROTATION_0: (90 - 0 + 360) % 360 = 90. Front camera at 270 with
     * ROTATION_0: (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90, which undoes the mirroring.
     * The display degrees are also stored in mCurrentOrientation for surfaceChanged.
     */
    private void setCameraDisplayOrientation(int cameraId, Camera camera) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        mCurrentOrientation = degrees;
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
     * Logs the new orientation code under the "CameraActivity" tag, written as degrees.
     */
    private void changeRotation(int currOrientation, int prevOrientation){
        switch (prevOrientation) {
            case ORIENTATION_PORTRAIT_NORMAL:

                break;
            case ORIENTATION_PORTRAIT_INVERTED:

                break;
            case ORIENTATION_LANDSCAPE_NORMAL:

                break;
            case ORIENTATION_LANDSCAPE_INVERTED:

                break;
        }

        switch (currOrientation) {
            case ORIENTATION_PORTRAIT_NORMAL:
                Log.v("CameraActivity", "Orientation = 270");
                break;
            case ORIENTATION_PORTRAIT_INVERTED:
                Log.v("CameraActivity", "Orientation = 90");
                break;
            case ORIENTATION_LANDSCAPE_NORMAL:
                Log.v("CameraActivity", "Orientation = 0");
                break;
            case ORIENTATION_LANDSCAPE_INVERTED:
                Log.v("CameraActivity", "Orientation = 180");
                break;
        }
    }

    /**
     * Resets the container to full size at the origin, so the next surfaceChanged fits from
     * scratch. It then flips between the back (0) and front (1) id and releases the old camera
     * before opening the new one, since the legacy API lets only one client hold a camera.
     * Camera.open is not wrapped here, so a failure throws to the click handler that called it.
     */
    private void changeCamera(){
        mContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContainer.setX(0);
        mContainer.setY(0);
        mContainer.requestLayout();

        if(mRecorder != null){
            mRecorder.release();
        }
        if (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
            mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        else
            mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

        isCameraPreview = false;
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
        mCamera = Camera.open(mCurrentCameraId); // attempt to get a Camera instance
        mContainer.removeAllViews();
        mCameraPreview = new CameraPreview(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.addView(mCameraPreview, params);
        // Returning false leaves the event unhandled, so CameraPreview's onTouchEvent still
        // receives it and passes it to the scale detector.
        mCameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        scaleGestureDetector = CameraScaleGestureDetector.getDefaultDetector(activity, mTextZoomLevel, mCamera);
    }

    /**
     * Cycles the flash from off to on (or auto when on is unsupported), from on to auto (or off
     * when auto is unsupported), and from auto or any other mode to off. The chosen icon comes
     * from cameraFlashIcons, indexed 0 for auto, 1 for on and 2 for off.
     */
    private View.OnClickListener onFlashButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button btn = (Button) view;
            // Without an open camera there is no flash to change.
            if(mCamera == null)
                return;
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes == null) {
                Toast.makeText(activity, getString(R.string.msg_camera_flash_not_supported), Toast.LENGTH_SHORT).show();
            } else {
                int icon = 0;
                String flashMode = null;
                if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        icon = cameraFlashIcons[1];
                        flashMode = Camera.Parameters.FLASH_MODE_ON;
                    } else {
                        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            icon = cameraFlashIcons[0];
                            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        }
                    }
                } else {
                    if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            icon = cameraFlashIcons[0];
                            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        } else {
                            icon = cameraFlashIcons[2];
                            flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        }
                    } else {
                        icon = cameraFlashIcons[2];
                        flashMode = Camera.Parameters.FLASH_MODE_OFF;
                    }
                }

                // icon and flashMode stay unset only when the flash is off and neither on nor auto
                // is supported; the button and camera are then left unchanged.
                if (icon != 0) {
                    btn.setBackgroundResource(icon);
                }

                if (flashMode != null) {
                    parameters.setFlashMode(flashMode);
                    mCamera.setParameters(parameters);
                }
            }
        }
    };

    /**
     * Moves the tag index one step around the three timers: 0 s, then 2 s, then 10 s, then back to
     * 0 s, since (2 + 1) % 3 = 0. mCameraCountDown takes the seconds at the new index.
     */
    private View.OnClickListener onTimerButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button btn = (Button) view;
            int tag = (int) view.getTag();
            tag = (tag + 1) % cameraTimerIcons.length;

            btn.setBackgroundResource(cameraTimerIcons[tag]);
            btn.setTag(tag);

            mCameraCountDown = cameraTimer[tag];
        }
    };

    private View.OnClickListener onToggleButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeCamera();
        }
    };

    /**
     * Indexed 0 for auto, 1 for on and 2 for off by the flash handler.
     */
    private final int[] cameraFlashIcons = {
            R.drawable.camera_flash_auto,
            R.drawable.camera_flash_on,
            R.drawable.camera_flash_off};

    /**
     * Parallel to cameraTimer: each icon index matches the seconds at the same index.
     */
    private final int[] cameraTimerIcons = {
            R.drawable.timer0sec,
            R.drawable.timer2sec,
            R.drawable.timer10sec};

    private final int[] cameraTimer = {
            0,
            2,
            10};

    /**
     * Record clock. The constructor shows the layout and posts the first run at once. Each run
     * shows mTime and then adds 1, so the display starts at 00:00:00 and goes up by one per
     * second. stop removes the pending post and sets the flag that stops run from posting again.
     */
    private class UpdateRecordTimeRunnable implements Runnable {
        long mTime = 0;
        Handler mHandler;
        boolean stopped = false;
        private UpdateRecordTimeRunnable(Handler handler){
            mLayoutRecordTime.setVisibility(View.VISIBLE);
            mHandler = handler;
            handler.post(this);
        }

        @Override
        public void run() {
            mTextRecordTime.setText(getRecordTimeString(mTime++));
            if(!stopped){
                mHandler.postDelayed(this, 1000);
            }
        }

        public void stop(){
            mHandler.removeCallbacks(UpdateRecordTimeRunnable.this);
            stopped = true;
            mLayoutRecordTime.setVisibility(View.INVISIBLE);
        }

        /**
         * Formats seconds as hh:mm:ss. For 3725: 3725 / 3600 = 1 hour, (3725 / 60) % 60 = 2
         * minutes, 3725 % 60 = 5 seconds, giving "01:02:05".
         */
        private String getRecordTimeString(long time){
            int hr = (int) (time/3600);
            int min = (int) ((time/60) % 60);
            int sec = (int) (time % 60);
            return String.format("%02d:%02d:%02d", hr, min, sec);
        }
    }

    /**
     * Counts down on screen and then captures. Starting from 2, the runs show 2, 1 and 0 one
     * second apart. When mTime drops to -1, capture is called and the countdown label is hidden.
     */
    private class CountDownTimerRunnable implements Runnable {
        long mTime = 0;
        Handler mHandler;
        private CountDownTimerRunnable(Handler handler, long time){
            mTextCountDownTime.setVisibility(View.VISIBLE);
            mTime = time;
            mHandler = handler;
            handler.post(this);
        }

        @Override
        public void run() {
            mTextCountDownTime.setText(""+mTime);
            mTime--;
            if(mTime >= 0){
                mHandler.postDelayed(this, 1000);
            }else{
                capture();
                mTextCountDownTime.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * SurfaceView that is its own holder callback; the camera is attached to its surface and
     * configured in surfaceChanged.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private boolean isVideoMode;

        public CameraPreview(Context context) {
            super(context);
            mHolder = getHolder();
            mHolder.addCallback(this);
            isVideoMode = false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            scaleGestureDetector.onTouchEvent(event);
            return true;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The container size is recorded only on the first surface, while
            // mOriginalContainerWidth is still -1 and before surfaceChanged resizes the container.
            // All later fits use this size. With no camera open there is no orientation to set.
            if(mCamera != null)
                setCameraDisplayOrientation(mCurrentCameraId, mCamera);
            if(mOriginalContainerWidth == -1){
                mOriginalContainerWidth = mContainer.getMeasuredWidth();
                mOriginalContainerHeight = mContainer.getMeasuredHeight();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }

        public void enterVideoMode(){
            isVideoMode = true;
            forceUpdate();
        }

        public void leaveVideoMode(){
            isVideoMode = false;
            forceUpdate();
        }

        /**
         * Hides the view and shows it again; enterVideoMode and leaveVideoMode call it after
         * changing isVideoMode.
         */
        public void forceUpdate(){
            setVisibility(GONE);
            setVisibility(VISIBLE);
        }

        /**
         * Returns the first size whose height/width ratio exactly equals the target's, or else the
         * first listed size. 720x1280 and 1080x1920 both give 0.5625 and match, while 800x600
         * gives 0.75 and does not. An empty list makes get(0) throw.
         */
        private Camera.Size getPreferredPreviewSize(List<Camera.Size> sizes, Camera.Size targetSize){
            Camera.Size result = null;
            for(Camera.Size s : sizes){
                if(((double)s.height/(double)s.width) == ((double)targetSize.height/(double)targetSize.width)){
                    result = s;
                    break;
                }
            }

            if( result == null ){
                result = sizes.get(0);
            }

            return result;
        }

        /**
         * Sets up the camera for the surface, in this order: attach the holder, stop the preview,
         * and pick a reference size. Photo mode uses the first supported picture size and applies
         * it; video mode uses the first video, preview or picture size, whichever list exists
         * first. The preview size with the same ratio is then chosen and the container fitted to
         * it, before zoom, frame rate, focus and flash are set and the preview restarted.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

            if (mHolder.getSurface() == null)
                return;

            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.stopPreview();
                Camera.Parameters params = mCamera.getParameters();

                Camera.Size pictureSize = params.getPictureSize();
                if(mCameraMode == CAMERA_MODE_PHOTO) {
                    pictureSize = params.getSupportedPictureSizes().get(0);
                    params.setPictureSize(pictureSize.width, pictureSize.height);
                }else{
                    if(params.getSupportedVideoSizes() != null)
                        pictureSize = params.getSupportedVideoSizes().get(0);
                    else if(params.getSupportedPreviewSizes() != null)
                        pictureSize = params.getSupportedPreviewSizes().get(0);
                    else
                        pictureSize = params.getSupportedPictureSizes().get(0);

                }
                Log.d(TAG, "pictureSize: " + pictureSize.width + " ,"+pictureSize.height+" ,"+(((double)pictureSize.height/(double)pictureSize.width)));

                List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
                if(supportedSizes != null){
                    Camera.Size previewSize = supportedSizes.get(0);
                    double aspectRatio;
                    for(Camera.Size s : supportedSizes){
                        Log.d(TAG, "supported preview size: " + s.width + " ," + s.height);
                        if(((double)s.height/(double)s.width) == ((double)pictureSize.height/(double)pictureSize.width)){
                            previewSize = s;
                            break;
                        }
                    }

                    // params.setPreviewSize takes the values before previewSize is reused for
                    // layout math, so the changes below affect only the container size, not the
                    // camera.
                    aspectRatio = (double)previewSize.height/(double)previewSize.width;
                    Log.d(TAG, "chosen preview size: " + previewSize.width+" ,"+previewSize.height+" ,"+aspectRatio);
                    params.setPreviewSize(previewSize.width, previewSize.height);

                    Log.d(TAG, "orientation: " + mCurrentOrientation);
                    // At display rotation 0 or 180, width and height are swapped, so the ratio
                    // describes the preview as it is shown on screen.
                    if(mCurrentOrientation == 0 || mCurrentOrientation == 180){
                        int temp = previewSize.width;
                        previewSize.width = previewSize.height;
                        previewSize.height = temp;
                        aspectRatio = (double)previewSize.height/(double)previewSize.width;
                    }

                    Log.d(TAG, "rotated size: " + previewSize.width + " ," + previewSize.height +" ,"+aspectRatio);

                    // Fits the preview's ratio into the container measured in surfaceCreated. A
                    // 1280x720 preview at rotation 0 becomes 720x1280 with a ratio of about 1.778.
                    // In a 1080x1500 container the height becomes 1500 and the width 1500 / 1.778
                    // = 843. The checks below shrink the other side when the first fit overflows
                    // it.
                    if(aspectRatio > 1){
                        previewSize.height = mOriginalContainerHeight;
                        previewSize.width = (int) ((double)mOriginalContainerHeight/aspectRatio);
                    }else{
                        previewSize.width = mOriginalContainerWidth;
                        previewSize.height = (int) ((double)mOriginalContainerWidth*aspectRatio);
                    }

                    if(previewSize.height > mOriginalContainerHeight){
                        previewSize.height = mOriginalContainerHeight;
                        previewSize.width = (int) ((double)mOriginalContainerHeight/aspectRatio);
                    }

                    if(previewSize.width > mOriginalContainerWidth){
                        previewSize.width = mOriginalContainerWidth;
                        previewSize.height = (int)((double)mOriginalContainerWidth*aspectRatio);
                    }

                    Log.d(TAG, "size: " + previewSize.width + " ,"+previewSize.height);
                    // Container params are RelativeLayout.LayoutParams, so its parent must be a
                    // RelativeLayout.
                    mContainer.setLayoutParams(new RelativeLayout.LayoutParams(previewSize.width, previewSize.height));
                    mContainer.requestLayout();
                    // Centres the smaller preview; in the example above, X becomes (1080 - 843) /
                    // 2 = 118.
                    if(previewSize.width < mOriginalContainerWidth){
                        mContainer.setX((mOriginalContainerWidth - previewSize.width)/2);
                    }

                    if(previewSize.height < mOriginalContainerHeight){
                        mContainer.setY((mOriginalContainerHeight - previewSize.height)/2);
                    }
                }
                // Resets zoom to 0 and shows the first zoom ratio. The Camera API reports zoom
                // ratios times 100, so 100 means 1x.
                if (params.isZoomSupported()) {
                    mMaxZoomLevel = params.getMaxZoom();
                    params.setZoom(0);
                    mZoomLevelList = params.getZoomRatios();
                    mTextZoomLevel.setText(CameraScaleGestureDetector.getZoomLevelString(mZoomLevelList.get(0)));
                    Log.d(TAG, "maxZoomLevel: " + mMaxZoomLevel);
                    Log.d(TAG, "surfaceChanged - params.isSmoothZoomSupported(): " + params.isSmoothZoomSupported());
                }

                // Takes the last listed frame-rate range. The platform sorts these by maximum
                // rate, so this is the fastest.
                List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
                int[] fpsRange = fpsRanges.get(fpsRanges.size()-1);
                params.setPreviewFpsRange(fpsRange[0],fpsRange[1]);

                // Uses continuous focus that suits the current mode, and leaves the focus mode
                // unchanged when that mode is unsupported.
                if(mCameraMode == CAMERA_MODE_PHOTO && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                else if(mCameraMode == CAMERA_MODE_VIDEO && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) )
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                // With no flash modes listed, the flash is set off.
                if(params.getSupportedFlashModes() == null)
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                Log.d(TAG, "surfaceChanged - params.getFocusMode(): " + params.getFocusMode());

                mCamera.setParameters(params);

                mCamera.startPreview();
                isCameraPreview = true;
            } catch (Exception e) {
                Log.e(TAG, "Error starting camera preview: " + e.getMessage());
            }
        }
    }


    /**
     * Shows a modal message whose dialog can't be closed with the back key. Its Cancel button
     * cancels the dialog, which runs the given onCancel listener.
     */
    private void showErrorDialog(String msg, DialogInterface.OnCancelListener onCancel){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( activity );
        alertDialogBuilder.setCancelable( false );
        alertDialogBuilder.setMessage( msg );
        alertDialogBuilder.setNegativeButton( activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.setOnCancelListener(onCancel);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
