/*
 * Lets the user create or edit one mail account and hands the result back to the caller. In
 * onCreate, KEY_INIT_ACCOUNT picks the mode. In create mode a blank MailAccount gets its host,
 * port and SSL values from an EmailProvider preset chosen by KEY_PREDEFINED_PROVIDER. In edit mode
 * a MailAccount is built from the KEY_ACCOUNT string. The Done menu item checks the fields, writes
 * them into currentAccount and returns its string form. The delete button returns only a delete
 * flag. SWBaseActivity binds and unbinds the service through conn on resume and pause.
 */
package hk.teldato.swedawatch.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.MailAccount;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.SWUtil;

public class MailAccountActivity extends SWBaseActivity {

	private static final String TAG = "MailAccountActivity";

	/**
	 * Used both ways: as input it carries the account string for edit mode, and as output it
	 * carries currentAccount.toString() after Done.
	 */
	public static final String KEY_ACCOUNT = "KEY_ACCOUNT";
	public static final String KEY_INIT_ACCOUNT = "KEY_INIT_ACCOUNT";
	public static final String KEY_DELETE_ACCOUNT = "KEY_DELETE_ACCOUNT";
	public static final String KEY_PREDEFINED_PROVIDER = "KEY_PREDEFINED_PROVIDER";

	private MailAccount currentAccount;
	private boolean isInit;
	private EditText etHostname;
	private EditText etUsername;
	private EditText etPassword;
	private EditText etPort;
	private Switch switchSSL;
	private MenuItem btnDone;

	private SWService service;

