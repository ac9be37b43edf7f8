/*
 * Collects user feedback and Facebook check-in helpers built around the current location.
 * Check-ins go through FacebookManager. The foreground path first opens a session with UI and
 * reports results in dialogs. The background path checks in directly and reports through a
 * status-bar notification. DefaultButtonCallback maps button responses from SWButtonParser to
 * dropping a pin at the current location, optionally followed by a foreground check-in, or to
 * showing the find-me alert.
 */
package hk.teldato.swedawatch.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import hk.teldato.facebook.FacebookManager;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.SWActivity;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.database.model.Pin;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.service.SWButtonParser;

public class SWUtil {
	
	private static final String TAG = "SWUtil";
	
	public static void checkinForegroundOnOtherPage(final Activity activity, final Location location) {
		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				// Only an open session proceeds to the check-in; a null session or any other state
				// does nothing here.
				if (session != null && session.isOpened()) {
					Request.Callback requestCallback = new Request.Callback () {
						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							
							Log.d(TAG, "SWUtil checkinForegroundOnOtherPage onCompleted - response: " + response);
							Log.d(TAG, "SWUtil onCompleted - error: " + error);
							
							// Success shows a title-only dialog; a failure shows the request's
							// error message under the check-in title.
							if (error == null) {
								SWUtil.showAlert(activity, activity.getString(R.string.msg_checked_in));
							} else {
								SWUtil.showErrorAlert(activity, activity.getString(R.string.checkin), error.getErrorMessage());
							}
						}
					};
					
					FacebookManager.ErrorCallback errorCallback = new FacebookManager.ErrorCallback() {
						@Override
						public void onError(FacebookManager.ErrorCallback.ErrCode err, String message) {
							SWUtil.showErrorAlert(activity, activity.getString(R.string.checkin), message);
						}
					};
					
					FacebookManager.getInstance().checkInWithoutUI(requestCallback, location, errorCallback);
				}
			}
		};
		
		FacebookManager.getInstance().openSessionWithUIForCheckIn(activity, statusCallback);
	}
	
	/**
	 * Needs only a Context, so it works without a visible Activity. Both outcomes, including
	 * errors FacebookManager reports before the request, end as a notification without sound.
	 */
	public static void checkinBackground(final Context context, final Location location) {
		Request.Callback requestCallback = new Request.Callback () {
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "SWService onCompleted - response: " + response);
				Log.d(TAG, "SWService onCompleted - response.getError(): " + response.getError());
				
				FacebookRequestError error = response.getError();
				
				if (error == null) {
					SWUtil.showNotification(context, context.getString(R.string.msg_checked_in), false);
				} else {
					SWUtil.showNotification(context, context.getString(R.string.msg_cannot_checkin) + " - " + error.getErrorMessage(), false);
				}
			}
		};
		
		FacebookManager.ErrorCallback errorCallback = new FacebookManager.ErrorCallback() {
			@Override
			public void onError(FacebookManager.ErrorCallback.ErrCode err, String message) {
				SWUtil.showNotification(context, context.getString(R.string.msg_cannot_checkin) + " - " + message, false);
			}
		};
		
		FacebookManager.getInstance().checkInWithoutUI(requestCallback, location, errorCallback);
		
	}
	
	private enum NotificationSound{
		NoSound,
		Default,
		FindMe
	}
	
	/**
	 * true maps to the default notification sound and false to none; inside this class only
	 * showFindMeNotification picks FindMe.
	 */
	public static void showNotification(Context context, String message, boolean playSound) {
		showNotification(context, message, playSound ? NotificationSound.Default : NotificationSound.NoSound);
	}
	
	@SuppressWarnings("deprecation")
	public static void showNotification(Context context, String message, NotificationSound notificationSound) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification.Builder nb = new Notification.Builder(context);
		nb.setTicker(message);
		
		if (notificationSound.equals(NotificationSound.FindMe)) {
			// Builds an android.resource URI from the package name and the raw resource id so the
			// bundled alert sound plays.
			Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.findmealert);
			nb.setSound(sound);
		
		} else if (notificationSound.equals(NotificationSound.Default)) {
			nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		nb.setContentInfo("");
		nb.setContentTitle(context.getString(R.string.app_name));
		nb.setContentText(message);
		nb.setSmallIcon(R.drawable.ic_launcher);

		Intent i = new Intent(context, SWActivity.class);
		// Tapping the notification opens SWActivity; request code 0 and no flags match the same
		// PendingIntent on every call.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
		nb.setContentIntent(pi);
		
		// The fixed id 1 makes each notification replace the previous one instead of stacking.
		notificationManager.notify(1, nb.build());
	}
	
	public static void showFindMeNotification(Context context) {
		showNotification(context, context.getString(R.string.findmealert), NotificationSound.FindMe);
	}
	
	/**
	 * The OK button is a negative button with a null listener, so tapping it only dismisses the
	 * dialog.
	 */
	public static void showErrorAlert(Activity activity, String title, String message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setTitle(title);
		ab.setMessage(message);
		ab.setNegativeButton(activity.getString(R.string.ok), null);
		ab.create().show();		
	}
	
	/**
	 * The message goes into the dialog title, and there is no body text.
	 */
	public static void showAlert(Activity activity, String message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setTitle(message);
		ab.setNegativeButton(activity.getString(R.string.ok), null);
		ab.create().show();
	}
	
	public static void showFindMeAlert(Activity activity) {
		showAlert(activity, activity.getString(R.string.findmealert));
	}
	
	public static Runnable getDefaultOutOfRangeCallback(final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				showAlert(activity, activity.getString(R.string.outofrange));
			}
		};
	}
	
	/**
	 * Returns false only for TopKeyShort and true for every other response, including responses
	 * that trigger no action here.
	 */
	public static class DefaultButtonCallback implements SWButtonParser.SWButtonCallback {

		Activity activity;
		
		public DefaultButtonCallback (Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public boolean onButtonPressed(SWButtonParser.SWButtonResponse response) {
			if (response == SWButtonParser.SWButtonResponse.TopKeyShort) {
				return false;
			}
			
			if (response == SWButtonParser.SWButtonResponse.BottomKeyShort) {
				// The location arrives through a callback. A null location shows an error instead
				// of saving a pin. On success the pin is saved and confirmed, then recorded as a
				// DropPin alert. It is checked in on Facebook only when the auto check-in
				// preference, which defaults to false, is set.
				Model.getLocation(new Model.LocationListener() {
					@Override
					public void onGetLocation(Location location) {
						if (location != null) {
							Pin pin = new Pin(location.getLatitude(), location.getLongitude());
							pin.save();
							
							showAlert(activity, activity.getString(R.string.pinadded));
                            
                            /*
                             * Add Alert to alert list
                             */
                            Alert.saveNewAlert(Alert.OtherType.DropPin);

                            if (Model.getInstance().getPreference("SP_KEY_FACEBOOK_AUTO_CHECKIN", false)) {
								SWUtil.checkinForegroundOnOtherPage(activity, location);
							}

						} else {
							SWUtil.showErrorAlert(activity, activity.getString(R.string.addpin), activity.getString(R.string.msg_no_location));
						}
					}
				});
				
			} else if (response == SWButtonParser.SWButtonResponse.BottomKeyLong) {
				// A long press on the bottom key shows the find-me alert as a dialog rather than
				// as a notification.
				showFindMeAlert(activity);
			}
			
			return true;
		};
	};
}
