/*
 * Builds the list row for a timer alarm and keeps its time text current. While the alarm is
 * counting down, a listener registered with SWAlarmManager.TimerDisplay rewrites the text on each
 * tick with the remaining interval; otherwise the text shows the timer's configured time. The time
 * field is set during the base constructor, and tryStartCounting is queued afterwards to use it.
 */
package hk.teldato.swedawatch.view.alarmlistcell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;
import hk.teldato.swedawatch.model.SWAlarmManager;

public class TimerAlarmCell extends MessageAlarmListCellFactory.MessageAlarmListCell {
    private static final String TAG = "TimerAlarmCell";
    /**
     * Assigned inside setContentView while the base constructor runs; because the field has no
     * initializer, that assignment survives this class's own field setup.
     */
    TextView time;

    public TimerAlarmCell(Context context, Alarm alarm) {
        super(context, alarm);
        tryStartCounting();
    }

    public TimerAlarmCell(Context context, AttributeSet attrs, Alarm alarm) {
        super(context, attrs, alarm);
        tryStartCounting();
    }

    public TimerAlarmCell(Context context, AttributeSet attrs, int defStyle, Alarm alarm) {
        super(context, attrs, defStyle, alarm);
        tryStartCounting();
    }

    @Override
    protected View setContentView() {
        RelativeLayout view = (RelativeLayout) View.inflate(context, R.layout.cell_alarm_list_timer, null);

        TextView name = (TextView) view.findViewById(R.id.Text_Name);
        time = (TextView) view.findViewById(R.id.Text_Time);
        TextView repeat = (TextView) view.findViewById(R.id.Text_Repeat);

        name.setText(alarm.getName());
        time.setText(alarm.isTimerCountingdown() ?
                alarm.getTimerRemainingCountString() : alarm.getTimerTimeString());
        // The repeat label is shown only when getRepeat() is exactly 1. Any other value hides it
        // but keeps its space, because INVISIBLE is used here rather than GONE.
        repeat.setVisibility(alarm.getRepeat() == 1 ? VISIBLE : INVISIBLE);
        return view;
    }

    private SWAlarmManager.TimerDisplay timerDisplay;
    private SWAlarmManager.TimerDisplayListener timerDisplayListener = new SWAlarmManager.TimerDisplayListener() {
        @Override
        public void onTick(long timeRemain) {
            // At zero or below, a timer with repeat 0 stops counting and shows its configured time
            // again; any other repeat value leaves counting running and the text unchanged.
            if (timeRemain > 0) {
                time.setText(SWAlarmManager.Util.getIntervalString(timeRemain));
            } else {
                if (TimerAlarmCell.this.alarm.getRepeat() == 0) {
                    timerDisplay.stopCounting();
                    time.setText(alarm.getTimerTimeString());
                }
            }
        }
    };

    private void tryStartCounting() {
        // post defers the check to the UI thread's queue, so it runs after the constructor has
        // returned and the listener field has been initialized.
        post(new Runnable() {
            @Override
            public void run() {
                if (alarm.isTimerCountingdown()) {
                    // start count down counter
                    timerDisplay = SWAlarmManager.TimerDisplay.getInstance();
                    timerDisplay.startCounting(alarm, timerDisplayListener);
                } else {
                    if (timerDisplay != null) timerDisplay.stopCounting();
                    time.setText(alarm.getTimerTimeString());
                }
            }
        });
    }
}
