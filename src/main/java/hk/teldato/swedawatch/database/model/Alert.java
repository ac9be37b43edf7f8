/*
 * Maps one row of the alert table to an object that records which kind of notification happened
 * and when. Each alert stores two ordinals: alertType picks an AlertType, and alertSubType picks a
 * constant in that type's child enum, such as CallType for Call. saveNewAlert stamps a SubType
 * with the current time and saves it. The static list methods read rows back through cursorReader
 * in date or type order, and getAlertResource turns the two ordinals into the string and drawable
 * resources used for display. Because rows hold ordinals, reordering or inserting enum constants
 * changes the meaning of alerts already stored.
 */
package hk.teldato.swedawatch.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.SWDataBaseHandler;

import java.util.Calendar;
import java.util.List;

public class Alert extends _Alert implements SWDatabaseHelper.DBObject {

	private static final String TABLE_NAME = SWDataBaseHandler.TABLE_ALERT;

	public static interface ParentType {
		Class getChildType();
	}

	/**
	 * getChildType links each parent to the enum that holds its subtypes; getAlertResource relies
	 * on every child enum implementing AlertResource.
	 */
	public static enum AlertType implements ParentType {
		Post(PostType.class),
		Call(CallType.class),
		Message(MessageType.class),
		Chat(ChatType.class),
		Others(OtherType.class);

		/**
		 * Cached once so getValues does not build a new array on each call, as values() does.
		 */
		private static final AlertType values[] = values();
		private Class child;

		private AlertType(Class childType) {
			this.child = childType;
		}

		public static AlertType[] getValues() {
			return values;
		}

		@Override
		public Class getChildType() {
			return child;
		}
	}

	/**
	 * Each child enum returns its fixed parent from getAlertType and its own ordinal from
	 * getOrdinal; these are the two numbers saveNewAlert stores.
	 */
	public static interface SubType {
		AlertType getAlertType();
		int getOrdinal();
	}

	/**
	 * normalExp and thumbnail return Android string and drawable resource ids.
	 */
	public static interface AlertResource {
		int normalExp();
		int thumbnail();
	}

	public static enum PostType implements AlertResource, SubType {
		Facebook(R.string.facebook, R.drawable.alertlist_facebook),
		Twitter(R.string.twitter, R.drawable.alertlist_twitter),
		Instagram(R.string.instagram, R.drawable.alertlist_instagram);

		private int normalExp, thumbnailRes;
		private PostType(int normalExp, int thumbnailRes) {
			this.normalExp = normalExp;
			this.thumbnailRes = thumbnailRes;
		}

		@Override
		public int normalExp() {
			return normalExp;
		}

		@Override
		public int thumbnail() {
			return thumbnailRes;
		};

		@Override
		public AlertType getAlertType() {
			return AlertType.Post;
		}

		@Override
		public int getOrdinal() {
			return ordinal();
		}

	}

	public static enum CallType implements AlertResource, SubType {
		IncomingCall(R.string.incomingcall, R.drawable.alertlist_incoming_call),
		MissedCall(R.string.missedcall, R.drawable.alertlist_missed_call);

		private int normalExp, thumbnailRes;
		private CallType(int normalExp, int thumbnailRes) {
			this.normalExp = normalExp;
			this.thumbnailRes = thumbnailRes;
		}

		@Override
		public int normalExp() {
			return normalExp;
		}

		@Override
		public int thumbnail() {
			return thumbnailRes;
		};

		@Override
		public AlertType getAlertType() {
			return AlertType.Call;
		}

		@Override
		public int getOrdinal() {
			return ordinal();
		}

	}

	public static enum MessageType implements AlertResource, SubType {
		Mail(R.string.email, R.drawable.alertlist_email),
		LowBattery(R.string.lowbattery, R.drawable.alertlist_battery),
		/**
		 * Inside MessageType, the name Calendar refers to this constant, not to
		 * java.util.Calendar.
		 */
		Calendar(R.string.calendar, R.drawable.alertlist_calendar),
		Alarm(R.string.alarm, R.drawable.alertlist_alarm);

		private int normalExp, thumbnailRes;
		private MessageType(int normalExp, int thumbnailRes) {
			this.normalExp = normalExp;
			this.thumbnailRes = thumbnailRes;
		}

		@Override
		public int normalExp() {
			return normalExp;
		}

		@Override
		public int thumbnail() {
			return thumbnailRes;
		};

		@Override
		public AlertType getAlertType() {
			return AlertType.Message;
		}

		@Override
		public int getOrdinal() {
			return ordinal();
		}

	}
	public static enum ChatType implements AlertResource, SubType {
		SMS(R.string.sms, R.drawable.alertlist_sms);

		private int normalExp, thumbnailRes;
		private ChatType(int normalExp, int thumbnailRes) {
			this.normalExp = normalExp;
			this.thumbnailRes = thumbnailRes;
		}

		@Override
		public int normalExp() {
			return normalExp;
		}

		@Override
		public int thumbnail() {
			return thumbnailRes;
		};

		@Override
		public AlertType getAlertType() {
			return AlertType.Chat;
		}

