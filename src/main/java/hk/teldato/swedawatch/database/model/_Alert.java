/*
 * Mutable alert record with an id, type, subtype and date that can be passed between Android
 * components as a Parcel. The date is written as whole seconds, or -1 when absent, and read back
 * as a new Calendar or null.
 */
package hk.teldato.swedawatch.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class _Alert implements Parcelable {
    protected int id;

    protected int alertSubType;
    protected int alertType;
    protected Calendar date;

    public _Alert(){}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAlertSubType() {
        return alertSubType;
    }

    public void setAlertSubType(int alertSubType) {
        this.alertSubType = alertSubType;
    }

    public int getAlertType() {
        return alertType;
    }

    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.alertSubType);
        dest.writeInt(this.alertType);
        // Sub-second precision is dropped: 1,999 ms is written as 1 and read back as 1,000 ms.
        dest.writeLong((this.date != null ? this.date.getTimeInMillis()/1000 : -1));
    }

    protected _Alert(Parcel in) {
        // Fields must be read in the order writeToParcel wrote them: id, subtype, type, date.
        this.id = in.readInt();
        this.alertSubType = in.readInt();
        this.alertType = in.readInt();
        this.date = readCalendar(in);
    }

    private Calendar readCalendar(Parcel in) {
        long seconds = in.readLong();
        // Only -1 turns into null; any other value, including 0, yields a Calendar set to that
        // second.
        Calendar calendar = (seconds == -1? null : Calendar.getInstance());
        if (calendar != null) calendar.setTimeInMillis(seconds*1000);
        return calendar;
    }

    public static final Parcelable.Creator<_Alert> CREATOR = new Parcelable.Creator<_Alert>() {
        @Override
        public _Alert createFromParcel(Parcel source) {
            return new _Alert(source);
        }

        @Override
        public _Alert[] newArray(int size) {
            return new _Alert[size];
        }
    };
}
