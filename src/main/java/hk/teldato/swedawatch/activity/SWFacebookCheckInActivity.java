/*
 * Extends the Facebook check-in screen so it works with the watch. While resumed, it binds to
 * SWService and registers a button callback and the default out-of-range callback. On pause it
 * removes both and unbinds. Any result from an activity it started ends the check-in screen.
 */
package hk.teldato.swedawatch.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import hk.teldato.ble.ILBLEService;
import hk.teldato.facebook.FacebookCheckInActivity;
import hk.teldato.swedawatch.service.SWButtonParser;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.ClassExtensionUtil;
import hk.teldato.swedawatch.util.SWUtil;

public class SWFacebookCheckInActivity extends FacebookCheckInActivity {

	private static final String TAG = "SWFacebookCheckInActivity";

	SWService service;
	ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = (SWService) ((ILBLEService.ILBLEServiceBinder) binder).getService();

			// Unlike the default callback, this one swallows a short press of the bottom key and
			// passes every other button to the default handling.
			service.registerButtonCallback(new SWUtil.DefaultButtonCallback(SWFacebookCheckInActivity.this) {
				@Override
				public boolean onButtonPressed(
						SWButtonParser.SWButtonResponse buttonResponse) {
					// a short press of the bottom key is consumed here
					if( buttonResponse.compareTo(SWButtonParser.SWButtonResponse.BottomKeyShort)==0)
						return true;
					return super.onButtonPressed(buttonResponse);
				}
			});
			service.registerOutofRangeCallback(SWUtil.getDefaultOutOfRangeCallback(SWFacebookCheckInActivity.this));

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * Any result, whatever its code, ends this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "SWFacebookCheckInActivity onResume - : ");
		bindService(ClassExtensionUtil.createIntent(this, SWService.class),
				connection, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "SWFacebookCheckInActivity onPause - : ");
		// The callbacks are removed only when the connection has arrived. The unbind after it runs
		// in every case to match the bind made in onResume.
		if (service != null) {
			service.unregisterButtonCallback();
			service.unregisterOutOfRangeCallback();
		}
		unbindService(connection);
	}

}
