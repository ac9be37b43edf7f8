/*
 * Lists the mail accounts stored as JSON under SP_KEY_MAIL_ACCOUNTS and launches an account
 * activity to add or edit one. The request code carries the list index: REQUEST_CODE_BASE plus the
 * row position for an edit, plus the current size for an addition. onActivityResult subtracts the
 * base to find the row. After each result that is not cancelled, the list is written back to the
 * preference, SP_KEY_MESSAGE_MAIL is adjusted, SWNotificationManager refreshes its accounts and
 * the list redraws. accounts must be loaded by onSetContentView before a result arrives.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.GMailAccountActivity;
import hk.teldato.swedawatch.activity.MailAccountActivity;
import hk.teldato.swedawatch.model.MailAccount;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.model.SWNotificationManager;

import java.util.ArrayList;

public class MessageMailAccountListFragment extends WatchSubFragment
{
	/**
	 * Offset for request codes: editing row 2 uses 302, adding with 3 accounts uses 303.
	 */
	private static final int REQUEST_CODE_BASE = 300;
	MailListAdapter mailListAdapter;
	/**
	 * Starts empty so it is never null, then replaced by the parsed preference in
	 * onSetContentView.
	 */
	MailAccount.List accounts = new MailAccount.List();


    @Override
    protected String onSetTitleBarTitle()
    {
        return getString(R.string.email);
    }

    @Override
    protected int onSetTitleBarBackgroundResource()
    {
        return R.drawable.orangebar;  // smart II: green bar
    }

    @Override
    protected View onSetContentView()
    {
        ListView listView = new ListView(getActivity());

        accounts = new MailAccount.List(Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", ""));
        mailListAdapter = new MailListAdapter();
        listView.setAdapter(mailListAdapter);

        return listView;
    }

    @Override
    protected View onSetTitleBarRightItem()
    {
        Button addButton = new Button(getActivity());
        addButton.setBackgroundResource(R.drawable.alarm_add_btn);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // names() yields string resource ids, turned into text so the dialog index which
                // matches their order.
                int[] names = MailAccountActivity.EmailProvider.names();
                String[] strNames = new String[names.length];
                for (int i=0; i < names.length; i++)
                {
                    strNames[i] = getString(names[i]);
                }

                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                ab.setItems(strNames, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Relies on the provider's position in names() matching the ordinal of
                        // AccountType.GMAIL.
                        boolean isGmail = (which == MailAccount.AccountType.GMAIL.ordinal());
                        Intent intent = new Intent(getActivity(), isGmail ? GMailAccountActivity.class : MailAccountActivity.class);
                        // onActivityResult reads this key from the returned data to tell an
                        // addition from an edit.
                        intent.putExtra("KEY_INIT_ACCOUNT", true);
                        intent.putExtra("KEY_PREDEFINED_PROVIDER", which);
                        startActivityForResult(intent, accounts.size() + REQUEST_CODE_BASE);
                    }
                });
                ab.show();
            }
        });

        return addButton;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled activity changes nothing: no save, no refresh.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            return;
        }

        String jsonResult = data.getStringExtra("KEY_ACCOUNT");
        boolean isNewAcc = data.getBooleanExtra("KEY_INIT_ACCOUNT", false);
        boolean isDelete = data.getBooleanExtra("KEY_DELETE_ACCOUNT", false);
        if (isDelete)
        {
            // The row comes from the request code; code 301 removes index 1.
            accounts.remove(requestCode - REQUEST_CODE_BASE);
        }
        else if (jsonResult != null && jsonResult.length() > 0)
        {
            MailAccount acc = new MailAccount(jsonResult);
            if (isNewAcc)
            {
                // Matches are collected first and removed afterwards so the list is not changed
                // while it is iterated; an address re-added in any letter case replaces the old
                // entry, and the new one goes to the end.
                ArrayList<MailAccount> toDelete = new ArrayList<>();
                for (MailAccount existing : accounts)
                {
                    if (existing.address.equalsIgnoreCase(acc.address))
                    {
                        toDelete.add(existing);
                    }
                }
                for (MailAccount existing : toDelete)
                {
                    accounts.remove(existing);
                }

                accounts.add(acc);
                // Adding an account also turns the mail notification switch on.
                Model.getInstance().setPreference("SP_KEY_MESSAGE_MAIL", true);
            }
            else
            {
                // An edit replaces the account at the row its request code names.
                accounts.set(requestCode - REQUEST_CODE_BASE, acc);
            }
        }

        // With no accounts left, mail notifications are switched off.
        if (accounts.size() == 0)
        {
            Model.getInstance().setPreference("SP_KEY_MESSAGE_MAIL", false);
        }

        // The whole list is serialised and saved before SWNotificationManager refreshes, so it
        // sees the new accounts.
        String jsonAccounts = accounts.toString();
        Model.getInstance().setPreference("SP_KEY_MAIL_ACCOUNTS", jsonAccounts);
        SWNotificationManager.getInstance().refreshMailAccount();
        mailListAdapter.notifyDataSetChanged();
    }

	private class MailListAdapter extends BaseAdapter
	{
	    @Override
	    public void notifyDataSetChanged()
	    {
	        super.notifyDataSetChanged();
	    }

	    @Override
	    public int getCount()
        {
            return accounts.size();
        }

        @Override
        public Object getItem(int position)
        {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A recycled cell is reused; the click listener is set again each time, so it always
            // captures the current position and account.
            View view = convertView;
            if (view == null)
            {
                view = View.inflate(getActivity(), R.layout.cell_mail_account_list, null);
            }

            TextView txtMailAddress = (TextView) view.findViewById(R.id.Text_MailAddress);
            final MailAccount account = (MailAccount) getItem(position);
            txtMailAddress.setText(account.address);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean isGmail = (account.accountType == MailAccount.AccountType.GMAIL);
                    Intent intent = new Intent(getActivity(), isGmail ? GMailAccountActivity.class : MailAccountActivity.class);
                    intent.putExtra("KEY_ACCOUNT", account.toString());
                    // position plus REQUEST_CODE_BASE lets onActivityResult map the result back to
                    // this row.
                    startActivityForResult(intent, position + REQUEST_CODE_BASE);
                }
            });

            return view;
        }
	}
}
