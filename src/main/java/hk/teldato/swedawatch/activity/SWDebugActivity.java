/*
 * Debug screen that fires app events by hand. Four buttons send local broadcasts with fixed action
 * names and no extras, and a fifth asks the calendar manager in SWNotificationManager to refresh.
 * The activity binds to SWService on resume and unbinds on pause, holding the service in service
 * while connected.
 */
package hk.teldato.swedawatch.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.SWNotificationManager;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.ClassExtensionUtil;

public class SWDebugActivity extends Activity {

	private SWService service;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = (SWService) ((ILBLEService.ILBLEServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);

		 // Captured by the anonymous listeners below, so it must stay effectively final.
		 Activity activity = this;

		findViewById(R.id.Post).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// LocalBroadcastManager delivers only to receivers registered with it in this
				// process.
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						new Intent("FBHomeBroadCast"));
			}
		});

		findViewById(R.id.Call).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						new Intent("ProxyMissedCallBroadcast"));
			}
		});

		findViewById(R.id.Message).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LocalBroadcastManager.getInstance(activity)
								.sendBroadcast(
										new Intent(
												"ProxyMailUpdateBroadcast"));
					}
				});

		findViewById(R.id.Chat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						new Intent("ProxySmsBroadcast"));
			}
		});
		
		findViewById(R.id.RefreshCal).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SWNotificationManager.getInstance().calendarManager.debugRefresh();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Flag 0 does not create the service. If it is not running, onServiceConnected waits until
		// something else starts it.
		bindService(ClassExtensionUtil.createIntent(this, SWService.class),
				connection, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Each unbind matches the bind made in onResume.
		unbindService(connection);
	}
}
