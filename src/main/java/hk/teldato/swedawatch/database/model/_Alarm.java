/*
 * Holds an alarm's fields and flattens them to and from an Android Parcel. Both Calendar fields
 * travel as whole seconds, with -1 standing for null, so milliseconds are lost while a null
 * survives the round trip. writeToParcel and the Parcel constructor must keep the same field order
 * and types, because a Parcel is read back by position.
 */
package hk.teldato.swedawatch.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class _Alarm implements Parcelable {
    protected int id;

    protected String name;
    protected int type;
    protected Calendar dateCreate;
    protected boolean enabled;
    protected int repeat;
    protected long timerTime;
    protected Calendar alarmTime;

    /**
     * Only code in this package can use the no-argument constructor.
     */
    _Alarm(){}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Calendar getDateCreate() {
        return dateCreate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getRepeat() {
        return repeat;
    }

    public long getTimerTime() {
        return timerTime;
    }

    public Calendar getAlarmTime() {
        return alarmTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.type);
        // For example, a dateCreate of 90,500 ms is written as 90 and read back as 90,000 ms.
        dest.writeLong((this.dateCreate != null ? this.dateCreate.getTimeInMillis()/1000 : -1));
        // Parcel has no boolean write here, so the flag goes as 1 or 0 and is read back as "equals
        // 1".
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeInt(this.repeat);
        dest.writeLong(this.timerTime);
        dest.writeLong((this.alarmTime != null? this.alarmTime.getTimeInMillis()/1000 : -1));
    }

    protected _Alarm(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.type = in.readInt();
        this.dateCreate = readCalendar(in);
        this.enabled = in.readInt() == 1;
        this.repeat = in.readInt();
        this.timerTime = in.readLong();
        this.alarmTime = readCalendar(in);
    }
    private Calendar readCalendar(Parcel in) {
        long seconds = in.readLong();
        // Only -1 turns into null; any other value, including 0, yields a Calendar set to that
        // second.
        Calendar calendar = (seconds == -1? null : Calendar.getInstance());
        if (calendar != null) calendar.setTimeInMillis(seconds*1000);
        return calendar;
    }

    /**
     * The creator always builds a plain _Alarm, never a subclass instance.
     */
    public static final Parcelable.Creator<_Alarm> CREATOR = new Parcelable.Creator<_Alarm>() {
        @Override
        public _Alarm createFromParcel(Parcel source) {
            return new _Alarm(source);
        }

        @Override
        public _Alarm[] newArray(int size) {
            return new _Alarm[size];
        }
    };
}
