/*
 * Central app-wide state and helpers built on one static application Context that other code must
 * assign before calling nearly anything here. It holds the preference key names and typed
 * accessors over one shared preferences file, reads manifest meta-data (default font, photo
 * folder), checks connectivity and Google Play Services, and obtains device locations. A location
 * request registers one listener with both GPS and network providers and starts a 3000 ms timeout.
 * A shared flag lets whichever of the two runs first deliver the result, so the caller's callback
 * fires once.
 */
package hk.teldato.swedawatch.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import hk.teldato.swedawatch.R;

public class Model {

	/**
	 * Key names used inside the single preference file named by SP_KEY. Callers pass them to the
	 * typed setPreference/getPreference overloads.
	 */
	public static final String SP_KEY_PAIREDDEVICE = "SP_KEY_PAIREDDEVICE";
	public static final String SP_KEY_MESSAGE_ALARM = "SP_KEY_MESSAGE_ALARM";
	public static final String SP_KEY_MESSAGE_CALENDAR = "SP_KEY_MESSAGE_CALENDAR";
	public static final String SP_KEY_MESSAGE_LOW_BATTERY = "SP_KEY_MESSAGE_LOW_BATTERY";
	public static final String SP_KEY_MESSAGE_MAIL = "SP_KEY_MESSAGE_MAIL";
	
	public static final String SP_KEY_CALL_INCOMING = "SP_KEY_CALL_INCOMING";
	public static final String SP_KEY_CALL_MISSEDCALL = "SP_KEY_CALL_MISSEDCALL";
	
	public static final String SP_KEY_CHAT_SMS = "SP_KEY_CHAT_SMS";
	public static final String SP_KEY_CHAT_WECHAT = "SP_KEY_CHAT_WECHAT";
	public static final String SP_KEY_CHAT_WHATSAPP = "SP_KEY_CHAT_WHATSAPP";
	
	public static final String SP_KEY_UNREAD_ALERT = "SP_KEY_UNREAD_ALERT";
	
	public static final String SP_KEY_FACEBOOK_AUTO_CHECKIN = "SP_KEY_FACEBOOK_AUTO_CHECKIN";
	public static final String SP_KEY_FACEBOOK_HOME_LAST_UPDATE_TIME = "SP_KEY_FACEBOOK_HOME_LAST_UPDATE_TIME";
	public static final String SP_KEY_FACEBOOK_INBOX_LAST_UPDATE_TIME = "SP_KEY_FACEBOOK_INBOX_LAST_UPDATE_TIME";
	public static final String SP_KEY_FACEBOOK_FEED_LAST_UPDATE_TIME = "SP_KEY_FACEBOOK_FEED_LAST_UPDATE_TIME";

	public static final String SP_KEY_APP_SOUND = "SP_KEY_APP_SOUND";
	public static final String SP_KEY_APP_VIBRATION = "SP_KEY_APP_VIBRATION";
	public static final String SP_KEY_APP_LIGHT = "SP_KEY_APP_LIGHT";
	
	public static final String SP_KEY_CALL_SOUND = "SP_KEY_CALL_SOUND";
	public static final String SP_KEY_CALL_VIBRATION = "SP_KEY_CALL_VIBRATION";
	
	public static final String SP_KEY_CHAT_SOUND = "SP_KEY_CHAT_SOUND";
	public static final String SP_KEY_CHAT_VIBRATION = "SP_KEY_CHAT_VIBRATION";
	
	public static final String SP_KEY_MESSAGE_SOUND = "SP_KEY_MESSAGE_SOUND";
	public static final String SP_KEY_MESSAGE_VIBRATION = "SP_KEY_MESSAGE_VIBRATION";
	
	public static final String SP_KEY_POST_SOUND = "SP_KEY_POST_SOUND";
	public static final String SP_KEY_POST_VIBRATION = "SP_KEY_POST_VIBRATION";

	// Proximity alarm
	public static final String SP_KEY_PROXIMITY_ALARM = "SP_KEY_PROXIMITY_ALARM";
	public static final String SP_KEY_PROXIMITY_DISTANCE = "SP_KEY_PROXIMITY_DISTANCE";
	/**
	 * Default proximity distance. It lies between the near (5.0) and far (50.0) bounds below.
	 */
	public static final float kProximityDefaultDistance = 38.75f;
	public static final float kProximityNearDistance = 5.0f;
	public static final float kProximityFarDistance = 50.0f;
	
	// Message alarm
	public static final String SP_KEY_MESSAGE_ALARM_ALARM = "SP_KEY_MESSAGE_ALARM_ALARM";
	public static final String SP_KEY_MESSAGE_ALARM_VIBRATION = "SP_KEY_MESSAGE_ALARM_VIBRATION";
	
	/**
	 * Boolean defaults for the alarm and vibration switches when nothing has been stored yet.
	 */
	public static final boolean SP_ALARM_DEFAULT_VALUE = true;
	public static final boolean SP_VIBRATION_DEFAULT_VALUE = true;
	
