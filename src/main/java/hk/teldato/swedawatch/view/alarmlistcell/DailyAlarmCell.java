/*
 * Builds the list row for a daily alarm: the base class supplies the shared frame, and this
 * subclass supplies the inner view with the alarm's name, its 12-hour time with an am or pm
 * string, and a row of weekday labels in which each repeat day is recoloured. The base constructor
 * calls setContentView, so this view is built once, during construction.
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
import java.util.EnumSet;

public class DailyAlarmCell extends MessageAlarmListCellFactory.MessageAlarmListCell {
    private static final String TAG = "DailyAlarmCell";

    public DailyAlarmCell(Context context, Alarm alarm) {
        super(context, alarm);
    }

    public DailyAlarmCell(Context context, AttributeSet attrs, Alarm alarm) {
        super(context, attrs, alarm);
    }

    public DailyAlarmCell(Context context, AttributeSet attrs, int defStyle, Alarm alarm) {
        super(context, attrs, defStyle, alarm);
    }

    @Override
    protected View setContentView() {
        // Inflated with no parent; the base constructor adds the returned view to its content
        // container so that it fills the container.
        RelativeLayout view = (RelativeLayout) View.inflate(context, R.layout.cell_alarm_list_daily, null);

        TextView name = (TextView) view.findViewById(R.id.Text_Name);
        TextView time = (TextView) view.findViewById(R.id.Text_Time);

        name.setText(alarm.getName());
        final Calendar alarmTime = alarm.getAlarmTime();
        // Calendar.HOUR runs 0-11 and its 0 is shown as 12, so 12:05 PM shows as "12:05" followed
        // by the pm string.
        int hour = alarmTime.get(Calendar.HOUR);
        // Hour and minute are each zero-padded to two digits, so 9:07 AM gives "09:07" followed
        // directly by the am string, with nothing added between them.
        String timeString =
                String.format("%02d:%02d", hour == 0 ? 12 : hour
                        , alarmTime.get(Calendar.MINUTE))
                        + ( (alarmTime.get(Calendar.AM_PM) == Calendar.AM) ?
                        context.getString(R.string.am) : context.getString(R.string.pm) );
        time.setText(timeString);

        // populate weekdays
        TextView Sun  = (TextView) view.findViewById(R.id.Sun);
        TextView Mon  = (TextView) view.findViewById(R.id.Mon);
        TextView Tue  = (TextView) view.findViewById(R.id.Tue);
        TextView Wed  = (TextView) view.findViewById(R.id.Wed);
        TextView Thur = (TextView) view.findViewById(R.id.Thur);
        TextView Fri  = (TextView) view.findViewById(R.id.Fri);
        TextView Sat  = (TextView) view.findViewById(R.id.Sat);
        // The loop below indexes this array by WeekDay ordinal, so the order here, Sunday to
        // Saturday, must match the order in which WeekDay declares its constants.
        TextView[] tvs = new TextView[]{ Sun, Mon, Tue, Wed, Thur, Fri, Sat };

        EnumSet<Alarm.WeekDay> repeatDays =
                Alarm.getRepeatDaysFromInt(alarm.getRepeat());
        // Only days in the repeat set are recoloured; the other days keep the colour set in the
        // layout, and an empty set leaves all seven unchanged.
        for (Alarm.WeekDay day: repeatDays) {
            tvs[day.ordinal()].setTextColor(context.getResources().getColor(R.color.alarm_list_selected_text));
        }

        return view;
    }
}
