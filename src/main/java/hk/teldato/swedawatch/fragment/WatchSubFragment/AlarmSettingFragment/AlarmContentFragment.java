/*
 * Base class for the pages of the alarm editor. newInstance picks the page subclass from the alarm
 * type and stores the alarm in the arguments, and onCreate reads it back into currentAlarm.
 * onAttach keeps the activity as context and finds the host editor by tag, so every page reads and
 * writes the same tempName and tempEnabled. onDetach drops both references.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment.AlarmSettingFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import hk.teldato.swedawatch.database.model.Alarm;
import hk.teldato.swedawatch.fragment.WatchSubFragment.WatchSubFragment;

public abstract class AlarmContentFragment extends Fragment
{
    private static final String KEY_ALARM = "KEY_ALARM";
    protected Alarm currentAlarm;
    protected Context context;
    protected MessageAlarmSettingFragment fragment;
    /**
     * Any type other than Schedule or Timer yields a DailyFragment, and so does null.
     */
    public static AlarmContentFragment newInstance(Alarm.Type type, Alarm currentAlarm)
    {
        AlarmContentFragment fragment;
        if(type == Alarm.Type.Schedule)
        {
            fragment = new ScheduleFragment();
        }
        else if(type == Alarm.Type.Timer)
        {
            fragment = new TimerFragment();
        }
        else //daily
        {
            fragment = new DailyFragment();
        }
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(KEY_ALARM, currentAlarm);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only newInstance sets the arguments, so a page constructed directly has none and this
        // line throws.
        currentAlarm = getArguments().getParcelable(KEY_ALARM);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        context = activity;
        // The fragment under TAG_SUBFRAGMENT is cast to the editor, so a page must be hosted where
        // that tag names a MessageAlarmSettingFragment.
        fragment = (MessageAlarmSettingFragment)getFragmentManager().findFragmentByTag(WatchSubFragment.TAG_SUBFRAGMENT);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        context = null;
        fragment = null;
    }
}