	// Social account
	public static final String SP_KEY_TWITTER_ACCESS_TOKEN = "SP_KEY_TWITTER_ACCESS_TOKEN";
	public static final String SP_KEY_TWITTER_ACCESS_TOKEN_SECRET = "SP_KEY_TWITTER_ACCESS_TOKEN_SECRETs";
	public static final String SP_KEY_TWITTER_CREATED_AT = "SP_KEY_TWITTER_CREATED_AT";
	public static final String SP_KEY_INSTAGRAM_ACCESS_TOKEN = "SP_KEY_INSTAGRAM_ACCESS_TOKEN";
	public static final String SP_KEY_INSTAGRAM_CREATED_TIME = "SP_KEY_TWITTER_CREATED_TIME";
	public static final String SP_KEY_MAIL_ACCOUNTS = "SP_KEY_MAIL_ACCOUNTS";

	public static final String SP_KEY_POST_TWITTER = "SP_KEY_POST_TWITTER";
	public static final String SP_KEY_POST_INSTAGRAM = "SP_KEY_POST_INSTAGRAM";
	public static final String SP_KEY_POST_FACEBOOK = "SP_KEY_POST_FACEBOOK";
	
	/**
	 * Name of the one private preference file that every accessor in this class opens.
	 */
	private static final String SP_KEY = "SP_KEY_SWEDAWATCH";

	public static final String FILE_PREFIX_PHOTO = "PHOTO_";
	public static final String FILE_PREFIX_VIDEO = "VIDEO_";

	private static final String META_DATA_KEY_PHOTO_PATH = "hk.teldato.swedawatch.photopath";
	public static final String META_KEY_APP_DEFAULT_FONT = "hk.teldato.swedawatch.settings.font";

	/**
	 * Evaluated once when the class loads: the absolute path of the public DCIM directory.
	 */
	private static final String PATH_STORAGE_CAMERA = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

	private static final String TAG = "Model";
	/**
	 * Read by almost every method here and in SWAlarmManager. It must be assigned before they run;
	 * the alarm receivers assign it when it is still null.
	 */
	public static Context applicationContext;
	private static Model instance = new Model();
	public static boolean isDebugging = false;
	public static boolean deviceConnected = false;

	/**
	 * Lazy-load flag for mAppDefaultFont. It is cleared before the read, so meta-data is read once
	 * even if the value found is null.
	 */
	private static boolean shouldInitDefaultFont = true;
	private static String mAppDefaultFont = null;
	/**
	 * Holds only the listener from the latest location request. stopGettingLocation removes
	 * whichever listener is stored here at that moment; each timeout removes its own request's.
	 */
	static android.location.LocationListener listener = null;
	
	/**
	 * The instance is created when the class loads, so the null branch only runs if the field is
	 * cleared. Synchronized so concurrent first calls share one object.
	 */
	public static synchronized Model getInstance() {
		if (instance == null)
			instance = new Model();
		return instance;
	}

	private Model() {
	}

	public static String getPackageName() {
		return applicationContext.getApplicationInfo().packageName;
	}

	/**
	 * Fetches this package's manifest meta-data through the PackageManager. It returns null if the
	 * package lookup throws NameNotFoundException.
	 */
	public static Bundle getMetaData() {
		Bundle metaData = null;
		try {
			metaData = applicationContext.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaData;
	}

	/**
	 * Returns the cached font name from the manifest meta-data entry META_KEY_APP_DEFAULT_FONT,
	 * reading it only on the first call.
	 */
	public static String getAppDefaultFont() {
		if (shouldInitDefaultFont) {
			shouldInitDefaultFont = false;
			mAppDefaultFont = getMetaData().getString(Model.META_KEY_APP_DEFAULT_FONT);
		}
		return mAppDefaultFont ;
	}

	/**
	 * True only when an active network exists and reports itself connected. It returns false on no
	 * active network or on any exception from the lookup.
	 */
	public static boolean isNetworkAvailable() {
		boolean isConnected = false;
		
		try {
			ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) 
				isConnected = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isConnected;
	}
	
	/**
	 * App-level callback that receives the single location result of one request.
	 */
	public interface LocationListener {
		public void onGetLocation(Location location);
	}

	/**
	 * One-shot request: the listener removes itself after the first fix, and the timeout also
	 * removes it.
	 */
	public static void getLocation(LocationListener locationCallback) {
		startGettingLocation(locationCallback, false);
	}

	/**
	 * Repeating request: the listener keeps receiving fixes, but the callback still fires once.
	 * The 3000 ms timeout removes this request's listener.
	 */
	public static void startGettingLocation(LocationListener locationCallback) {
		startGettingLocation(locationCallback, true);
	}

	/**
	 * Removes the listener held in the static field at call time, which is the one from the most
	 * recent request.
	 */
	public static void stopGettingLocation(){
		LocationManager lm = (LocationManager) Model.applicationContext.getSystemService(Context.LOCATION_SERVICE);	
		lm.removeUpdates(listener);
	}
	
	/**
	 * Both the provider listener and the delayed runnable close over callbacked. A one-element
	 * array lets the anonymous classes change the shared flag.
	 */
	private static void startGettingLocation(final LocationListener locationCallback, final boolean repeat) {
		final boolean[] callbacked = { false };
		final LocationManager manager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);

		// With both providers disabled it only shows a toast. The listener is still registered and
		// the timeout still delivers the last-known location, which may be null.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			Toast.makeText(applicationContext, applicationContext.getString(R.string.msg_location_serivce_disabled),Toast.LENGTH_SHORT).show();

			listener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The callback fires only for the first fix, even in repeat mode. Later fixes are
				// ignored unless the listener is removed.
				if (!callbacked[0]) {
					callbacked[0] = true;
					locationCallback.onGetLocation(location);
				}
				// In one-shot mode the listener unregisters itself from both providers after its
				// first fix.
				if (!repeat)
					manager.removeUpdates(this);
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// This request's own listener, for the timeout to remove once a later request has taken
		// the static field.
		final android.location.LocationListener requestListener = listener;

		// minTime 1 ms and minDistance 0 ask each provider for every update it produces. The same
		// listener is registered with both providers.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, listener);
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, listener);

