/*
 * Builds one run of the app the way the phone would. It wipes the static state an earlier run left
 * in the JVM, installs a CalendarStandIn and local social-service servers, switches on the
 * WatchStandIn, creates and binds the manifest's service, and then starts SWActivity. Tests drive
 * the run through tap, tapSwitch, connectWatch and similar helpers. They wait with waitFor, which
 * advances Robolectric's main looper in steps while sleeping, so the app's own threads make
 * progress. The latest Host is kept statically so the next start can stop its service thread.
 */
package hk.teldato.swedawatch;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import hk.teldato.ble.BLEReset;
import hk.teldato.ble.ILBLEService;
import hk.teldato.standin.CalendarStandIn;
import hk.teldato.standin.InstagramStandIn;
import hk.teldato.standin.TwitterStandIn;
import hk.teldato.standin.MediaStoreStandIn;
import hk.teldato.standin.WatchStandIn;
import hk.teldato.facebook.FacebookManager;
import hk.teldato.instagram.InstagramManager;
import hk.teldato.swedawatch.activity.SWActivity;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.model.SWAlarmManager;
import hk.teldato.swedawatch.model.SWNotificationManager;
import hk.teldato.twitter.TwitterManager;
import hk.teldato.swedawatch.service.SWService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: what Android does for the app and nothing more. A phone with BLE and
 * a calendar, the watch switched on, the service the app starts created for real and its binder
 * handed to the app's bindService, then the launcher activity started.
 */
public class Host {
    /**
     * Kept only so the next start can stop this run's service thread.
     */
    private static Host last;
    public static final String WATCH_ADDRESS = "C4:BE:84:00:12:0A";
    public final WatchStandIn watch = new WatchStandIn(WATCH_ADDRESS, 100, -60);
    public CalendarStandIn calendar;
    public TwitterStandIn twitter;
    public InstagramStandIn instagram;
    public Application app;
    public Service service;
    public ServiceController<? extends Service> serviceController;
    public ActivityController<SWActivity> controller;
    public SWActivity activity;

    public static Host start() throws Exception {
        // The earlier run's process is gone on a phone: its service's thread stops.
        if (last != null) {
            // Read from last.service, which createService made, through the ILBLEService field.
            Field thread = ILBLEService.class.getDeclaredField("mServiceThread");
            thread.setAccessible(true);
            ((HandlerThread) thread.get(last.service)).quit();
        }
        // Recorded as last before the rest of the setup runs.
        Host host = last = new Host();
        host.app = RuntimeEnvironment.getApplication();
        // Runs before anything new is installed, so the fresh calendar, servers and service are
        // not wiped.
        reset();
        host.calendar = CalendarStandIn.install();
        host.startServers();
        DeviceCookieManager.install();
        host.watch.switchOn();
        // Everything the service and activity may reach (calendar, servers, cookie store, watch)
        // is already in place.
        host.createService();
        // setup takes the activity through create, start, resume and visible.
        host.controller = Robolectric.buildActivity(SWActivity.class).setup();
        host.activity = host.controller.get();
        // One second of looper time for the work the activity posts while starting.
        host.idle();
        return host;
    }

