package hk.teldato.swedawatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;

import java.util.EnumSet;

/**
 * View for SUN MON TUE WED THU FRI SAT checkboxes on alarm setting screen
 */
public class AlarmSettingWeekDayCell extends RelativeLayout {
    CheckBox[] weekDays;

    public AlarmSettingWeekDayCell(Context context) {
        super(context);
        layout(context);
    }

    public AlarmSettingWeekDayCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layout(context);
    }

    public AlarmSettingWeekDayCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        layout(context);
    }

    private CheckBox cb(int id) {
        return (CheckBox) findViewById(id);
    }

    private void layout(Context context) {
        View.inflate(context, R.layout.cell_alarm_setting_weekday, this);
        // The array index is used as the Alarm.WeekDay ordinal, so this order must match that
        // enum's declaration order.
        weekDays = new CheckBox[] {
                cb(R.id.CheckBox_Sun),
                cb(R.id.CheckBox_Mon),
                cb(R.id.CheckBox_Tue),
                cb(R.id.CheckBox_Wed),
                cb(R.id.CheckBox_Thur),
                cb(R.id.CheckBox_Fri),
                cb(R.id.CheckBox_Sat)
        };
    }

    /**
     * Set the corresponding checkbox to be checked
     * @param checkedDays: EnumSet type, which was accessed from {@link Alarm#getRepeatDaysFromInt(int)}
     */
    public void setCheckedWeekDays(EnumSet<Alarm.WeekDay> checkedDays) {
        // set all unchecked
        for (CheckBox box: this.weekDays) {
            // Clearing every box first makes the call replace the selection rather than add to it;
            // an empty set leaves all boxes unchecked.
            box.setChecked(false);
        }
        // set given days checked
        for (Alarm.WeekDay weekDay: checkedDays) {
            this.weekDays[weekDay.ordinal()].setChecked(true);
        }
    }

    /**
     * @return EnumSet<Alarm.WeekDay> of the checked days
     */
    public EnumSet<Alarm.WeekDay> getCheckedWeekDays() {
        // Always a new set, empty when no box is checked.
        EnumSet<Alarm.WeekDay> out = EnumSet.noneOf(Alarm.WeekDay.class);
        for (Alarm.WeekDay day: Alarm.WeekDay.values()) {
            if (weekDays[day.ordinal()].isChecked())
                out.add(day);
        }
        return out;
    }
}
