/*
 * Common base for the watch screens. It installs a font layout factory and ties service binding to
 * the activity lifecycle through three abstract accessors that subclasses implement with their own
 * fields. onResume points the Facebook, Twitter and Instagram managers at this activity. It then
 * either registers the subclass's BLE callback and the default out-of-range callback, or starts a
 * bind when no service is held. onPause unbinds whenever a service is held.
 */
package hk.teldato.swedawatch.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.facebook.FacebookManager;
import hk.teldato.instagram.InstagramManager;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.ClassExtensionUtil;
import hk.teldato.swedawatch.util.FontLayoutInflaterFactory;
import hk.teldato.swedawatch.util.SWUtil;
import hk.teldato.twitter.TwitterManager;

public abstract class SWBaseActivity extends FragmentActivity {
	private static final String TAG = "SWBaseActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The factory is set before super.onCreate and before any setContentView, so each view the
		// subclass inflates passes through FontLayoutInflaterFactory. LayoutInflater allows its
		// factory to be set only once.
		getLayoutInflater().setFactory(new FontLayoutInflaterFactory());
		 super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG,"SWBaseActivity onPause - : ");
		if( this.getService()!=null){
			unbindService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"SWBaseActivity onResume - : ");
		FacebookManager.getInstance().setActivity(this);
		TwitterManager.getInstance().setActivity(this);
		InstagramManager.getInstance().setActivity(this);
		// When no service is held, the callbacks are registered later, in the subclass's
		// onServiceConnected.
		if(getService()!= null){
			getService().registerCallback(this.getBLECallback(),getMainLooper());	
			getService().registerOutofRangeCallback(SWUtil.getDefaultOutOfRangeCallback(this));
		}else{
			bindService();
		}
	}

	protected abstract ILBLECallback getBLECallback();
	public abstract SWService getService();
	protected abstract ServiceConnection getServiceConnection();
	
	/**
	 * startService keeps the service alive after this client unbinds. Flag 0 means bindService
	 * alone would not create it.
	 */
	protected void bindService(){
		Intent intent = ClassExtensionUtil.createIntent(this, SWService.class);
		this.startService(intent);
		bindService(intent, this.getServiceConnection(), 0);
	}
	
	protected void unbindService(){
		// Any exception is caught and printed, including a NullPointerException when getService()
		// returns null.
		try{
			this.getService().unregisterCallback();
			this.getService().unregisterOutOfRangeCallback();
			this.getService().unregisterButtonCallback();
			unbindService(this.getServiceConnection());
			// onServiceDisconnected is not called when a client unbinds itself; called here, it
			// clears the subclass's service, so onResume binds again and its connect registers
			// the callbacks again.
			this.getServiceConnection().onServiceDisconnected(null);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
}
