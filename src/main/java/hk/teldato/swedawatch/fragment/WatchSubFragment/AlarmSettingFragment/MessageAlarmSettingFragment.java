/*
 * Hosts the editor for one alarm, new or existing. onCreate loads the alarm from the arguments or
 * creates one, and seeds the name and enabled flag that the type pages share through their
 * fragment field. onSetContentView builds one page per type, each given the same alarm, and a tab
 * bar whose buttons call setAlarmType. setAlarmType swaps the chosen page into the single
 * container and marks its button selected. onSetContentView reads currentAlarm, so it relies on
 * onCreate having run first.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment.AlarmSettingFragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;
import hk.teldato.swedawatch.fragment.WatchSubFragment.WatchSubFragment;
import hk.teldato.swedawatch.model.Model;

public class MessageAlarmSettingFragment extends WatchSubFragment
{
    private static final String TAG = "MessageAlarmSettingFragment";
    /**
     * Protected so that the subclass factory stores the alarm under the same key that onCreate
     * reads.
     */
    protected static final String KEY_ALARM = "KEY_ALARM";
    /**
     * buttons is indexed by Alarm.Type ordinal, so it needs one button per Type value, in
     * declaration order. contentFragments is indexed 0 Schedule, 1 Timer, 2 Daily through the
     * explicit branches in setAlarmType.
     */
    Button[] buttons;
    AlarmContentFragment[] contentFragments;
    Alarm currentAlarm;
    /**
     * Set only when an existing alarm is edited; it stays null for a new one.
     */
    Alarm.Entry alarmLastState;
    /**
     * Draft values shared across tabs: the Schedule and Daily pages read and write them through
     * their fragment field, so a name typed on one tab appears on the other when it resumes.
     */
    String tempName;
    boolean tempEnabled;

    public static MessageAlarmSettingFragment newInstance(Alarm currentAlarm)
    {
        MessageAlarmSettingFragment fragment = new MessageAlarmSettingFragment();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(KEY_ALARM, currentAlarm);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String onSetTitleBarTitle()
    {
        return getString(R.string.alarm_edit);
    }

    @Override
    protected int onSetTitleBarBackgroundResource()
    {
        return R.drawable.orangebar;
    }

    @Override
    protected View onSetContentView()
    {
        RelativeLayout view = (RelativeLayout)View.inflate(getActivity(), R.layout.fragment_message_alarm_setting, null);

        //Setup content frames
        contentFragments = new AlarmContentFragment[]{
                AlarmContentFragment.newInstance(Alarm.Type.Schedule, currentAlarm),
                AlarmContentFragment.newInstance(Alarm.Type.Timer, currentAlarm),
                AlarmContentFragment.newInstance(Alarm.Type.Daily, currentAlarm)
        };

        //Setup Tab bar
        Button buttonSchedule = (Button)view.findViewById(R.id.Button_Schedule);
        Button buttonTimer = (Button)view.findViewById(R.id.Button_Timer);
        Button buttonDaily = (Button)view.findViewById(R.id.Button_Daily);
        buttons = new Button[]{buttonSchedule, buttonTimer, buttonDaily};

        // Opens on the tab that matches the alarm's stored type.
        setAlarmType(currentAlarm.getAlarmType());

        buttonSchedule.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setAlarmType(Alarm.Type.Schedule);
            }
        });

        buttonTimer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setAlarmType(Alarm.Type.Timer);
            }
        });

        buttonDaily.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setAlarmType(Alarm.Type.Daily);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null)
            currentAlarm = args.getParcelable(KEY_ALARM);
        // Null arguments and a missing parcel under KEY_ALARM both lead here and mean a new alarm.
        if(currentAlarm == null) //new alarm
        {
            currentAlarm = Alarm.create();
            // The default name is the alarm string, a space, and one more than getAlarmsCount().
            // For example, a count of 2 gives the suffix 3.
            tempName = Model.applicationContext.getString(R.string.alarm) + " " + String.valueOf(Alarm.getAlarmsCount() + 1);
            tempEnabled = currentAlarm.isEnabled();
        }
        else //edit mode // backup last state
        {
            alarmLastState = currentAlarm.getEntry();
            tempName = currentAlarm.getName();
            tempEnabled = currentAlarm.isEnabled();
        }
    }

    void setAlarmType(Alarm.Type type)
    {
        // replace drops the previous page's view, which is why pages save UI state in onPause. A
        // type that matches no branch commits an empty transaction and leaves every button
        // deselected. The page already shown is kept: replacing it with itself would drop it.
        if(buttons[type.ordinal()].isSelected())
        {
            return;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if(type == Alarm.Type.Schedule)
        {
            fragmentTransaction.replace(R.id.Alarm_FrameContainer, contentFragments[0]);
        }
        else if(type == Alarm.Type.Timer)
        {
            fragmentTransaction.replace(R.id.Alarm_FrameContainer, contentFragments[1]);
        }
        else if(type == Alarm.Type.Daily)
        {
            fragmentTransaction.replace(R.id.Alarm_FrameContainer, contentFragments[2]);
        }

        // Marks only the requested type's button as selected, which is the state the early return
        // above checks on the next call.
        for(Alarm.Type item : Alarm.Type.values())
        {
            buttons[item.ordinal()].setSelected(item.equals(type));
        }

        fragmentTransaction.commit();
    }

    void setSwitchTabEnabled(boolean enable)
    {
        // Sets whether the tab buttons respond to taps; their listeners stay attached.
        for(Button button : buttons)
            button.setClickable(enable);
    }

    public void onDestroy()
    {
        super.onDestroy();
        // Runs on every destroy, whether the user saved or left without saving.
        currentAlarm.invalidate();
    }
}
