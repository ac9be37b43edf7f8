/*
 * Stores map pins as rows of the "pin" table through SWDatabaseHelper by handing it two callbacks:
 * a shared cursor reader that builds a Pin from the current row, and a per-instance creator that
 * turns the pin's fields into ContentValues. Creation dates are stored as whole seconds since the
 * epoch, so sub-second precision is lost on save. A new pin is named from the current row count,
 * and getDescription formats the creation time for display.
 */
package hk.teldato.swedawatch.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Pin extends _Pin implements SWDatabaseHelper.DBObject{

    private static final String TABLE_NAME = "pin";

    private static SWDatabaseHelper.CursorReader cursorReader = new SWDatabaseHelper.CursorReader() {
        @Override
        public SWDatabaseHelper.DBObject getObjectFromCursor(Cursor c) {
            Pin o = new Pin();
            o.name = c.getString(c.getColumnIndex("name"));
            o.dateCreate = getCalendarForKey("date_create", c);
            o.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
            o.setLongitude(c.getDouble(c.getColumnIndex("longitude")));



            return o;

        }

        private Calendar getCalendarForKey(String key, Cursor cursor) {
            Calendar out = Calendar.getInstance();
            long seconds = cursor.getLong(cursor.getColumnIndex(key));
            // A stored -1 (written for a null date) or 0 leaves the Calendar at the time of
            // reading rather than null, so loaded pins always have a date.
            if (seconds > 0) out.setTimeInMillis(seconds * 1000);
            return out;
        }
    };


    private SWDatabaseHelper.ContentValuesCreator contentValuesCreator = new SWDatabaseHelper.ContentValuesCreator() {
        @Override
        public ContentValues getContentValues() {
            ContentValues values = new ContentValues();
            values.put("name", name);
            // -1 marks a missing date; otherwise milliseconds are cut to seconds, e.g. 90,500 ms
            // is stored as 90.
            values.put("date_create", dateCreate == null ? -1 : dateCreate.getTimeInMillis()/1000);
            values.put("latitude", getLatitude());
            values.put("longitude", getLongitude());



            return values;

        }
    };

    /**
     * Used only by cursorReader, which fills every column itself.
     */
    private Pin(){}

    public Pin(double latitude, double longitude){
        // The number follows the current row count, not existing names: with 3 rows stored the new
        // pin is "Pin 4". This queries the database, so constructing a pin does I/O.
        this.name = "Pin " +(getPinsCount()+1);
        this.dateCreate = Calendar.getInstance();
        this.latitude = latitude;
        this.longitude = longitude;
    }



    //database
    public static List<Pin> getAllPins() {
        // The unchecked cast holds because cursorReader only ever returns Pin objects.
        return (List<Pin>)SWDatabaseHelper.getAllObjects(TABLE_NAME, cursorReader);
    }

    public static int getPinsCount() {
        return SWDatabaseHelper.getObjectCount(TABLE_NAME);
    }

    public static void deleteAllPins() {
        SWDatabaseHelper.deleteAllObject(TABLE_NAME);
    }


    public void save() {
        // The helper updates the row whose id equals this pin's id; if none matches it inserts a
        // row and stores the new row ID on this pin, so later saves update that row.
        SWDatabaseHelper.saveObject(TABLE_NAME, this, contentValuesCreator);
    }

    public void delete() {
        SWDatabaseHelper.deleteObject(TABLE_NAME, this);

    }



    public LatLng getLatLong(){
        return new LatLng(this.latitude, this.longitude);
    }

    public String getDescription(){
        // dateCreate must be non-null here. Calendar.HOUR runs 0 to 11, so midnight and noon give
        // 0, which the format below shows as 12.
        int hour = dateCreate.get(Calendar.HOUR);
        int min = dateCreate.get(Calendar.MINUTE);
        String AMPM = (dateCreate.get(Calendar.AM_PM)==Calendar.AM)?"AM":"PM";

        int day = dateCreate.get(Calendar.DATE);
        // Locale.US keeps the month abbreviation in English whatever the device language.
        String month = dateCreate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
        int year = dateCreate.get(Calendar.YEAR);

        return String.format("%02d:%02d%s, %d %s %d", hour == 0 ? 12 : hour, min, AMPM, day, month, year);

    }


}