	/**
	 * Sets service when the bind started by SWBaseActivity completes and registers the default
	 * button and out-of-range callbacks for this screen. SWBaseActivity.unbindService calls
	 * onServiceDisconnected by hand to clear service, so the next onResume binds again.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = (SWService) ((ILBLEService.ILBLEServiceBinder) binder).getService();
			service.registerButtonCallback(new SWUtil.DefaultButtonCallback(MailAccountActivity.this));
			service.registerOutofRangeCallback(SWUtil.getDefaultOutOfRangeCallback(MailAccountActivity.this));
			Log.d(TAG,"SWActivity onServiceConnected - : ");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
			Log.d(TAG,"SWActivity onServiceDisconnected - : ");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String account = this.getIntent().getStringExtra(KEY_ACCOUNT);
		// A missing extra counts as false, so without KEY_INIT_ACCOUNT the activity opens in edit
		// mode and builds the account from KEY_ACCOUNT.
		if (this.getIntent().getBooleanExtra(KEY_INIT_ACCOUNT, false)) {
			this.isInit = true;
		} else {
			this.isInit = false;
		}

		if (this.isInit) {
			this.currentAccount = new MailAccount();
			// The same KEY_PREDEFINED_PROVIDER number is read here as an AccountType and again
			// below as an EmailProvider index. Both default to the "other" ordinal, so the two enums
			// are read from one number.
			int accountType = getIntent().getIntExtra(KEY_PREDEFINED_PROVIDER,
					MailAccount.AccountType.OTHERS.ordinal());
			this.currentAccount.accountType = MailAccount.AccountType
					.getAccountTypeFromInt(accountType);
		} else {
			this.currentAccount = new MailAccount(account);
		}
		
		setContentView(R.layout.activity_mail_account);
		etHostname = (EditText) findViewById(R.id.EditText_Hostname);
		etHostname.setText(currentAccount.hostname);

		etUsername = (EditText) findViewById(R.id.EditText_Username);
		etUsername.setText(currentAccount.address);

		etPassword = (EditText) findViewById(R.id.EditText_Password);
		etPassword.setText(currentAccount.password);

		etPort = (EditText) findViewById(R.id.EditText_Port);
		switchSSL = (Switch) findViewById(R.id.Switch_SSL);
		if (isInit) {
			int providerIndex = this.getIntent().getIntExtra(
					KEY_PREDEFINED_PROVIDER, EmailProvider.Other.ordinal());
			// The extra is used directly as an array index, so it must lie between 0 and 3. Any
			// other value makes values()[providerIndex] throw.
			EmailProvider provider = EmailProvider.values()[providerIndex];

			etHostname.setText(provider.hostname());
			// Only the Other preset has port -1, so it leaves the port box empty. Google, for
			// example, fills in "993".
			if (provider.port() > 0) {
				etPort.setText(provider.port() + "");
			}
			switchSSL.setChecked(provider.ssl());
		} else {
			// A stored port of -1 means no port, the same value getPort returns for unparsable
			// text, so the box stays empty.
			if (currentAccount.port != -1)
				etPort.setText(currentAccount.port + "");
			switchSSL.setChecked(currentAccount.ssl);
		}
		
		Button btnDelete = (Button) findViewById(R.id.Button_DeleteAccount);
		// INVISIBLE hides the button but keeps its space in the layout. In create mode there is no
		// stored account to delete.
		btnDelete.setVisibility(isInit?View.INVISIBLE:View.VISIBLE);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result holds only the flag and no account data, so the caller has to know
				// which account it opened.
				Intent intent = new Intent();
				intent.putExtra(KEY_DELETE_ACCOUNT, true);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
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
		// This null is what SWBaseActivity.onResume passes to registerCallback when a service is
		// already bound.
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private String getHostname() {
		return etHostname.getText().toString();
	}

	private String getUserName() {
		return etUsername.getText().toString();
	}

	private String getPassword() {
		return etPassword.getText().toString();
	}

	/**
	 * Empty or non-numeric text makes Integer.valueOf throw, so the method returns -1. For
	 * example, "" gives -1 and "993" gives 993.
	 */
	private int getPort() {
		int port = -1;
		try {
			port = Integer.valueOf(etPort.getText().toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return port;
	}

	/**
	 * The port is not checked here, so an empty port is saved as -1.
	 */
	private boolean hasEmptyField() {

		return getHostname().length() == 0 || getUserName().length() == 0
				|| getPassword().length() == 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mail_account, menu);
		btnDone = menu.findItem(R.id.done);
		btnDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// On failure the activity shows a dialog and stays open. Nothing is written to
				// currentAccount.
				if (hasEmptyField()) {
					AlertDialog.Builder ab = new AlertDialog.Builder(
							MailAccountActivity.this);
					ab.setTitle(R.string.incomplete_information);
					ab.setPositiveButton(R.string.ok, null);
					ab.create().show();
				} else {
					currentAccount.hostname = getHostname();
					currentAccount.address = getUserName();
					currentAccount.password = getPassword();
					currentAccount.port = getPort();
					currentAccount.ssl = switchSSL.isChecked();

					Intent intent = new Intent();
					intent.putExtra(KEY_ACCOUNT, currentAccount.toString());
					// Returns the mode too, so the caller can tell a new account from an edited
					// one.
					intent.putExtra(KEY_INIT_ACCOUNT, isInit);
					setResult(RESULT_OK, intent);
					finish();
				}
				// Returning true consumes the click in both branches.
				return true;
			}

		});

		return true;
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Ordinal order matters because the KEY_PREDEFINED_PROVIDER number is an index into values().
	 * Reordering the constants changes which preset a given number selects.
	 */
	public static enum EmailProvider implements _EmailProvider {
		Google {
			@Override
			public int longname() {
				return R.string.Google;
			}

			@Override
			public String hostname() {
				return "imap.gmail.com";
			}

			@Override
			public int port() {
				return 993;
			}

			@Override
			public boolean ssl() {
				return true;
			}
		},
		Yahoo {
			@Override
			public int longname() {
				return R.string.Yahoo;
			}

			@Override
			public String hostname() {
				return "imap.mail.yahoo.com";
			}

			@Override
			public int port() {
				return 993;
			}

			@Override
			public boolean ssl() {
				return true;
			}
		},
		Outlook {
			@Override
			public int longname() {
				return R.string.Outlook;
			}

			@Override
			public String hostname() {
				return "imap-mail.outlook.com";
			}

			@Override
			public int port() {
				return 993;
			}

			@Override
			public boolean ssl() {
				return true;
			}
		},
		Other {
			@Override
			public int longname() {
				return R.string.other;
			}

			@Override
			public String hostname() {
				return "";
			}

			@Override
			public int port() {
				return -1;
			}

			@Override
			public boolean ssl() {
				return false;
			}
		};

		/**
		 * Returns string resource ids in ordinal order, so position i in the array matches the
		 * provider index i read in onCreate.
		 */
		public static int[] names() {
			int[] names = new int[values().length];
			for (int i = 0; i < names.length; i++) {
				names[i] = values()[i].longname();
			}

			return names;
		}
	}
	
	private static interface _EmailProvider {
		public int longname();

		public String hostname();

		public int port();

		public boolean ssl();
	}
}