		// Read now, before any fix arrives. These are the timeout's fallback values.
		final Location locationGPS = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		final Location locationNet = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// Posted on the main looper, so the timeout runs on the main thread whichever thread made
		// the request.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!callbacked[0]) {
					callbacked[0] = true;
					// With no fix within 3000 ms, the GPS last-known location is preferred, then
					// the network one. Both may be null, and then the callback receives null.
					locationCallback.onGetLocation(locationGPS == null ? locationNet : locationGPS);
				}
				// Runs whether or not a fix arrived, so a repeating request also stops after 3000
				// ms unless the listener is re-registered.
				manager.removeUpdates(requestListener);
			}
		}, 3000);

		Log.d(TAG, "Model startGettingLocation - locationGPS: " + locationGPS);
		Log.d(TAG, "Model startGettingLocation - locationNet: " + locationNet);
	}

	/**
	 * Builds DCIM path + "/" + folder name. The folder comes from the META_DATA_KEY_PHOTO_PATH
	 * meta-data entry, or the app_name string when that entry is absent, giving for example
	 * ".../DCIM/<app_name>".
	 */
	public String getPathStorageCamera() {
		Bundle metaData = getMetaData();
		return PATH_STORAGE_CAMERA + "/" + metaData.getString(META_DATA_KEY_PHOTO_PATH, applicationContext.getString(R.string.app_name));
	}
	
	// ==================================================================================================================
		// Shared Preference
		// ==================================================================================================================
		
		public void setPreference(String key, boolean value) {
			// Each setter writes one key with commit(), which writes synchronously before
			// returning, so a following get sees the value.
			applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
		}

		public void setPreference(String key, long value) {
			applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
		}

		public void setPreference(String key, float value) {
			applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
		}
		
		public void setPreference(String key, String value) {
			applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit().putString(key, value).commit();
		}
		
		/**
		 * Each getter returns defaultValue when the key is absent. Reading a key stored under
		 * another type throws ClassCastException.
		 */
		public boolean getPreference(String key, boolean defaultValue) {
			return applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
		}
		
		public long getPreference(String key, long defaultValue) {
			return applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).getLong(key, defaultValue);
		}
		
		public float getPreference(String key, float defaultValue) {
			return applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).getFloat(key, defaultValue);
		}
		
		public String getPreference(String key, String defaultValue) {
			return applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).getString(key, defaultValue);
		}
		
		// ==================================================================================================================
		
		public String getPairedDevice() {
			// Returns null when no device has been paired or after unpairDevice.
			return applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).getString(SP_KEY_PAIREDDEVICE, null);
		}
		
		public void setPairedDevice(String pairedDevice) {
			applicationContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit().putString(SP_KEY_PAIREDDEVICE, pairedDevice).commit();
		}
		
		public void unpairDevice() {
			// Putting a null string into the editor removes the key, so getPairedDevice then
			// returns its null default.
			setPairedDevice(null);
		}
		
		/**
		 * Any result other than ConnectionResult.SUCCESS shows a toast and returns false,
		 * including a missing install or an outdated version.
		 */
		public boolean checkGooglePlayServices(Context context) {
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			boolean checked = (status == ConnectionResult.SUCCESS) ? true : false;
			
			if (!checked) 
				Toast.makeText(context, "Google Play Services not installed or requires update.", Toast.LENGTH_SHORT).show();
			
			return checked;
		}
		
}