    /**
     * Forgets the app's static state of an earlier run in this JVM (on the phone each start is a
     * new process): the BLE manager and queue, Model's context and flags, the singletons, the local
     * broadcasts' receivers.
     */
    static void reset() throws Exception {
        BLEReset.reset();
        // Model's static fields go back to what a new process starts with.
        Model.applicationContext = null;
        Model.deviceConnected = false;
        Model.isDebugging = false;
        // Each listed class must have a static field named instance; if one lacks it,
        // getDeclaredField throws and the start fails.
        for (Class<?> singleton : new Class<?>[]{SWNotificationManager.class, SWAlarmManager.class, TwitterManager.class, InstagramManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field facebook = FacebookManager.class.getDeclaredField("inst");
        facebook.setAccessible(true);
        facebook.set(null, null);
        // The Facebook SDK's static session and cached token, so no login carries over.
        for (String name : new String[]{"activeSession", "cachedToken"}) {
            Field session = com.facebook.Session.class.getDeclaredField(name);
            session.setAccessible(true);
            session.set(null, null);
        }
        com.facebook.LocalGraph.clear();
        // Nulling the singleton drops every receiver an earlier run registered, including those of
        // the relayed SMS and battery broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The timer countdown's handler thread of the earlier run (getInstance makes a new one).
        Field timerDisplay = SWAlarmManager.TimerDisplay.class.getDeclaredField("mainHandler");
        timerDisplay.setAccessible(true);
        timerDisplay.set(null, null);
    }

    /** The servers of the social services, on this machine, knowing the app by its manifest's keys. */
    void startServers() throws Exception {
        android.os.Bundle keys = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // Each server is given the same keys the app reads from its manifest.
        twitter = TwitterStandIn.start(keys.getString("hk.teldato.swedawatch.twitter.consumerkey"),
                keys.getString("hk.teldato.swedawatch.twitter.consumersecret"));
        instagram = InstagramStandIn.start(keys.getString("hk.teldato.swedawatch.instagram.clientid"),
                keys.getString("hk.teldato.swedawatch.instagram.clientsecret"),
                keys.getString("hk.teldato.swedawatch.instagram.callbackurl"));
    }

    /**
     * The WebView cookie store as the phone has it: setCookie with a null value is ignored (the
     * phone logs it), where Robolectric's store throws.
     */
    static class DeviceCookieManager extends android.webkit.RoboCookieManager {
        static void install() throws Exception {
            // Replaces the static store that Robolectric's cookie shadow hands out, so the app's
            // CookieManager calls land in this class.
            Field store = org.robolectric.shadows.ShadowCookieManager.class.getDeclaredField("cookieManager");
            store.setAccessible(true);
            store.set(null, new DeviceCookieManager());
        }

        @Override
        public void setCookie(String url, String value) {
            if (value != null) {
                super.setCookie(url, value);
            }
        }
    }

    /** Hands the result of an activity the app started for a result back to SWActivity, as Android does. */
    public void returnResult(Activity started) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(started);
        // Passes the code and data the started activity gave to setResult, keyed by the intent
        // that started it.
        shadowOf(activity).receiveResult(started.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Creates the service the manifest declares, as Android does when the app starts it. */
    @SuppressWarnings("unchecked")
    void createService() throws Exception {
        // Assumes the manifest declares a service and uses the first one.
        String name = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services[0].name;
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(name);
        Intent intent = new Intent(app, serviceClass);
        // startCommand with flags 0 and start id 1, as for a first start.
        serviceController = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        service = serviceController.get();
        // onBind is called once, and Robolectric hands this binder to every bindService of the
        // app, all on this one service instance.
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
    }

    /** Lets time pass on the main looper while the app's own threads work, until done holds. */
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 steps of 100 ms, that is 60 s of looper time; the 5 ms sleep gives background
        // threads real time between steps.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // A slow machine: the app's threads get more real time, the clock standing still.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // idle runs only what is already due without moving the clock, so timers keyed to
            // looper time don't fire; this adds up to 10 s of real time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets the given time pass as waitFor does, for runs that check nothing happens meanwhile. */
    public void pass(Duration time) throws InterruptedException {
        // Integer division: 6 s gives 60 steps, and a remainder under 100 ms is dropped, e.g. 250
        // ms passes only 200 ms.
        for (long i = 0; i < time.toMillis() / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Connects the watch as the device picker's Pair does, and waits until it is ready. */
    public SWService connectWatch() throws InterruptedException {
        final SWService sw = (SWService) service;
        sw.connectDevice(WATCH_ADDRESS);
        // Ready means connected, notifications enabled at the watch, and at least one command
        // already written.
        waitFor(() -> sw.hasConnectedDevice() && watch.isNotifying() && watch.getWrites().size() > 0);
        return sw;
    }

    /** Gives the phone a GPS fix, as its location service would. */
    public void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The hex of each command the watch got, in order. */
    public List<String> commands() {
        List<String> out = new ArrayList<String>();
        for (byte[] write : watch.getWrites()) {
            StringBuilder hex = new StringBuilder();
            for (byte b : write) {
                // A Byte argument prints as its unsigned two-digit value, e.g. (byte) -1 gives
                // "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            out.add(hex.toString());
        }
        return out;
    }

    /**
     * The phone's cameras: a back one and a front one, each with a high-quality video profile;
     * and the media store the photos and videos are listed in.
     */
    public void addCameras() {
        MediaStoreStandIn.install();
        int[][] cameras = {{Camera.CameraInfo.CAMERA_FACING_BACK, 90}, {Camera.CameraInfo.CAMERA_FACING_FRONT, 270}};
        // The array index is the camera id: 0 is the back camera with orientation 90, and 1 is the
        // front with 270.
        for (int id = 0; id < cameras.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = cameras[id][0];
            info.orientation = cameras[id][1];
            ShadowCamera.addCameraInfo(id, info);
            // Both ids get the same high-quality profile.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 10000000, 30, 640, 480, 3, 128000, 44100, 2));
        }
    }

    /**
     * An identity set of views already given a surface, so repeated createSurfaces calls fire
     * surfaceCreated only once per view.
     */
    private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<SurfaceView, Boolean>());

    /** Gives each SurfaceView shown in the window its surface, as the window system does. */
    public void createSurfaces() {
        // Runs the pending layout first so that newly attached SurfaceViews are found.
        shadowOf(Looper.getMainLooper()).idle();
        List<SurfaceView> found = new ArrayList<SurfaceView>();
        findSurfaces(activity.getWindow().getDecorView(), found);
        for (SurfaceView view : found) {
            if (surfaces.add(view)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
                // Iterates over a copy in case a callback adds or removes callbacks while it is
                // being called.
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        // Runs what the callbacks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void findSurfaces(View view, List<SurfaceView> out) {
        // Only views attached to the window are collected, since detached ones get no surface.
        if (view instanceof SurfaceView && view.isAttachedToWindow()) {
            out.add((SurfaceView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSurfaces(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps a view of the screen in front by its id, as a user does, and lets the screen settle. */
    public void tap(int id) {
        // findViewById returns null for an id not on the screen, and performClick then throws.
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Taps the switch of the settings row titled title (Watch tab sub-screens), scrolling the list
     * down to it as a user does.
     */
    public void tapSwitch(String title) {
        ListView list = (ListView) activity.findViewById(R.id.List);
        // The loop ends when scrolling no longer moves the last visible position, which means the
        // end of the list was reached without finding the row. Starting at -1 makes the first pass
        // always run.
        for (int shown = -1; shown != list.getLastVisiblePosition(); ) {
            shown = list.getLastVisiblePosition();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView text = (TextView) row.findViewById(R.id.Title);
                if (text != null && title.equals(text.getText().toString())) {
                    row.findViewById(R.id.Switch).performClick();
                    idle();
                    return;
                }
            }
            // Puts the last visible row at the top, so the next pass sees the rows after it; e.g.
            // with rows 0 to 7 shown, selection 7 brings rows 7 onward into view.
            list.setSelection(shown);
            // 100 ms of looper time for the list to lay out its new rows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no row " + title);
    }

    /** Waits for the next command the app writes to the watch after the given count of writes. */
    public byte[] nextWrite(int before) throws InterruptedException {
        waitFor(() -> watch.getWrites().size() > before);
        // Returns the write at index before, which is the first one after the count, not the
        // latest.
        return watch.getWrites().get(before);
    }

    public void idle() {
        // One second of looper time runs everything due within it, including posts delayed by up
        // to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The activity in front: the last one the app started, else SWActivity. */
    public <T extends Activity> T startNext(Class<T> activityClass) {
        // Takes the next intent off Robolectric's queue of started activities, so each call gets
        // the following one in start order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        T next = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return next;
    }

    /** The texts shown on the screen, top to bottom. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        // A hidden view is skipped along with all its children.
        if (!view.isShown()) {
            return out;
        }
        // Empty texts are skipped; the walk is depth first, with children in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; before layout the width is 0 and createBitmap
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