		@Override
		public int getOrdinal() {
			return ordinal();
		}
	}
	public static enum OtherType implements AlertResource, SubType {
		OutOfRange(R.string.outofrange, R.drawable.alertlist_proximity),
		DropPin(R.string.pinadded, R.drawable.alertlist_pin),
		FindWatch(R.string.findwatch, R.drawable.alertlist_watch),
		FindPhone(R.string.findphone, R.drawable.alertlist_phone);

		private int normalExp, thumbnailRes;
		private OtherType(int normalExp, int thumbnailRes) {
			this.normalExp = normalExp;
			this.thumbnailRes = thumbnailRes;
		}

		@Override
		public int normalExp() {
			return normalExp;
		}

		@Override
		public int thumbnail() {
			return thumbnailRes;
		};

		@Override
		public AlertType getAlertType() {
			return AlertType.Others;
		}

		@Override
		public int getOrdinal() {
			return ordinal();
		}
	}

	// Empty constructor used by the cursor reader
	private Alert() {
		super();
	}

	/**
	 * d is kept by reference, not copied.
	 */
	public Alert(int subType, int type, Calendar d) {
		this.id = 0;
		this.alertSubType = subType;
		this.alertType = type;
		this.date = d;
	}

	public static void  saveNewAlert(SubType subType) {
		// Save to DB
		Alert alert = new Alert(subType.getOrdinal(), subType.getAlertType().ordinal(), Calendar.getInstance());
		alert.save();
	}

	public static List<Alert> getAllAlerts() {
		return getAllAlertsSortByDate();
	}

	public static List<Alert> getAllAlertsSortByDate() {
		return (List<Alert>) SWDatabaseHelper.getAllObjectsWithOrder(TABLE_NAME, cursorReader, SWDataBaseHandler.KEY_DATE + " DESC");
	}

	public static List<Alert> getAllAlertsSortByType() {
		// Groups rows by AlertType ordinal, newest first within each group.
		return (List<Alert>) SWDatabaseHelper.getAllObjectsWithOrder(TABLE_NAME, cursorReader, SWDataBaseHandler.KEY_ALERT_TYPE + " ASC, " + SWDataBaseHandler.KEY_DATE + " DESC");
	}

	public static void deleteAllAlerts() {
		SWDatabaseHelper.deleteAllObject(TABLE_NAME);
	}

	public static int getAlertsCount() {
		return SWDatabaseHelper.getObjectCount(TABLE_NAME);
	}

	private static SWDatabaseHelper.CursorReader cursorReader = new SWDatabaseHelper.CursorReader() {
		@Override
		public SWDatabaseHelper.DBObject getObjectFromCursor(Cursor cursor) {

			// The id column is not read. A date of 0, or the -1 written for a null date, reads
			// back as the current time.
			Alert newAlert = new Alert();
			newAlert.setAlertSubType(cursor.getInt(cursor.getColumnIndex(SWDataBaseHandler.KEY_ALERT_SUB_TYPE)));
			newAlert.setAlertType(cursor.getInt(cursor.getColumnIndex(SWDataBaseHandler.KEY_ALERT_TYPE)));

			Calendar tempDate = Calendar.getInstance();
			long longDate = cursor.getLong(cursor.getColumnIndex(SWDataBaseHandler.KEY_DATE));
			if (longDate > 0) {
				tempDate.setTimeInMillis(longDate * 1000);
			}
			newAlert.setDate(tempDate);

			return newAlert;
		}
	};

	public void save() {
		SWDatabaseHelper.saveObject(TABLE_NAME, this, contentValuesCreator);
	}

	public void delete() {
		SWDatabaseHelper.deleteObject(TABLE_NAME, this);
	}

	private SWDatabaseHelper.ContentValuesCreator contentValuesCreator = new SWDatabaseHelper.ContentValuesCreator() {
		@Override
		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();

			values.put(SWDataBaseHandler.KEY_ALERT_SUB_TYPE, getAlertSubType());
			values.put(SWDataBaseHandler.KEY_ALERT_TYPE, getAlertType());
			// Milliseconds are dropped, because the date is stored as whole seconds.
			values.put(SWDataBaseHandler.KEY_DATE, getDate() == null ? -1 : getDate().getTimeInMillis() / 1000);

			return values;
		}
	};

	public AlertResource getAlertResource() {
		// Example: alertType 2 picks Message, whose constants are Mail, LowBattery, Calendar and
		// Alarm, so alertSubType 3 returns MessageType.Alarm. An ordinal past either array throws
		// ArrayIndexOutOfBoundsException.
		AlertType type = AlertType.getValues()[alertType];
		AlertResource[] array = (AlertResource[]) type.getChildType().getEnumConstants();
		return array[alertSubType];
	}
	public String getTimeString() {

		Calendar c = getDate();

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int day_of_month = c.get(Calendar.DAY_OF_MONTH);
		// Month is 0 based
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);

		// Hour and minute are zero-padded but day and month are not: hour 9, minute 5, day 3 and
		// MONTH 1 give "09:05 3-2-" followed by the year.
		return String.format("%02d", hour) + ":" + String.format("%02d", min) + " "
				+ day_of_month + "-" + month + "-" + year;
	}

}
