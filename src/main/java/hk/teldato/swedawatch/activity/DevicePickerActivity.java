/*
 * Lists the Bluetooth LE devices found by the bound SWService scan and lets the user pair one
 * device or unpair it. onCreate binds the service; once it connects, the activity registers its
 * callback and starts a scan, and each scan result makes the adapter read the service's scanned
 * list again. A Pair click stops the scan and shows a progress dialog. If another device is
 * already paired, that device is unpaired in Model and disconnected, and the picked address waits
 * in pendingPairAddress until the disconnect callback connects it. When services are discovered,
 * the dialog closes and the activity finishes.
 */
package hk.teldato.swedawatch.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.ble.ILBLEManager;
import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.ClassExtensionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class DevicePickerActivity.
 */
public class DevicePickerActivity extends Activity {
	private static final String TAG = "DevicePickerActivity";

	/** The service. */
	private SWService service;

	/** The listview adapter. */
	private DeviceListAdapter adapter;

	/** The pending pair address. */
	private String pendingPairAddress;

	private AlertDialog progressDialog;

	private ViewGroup progressDialogView;
	private Handler handler;

	private AlertDialog alertDialog;

	@Override
	protected void onResume() {
		super.onResume();
		// This check runs on every resume; the unsupported-device dialog cannot be dismissed
		// except by Cancel, which finishes the activity.
		if (!ILBLEManager.isLeSupported(this)) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setCancelable(false);
			ab.setMessage("Bluetooth not supported");
			ab.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			ab.create().show();
		}
		if(!ILBLEManager.isBtEnabled(this)){
			showBluetoothEnableAlert();
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so both buttons close the picker; the settings button also
	 * opens the system Bluetooth settings screen.
	 */
	private void showBluetoothEnableAlert(){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setCancelable(false);
		ab.setMessage(R.string.msg_turnon_bt);
		ab.setPositiveButton(getString(R.string.setting),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						finish();
						Intent intentBluetooth = new Intent();
						intentBluetooth
								.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivity(intentBluetooth);
					}
				});
		ab.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						finish();
					}
				});
		ab.create().show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_picker);
		ListView deviceList = (ListView) findViewById(R.id.DeviceList);
		adapter = new DeviceListAdapter();
		deviceList.setAdapter(adapter);
		handler = new Handler();
		// With flags 0 the bind does not create SWService (no BIND_AUTO_CREATE), so
		// onServiceConnected fires only while the service exists.
		this.bindService(ClassExtensionUtil.createIntent(this, SWService.class),
				conn, 0);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// service stays null if binding never completed; unbindService pairs with the bindService
		// call in onCreate.
		if (service != null)
			service.stopScan();
		unbindService(conn);
	}

	/** The callback. */
	private ILBLECallback callback = new ILBLECallback.Null() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * hk.teldato.ble.ILBLECallback.Null#onDeviceScanned(java.lang
		 * .String, int, byte[])
		 */
		@Override
		public void onDeviceScanned(String address, int rssi, byte[] scanRecord) {
			super.onDeviceScanned(address, rssi, scanRecord);
			// The address argument is not added here; the adapter pulls the service's whole
			// scanned list again.
			adapter.notifyDataSetChanged();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * hk.teldato.ble.ILBLECallback.Null#onServiceDiscovered(java
		 * .lang.String, int)
		 */
		@Override
		public void onServiceDiscovered(String address, int status) {
			super.onServiceDiscovered(address, status);
			// progressDialog exists only after a Pair click; service discovery counts as a
			// finished connection and closes the picker.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			finish();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * hk.teldato.ble.ILBLECallback.Null#onDeviceDisconnected(java
		 * .lang.String, int)
		 */
		@Override
		public void onDeviceDisconnected(String address, int status) {
			super.onDeviceDisconnected(address, status);
			Log.d(TAG, "DevicePickerActivity onDeviceDisconnected - pendingPairAddress: " + pendingPairAddress);
			// This is the second half of switching devices. The old device has now disconnected,
			// so connect the one the user picked, once.
			if (pendingPairAddress != null) {
				service.connectDevice(pendingPairAddress);
				pendingPairAddress = null;
			}
		}

	};

	/** The service connection. */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is assumed to be an ILBLEServiceBinder whose service is an SWService.
			service = (SWService) ((ILBLEService.ILBLEServiceBinder) binder).getService();
			service.registerCallback(DevicePickerActivity.this.callback);
			// The callback is registered before the scan starts, so results from the start of the
			// scan reach the adapter.
			DevicePickerActivity.this.service.startScan();
			adapter.notifyDataSetChanged();
			Log.d(TAG, "SWActivity onServiceConnected - : ");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The rows go with the service, since binding a row needs it; onServiceConnected
			// fills them again.
			service = null;
			adapter.scannedDevices = new ArrayList<String>();
			adapter.notifyDataSetChanged();
			Log.d(TAG, "SWActivity onServiceDisconnected - : ");
		}
	};

	/**
	 * The listview adapter.
	 */
	class DeviceListAdapter extends BaseAdapter {

		/**
		 * recorded scaned devices
		 */
		List<String> scannedDevices = new ArrayList<String>();
		{
			// The adapter is built in onCreate before the bind completes, so service is normally
			// null here and the list starts empty.
			if (service != null) {
				scannedDevices = service.getScannedDevices();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#notifyDataSetChanged()
		 */
		@Override
		public void notifyDataSetChanged() {
			// The list reference is replaced by the service's own list, so getCount and getItem
			// read the service's data directly.
			if (service != null) {
				scannedDevices = service.getScannedDevices();
			}
			super.notifyDataSetChanged();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return scannedDevices.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return scannedDevices.get(position);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder vh;
			// Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
			// tag only when none is passed in.
			if (view == null) {
				view = LayoutInflater.from(DevicePickerActivity.this).inflate(
						R.layout.cell_devicelist, null);
				vh = new ViewHolder();
				vh.address = (TextView) view.findViewById(R.id.Text_DeviceInfo);
				vh.state = (TextView) view.findViewById(R.id.Text_DeviceState);
				vh.pair = (Button) view.findViewById(R.id.Button_Pair);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			final String address = (String) getItem(position);
			final String pairedDevice = Model.getInstance().getPairedDevice();
			// A row counts as paired only when Model's saved address equals this row's address; a
			// null saved address means no row is paired.
			final boolean deviceIsPaired = pairedDevice != null && pairedDevice.equals(address);
			String deviceName = service.getDeviceName(address);
			if (deviceName == null) {
				deviceName = "(No name)";
			}
			// The advertised name "TW-120" is shown with a longer display label; other names are
			// shown as reported.
			if(deviceName.equals("TW-120")){
				deviceName = "X-Watch TW-120";
			}
			vh.address.setText(deviceName + "\n(" + address + ")");
			// hasConnectedDevice takes no address, so "connected" is shown for the paired row
			// whenever the service reports any connected device.
			vh.state.setText(deviceIsPaired && service.hasConnectedDevice() ? R.string.connected : R.string.disconnected);
			// A click disables the button, so each bind enables it again; a recycled view could
			// otherwise keep the disabled state.
			vh.pair.setEnabled(true);
			vh.pair.setText(deviceIsPaired ? R.string.unpair : R.string.pair);
			final ViewHolder holder = vh;
			// The listener is replaced on each bind and captures this row's address and paired
			// state as they were at bind time.
			vh.pair.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if(!ILBLEManager.isBtEnabled(DevicePickerActivity.this)){
						showBluetoothEnableAlert();
					}else{
						holder.pair.setEnabled(false);
						service.stopScan();
						if (!deviceIsPaired) {
							// Runs 5 s after the dialog shows, and only if it is still showing. It
							// reveals the cancel button, which cancels the dialog; the cancel
							// listener then disconnects the target address and refreshes the rows.
							// The dialog itself is not cancelable, so this button is the only way
							// out.
							final Runnable showCancelButton = new Runnable() {
							    @Override public void run() {
									if (progressDialog.isShowing()) {
										Button cancel = (Button) progressDialogView
												.findViewById(R.id.Button_ConnectionCancel);
										cancel.setVisibility(View.VISIBLE);
										cancel.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View view) {
												progressDialog.cancel();
											}
										});
										progressDialog
												.setOnCancelListener(new DialogInterface.OnCancelListener() {

													@Override
													public void onCancel(
															DialogInterface dialogInterface) {
														service.disconnectDevice(address);
														notifyDataSetChanged();
													}
												});
									}
							    }
							};

							progressDialog = new AlertDialog.Builder(
									DevicePickerActivity.this).create();
							progressDialogView = (ViewGroup) LayoutInflater.from(
									DevicePickerActivity.this).inflate(
									R.layout.dialog_connect_device, null);
							progressDialog.setView(progressDialogView);
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							// Dismissing the dialog removes the pending runnable, so a connection
							// that succeeds within 5 s never reveals the cancel button.
							progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									handler.removeCallbacks(showCancelButton);
								}
							});
							progressDialog.show();
							handler.postDelayed(showCancelButton, 5000L);
							final String paired = Model.getInstance()
									.getPairedDevice();
							// Model keeps one paired device. When switching, the old device is
							// unpaired and disconnected and the new one waits in
							// pendingPairAddress for onDeviceDisconnected; with none paired, the
							// connect starts at once.
							if (paired != null) {
								Model.getInstance().unpairDevice();
								service.disconnectDevice(paired);
								pendingPairAddress = address;
							} else {
								service.connectDevice(address);	
							}
						} else {

							// Unpairing clears Model before the disconnect, so the refreshed row
							// shows Pair and "disconnected".
							Model.getInstance().unpairDevice();
							service.disconnectDevice(address);
							notifyDataSetChanged();
						}
					}
				}
			});

			return view;
		}
	}

	/**
	 * The Class ViewHolder.
	 */
	private static class ViewHolder {

		/** The address. */
		private TextView address;

		/** The state. */
		private TextView state;

		/** The close. */
		private Button close;

		/** The pair. */
		private Button pair;
	}
}
