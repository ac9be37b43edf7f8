/*
 * Polls the device calendar once a minute, aligned to whole minutes, and sends a local broadcast
 * when a reminder of an upcoming event falls due in the current minute. start() schedules the
 * first run on a Handler. The runnable then reschedules itself every 60 seconds until stop()
 * removes it, and each run calls refresh(). refresh() queries events starting in the next two
 * weeks and builds an Event per row. It loads each event's reminder minutes and compares the
 * resulting alarm time with the current minute.
 */
package hk.teldato.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class CalendarManager {

	private static final String TAG = "CalendarManager";

	/**
	 * Also sets the length of the due window in refresh(): an alarm counts as due when it lies
	 * within this many seconds after the current minute.
	 */
	private static final int UpdateInterval = 60; // seconds
	/**
	 * Action of the local broadcast sent when a reminder is due; receivers must register for it
	 * through LocalBroadcastManager.
	 */
	public static final String EventAlertBroadcast = "EventAlertBroadcast";

	private Context mContext;

	private String[] eventColumns = new String[]{
			CalendarContract.Events._ID,
			CalendarContract.Events.DTSTART,
			CalendarContract.Events.HAS_ALARM
	};

	private String[] reminderColumns = new String[] {
			CalendarContract.Reminders.MINUTES
	};

	private Handler mHandler;

	public CalendarManager (Context context) {
		mContext = context;
		// The Handler binds to the looper of the constructing thread, so the manager must be
		// created on a thread with a looper, and every refresh() runs on that thread.
		mHandler = new Handler();

	}

	public void start() {
		Log.d(TAG, "CalendarManager start - : " );
		// Waits until the next whole minute: at 12:00:45.300 the remainder is 45300 ms, so the
		// delay is 14700 ms.
		long delay = UpdateInterval * 1000 - Calendar.getInstance().getTimeInMillis() % (UpdateInterval * 1000);
		mHandler.postDelayed(runnable, delay);
	}

	public void stop() {
		mHandler.removeCallbacks(runnable);
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "CalendarManager run - refresh()");
			refresh();
			// Reposts only after refresh() returns, so runs continue until stop() removes this
			// runnable.
			mHandler.postDelayed(this, UpdateInterval * 1000);
		}
	};
	
	public void debugRefresh() {
		refresh();
	}

	private void refresh() {

		ContentResolver cr = mContext.getContentResolver();

		String selection = "((" + CalendarContract.Events.DTSTART + " >= ? ) AND ("
				+ CalendarContract.Events.DTSTART + " <= ? ))";

		Calendar cal = Calendar.getInstance();
		Date fromDate = cal.getTime();
		// Truncates to the start of the current minute, e.g. 12:05:37 becomes 12:05:00; this value
		// is both the query's lower bound and the start of the due window.
		long now = (fromDate.getTime() / (1000 * 60)) * (1000 * 60);
		cal.add(Calendar.DATE, 14); // get 2 weeks
		Date toDate = cal.getTime();
		String[] selectionArgs = new String[] {String.valueOf(now), String.valueOf(toDate.getTime())};

		Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, eventColumns, selection, selectionArgs, null);

		boolean alarmFired = false;

		// At most one broadcast per refresh: once an alarm fires, no further events are examined.
		while (!alarmFired && cursor.moveToNext()) {
			Event evt = parseEvent(cursor);

			if (evt.hasAlarm()) {
				Cursor c = CalendarContract.Reminders.query(cr, evt.get_id(), reminderColumns);

				while (c.moveToNext()) {
					addReminderInfoToEvent(c, evt);
					long alarmTime = evt.getAlarmDate().getTime();

					Log.d(TAG, "compare alarm time: " + "now: " + now + " alarmTime: "+ alarmTime + " diff: " + (alarmTime - now));
					// Example: an event at 10:30 with a 15 minute reminder has its alarm at
					// 10:15:00, which matches only in the run whose truncated now is 10:15:00.
					if (alarmTime >= now && alarmTime < now + UpdateInterval * 1000) {
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(EventAlertBroadcast));

						alarmFired = true;
						// Leaves only the reminder loop; the reminder cursor is still closed
						// below.
						break;
					}
				}

				c.close();
			}
		}

		cursor.close();
	}

	private Event parseEvent(Cursor c) {
		Event e = new Event();
		e.set_id(c.getLong(c.getColumnIndex(CalendarContract.Events._ID)));
		e.setStartDate(c.getLong(c.getColumnIndex(CalendarContract.Events.DTSTART)));

		// HAS_ALARM is read as text; any value other than "0" counts as having an alarm.
		e.setHasAlarm(!c.getString(c.getColumnIndex(CalendarContract.Events.HAS_ALARM)).equals("0"));
		return e;
	}

	private Event addReminderInfoToEvent(Cursor c, Event e) {
		// Each reminder row overwrites the same Event's minutes, so getAlarmDate reflects the
		// reminder currently being checked.
		e.setAlarmMinutes(Long.parseLong(c.getString(c.getColumnIndex(CalendarContract.Reminders.MINUTES))));
		return e;
	}
	
	private String dumpReminderInfo(Cursor c) {
		String info = "{\n" +
				"\treminder id: " + getStringFromColumn(c, CalendarContract.Reminders._ID) + "\n" +
				"\tevent id: " + getStringFromColumn(c, CalendarContract.Reminders.EVENT_ID) + "\n" +
				"\tminutes: " + getStringFromColumn(c, CalendarContract.Reminders.MINUTES) +"\n" +
				"}";
		return info;
	}
	
	private String getStringFromColumn(Cursor c, String colName) {
		int columnIndex = c.getColumnIndex(colName);
		// Yields null when the cursor lacks the column instead of failing.
		return (columnIndex >= 0 ? c.getString(columnIndex) : null);
	}

}
