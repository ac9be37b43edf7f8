/*
 * Edits an alarm as a one-time alarm at a full date and time. tempAlarmTime holds the date and
 * time, and the name and enabled flag sit in the host editor. onCreateView wires a name dialog, a
 * time picker that changes hour and minute in place, and a date picker that swaps in a copy with
 * the new date. onResume fills every cell from this state, and since nothing lives only in the
 * view, the page has no onPause. Save hands the whole Calendar to saveAsSchedule, then schedules
 * or shuts down the alarm and closes the editor.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment.AlarmSettingFragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TimePicker;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.SWAlarmManager;
import hk.teldato.swedawatch.view.AlarmSettingCell;

import java.util.Calendar;
import java.util.Locale;

public class ScheduleFragment extends AlarmContentFragment
{
    private static final String KEY_ALARM = "KEY_ALARM";
    Switch switchEnable;
    AlarmSettingCell cellName;
    AlarmSettingCell cellTime;
    AlarmSettingCell cellDay;
    Calendar tempAlarmTime;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The dialogs edit this, and it reaches the alarm through saveAsSchedule when the user
        // saves.
        tempAlarmTime = currentAlarm.getAlarmTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.fragment_alarm_schedule, null);
        switchEnable = (Switch)view.findViewById(R.id.Switch_AlarmEnable);
        cellName = (AlarmSettingCell)view.findViewById(R.id.Cell_Name);
        cellTime = (AlarmSettingCell)view.findViewById(R.id.Cell_Time);
        cellDay = (AlarmSettingCell)view.findViewById(R.id.Cell_Day);

        cellName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same flow as the daily page's name dialog: it is prefilled from the host's
                // tempName, OK writes back and repaints, and Cancel changes nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final EditText editText = new EditText(context);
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
                // Opens at the held hour and minute. false selects 12-hour mode, which matches the
                // AM/PM text in the cell.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        // Hour and minute are set on the Calendar in place, so the date already
                        // chosen is kept.
                        tempAlarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        tempAlarmTime.set(Calendar.MINUTE, minute);
                        invalidateTimeCell();
                    }
                }, tempAlarmTime.get(Calendar.HOUR_OF_DAY), tempAlarmTime.get(Calendar.MINUTE), false);
                timePickerDialog.show();
            }
        });

        cellDay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The initial date is the one being edited, so OK without a change keeps it.
                // No date-set listener is passed. The positive button below reads the picker
                // directly when the user taps OK.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(context, null, tempAlarmTime.get(Calendar.YEAR), tempAlarmTime.get(Calendar.MONTH), tempAlarmTime.get(Calendar.DAY_OF_MONTH));
                // Setting the positive button before show replaces the dialog's default OK with
                // this handler.
                datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // keep the chosen time of day, change only the date
                        Calendar newTime = (Calendar)tempAlarmTime.clone();
                        DatePicker datePicker = datePickerDialog.getDatePicker();
                        // Calendar.set(year, month, day) leaves hour and minute unchanged.
                        // DatePicker and Calendar both count months from 0, so the month needs no
                        // shift.
                        newTime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        tempAlarmTime = newTime;
                        invalidateDayCell();
                    }
                });
                // This handler is empty: Cancel only closes the dialog, and because tempAlarmTime
                // is replaced only on OK, it keeps its previous date.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                datePickerDialog.show();
            }
        });

        Button buttonSave = (Button) view.findViewById(R.id.Button_Save);
        buttonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the daily page, the full Calendar goes to saveAsSchedule, with the date
                // included.
                currentAlarm.saveAsSchedule(fragment.tempName, fragment.tempEnabled, tempAlarmTime);
                // The alarm is registered when enabled and shut down otherwise; onBackPressed then
                // leaves the editor.
                if (currentAlarm.isEnabled()) SWAlarmManager.getInstance().scheduleAlarm(currentAlarm);
                else SWAlarmManager.getInstance().shutDownAlarm(currentAlarm);

                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cells are filled each time the page resumes, from tempAlarmTime and the host's fields
        // rather than from currentAlarm.
        invalidateEnabled();
        invalidateNameCell();
        invalidateTimeCell();
        invalidateDayCell();
    }

    private void invalidateEnabled()
    {
        // Removing the listener first keeps setChecked from firing it with the value just read.
        // Afterwards, only user toggles reach the host's tempEnabled.
        switchEnable.setOnCheckedChangeListener(null);
        switchEnable.setChecked(fragment.tempEnabled);
        switchEnable.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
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
        // HOUR runs 0-11; its 0 is 12 on a 12-hour clock.
        int hour = tempAlarmTime.get(Calendar.HOUR);
        String time = String.format("%02d:%02d", hour == 0 ? 12 : hour, tempAlarmTime.get(Calendar.MINUTE))
                + (tempAlarmTime.get(Calendar.AM_PM) == Calendar.AM ? getString(R.string.am) : getString(R.string.pm));
        cellTime.setContent(time);
    }

    private void invalidateDayCell()
    {
        // The day is two digits, the month a short US English name, and the year four digits: day
        // 7 of the third month gives "07-Mar-" followed by the year. Locale.US keeps the month
        // name the same on every device language.
        String day = String.format("%02d-%s-%04d", tempAlarmTime.get(Calendar.DAY_OF_MONTH), tempAlarmTime.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US), tempAlarmTime.get(Calendar.YEAR));
        cellDay.setContent(day);
    }
}
