/*
 * Defines the SQLite schema for the watch app's alarm, alert and pin tables, and creates or
 * migrates it through the SQLiteOpenHelper callbacks. The public key and table constants are the
 * column and table names the model classes use to build their queries and rows, so renaming one
 * changes both the schema and every reader and writer. On first open all three tables are created.
 * On a version change from below 2, two columns are added to the pin table in place, which keeps
 * its rows.
 */
package hk.teldato.swedawatch.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SWDataBaseHandler extends SQLiteOpenHelper {

	private static final String TAG = "SWDataBaseHandler";

	// All Static variables
	// Conventions
	public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";
	/**
	 * Each fragment ends with a space because onUpgrade joins it directly to a table or column
	 * name.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE ";
	public static final String SQL_ALTER_TABLE = "ALTER TABLE ";
	public static final String SQL_ADD_COLUMN = "ADD COLUMN ";
	// Database Version
	public static final int DATABASE_VERSION = 2;
	// Database Name
	public static final String DATABASE_NAME = "sweda_watch";

	public static final String KEY_ALERT_TYPE = "alert_type";
	public static final String KEY_ALERT_SUB_TYPE = "alert_sub_type";
	public static final String KEY_DATE = "date";
	public static final String KEY_DATE_CREATE = "date_create";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_REPEAT = "repeat";
	public static final String KEY_TIMER_TIME = "timer_time";
	public static final String KEY_ALARM_TIME = "alarm_time";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PIN_LATITUDE = "latitude";
	public static final String KEY_PIN_LONGITUDE = "longitude";

	public static final String TABLE_ALARM = "alarm";
	public static final String TABLE_ALERT = "alert";
	public static final String TABLE_PIN = "pin";

	/**
	 * Dates and times are INTEGER columns; the Alarm model writes them as epoch seconds, and as -1
	 * when unset.
	 */
	private static final String CREATE_ALARM_TABLE = "CREATE TABLE " + TABLE_ALARM + "("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_TYPE + " INTEGER,"
			+ KEY_DATE_CREATE + " INTEGER,"
			+ KEY_ENABLED + " INTEGER,"
			+ KEY_REPEAT + " INTEGER,"
			+ KEY_TIMER_TIME + " INTEGER,"
			// Alarm time
			+ KEY_ALARM_TIME + " INTEGER" + ")";

	private static final String CREATE_ALERT_TABLE = "CREATE TABLE " + TABLE_ALERT + "("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_ALERT_SUB_TYPE + " INTEGER,"
			+ KEY_ALERT_TYPE + " INTEGER,"
			+ KEY_DATE + " INTEGER" + ")";

	private static final String CREATE_PIN_TABLE = "CREATE TABLE " + TABLE_PIN + "("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_DATE_CREATE + " INTEGER,"
			+ KEY_PIN_LATITUDE + " DOUBLE,"
			+ KEY_PIN_LONGITUDE + " DOUBLE"
			+ ")";

	/**
	 * Opens the fixed database name at DATABASE_VERSION. Raising that constant above the version
	 * stored on the device makes SQLiteOpenHelper call onUpgrade on the next open.
	 */
	public SWDataBaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	private SWDataBaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate - db: " + db);
		// Runs only when the database has no schema yet; each table starts empty with an
		// autoincrement id.
		db.execSQL(CREATE_ALARM_TABLE);
		db.execSQL(CREATE_ALERT_TABLE);
		db.execSQL(CREATE_PIN_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade - db: " + db + ", oldVersion: " + oldVersion + ", newVersion: " + newVersion);

		if (oldVersion != newVersion) {
			// Databases older than version 2 get the name and date_create columns added to pin.
			// Each ALTER sits in its own try, so a failure such as the column already existing is
			// printed and does not stop the other.
			if (oldVersion < 2) {
				try {
					db.execSQL(SQL_ALTER_TABLE + TABLE_PIN + " " + SQL_ADD_COLUMN + KEY_NAME + " TEXT");
				}catch(Exception ex) {
					ex.printStackTrace();
				}

				try {
					db.execSQL(SQL_ALTER_TABLE + TABLE_PIN + " " + SQL_ADD_COLUMN + KEY_DATE_CREATE + " INTEGER");
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			// Drop older table if existed
			db.execSQL(SQL_DROP_TABLE + TABLE_ALARM);
			db.execSQL(SQL_DROP_TABLE + TABLE_ALERT);
			db.execSQL(SQL_DROP_TABLE + TABLE_PIN);

			// Create tables again
			onCreate(db);
		}
	}

}
