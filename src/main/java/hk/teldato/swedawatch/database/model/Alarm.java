/*
 * Maps one row of the alarm table to an object, with static queries and per-type save methods that
 * read and write it through SWDatabaseHelper. Reads go through the static cursorReader, which
 * turns a cursor row into a new Alarm. Writes go through the per-instance contentValuesCreator,
 * which turns the current fields into column values; both convert times between Calendar and epoch
 * seconds. The type column holds a Type ordinal, and the repeat column holds a weekday bitmask for
 * Daily alarms or a 0/1 flag for timers. Entry is a detached copy of the editable fields, used to
 * carry edits into saveWithEntry and to refresh an instance in invalidate.
 */
package hk.teldato.swedawatch.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import hk.teldato.swedawatch.database.SWDataBaseHandler;
import hk.teldato.swedawatch.model.SWAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class Alarm extends _Alarm implements SWDatabaseHelper.DBObject {

    private static final String TAG = "Alarm";
    private static final String TABLE_NAME = SWDataBaseHandler.TABLE_ALARM;

    /**
     * Types are stored by ordinal, so reordering these constants changes how existing rows are
     * read.
     */
    public static enum Type {
        Schedule("S"), Timer("T"), Daily("D");

        String shortExp;

        private Type(String shortExp) {
            this.shortExp = shortExp;
        }

        public String getShortExp() {
            return shortExp;
        }
    }

    /**
     * Each day pairs its Calendar.DAY_OF_WEEK number with a distinct bit, so any set of days packs
     * into the one int of the repeat column.
     */
    public static enum WeekDay {
        // First value is the same as Calendar.DAY_OF_WEEK
        Sun(1, 0x01),
        Mon(2, 0x02),
        Tue(3, 0x04),
        Wed(4, 0x08),
        Thur(5, 0x10),
        Fri(6, 0x20),
        Sat(7, 0x40);

        int valueInCalendar;
        int value;
        private WeekDay(int valueInCalendar, int value) {
            this.valueInCalendar = valueInCalendar;
            this.value = value;
        }

        public static WeekDay fromDayOfWeekOfCalendar(int dayOfWeekInCalendar) {
            for (WeekDay day : WeekDay.values()) {
                if (day.valueInCalendar == dayOfWeekInCalendar) {
                    return day;
                }
            }
            // Any number outside 1 to 7 falls back to Sun rather than failing.
            return Sun;
        }

        public static WeekDay fromCalendar(Calendar calendar) {
            return fromDayOfWeekOfCalendar(calendar.get(Calendar.DAY_OF_WEEK));
        }
    }

    private Alarm() {
        super();
    }

    /**
     * This is the only public way to build a new Alarm. dateCreate stays null until the first save
     * sets it, and the id is not set here.
     */
    public static Alarm create() {
        Alarm alarm = new Alarm();

        alarm.name = "";
        alarm.type = Type.Schedule.ordinal();
        alarm.enabled = true; // New Alarms are enabled by default
        alarm.repeat = 0; // Default = 0000000
        alarm.timerTime = 0L;
        alarm.alarmTime = Calendar.getInstance();

        return alarm;
    }

    public Entry getEntry() {
        return new Entry(this);
    }

    public void saveWithEntry(Entry e) {
        // Only name, type, enabled, repeat, timerTime and alarmTime are copied, so dateCreate and
        // id keep their current values.
        setEntry(e);
        save();
    }

    private void setEntry(Entry e) {
        this.name = e.value.name;
        this.type = e.value.type;
        this.enabled = e.value.enabled;
        this.repeat = e.value.repeat;
        this.timerTime = e.value.timerTime;
        this.alarmTime = e.value.alarmTime;
    }

    public Type getAlarmType() {
        // A stored type outside the Type ordinals makes this index throw
        // ArrayIndexOutOfBoundsException.
        return Type.values()[type];
    }

    public EnumSet<WeekDay> getRepeatDays() {
        return getRepeatDaysFromInt(this.repeat);
    }

    public static EnumSet<WeekDay> getRepeatDaysFromInt(int repeat) {
        EnumSet<WeekDay> out = EnumSet.noneOf(WeekDay.class);

        for (WeekDay d : WeekDay.values()) {
            // Example: repeat 0x0A has the Mon (0x02) and Wed (0x08) bits set, so the result is
            // {Mon, Wed}. A timer's flag of 1 would read back as {Sun}.
            if ((d.value & repeat) == d.value) {
                out.add(d);
            }
        }

        return out;
    }

    private static int getIntFromRepeatDays(EnumSet<WeekDay> days) {
        int out = 0x00;
        for (WeekDay d : days) {
            // Adding gives the same result as OR-ing here, because an EnumSet holds each day once
            // and every day has its own bit. For example, {Mon, Wed} gives 0x02 + 0x08 = 0x0A.
            out += d.value;
        }
        return out;
    }

    /**
     * Shared by every query in this class. It rebuilds an Alarm from the row's columns, reads
     * enabled as true only for the value 1, and does not read the id column.
     */
    private static final SWDatabaseHelper.CursorReader cursorReader = new SWDatabaseHelper.CursorReader() {
        @Override
        public SWDatabaseHelper.DBObject getObjectFromCursor(Cursor cursor) {
            Alarm newAlarm = new Alarm();

            newAlarm.name = cursor.getString(cursor.getColumnIndex(SWDataBaseHandler.KEY_NAME));
            newAlarm.type = cursor.getInt(cursor.getColumnIndex(SWDataBaseHandler.KEY_TYPE));
            newAlarm.dateCreate = getCalendarForKey(SWDataBaseHandler.KEY_DATE_CREATE, cursor);
            newAlarm.enabled = cursor.getInt(cursor.getColumnIndex(SWDataBaseHandler.KEY_ENABLED)) == 1;
            newAlarm.repeat = cursor.getInt(cursor.getColumnIndex(SWDataBaseHandler.KEY_REPEAT));
            newAlarm.timerTime = cursor.getLong(cursor.getColumnIndex(SWDataBaseHandler.KEY_TIMER_TIME));
            newAlarm.alarmTime = getCalendarForKey(SWDataBaseHandler.KEY_ALARM_TIME, cursor);

            return newAlarm;
        }

        private Calendar getCalendarForKey(String key, Cursor cursor) {

            Calendar out = Calendar.getInstance();
            long seconds = cursor.getLong(cursor.getColumnIndex(key));
            // Rows store epoch seconds, so 1000 becomes 1,000,000 ms. A stored 0, or the -1
            // written for a null time, leaves the Calendar at the current time.
            if (seconds > 0) {
                out.setTimeInMillis(seconds * 1000);
            }

            return out;
        }
    };

    public static List<Alarm> getAllAlarms() {
        return (List<Alarm>) SWDatabaseHelper.getAllObjectsWithOrder(TABLE_NAME, cursorReader, SWDataBaseHandler.KEY_DATE_CREATE + " ASC");
    }

    public static Alarm getAlarmById(int id) {

        // The id is bound as a string argument. Only the first match is returned, and null when no
        // row matches.
        List<? extends SWDatabaseHelper.DBObject> list = SWDatabaseHelper.getObjects(TABLE_NAME, cursorReader, SWDataBaseHandler.KEY_ID + " = ?", new String[]{"" + id}, null);
        if (list.size() == 0) {
            return null;
        } else {
            return (Alarm) list.get(0);
        }
    }

    public static int getAlarmsCount() {
        return SWDatabaseHelper.getObjectCount(TABLE_NAME);
    }

    public boolean isSavedInDB() {
        // Runs a full query on each call, and is true only when a row with this id exists.
        return Alarm.getAlarmById(this.id) != null;
    }

    // Read content from database again to make sure the instance is up to date
    public void invalidate() {
        Alarm foundAlarm = null;
        // A failed lookup is printed and leaves the fields unchanged, the same as when no row is
        // found.
        try {
            foundAlarm = getAlarmById(this.id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (foundAlarm != null) {
            this.setEntry(foundAlarm.getEntry());
        }
    }

    private void save() {
        SWDatabaseHelper.saveObject(TABLE_NAME, this, contentValuesCreator);
    }

    private void save(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
        // dateCreate is set once, on the first save, so the creation order used by getAllAlarms
        // stays stable across later edits.
        if (this.dateCreate == null) {
            dateCreate = Calendar.getInstance();
        }
        save();
    }

    public void saveAsSchedule(String name, boolean enabled, Calendar alarmTime) {
        // Set type + timers etc
        this.type = Type.Schedule.ordinal();

        // Drop the seconds from the alarm time
        alarmTime.set(Calendar.SECOND, 0);
        // The caller's Calendar has its seconds cleared and is kept by reference, so later changes
        // to that object also change this alarm.
        this.alarmTime = alarmTime;

        save(name, enabled);
    }

    public void saveAsTimer(String name, boolean repeat, long timerTime) {
        // A timer is always saved enabled, whatever its state was before.
        enabled = true; // Timers are enabled by default
        // set type + timers etc
        this.type = Type.Timer.ordinal();
        this.timerTime = timerTime;
        // For timers the repeat column holds only 0 or 1, not a weekday mask.
        this.repeat = !repeat ? 0 : 1; // Saving as true (1) or false(0)

        save(name, enabled);
    }

    public void setTimerNextAlarmTime(long selectedTime) {

        // An alarm that is not a timer is left unchanged and is not saved.
        if (!getAlarmType().equals(Type.Timer)) {
            Log.d(TAG, "Alarm setTimerNextAlarmTime - : alarm is not type of timer");
            return;
        }

        Log.d(TAG, "Alarm setTimerNextAlarmTime - time: " + new Date(selectedTime));
        // selectedTime is in epoch milliseconds; saving stores it as whole seconds.
        this.alarmTime.setTimeInMillis(selectedTime);
        save();
    }

    public boolean isTimerCountingdown() {
        return SWAlarmManager.Util.isAlarmScheduled(this) && getAlarmType().equals(Type.Timer);
    }

    // Returns remaining time for timer in milli second, -1 if not timer type
    public long timerRemainingCount() {
        if (!getAlarmType().equals(Type.Timer)) {
            return -1L;
        }

        Calendar current = Calendar.getInstance();
        // Positive while the timer is still running. Once alarmTime has passed this is also
        // negative, so -1 alone does not mark a non-timer.
        return alarmTime.getTimeInMillis() - current.getTimeInMillis();
    }

    public String getTimerRemainingCountString() {
        return SWAlarmManager.Util.getIntervalString(timerRemainingCount());
    }

    public String getTimerTimeString() {
        return SWAlarmManager.Util.getIntervalString(this);
    }

    public void saveAsDaily(String name, boolean enabled, EnumSet<WeekDay> repeats, int hour, int min) {
        this.type = Type.Daily.ordinal();
        // Starts from the current date and time and replaces only hour, minute and second, so the
        // current milliseconds remain until the value is stored as seconds.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, min);
        alarmTime.set(Calendar.SECOND, 0);
        this.alarmTime = alarmTime;

        this.repeat = getIntFromRepeatDays(repeats);

        save(name, enabled);
    }

    public void delete() {
        SWDatabaseHelper.deleteObject(TABLE_NAME, this);
    }

    /**
     * Created per instance, so it reads this alarm's fields at the moment getContentValues is
     * called. Times lose their milliseconds in the division by 1000, and id is not written as a
     * column.
     */
    private SWDatabaseHelper.ContentValuesCreator contentValuesCreator = new SWDatabaseHelper.ContentValuesCreator() {
        @Override
        public ContentValues getContentValues() {
            ContentValues values = new ContentValues();

            values.put(SWDataBaseHandler.KEY_NAME, name);
            values.put(SWDataBaseHandler.KEY_TYPE, type);
            values.put(SWDataBaseHandler.KEY_DATE_CREATE, dateCreate == null ? -1 : dateCreate.getTimeInMillis() / 1000);
            values.put(SWDataBaseHandler.KEY_ENABLED, enabled ? 1 : 0);
            values.put(SWDataBaseHandler.KEY_REPEAT, repeat);
            values.put(SWDataBaseHandler.KEY_TIMER_TIME, timerTime);
            values.put(SWDataBaseHandler.KEY_ALARM_TIME, alarmTime == null ? -1 : alarmTime.getTimeInMillis() / 1000);

            return values;
        }

    };

    public static class Entry {

        /**
         * A separate _Alarm, so edits to an Entry never touch the Alarm it came from until
         * saveWithEntry copies them back.
         */
        private _Alarm value = new _Alarm();

        private Entry(_Alarm newValue) {
            this.value.name = "" + newValue.name;
            this.value.type = newValue.type;
            this.value.enabled = newValue.enabled;
            this.value.repeat = newValue.repeat;
            this.value.timerTime = newValue.timerTime;
            this.value.alarmTime = Calendar.getInstance();
            // alarmTime is copied into a new Calendar, and a null source becomes epoch time 0.
            this.value.alarmTime.setTimeInMillis(newValue.alarmTime == null ? 0 : newValue.alarmTime.getTimeInMillis());
        }
    }
}
