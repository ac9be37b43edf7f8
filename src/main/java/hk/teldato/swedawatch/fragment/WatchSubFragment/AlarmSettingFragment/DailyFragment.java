/*
 * Edits an alarm as a daily alarm. Hour and minute are held in tempAlarmTime, repeat days in
 * tempRepeat, and the name and enabled flag in the host editor. onCreateView binds the cells and
 * their dialogs, and onResume fills every cell from this held state. onPause pulls the checked
 * days back out of the week-day cell, because those live only in the view. Nothing reaches the
 * alarm until Save calls saveAsDaily; the alarm is then scheduled or shut down and the editor is
 * closed.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment.AlarmSettingFragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TimePicker;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;
import hk.teldato.swedawatch.model.SWAlarmManager;
import hk.teldato.swedawatch.view.AlarmSettingCell;
import hk.teldato.swedawatch.view.AlarmSettingWeekDayCell;

import java.util.Calendar;
import java.util.EnumSet;

public class DailyFragment extends AlarmContentFragment
{
    Switch switchEnable;
    AlarmSettingCell cellName;
    AlarmSettingCell cellTime;
    AlarmSettingWeekDayCell cellRepeat;
    Calendar tempAlarmTime;
    EnumSet<Alarm.WeekDay> tempRepeat;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // super.onCreate has to run first, because it is what loads currentAlarm from the
        // arguments.
        tempAlarmTime = currentAlarm.getAlarmTime();
        tempRepeat = currentAlarm.getRepeatDays();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.fragment_alarm_daily, null);
        switchEnable = (Switch)view.findViewById(R.id.Switch_AlarmEnable);
        cellName = (AlarmSettingCell)view.findViewById(R.id.Cell_Name);
        cellTime = (AlarmSettingCell)view.findViewById(R.id.Cell_Time);
        cellRepeat = (AlarmSettingWeekDayCell)view.findViewById(R.id.Cell_Repeat);

        cellName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final EditText editText = new EditText(context);
                // The dialog starts from the host's tempName. OK writes the edited text back there
                // and repaints the cell, while Cancel leaves it as it was.
                editText.setText(fragment.tempName);
                builder.setView(editText);
                builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        fragment.tempName = editText.getText().toString();
                        invalidateNameCell();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.cancel), null);
                builder.setTitle(cellName.getTitle());
                builder.show();
            }
        });

        cellTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens at the held hour and minute, and the last argument false
                // selects 12-hour mode.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        // Only hour and minute change here, and they are also the only time fields
                        // passed to saveAsDaily.
                        tempAlarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        tempAlarmTime.set(Calendar.MINUTE, minute);
                        invalidateTimeCell();
                    }
                }, tempAlarmTime.get(Calendar.HOUR_OF_DAY), tempAlarmTime.get(Calendar.MINUTE), false);
                timePickerDialog.show();
            }
        });

        Button buttonSave = (Button)view.findViewById(R.id.Button_Save);
        buttonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checked days are read from the cell at this point, because no listener
                // tracks them while the page is showing.
                tempRepeat = cellRepeat.getCheckedWeekDays();

                currentAlarm.saveAsDaily(fragment.tempName, fragment.tempEnabled, tempRepeat, tempAlarmTime.get(Calendar.HOUR_OF_DAY), tempAlarmTime.get(Calendar.MINUTE));
                if(currentAlarm.isEnabled())
                    SWAlarmManager.getInstance().scheduleAlarm(currentAlarm);
                else
                    SWAlarmManager.getInstance().shutDownAlarm(currentAlarm);

                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each time the page resumes, every cell is filled from the held values rather than from
        // currentAlarm.
        invalidateEnabled();
        invalidateNameCell();
        invalidateTimeCell();
        invalidateRepeatCell();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps the ticked days in tempRepeat so that invalidateRepeatCell can put them back when
        // the page resumes.
        tempRepeat = cellRepeat.getCheckedWeekDays();
    }

    private void invalidateEnabled()
    {
        // The listener is removed before setChecked so that setting the switch from tempEnabled
        // does not fire it. After that, only user toggles write into the host's tempEnabled.
        switchEnable.setOnCheckedChangeListener(null);
        switchEnable.setChecked(fragment.tempEnabled);
        switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                fragment.tempEnabled = isChecked;
            }
        });
    }

    private void invalidateNameCell()
    {
        cellName.setContent(fragment.tempName);
    }

    private void invalidateTimeCell()
    {
        // HOUR runs 0-11, its 0 shown as 12, and AM_PM 0 means AM. For example, 13:05 shows as
        // "01:05" followed by the pm string, and 12:30 shows as "12:30" pm.
        int hour = tempAlarmTime.get(Calendar.HOUR);
        String time = String.format("%02d:%02d", hour == 0 ? 12 : hour, tempAlarmTime.get(Calendar.MINUTE))
                + (tempAlarmTime.get(Calendar.AM_PM) == Calendar.AM ? context.getString(R.string.am) : context.getString(R.string.pm));
        cellTime.setContent(time);
    }

    private void invalidateRepeatCell()
    {
        cellRepeat.setCheckedWeekDays(tempRepeat);
    }
}
