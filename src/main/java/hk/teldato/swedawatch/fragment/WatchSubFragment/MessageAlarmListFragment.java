/*
 * Shows every stored alarm as a list. A row tap opens it for editing, the title bar button adds a
 * new one, and a long press asks to delete it. The adapter reloads from Alarm.getAllAlarms()
 * whenever notifyDataSetChanged runs, so onResume, the delete dialog and the local broadcast
 * receiver all refresh the list through that one path. The receiver is registered in onResume and
 * unregistered in onPause, so broadcasts reload the list only between those calls. The adapter is
 * created in onSetContentView, which has to run before onResume uses it.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;
import hk.teldato.swedawatch.fragment.WatchFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.AlarmSettingFragment.MessageAlarmSettingFragment;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.model.SWAlarmManager;
import hk.teldato.swedawatch.model.SWNotificationManager;
import hk.teldato.swedawatch.view.alarmlistcell.MessageAlarmListCellFactory;

import java.util.List;

public class MessageAlarmListFragment extends WatchSubFragment
{

	private final static String TAG = "MessageAlarmListFragment";
	private AlarmListAdapter adapter;

	@Override
	protected String onSetTitleBarTitle()
	{
		return getString(R.string.alarm);
	}

    @Override
    protected int onSetTitleBarBackgroundResource()
    {
        return R.drawable.orangebar;  // smart II: green bar
    }

	@Override
	protected View onSetContentView()
	{
		View view = View.inflate(getActivity(), R.layout.fragment_message_alarm_list, null);
		// Writes this screen's marker into the shared static WatchFragment.currentSubFragment,
		// which sub-fragments read in onResume; MessageFragment looks for the value 6 there to
		// reopen this list.
		WatchFragment.currentSubFragment = 3;

		adapter = new AlarmListAdapter();
		ListView listView = (ListView) view.findViewById(R.id.List);
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	protected View onSetTitleBarRightItem()
	{
		Button alarmAdd = new Button(getActivity());
		alarmAdd.setBackgroundResource(R.drawable.alarm_add_btn);
		alarmAdd.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Opens the setting screen with this list passed along and no Alarm argument,
				// unlike a row tap, which passes the tapped Alarm.
				gotoFragment(null, MessageAlarmSettingFragment.class, MessageAlarmListFragment.this, null);
			}
		});
		return alarmAdd;
	}

    public void updateAlarmList()
    {
        adapter.notifyDataSetChanged();
    }

	private class AlarmListAdapter extends BaseAdapter
	{
	    /**
	     * Replaced as a whole on each refresh rather than edited in place.
	     */
	    List<Alarm> alarms;

	    public AlarmListAdapter()
        {
            alarms = Alarm.getAllAlarms();
        }

	    @Override
        public void notifyDataSetChanged()
        {
            // The list is reloaded before super so the redraw super triggers sees the new data;
            // with 5 alarms and one deleted, getCount then returns 4 instead of 5.
            alarms = Alarm.getAllAlarms();
            super.notifyDataSetChanged();
        }

	    @Override
		public int getCount()
		{
			return alarms.size();
		}

		@Override
		public Object getItem(int position)
		{
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MessageAlarmListCellFactory.Style style;
			// Rows alternate look: positions 0, 2, 4 get style1 and 1, 3, 5 get style2.
			if (position % 2 == 0)
			{
				style = MessageAlarmListCellFactory.Style.style1;
			}
			else
			{
				style = MessageAlarmListCellFactory.Style.style2;
			}
			final Alarm alarm = alarms.get(position);
			// A fresh cell is built on every call and convertView is ignored, so each row's
			// listeners always capture the alarm at its current position.
			View v = MessageAlarmListCellFactory.createCell(getActivity(), alarm, style);
			v.setLongClickable(true);
			v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    gotoFragment(MessageAlarmListFragment.this, MessageAlarmSettingFragment.class, alarm);
                }
            });
			v.setOnLongClickListener(new View.OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View view)
				{
					Vibrator vibrator = (Vibrator) Model.applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
					// A 25 ms vibration acknowledges the long press before the dialog appears.
					vibrator.vibrate(25);
					AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
					ab.setTitle(getString(R.string.msg_delete_alarm));
					ab.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						    // The alarm is first shut down in SWAlarmManager, then deleted, then
						    // the list reloads so its row disappears.
						    SWAlarmManager.getInstance().shutDownAlarm(alarm);
						    alarm.delete();
					        notifyDataSetChanged();
						}
					});
					ab.setNegativeButton(getString(R.string.cancel), null);
					ab.show();

					// Consumed, so the row's tap does not also open the alarm on release.
					return true;
				}
			});
			// Must come after setOnClickListener, which makes the view clickable; rows whose alarm
			// is not saved in the DB then ignore taps but still offer long-press delete.
			v.setClickable(alarm.isSavedInDB());

			return v;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Log.d(TAG, "onResume - : ");

		// Reloads on return from the setting screen so added or edited alarms show up.
		adapter.notifyDataSetChanged();


		Log.d(TAG, "registerReceiver broadcastReceiver");
		// Any local broadcast matching SWNotificationManager's filter reloads the list through
		// updateAlarmList.
		LocalBroadcastManager.getInstance(Model.applicationContext).registerReceiver(broadcastReceiver, SWNotificationManager.getInstance().getBroadcastIntentFilter());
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
		Log.d(TAG, "unregisterReceiver broadcastReceiver");
		// Must pass the same receiver instance registered in onResume.
		LocalBroadcastManager.getInstance(Model.applicationContext).unregisterReceiver(broadcastReceiver);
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

	/**
	 * Initialised with the object, so it exists before onResume registers it.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{

        @Override
        public void onReceive(Context context, Intent intent) {
            updateAlarmList();
        }
	};
}
