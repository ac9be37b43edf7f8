/*
 * Holds one calendar event's id, start time, alarm flag and reminder offset, and derives the alarm
 * time by subtracting the offset in minutes from the start.
 */
package hk.teldato.calendar;

import java.util.Calendar;
import java.util.Date;

public class Event {
	private long _id;
	private Date startDate;
	private boolean hasAlarm;
	private long alarmMinutes;

	public Event() {

	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Converts epoch milliseconds, as read from the calendar provider's start column, into a Date.
	 */
	public void setStartDate(long milliseconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milliseconds);
		this.setStartDate(cal.getTime());
	}

	public boolean hasAlarm() {
		return hasAlarm;
	}

	public void setHasAlarm(boolean hasAlarm) {
		this.hasAlarm = hasAlarm;
	}

	public long getAlarmMinutes() {
		return alarmMinutes;
	}

	public void setAlarmMinutes(long alarmMinutes) {
		this.alarmMinutes = alarmMinutes;
	}


	/**
	 * Returns null when no alarm is set; otherwise it returns start minus alarmMinutes, e.g. a
	 * 09:00 start with 10 minutes gives 08:50. The start date must already be set when hasAlarm is
	 * true.
	 */
	public Date getAlarmDate() {
		Date date = null;
		if (!this.hasAlarm()) {
			date = null;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(this.getStartDate());
			cal.add(Calendar.MINUTE, -(int)this.getAlarmMinutes());
			date = cal.getTime();
		}

		return date;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "{\n" +
				"\tevent id: " + get_id() + "\n" +
				"\tstart:" + getStartDate().toString() +"\n" +
				"\thas alarm:" + hasAlarm() +"\n" +
				"\tminutes: " + getAlarmMinutes() +"\n" +
				"\talarm date: " + getAlarmDate() +"\n" +
				"}";
	}

}
