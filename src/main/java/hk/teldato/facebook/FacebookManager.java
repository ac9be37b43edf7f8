/*
 * Wraps the Facebook SDK session and Graph API behind a lazily created singleton, sharing the
 * SDK's active session and an Activity kept by setActivity. Session setup either shows the login
 * UI and asks for any missing read or publish permissions, or quietly restores a cached token.
 * checkUpdate restores the session and, if both read permissions are held, fetches the newest feed
 * item's time, stores it and sends a local broadcast when it is newer than the stored time.
 * Check-in without UI searches for the nearest place and posts to it, while check-in with UI first
 * obtains publish permission and then posts. The login Activity's result must be passed to
 * onActivityResult before a new session or permission request can finish.
 */
package hk.teldato.facebook;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.google.android.gms.maps.model.LatLng;

import hk.teldato.facebook.FacebookManager.ErrorCallback.ErrCode;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.util.FileLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {

	/**
	 * The 'Z' pattern letter matches numeric offsets such as +0000, which is also the form of the
	 * fallback time used in read.
	 */
	private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * Requested as the only field and read back from the first returned item.
	 */
	private static final String KEY_UPDATED_TIME = "updated_time";
	private static final String TAG = "FacebookManager";
	public static final String FB_KEY_CHECK_IN_COORDINATE = "FB_KEY_CHECK_IN_COORDINATE";
	public static final String FB_PERMISSION_USER_POST = "user_posts";
	public static final String FB_PERMISSION_BASIC_INFO = "basic_info";
	public static final String FB_PERMISSION_PUBLISH_ACTIONS = "publish_actions";
	/**
	 * Action names broadcast through LocalBroadcastManager when read finds a newer item on the
	 * home, feed or inbox edge.
	 */
	public static final String HomeBroadCast = "FBHomeBroadCast";
	public static final String FeedBroadCast = "FBFeedBroadCast";
	public static final String InboxBroadCast = "FBInboxBroadCast";

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static FacebookManager inst;
	/**
	 * Stays null until setActivity runs; onActivityResult and the two permission helpers pass it
	 * to the SDK.
	 */
	private Activity activity;

	private FacebookManager() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static FacebookManager getInstance() {
		if (inst == null) {
			inst = new FacebookManager();
		}
		return inst;
	}

	/**
	 * Call this function first
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * There are three outcomes: an open session that already holds every permission gets the
	 * callback at once; an open session lacking any permission is asked for them; otherwise a new
	 * session is opened with them. permissions must not be empty, because permissions[0] alone
	 * decides between the publish and read paths.
	 */
	private void openSessionWithUI(Activity activity, StatusCallback callback, String... permissions) {
		Session session = Session.getActiveSession();
		Log.d(TAG, "FacebookManager openSessionWithUIForUpdate - session: " + session);
		if ((session != null) && (session.isOpened())) {
			// session already exist and is open
			if (session.getPermissions().containsAll(Arrays.asList(permissions))) {
				// have permission for targeted action
				Log.d(TAG, "FacebookManager openSessionWithUI - : already have permissions");

				// Called directly with the current state and no exception, so callers see the same
				// call shape as after a real login.
				if (callback != null) {
					callback.call(session, session.getState(), null);
				}
			} else {
				// ask for permission
				Log.d(TAG, "FacebookManager openSessionWithUI - : ask for permissions");

				// Uses the Activity passed in, not the stored field, to show the permission
				// dialog.
				NewPermissionsRequest req = new NewPermissionsRequest(activity, permissions);
				
				if (callback != null) {
					req.setCallback(callback);
				}

				// For openSessionWithUIForUpdate the first permission is basic_info, which is not
				// a publish permission, so read permissions are requested.
				if (Session.isPublishPermission(permissions[0])) {
					session.requestNewPublishPermissions(req);
				} else {
					session.requestNewReadPermissions(req);
				}

			}
		} else {

			// no current open session exist , create a new one
			Log.d(TAG, "FacebookManager openSessionWithUI - : open new session");

			// The session is built on the application context, while the OpenRequest carries the
			// Activity that shows the login screen.
			session = new Session(Model.applicationContext);

			if (Session.isPublishPermission(permissions[0])) {
				session.openForPublish(createSessionOpenRequest(activity, callback, permissions));
			} else {
				session.openForRead(createSessionOpenRequest(activity, callback, permissions));
			}

			// Made active right after opening, so that onActivityResult and checkIn find this
			// session through getActiveSession.
			Session.setActiveSession(session);

		}
		Log.d(TAG, "FacebookManager openSessionWithUI - session: " + session);
	}
	
	public void openSessionWithUIForCheckIn(Activity activity, StatusCallback callback) {
		openSessionWithUI(activity, callback, FB_PERMISSION_PUBLISH_ACTIONS);
	}
	
	public void openSessionWithUIForUpdate(Activity activity, StatusCallback callback) {
		openSessionWithUI(activity, callback, FB_PERMISSION_BASIC_INFO, FB_PERMISSION_USER_POST);
	}

	/**
	 * Restores a cached token without any UI when there is no open active session. The callback,
	 * if given, is always called: with the session's state, or with CLOSED when nothing could be
	 * restored.
	 */
	public void openSessionFromCache(StatusCallback callback) {
		Session session = Session.getActiveSession();
		Log.d(TAG, "FacebookManager openSessionFromCache - session: " + session);
		if ((session == null) || (session.isOpened() == false)) {
			// This may return null when no token is cached, and setting it then clears the active
			// session.
			session = Session.openActiveSessionFromCache(Model.applicationContext);
			Log.d(TAG, "FacebookManager openActiveSessionFromCache - session: " + session);
			if (session == null) {
				FileLogger.getInstance().appendLog("FacebookManager" + "openActiveSessionFromCache: session is null");
			}
			Session.setActiveSession(session);
		}

		if (callback != null) {
			if (session == null) {
				callback.call(session, SessionState.CLOSED, null);
			} else {
				callback.call(session, session.getState(), null);
			}
		}
	}

	/**
	 * The request code is the SDK's default authorize code, so the login result routed through
	 * onActivityResult is matched to this request.
	 */
	private OpenRequest createSessionOpenRequest(Activity activity, StatusCallback callback, String... permissions) {
		OpenRequest openRequest = new OpenRequest(activity);
		openRequest.setPermissions(permissions);
		openRequest.setCallback(callback);
		openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		return openRequest;
	}
	
	/**
	 * Clears the stored token as well, so a later openSessionFromCache has nothing to restore.
	 */
	public void logout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Does nothing while Model.deviceConnected is false or the cached session is not open. Missing
	 * read permissions only cause a toast; no permission is requested here.
	 */
	public void checkUpdate() {
		if (Model.deviceConnected) {
			openSessionFromCache(new StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if ((session != null) && (session.isOpened())) {
						// session exist

						if (hasTargetedPermission(session)) {
							// has required permission
							readFeed(session);
						} else {
							// no targeted permission
							Log.e(TAG, "FacebookManager call - : does not have required read permission");
							Toast.makeText(Model.applicationContext, "Facebook: does not have required read permission", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Must be called from the hosting Activity's own onActivityResult, or a pending login or
	 * permission request never completes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the user backs out of the login screen.
		Log.d(TAG, "FacebookManager onActivityResult - data.getExtras(): " + ((data == null) ? null : data.getExtras()));
		// This assumes setActivity was called. Without an active session there is nothing to hand
		// the result to.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
			Log.d(TAG, "FacebookManager onActivityResult - session.getPermissions(): " + session.getPermissions());
		}
	}

	public void openCheckInActivity(LatLng latLng) {
		openCheckInActivity(latLng, FacebookCheckInActivity.class);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context rather than from an Activity.
	 */
	public void openCheckInActivity(LatLng latLng, Class activityToBeOpenAfterSessionOpen) {
		Intent intent = new Intent(Model.applicationContext, activityToBeOpenAfterSessionOpen);
		intent.putExtra(FB_KEY_CHECK_IN_COORDINATE, latLng);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Model.applicationContext.startActivity(intent);
	}


	/**
	 * Builds a place search around the coordinate, rounded to two decimals, for example
	 * 22.28194,114.15834 becomes "22.28,114.16"; Locale.ENGLISH keeps a dot as the decimal
	 * separator. The search radius is 1000 metres and only name and category are asked for.
	 */
	public Request createSearchPlaceRequest(Session session, int limit, LatLng centerLatLng, Callback callback) {
		Bundle parameters = new Bundle();
		String coordinateText = String.format(Locale.ENGLISH,"%.2f,%.2f", centerLatLng.latitude, centerLatLng.longitude);
		parameters.putString("center", coordinateText);
		parameters.putInt("distance", 1000); // 1km
		parameters.putString("type", "place");
		parameters.putInt("limit", limit);
		parameters.putString("fields", "name, category");
		Request request = new Request(session, "search", parameters, null, callback);
		return request;
	}

	/**
	 * Reports check-in failures that never reach the Request callback.
	 */
	public static interface ErrorCallback {
		public static enum ErrCode {
			Generic, FBNotConnected, NoNearbyPlace
		}

		public void onError(ErrCode errCode, String errMsg);
	}

	/**
	 * Restores the session from cache, searches for one nearby place and posts the fixed check-in
	 * message to it. FBNotConnected is reported when the session is not open, NoNearbyPlace when
	 * the search returns no place, and Generic for any exception while handling the search result.
	 * The caller's callback only receives the response to the post.
	 */
	private void checkInWithoutUI(final Request.Callback callback, final LatLng coordinate, final ErrorCallback errorCallback) {
		openSessionFromCache(new StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d(TAG, "FacebookManager call - session: " + session);
				if ((session != null) && (session.isOpened())) {

					Request searchRequest = createSearchPlaceRequest(session, 1, coordinate, new Request.Callback() {

						@Override
						public void onCompleted(Response response) {
							Log.d(TAG, "FacebookManager onCompleted - response: " + response);
							try {
								// If the response carries no graph object or no data array, the
								// exception is caught below and reported as Generic.
								JSONArray datas = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
								if (datas.length() > 0) {
									// With a limit of 1, the first entry is the only candidate.
									JSONObject placeObj = datas.getJSONObject(0);
									String placeId = placeObj.getString("id");

									FacebookManager.this.checkIn(Model.applicationContext.getString(R.string.msg_checked_in), placeId, callback);
								} else {
									if (errorCallback != null) {
										errorCallback.onError(ErrCode.NoNearbyPlace, Model.applicationContext.getString(R.string.msg_no_nearby_place));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (errorCallback != null) {
									errorCallback.onError(ErrCode.Generic, e.getLocalizedMessage());
								}
							}
						}

					});
					// Runs asynchronously; the handler above runs when the search returns.
					searchRequest.executeAsync();
				} else {
					if (errorCallback != null) {
						errorCallback.onError(ErrCode.FBNotConnected, Model.applicationContext.getString(R.string.msg_not_connect_to_fb));
					}
				}

			}

		});
	}

	public void checkInWithoutUI(final Request.Callback callback, Location location, ErrorCallback errorCallback) {
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		checkInWithoutUI(callback, latLng, errorCallback);
	}

	/**
	 * A state callback can fire several times, for example during opening and on token updates, so
	 * the posted flag ensures the check-in is sent at most once.
	 */
	public void checkInWithUI(Activity activity, final String message, final String selectedPlace, final Callback callback) {
		openSessionWithUI(activity, new StatusCallback() {
			private boolean posted;

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Called for every state change (opening, a cancelled or failed login, token
				// updates); the check-in is posted once, on an open session.
				if (!posted && (session != null) && (session.isOpened())) {
					posted = true;
					checkIn(message, selectedPlace, callback);
				}
			}

		}, FB_PERMISSION_PUBLISH_ACTIONS);
	}

	/**
	 * Posts to me/feed on whichever session is active, without checking that it is open or holds
	 * publish_actions; callers must make sure of both first.
	 */
	private void checkIn(String message, String selectedPlaceId, Callback callback) {
		Session session = Session.getActiveSession();
		Bundle postParams = new Bundle();
		postParams.putString("message", message);
		postParams.putString("place", selectedPlaceId);
		Log.d(TAG, "FacebookManager checkIn - selectedPlaceId: " + selectedPlaceId);

		Request checkInRequest = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
		checkInRequest.executeAsync();
	}

	/**
	 * Both read permissions are required; either one alone returns false.
	 */
	private boolean hasTargetedPermission(final Session session) {
		return (session.getPermissions().contains(FB_PERMISSION_USER_POST) && session.getPermissions().contains(FB_PERMISSION_BASIC_INFO));
	}

	public boolean hasPermissionForCheckIn(final Session session) {
		return (session.getPermissions().contains(FB_PERMISSION_PUBLISH_ACTIONS));
	}

	/**
	 * Both permission helpers depend on setActivity having been called first, since they pass the
	 * stored activity.
	 */
	private void getTargetedReadPermission(final Session session, StatusCallback callback) {
		session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, FB_PERMISSION_USER_POST, FB_PERMISSION_BASIC_INFO).setCallback(callback));
	}

	private void getTargetedPublishPermission(final Session session, StatusCallback callback) {
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, FB_PERMISSION_PUBLISH_ACTIONS).setCallback(callback));
	}
	
	/**
	 * Asks the chosen edge for one item with only its updated_time and treats that item as the
	 * latest. It compares that time with the stored one, or with a default early time when none is
	 * stored. If the item is newer, its time is stored and the matching broadcast is sent.
	 */
	private void read(final Session session, final ReadGraphApi readGraphApi) {
		final String GRAPH_API;
		final String LAST_UPDATED_TIME_PREFERENCES_KEY;
		final String BROADCAST;
		
		switch (readGraphApi) {
		case HOME:
			GRAPH_API = "me/home";
			LAST_UPDATED_TIME_PREFERENCES_KEY = "SP_KEY_FACEBOOK_HOME_LAST_UPDATE_TIME";
			BROADCAST = HomeBroadCast;
			break;
		case FEED:
			GRAPH_API = "me/feed";
			LAST_UPDATED_TIME_PREFERENCES_KEY = "SP_KEY_FACEBOOK_FEED_LAST_UPDATE_TIME";
			BROADCAST = FeedBroadCast;
			break;
		case INBOX:
			GRAPH_API = "me/inbox";
			LAST_UPDATED_TIME_PREFERENCES_KEY = "SP_KEY_FACEBOOK_INBOX_LAST_UPDATE_TIME";
			BROADCAST = InboxBroadCast;
			break;
		// Falls back to the home edge; this also gives every final local a definite value, as the
		// compiler requires.
		default:
			GRAPH_API = "me/home";
			LAST_UPDATED_TIME_PREFERENCES_KEY = "SP_KEY_FACEBOOK_HOME_LAST_UPDATE_TIME";
			BROADCAST = HomeBroadCast;
			break;
		}
		// A new formatter per call, used only by this request's handler.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(ISO_8601_FORMAT_STRING);
		
		Bundle parameters = new Bundle();
		parameters.putString("fields", KEY_UPDATED_TIME);
		parameters.putInt("limit", 1);
		Request readRequest = new Request(session, GRAPH_API, parameters, null, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				try {
					JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
					// Empty data makes getJSONObject(0) throw, and that lands in the outer catch,
					// which shows a toast.
					String updateTime = data.getJSONObject(0).getString(KEY_UPDATED_TIME);
					Calendar calendar = Calendar.getInstance();
					Calendar lastUpdate = Calendar.getInstance();
					// A parse failure is only printed; the Calendar that failed keeps the time it
					// was created with, and the comparison below still runs.
					try {
						calendar.setTime(dateFormat.parse(updateTime));
						// On first run nothing is stored, so any item updated after the fallback
						// time counts as new.
						lastUpdate.setTime(dateFormat.parse(Model.getInstance().getPreference(LAST_UPDATED_TIME_PREFERENCES_KEY, "1990-01-01T00:00:00+0000")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "FacebookManager " + GRAPH_API + " onCompleted - calendar: " + calendar.getTime());
					Log.d(TAG, "FacebookManager " + GRAPH_API + " onCompleted - lastUpdate: " + lastUpdate.getTime());
					// The test is strictly after, so an item whose time equals the stored one does
					// not trigger another broadcast.
					if (calendar.after(lastUpdate)) {
						// updated
						Model.getInstance().setPreference(LAST_UPDATED_TIME_PREFERENCES_KEY, updateTime);
						// The broadcast carries only its action name and no extras.
						LocalBroadcastManager.getInstance(Model.applicationContext).sendBroadcast(new Intent(BROADCAST));						
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Failures are written to the file log and shown as a toast; the stored time
					// stays unchanged.
					FileLogger.getInstance().appendLog("--- FB Error ---" + e.getMessage());
					Toast.makeText(Model.applicationContext, Model.applicationContext.getString(R.string.msg_access_fb_error), Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		readRequest.executeAsync();
	}
	
	private void readHome(final Session session) {
		read(session, ReadGraphApi.HOME);
	}
	
	private void readFeed(final Session session) {
		read(session, ReadGraphApi.FEED);
	}
	
	private void readInbox(final Session session) {
		read(session, ReadGraphApi.INBOX);
	}
	
	/**
	 * Selects the Graph edge, the preference key and the broadcast action used by read.
	 */
	private static enum ReadGraphApi {
		HOME, FEED, INBOX
	}

}
