// Stand-in for the phone's calendar provider (com.android.calendar): the events and reminders a
// run gives it, in an in-memory SQLite database, so each query's selection is applied for real.
package hk.teldato.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

public class CalendarStandIn extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider under the calendar's authority, as the phone has it. */
    public static CalendarStandIn install() {
        return Robolectric.buildContentProvider(CalendarStandIn.class).create(CalendarContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Only these columns exist, so a projection or selection naming another column, such as
        // title or the reminder method, fails here though the phone's provider has them.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, dtstart INTEGER, hasAlarm INTEGER)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER)");
        return true;
    }

    /** Adds an event starting at startMillis with a reminder the given minutes before it. */
    public void addEvent(long startMillis, int reminderMinutes) {
        ContentValues event = new ContentValues();
        event.put("dtstart", startMillis);
        event.put("hasAlarm", 1);
        long id = db.insert("events", null, event);
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", id);
        reminder.put("minutes", reminderMinutes);
        db.insert("reminders", null, reminder);
    }

    private String table(Uri uri) {
        return uri.getPath().startsWith("/reminders") ? "reminders" : "events";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are ignored: insert gives null, and delete and update give 0, while the phone's
        // provider stores them.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
