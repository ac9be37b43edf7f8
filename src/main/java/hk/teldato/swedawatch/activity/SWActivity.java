/*
 * Serves as the main tabbed screen of the app. onCreate stores the application context in Model
 * and starts SWService. It then builds a four-tab host, logs the hash of each signing certificate,
 * tells SWNotificationManager the activity exists and shows a toast when Bluetooth is off. It
 * overrides bindService and unbindService, so the bind-on-resume and unbind-on-pause logic in
 * SWBaseActivity runs this class's versions. Activity results and destruction are passed on to
 * SWNotificationManager.
 */
package hk.teldato.swedawatch.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.ble.ILBLEManager;
import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.MapFragment;
import hk.teldato.swedawatch.fragment.MediaRecorderFragment;
import hk.teldato.swedawatch.fragment.ProximityFragment;
import hk.teldato.swedawatch.fragment.WatchFragment;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.model.SWNotificationManager;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.ClassExtensionUtil;
import hk.teldato.swedawatch.util.SWUtil;
import hk.teldato.swedawatch.view.SWTabHost;

import java.security.MessageDigest;

public class SWActivity extends SWBaseActivity {

	private static final String TAG = "SWActivity";

	private SWService service;
    private SWTabHost mTabHost;

	/**
	 * Unlike MailAccountActivity, this registers only the out-of-range callback and no button
	 * callback.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = (SWService) ((ILBLEService.ILBLEServiceBinder) binder).getService();
			service.registerOutofRangeCallback(SWUtil.getDefaultOutOfRangeCallback(SWActivity.this));
			Log.d(TAG,"SWActivity onServiceConnected - : ");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
			Log.d(TAG,"SWActivity onServiceDisconnected - : ");
		}
	};

	/**
	 * Keeps the default Null behaviour for scans. This instance is the one registered with the
	 * service in onResume.
	 */
	private ILBLECallback callback  = new ILBLECallback.Null() {
		@Override
		public void onDeviceScanned(String address, int rssi,
				byte[] scanRecord) {
			super.onDeviceScanned(address, rssi, scanRecord);
		}
		
	};

    /**
     * Tab indexes 0 to 3 follow the order of the fragment classes given to the constructor. Each
     * index is tied to its button id before setup() runs.
     */
    protected SWTabHost setupTabHost() {
        SWTabHost tabHost = new SWTabHost(this,
                findViewById(R.id.TabWidget),
                R.id.FrameContainer,
                ClassExtensionUtil.getClass(WatchFragment.class),
                ClassExtensionUtil.getClass(ProximityFragment.class),
                ClassExtensionUtil.getClass(MapFragment.class),
                ClassExtensionUtil.getClass(MediaRecorderFragment.class)
        );
        tabHost.getTab(0).setTabButton(R.id.Button_WatchFragment);
        tabHost.getTab(1).setTabButton(R.id.Button_ProximityFragment);
        tabHost.getTab(2).setTabButton(R.id.Button_MapFragment);
        tabHost.getTab(3).setTabButton(R.id.Button_CameraFragment);
        tabHost.setup();
        return tabHost;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Model.applicationContext = getApplicationContext();
		this.startService(ClassExtensionUtil.createIntent(this, SWService.class));

		getActionBar().hide();
		setContentView(R.layout.activity_sw);

        mTabHost = setupTabHost();

		// retrieve hash key
		try {
			// Computes a SHA digest of each signing certificate and logs it in Base64. Any failure
			// is only printed, and startup continues.
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Paired with onActivityDestroy in onDestroy.
		SWNotificationManager.getInstance().onActivityCreate(this);
		if( !ILBLEManager.isBtEnabled(this)){
			Toast toast = Toast.makeText(this, this.getString(R.string.app_name)+" - Bluetooth disabled", Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SWNotificationManager.getInstance().onActivityDestroy();
	}


	@Override
	public SWService getService() {
		return service;
	}

	@Override
	protected ServiceConnection getServiceConnection() {
		return this.conn;
	}

	@Override
	protected ILBLECallback getBLECallback() {
		return this.callback;
	}

	/**
	 * super.onPause has already run the overridden unbindService when service was set, and that
	 * sets service to null. The check here then skips a second unbind.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if( this.service!=null){
			unbindService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG,"SWActivity onResume - service: "+this.service);
		if (service != null) {
			service.registerCallback(this.callback,getMainLooper());
		}else{
			this.bindService();
		}
	}

	@Override
	protected void bindService() {
		// Flag 0 does not create the service on bind. startService makes sure it is running, so
		// the connection can be made.
		Intent intent = ClassExtensionUtil.createIntent(this, SWService.class);
		this.startService(intent);
		bindService(intent, conn, 0);
	}

	/**
	 * Unlike the base version, this neither unregisters the button callback nor calls
	 * onServiceDisconnected. It clears service itself after unregistering.
	 */
	@Override
	protected void unbindService() {
		unbindService(conn);
		service.unregisterCallback();
		service.unregisterOutOfRangeCallback();
		service = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"SWActivity onActivityResult - requestCode: "+requestCode);
		Log.d(TAG,"SWActivity onActivityResult - data: "+data);
		// Results from activities started elsewhere reach SWNotificationManager through this
		// screen.
		SWNotificationManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

}
