/*
 * Message settings screen: a list of four notification rows (email, low battery, alarm, calendar),
 * each with a switch tied to a boolean preference. MessageListAdapter builds these rows through
 * the extra-item hooks of WatchSubFragmentListAdapter and supplies the sound and vibration keys.
 * The email switch cannot be turned on while no mail accounts are stored; it prompts for setup
 * instead. The alarm row's button opens MessageAlarmListFragment and sets currentSubFragment to 6,
 * which makes onResume open that list again using the kept instance. getListAdapter is the hook a
 * subclass overrides to supply a different adapter.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.WatchFragment;
import hk.teldato.swedawatch.model.Model;

public class MessageFragment extends WatchSubFragment
{
	private static final String TAG = "MessageFragment";
	private WatchSubFragmentListAdapter adapter;
	private MessageAlarmListFragment messageAlarmListFragment;
	
	@Override 
	protected String onSetTitleBarTitle()
	{
		return getString(R.string.message);
	}

    @Override
    protected int onSetTitleBarBackgroundResource()
    {
        return R.drawable.orangebar;  // smart II: green bar
    }

	@Override 
	protected View onSetContentView()
	{
		RelativeLayout view = (RelativeLayout) View.inflate(getActivity(), R.layout.fragment_message, null);
		
		WatchFragment.currentSubFragment = 3;

		// Obtained through the overridable getListAdapter, so MessageFragmentSmartII can swap in
		// its own adapter without changing this layout code.
		adapter = getListAdapter();
		ListView listView = (ListView) view.findViewById(R.id.List);
		listView.setAdapter(adapter);
				
		return view;
	}

	/**
	 * Getting the list adapter
	 * 
	 * @return subclass should return their own list view adapter
	 */
	
	protected MessageListAdapter getListAdapter()
	{
		return new MessageListAdapter(getActivity(), this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// 6 is set by the alarm row's button; the stored instance is passed back to gotoFragment
		// so the same alarm list is reused.
		if (WatchFragment.currentSubFragment == 6)
		{
			messageAlarmListFragment = (MessageAlarmListFragment) gotoFragment(messageAlarmListFragment, MessageAlarmListFragment.class);
		}
		
		// Redraws the switches so preferences changed on other screens, such as
		// SP_KEY_MESSAGE_MAIL set by the mail account list, show their current state.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Log.d(TAG, "onStart - : ");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Log.d(TAG, "onPause - : ");
	}

	@Override
	public void onStop()
	{
		super.onStop();

		Log.d(TAG, "onStop - : ");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.d(TAG, "onDestroy - : ");
	}

	
	private void showMailAccountList()
	{
		gotoFragment(null, MessageMailAccountListFragment.class);
	}
	
	private boolean needShowEmailSettingFragment()
	{
		String jsonMailAccounts = Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", "");
		// True only when the accounts preference is missing or stored as an empty string.
		return jsonMailAccounts.length() == 0;
	}
		
	protected static class MessageListAdapter extends WatchSubFragmentListAdapter
	{
		private MessageFragment fragment;
		
		public MessageListAdapter(Context context, MessageFragment fragment)
		{
			super(context);
			this.fragment = fragment;
		}
		
		@Override
		protected int getExtraCount()
		{
			// Positions 0 to 3 match the cases in getExtraView; a higher count without a new case
			// returns the cell with whatever it last showed.
			return 4; //Increase this to allow more extra items
		}

		@Override
		protected View getExtraView(int position, View cellView)
		{
			// A recycled cell is reused, so every case sets its own text, icon, switch state and
			// listener.
			if (cellView == null)
			{
				cellView = View.inflate(context, R.layout.cell_switch_icon_button, null);
			}
			
			ImageView icon = (ImageView) cellView.findViewById(R.id.Icon);
			TextView title = (TextView) cellView.findViewById(R.id.Title);
			ImageButton button = (ImageButton) cellView.findViewById(R.id.Button);
			Switch toggle = (Switch) cellView.findViewById(R.id.Switch);
			TextView txtIndicator = (TextView) cellView.findViewById(R.id.DetailText);

			switch(position)
			{
				case 0:
				{
					title.setText(context.getString(R.string.email));
					icon.setImageResource(R.drawable.events_email);

                    button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							fragment.showMailAccountList();
						}
					});
					
					// The state is set before the listener below is attached, so restoring it does
					// not run that listener.
					toggle.setChecked(Model.getInstance().getPreference("SP_KEY_MESSAGE_MAIL", false));
					toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// Turning mail on with no account is refused: the switch goes back off
							// and a dialog offers the account list.
							if (isChecked && fragment.needShowEmailSettingFragment())
							{
								// This re-enters the listener with isChecked false, which takes
								// the else branch and passes false to the SP_KEY_MESSAGE_MAIL
								// handler.
								toggle.setChecked(false);
								
								AlertDialog.Builder ab = new AlertDialog.Builder(context);
								ab.setTitle(R.string.please_setup_email);
								ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialogInterface, int which)
									{
										fragment.showMailAccountList();
									}
								});
								ab.setNegativeButton(R.string.cancel, null);
								
								ab.create().show();
							}
							else
							{
							    // Same handler the other rows get for their keys; used for turning
							    // mail off, or on once accounts exist.
							    getCheckedChangeListener("SP_KEY_MESSAGE_MAIL").onCheckedChanged(buttonView, isChecked);
							}
						}
					});
					break;
				}
				case 1:
				{
					title.setText(context.getString(R.string.lowbattery));
					icon.setImageResource(R.drawable.events_low_battary);

					// Low battery has no settings screen, so its button is hidden.
					button.setVisibility(View.GONE);
					
					toggle.setChecked(Model.getInstance().getPreference("SP_KEY_MESSAGE_LOW_BATTERY", false));
					toggle.setOnCheckedChangeListener(getCheckedChangeListener("SP_KEY_MESSAGE_LOW_BATTERY"));
					break;
				}
				case 2:
				{
					title.setText(context.getString(R.string.alarm));
					icon.setImageResource(R.drawable.events_alert_icon);

					toggle.setChecked(Model.getInstance().getPreference("SP_KEY_MESSAGE_ALARM", false));

					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The returned instance is kept so later visits reuse it, and the
							// marker is set to 6 so MessageFragment.onResume can reopen the list.
							fragment.messageAlarmListFragment = (MessageAlarmListFragment) fragment.gotoFragment(fragment.messageAlarmListFragment, MessageAlarmListFragment.class);
							WatchFragment.currentSubFragment = 6;
						}
					});
					toggle.setOnCheckedChangeListener(getCheckedChangeListener("SP_KEY_MESSAGE_ALARM"));
					break;
				}
				case 3:
				{
					title.setText(context.getString(R.string.calendar));
					icon.setImageResource(R.drawable.events_calendar);
										
					button.setVisibility(View.GONE);
					
					toggle.setChecked(Model.getInstance().getPreference("SP_KEY_MESSAGE_CALENDAR", false));
					toggle.setOnCheckedChangeListener(getCheckedChangeListener("SP_KEY_MESSAGE_CALENDAR"));
					break;
				}
			}
			
			return cellView;
		}

        @Override
        protected String getPreferenceKeyForAlarm()
        {
            // Key this adapter supplies to the base adapter for the message sound setting.
            return "SP_KEY_MESSAGE_SOUND";
        }

        @Override
        protected String getPreferenceKeyForVibration()
        {
            // Key this adapter supplies to the base adapter for the message vibration setting.
            return "SP_KEY_MESSAGE_VIBRATION";
        }
	}
}
