/*
 * Adds or shows a Gmail mail account by picking a Google account and fetching an OAuth2 access
 * token for the mail scope, then returns the account to the launching screen as a result. With
 * KEY_INIT_ACCOUNT set, it starts the account picker at once; otherwise it shows the account
 * passed in KEY_ACCOUNT and offers a delete button. A picked account leads to refreshResults and
 * AccessTokenTask. A recoverable token error opens the authorization screen, and granted access
 * retries the fetch. A fetched token finishes with the account as KEY_ACCOUNT. While SWService is
 * bound, the activity registers the default button and out-of-range callbacks.
 */
package hk.teldato.swedawatch.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.MailAccount;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.AccessTokenTask;
import hk.teldato.swedawatch.util.SWUtil;

import java.util.Arrays;

public class GMailAccountActivity extends SWBaseActivity{

	private static final String TAG = "MailAccountActivity";
	/**
	 * The only scope; SCOPES[0] is also what AccessTokenTask requests.
	 */
	private static final String[] SCOPES = {
		    "oauth2:https://mail.google.com/",
		    };

	/**
	 * Key under which the picked account name is written to this activity's private preferences.
	 */
	private static final String PREF_ACCOUNT_NAME = "accountName";
	GoogleAccountCredential credential;
	private boolean isInit;

	/**
	 * Request codes that tell onActivityResult which launched screen is returning.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1000;
	  static final int REQUEST_AUTHORIZATION = 1001;
	  static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

	  /** The service. */
		private SWService service;

