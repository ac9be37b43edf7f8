/*
 * Builds the list row for a scheduled alarm, which is the fallback for any alarm type that is
 * neither Daily nor Timer. Its inner view shows the name, the 12-hour time with an am or pm
 * string, and the date as day-month-year.
 */
package hk.teldato.swedawatch.view.alarmlistcell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;

import java.util.Calendar;

public class ScheduleAlarmCell extends MessageAlarmListCellFactory.MessageAlarmListCell {
    private static final String TAG = "ScheduleAlarmCell";

    public ScheduleAlarmCell(Context context, Alarm alarm) {
        super(context, alarm);
    }

    public ScheduleAlarmCell(Context context, AttributeSet attrs, Alarm alarm) {
        super(context, attrs, alarm);
    }

    public ScheduleAlarmCell(Context context, AttributeSet attrs, int defStyle, Alarm alarm) {
        super(context, attrs, defStyle, alarm);
    }

    @Override
    protected View setContentView() {
        // Inflated with no parent; the base constructor adds the returned view to its content
        // container.
        RelativeLayout view = (RelativeLayout) View.inflate(context, R.layout.cell_alarm_list_schedule, null);

        TextView name = (TextView) view.findViewById(R.id.Text_Name);
        TextView time = (TextView) view.findViewById(R.id.Text_Time);
        TextView date = (TextView) view.findViewById(R.id.Text_Date);

        name.setText(alarm.getName());
        final Calendar alarmTime = alarm.getAlarmTime();
        // Calendar.HOUR runs 0-11 and its 0 is shown as 12, so 12:30 PM shows as "12:30" followed
        // by the pm string.
        int hour = alarmTime.get(Calendar.HOUR);
        // Padded the same way as the daily cell, so 3:08 PM gives "03:08" followed directly by the
        // pm string.
        String timeString =
                String.format("%02d:%02d", hour == 0 ? 12 : hour
                        , alarmTime.get(Calendar.MINUTE))
                        + ( (alarmTime.get(Calendar.AM_PM) == Calendar.AM) ?
                        context.getString(R.string.am) : context.getString(R.string.pm) );
        time.setText(timeString);

        // populate date
        String dateString = String.format("%02d-%02d-%04d", alarmTime.get(Calendar.DAY_OF_MONTH),
                alarmTime.get(Calendar.MONTH) + 1, //Calendar.Month start from number 0
                alarmTime.get(Calendar.YEAR));
        // Day comes first, then the one-based month, then a four-digit year: day 9 with MONTH 0
        // gives "09-01-" followed by the year.
        date.setText(dateString);

        return view;
    }
}
