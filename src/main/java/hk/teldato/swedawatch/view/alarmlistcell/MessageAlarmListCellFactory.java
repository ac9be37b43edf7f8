/*
 * Creates alarm list rows and holds their shared base class. createCell picks a subclass from the
 * alarm's type, and that subclass's constructor inflates the common frame, sets the type letter
 * and asks the subclass for its inner view. The chosen Style then colours the letter and the
 * content area. Style has to be applied after construction, because setStyle uses views that the
 * constructor finds.
 */
package hk.teldato.swedawatch.view.alarmlistcell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;

public class MessageAlarmListCellFactory {
    /**
     * The abstract of style implementation
     */
    interface _Style {
        int getShortExpColorResource();
        int getBackgroundResource();
    }

    /**
     *  Type letter color and background resources of each cell style
     */
    public enum Style implements _Style {
        /**
         * Each constant returns a colour resource for the type letter's background and a drawable
         * for the content area; setStyle passes both to setBackgroundResource.
         */
        style1 {
            @Override public int getShortExpColorResource() {
                return R.color.alarm_list_style1_shortexp;
            }
            @Override public int getBackgroundResource() {
                return R.drawable.list_style_1;
            }
        },
        style2 {
            @Override public int getShortExpColorResource() {
                return R.color.alarm_list_style2_shortexp;
            }
            @Override public int getBackgroundResource() {
                return R.drawable.list_style_2;
            }
        }
    }

    public static MessageAlarmListCell createCell(Context context,
                                                  Alarm alarm,
                                                  Style alarmStyle) {
        MessageAlarmListCell cell;
        // Daily and Timer alarms get their own cells; every other type falls through to
        // ScheduleAlarmCell.
        if (alarm.getAlarmType().equals(Alarm.Type.Daily)) {
            cell = new DailyAlarmCell(context, alarm);
        }
        else if (alarm.getAlarmType().equals(Alarm.Type.Timer)) {
            cell = new TimerAlarmCell(context, alarm);
        }
        else {
            cell = new ScheduleAlarmCell(context, alarm);
        }

        cell.setStyle(alarmStyle);
        return cell;
    }

    public static abstract class MessageAlarmListCell extends RelativeLayout {
        protected Context context;
        protected Alarm alarm;

        private TextView typeLetter;
        private FrameLayout content;

        public MessageAlarmListCell(Context context, Alarm alarm) {
            super(context);
            this.context = context;
            this.alarm = alarm;
            View.inflate(context, R.layout.cell_alarm_list,this);
            // Letter
            typeLetter = (TextView) findViewById(R.id.Text_LetterForAlarmType);
            typeLetter.setText(alarm.getAlarmType().getShortExp());
            // Content
            content = (FrameLayout) findViewById(R.id.Container_AlarmContent);
            // setContentView runs here, inside the base constructor and before any subclass field
            // initializers, so an override can rely only on context and alarm, which are assigned
            // above.
            content.addView(setContentView(), new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public MessageAlarmListCell(Context context, AttributeSet attrs, Alarm alarm) {
            super(context, attrs);
            this.context = context;
        }

        public MessageAlarmListCell(Context context, AttributeSet attrs, int defStyle, Alarm alarm) {
            super(context, attrs, defStyle);
            this.context = context;
        }

        /**
         * Package-private; createCell calls it once on each cell it makes, after construction,
         * when typeLetter and content have already been found.
         */
        void setStyle(Style style) {
            typeLetter.setBackgroundResource(style.getShortExpColorResource());
            content.setBackgroundResource(style.getBackgroundResource());
        }

        protected abstract View setContentView();
    }

}