		/** The service connection. */
		private ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (SWService) ((ILBLEService.ILBLEServiceBinder) binder).getService();
				service.registerButtonCallback(new SWUtil.DefaultButtonCallback(GMailAccountActivity.this));
				service.registerOutofRangeCallback(SWUtil.getDefaultOutOfRangeCallback(GMailAccountActivity.this));
				Log.d(TAG, "SWActivity onServiceConnected - : ");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
				Log.d(TAG, "SWActivity onServiceDisconnected - : ");
			}
		};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		    // The credential starts with no selected account, so refreshResults for a new account
		    // opens the picker first.
		    credential = GoogleAccountCredential.usingOAuth2(
		            getApplicationContext(), Arrays.asList(SCOPES))
		            .setBackOff(new ExponentialBackOff());
			String account = getIntent().getStringExtra("KEY_ACCOUNT");
			setContentView(R.layout.activity_gmail_account);
			tvUsername = (TextView) findViewById(R.id.TextView_Username);
			if (this.getIntent().getBooleanExtra("KEY_INIT_ACCOUNT", false)) {
				isInit = true;
			} else {
				isInit = false;
			}
			if (isInit) {
				// A new account starts empty; an existing one is built from the KEY_ACCOUNT
				// string, the same form finishWithCurrentAccount writes with toString.
				currentAccount = new MailAccount();
			} else {
				currentAccount = new MailAccount(account);
			}
			if (isInit) {
				// In edit mode no token is fetched; the stored address is only displayed.
				refreshResults();
			} else {
				tvUsername.setText(currentAccount.address);
			}
			final Button btnDelete = (Button) findViewById(R.id.Button_DeleteAccount);
			// Delete is hidden for a new account; INVISIBLE keeps the button's layout space.
			btnDelete.setVisibility(isInit ? View.INVISIBLE : View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					// The delete result carries only this flag and no account string.
					data.putExtra("KEY_DELETE_ACCOUNT", true);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
		
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Cancelling any launched screen (picker, authorization or Play services dialog) ends
	        // the activity without setting a result on this path.
	        if (resultCode == Activity.RESULT_CANCELED) {
	            finish();
	        } else {
	        	
		        switch (requestCode) {
		          case REQUEST_GOOGLE_PLAY_SERVICES:
		            // A failed Play services result repeats the check, which shows the error
		            // dialog again if the problem is recoverable, and then closes the activity.
		            if (resultCode != Activity.RESULT_OK) {
		              isGooglePlayServicesAvailable();
		              finish();
		            }
		            break;
		          case REQUEST_ACCOUNT_PICKER:
		            if (resultCode == Activity.RESULT_OK && data != null &&
		                data.getExtras() != null) {
		              String accountName =
		                  data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		              if (accountName != null) {
		                // The picked name goes into the credential, the preferences and the
		                // account (typed GMAIL) before the token fetch is retried.
		                credential.setSelectedAccountName(accountName);
		                SharedPreferences settings =
		                    getPreferences(Context.MODE_PRIVATE);
		                SharedPreferences.Editor editor = settings.edit();
		                editor.putString(PREF_ACCOUNT_NAME, accountName);
		                editor.commit();
		                currentAccount.address = accountName;
		                currentAccount.accountType = MailAccount.AccountType.GMAIL;
		                tvUsername.setText(currentAccount.address);
						refreshResults();
		              }
		            } else if (resultCode == Activity.RESULT_CANCELED) {
		              finish();
		            }
		            break;
		          case REQUEST_AUTHORIZATION:
		            if (resultCode != Activity.RESULT_OK) {
		              // A result that is neither OK nor cancelled sends the user back to the
		              // account picker.
		              chooseAccount();
		            } else {
		              // Access was granted: the token is fetched again, which finishes the screen.
		              refreshResults();
		            }
		            break;
		        }
	        }
	      }

	@Override
	public SWService getService() {
		return service;
	}

	@Override
	protected ServiceConnection getServiceConnection() {
		return conn;
	}

	@Override
	protected ILBLECallback getBLECallback() {
		return null;
	}
	
	/**
	 * With no selected account, the picker opens. When offline, nothing happens and no message is
	 * shown. When online, AccessTokenTask fetches a token for the first scope.
	 */
	private void refreshResults(){

	    if (credential.getSelectedAccountName() == null) {
	      chooseAccount();
	    } else {
	      if (isDeviceOnline()) {
	    	  String accountName = credential.getSelectedAccountName();
	    	  new AccessTokenTask(this, accountName, SCOPES[0], new AccessTokenTask.FetchTokenListener() {
				
				@Override
				public void onUserRecoverableException(Intent recoverIntent) {
					startActivityForResult(recoverIntent, REQUEST_AUTHORIZATION);
				}
				
				@Override
				public void onFatalException() {
					// A fatal token error is only logged; the activity stays open.
					Log.e("MailAccountActivity", "fail");
				}
				
				@Override
				public void onTokenFetched(String token) {
					// The token value is not kept; a successful fetch only proves access before
					// returning the account.
					finishWithCurrentAccount();
				}
			}).execute();
	      }
	    }
	}
	
	private MailAccount currentAccount;
	private MenuItem btnDone;
	private TextView tvUsername;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mail_account, menu);
		btnDone = menu.findItem(R.id.done);
		btnDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Done returns the current account even if no token was fetched, such as an
				// unchanged account in edit mode.
				finishWithCurrentAccount();
				return true;
			}
		});
		return true;
	}
	
	private void finishWithCurrentAccount(){
		Intent data = new Intent();
		// The account goes back as its toString form, with isInit telling whether it was created
		// here.
		data.putExtra("KEY_ACCOUNT", currentAccount.toString());
		data.putExtra("KEY_INIT_ACCOUNT", isInit);
		setResult(RESULT_OK, data);
		finish();
	}

	  /**
	   * Shows the account picker so the user can choose the account used
	   * with the API credentials.
	   */
	  private void chooseAccount() {
	        // Start a dialog from which the user can choose an account
	        startActivityForResult(
	            credential.newChooseAccountIntent(),
	            REQUEST_ACCOUNT_PICKER);
	  }
	  
	  /**
	   * Checks whether the device currently has a network connection.
	   * @return true if the device has a network connection, false otherwise.
	   */
	  private boolean isDeviceOnline() {
	    ConnectivityManager connMgr =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    // No active network, or one that is not connected, counts as offline.
	    return (networkInfo != null && networkInfo.isConnected());
	  }
	  
	  /**
	   * Check that Google Play services APK is installed and up to date.
	   * @return true if Google Play Services is available and up to
	   *     date on this device; false otherwise.
	   */
	  private boolean isGooglePlayServicesAvailable() {
	    // A recoverable status shows the Play services error dialog and returns false; any other
	    // non-success status returns false with no dialog.
	    final int connectionStatusCode =
	        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
	      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
	      return false;
	    } else if (connectionStatusCode != ConnectionResult.SUCCESS ) {
	      return false;
	    }
	    return true;
	  }
	  
	  /**
	   * Display an error dialog showing that Google Play Services is missing
	   * or out of date.
	   * @param connectionStatusCode code describing the presence (or lack of)
	   *     Google Play Services on this device.
	   */
	  void showGooglePlayServicesAvailabilityErrorDialog(
	      final int connectionStatusCode) {
	    // The dialog is posted to the UI thread, so this method can be called from any thread.
	    runOnUiThread(new Runnable() {
	      public void run() {
	        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
	            connectionStatusCode,
	            GMailAccountActivity.this,
	            REQUEST_GOOGLE_PLAY_SERVICES);
	        dialog.show();
	      }
	    });
	  }
}
