/*
 * Turns stored Alarm records into system wake-up alarms and reacts when they fire. Each alarm gets
 * its own PendingIntent broadcast to SWAlarm, keyed by its id plus 1000. On firing, SWAlarm
 * re-broadcasts the id in-process and then reschedules the next occurrence or cancels the alarm.
 * After boot, every alarm is cancelled and only Daily and Schedule alarms are re-registered.
 * TimerDisplay polls a timer's remaining time on a background thread and delivers ticks on the
 * main thread. Util formats intervals and checks for a live PendingIntent.
 */
package hk.teldato.swedawatch.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import hk.teldato.swedawatch.database.model.Alarm;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.ClassExtensionUtil;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

//Alarm is a broadcast receiver, and has nothing to do with activity.
public class SWAlarmManager {
	private static final String TAG = "SWAlarmManager";
	
	public static final String AlarmBroadcast = "AlarmBroadcast";
	public static final String EXTRA_KEY_ID = "id";
	/**
	 * Offset added to each alarm id to form the PendingIntent request code.
	 */
	private static final int SWAlarm_ID = 1000;
	private static SWAlarmManager instance = null;
	
	public static synchronized SWAlarmManager getInstance() {
		if (instance == null)
			instance = new SWAlarmManager();
		return instance;
	}

	private SWAlarmManager() {
		
	}

    /**
     * Request code for the alarm's PendingIntent, for example id 7 gives 1007. scheduleAlarm,
     * shutDownAlarm and isAlarmScheduled must all use it to address the same PendingIntent.
     */
    private static int getAlarmID(Alarm alarm) {
    	return alarm.getId() + SWAlarm_ID;
    }
    
    private static Alarm findAlarmById(int alarmId) {
        return Alarm.getAlarmById(alarmId);
    }
	
	private Intent getIntentForAlarm(Alarm alarm) {
		Intent intent = new Intent(Model.applicationContext, SWAlarm.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id extra is what SWAlarm reads back. PendingIntent matching ignores extras, so the
		// extra-less intents built for cancel and lookup still find this one.
		intent.putExtra("id", alarm.getId());
		return intent;
	}
	
    /**
     * Returns the next future fire time, or null if there is none. Schedule uses the stored time
     * as-is, and Timer uses now plus timer length. Daily walks forward from today at the stored
     * hour:minute:00, and any other type gets null.
     */
    private Calendar getNextAlarmTime(Alarm alarm) {
    	Calendar currentTime = Calendar.getInstance();
    	Calendar alarmTime = Calendar.getInstance();
    	
    	if (alarm.getAlarmType().equals(Alarm.Type.Schedule)) {
    		alarmTime = alarm.getAlarmTime();
    	} else if (alarm.getAlarmType().equals(Alarm.Type.Timer)) {
    		long refTime = alarmTime.getTimeInMillis();
    		alarmTime.setTimeInMillis(refTime + alarm.getTimerTime());
    	} else if (alarm.getAlarmType().equals(Alarm.Type.Daily)) {
    		EnumSet<Alarm.WeekDay> repeatDays = alarm.getRepeatDays();
    		// A Daily alarm with no repeat days never fires.
    		if (repeatDays.size() == 0) {
    			alarmTime = null;
    		} else {
        		alarmTime.set(Calendar.HOUR_OF_DAY, alarm.getAlarmTime().get(Calendar.HOUR_OF_DAY));
        		alarmTime.set(Calendar.MINUTE, alarm.getAlarmTime().get(Calendar.MINUTE));
        		alarmTime.set(Calendar.SECOND, 0);
        		
        		// step day by day until a repeat day in the future is reached, at most 8 steps
        		int count = 0;
        		// Example: repeat days {Mon}, 08:00, now Wednesday 10:00. Step 1 finds Wed 08:00
        		// in the past and moves to Thu. Steps 2–4 skip Thu, Fri and Sat, which are not
        		// repeat days, and reach Mon on step 5. The cap of 8 allows one step past today
        		// plus a full week.
        		do {
    				count ++;
        			if (alarmTime.before(currentTime) || alarmTime.equals(currentTime)) {
        				alarmTime.add(Calendar.DATE, 1);
        				continue;
        			}
        			Alarm.WeekDay day = Alarm.WeekDay.fromCalendar(alarmTime);
        			if (repeatDays.contains(day)) {
        				break;
        			} else {
        				alarmTime.add(Calendar.DATE, 1);
        			}
        		} while (count < 8);	
    		}
    	} else {
    		alarmTime = null;
    	}
    	
    	// nullify for past time 
    	if (alarmTime != null && (alarmTime.before(currentTime) || alarmTime.equals(currentTime))) {
    		alarmTime = null;
    	}
    	
    	return alarmTime;
    }
       
    /**
     * Only enabled alarms of the given types are scheduled. Disabled ones are left as they are,
     * not cancelled.
     */
    public void scheduleAlarms(EnumSet<Alarm.Type> alarmTypes) {
    	List<Alarm> alarms = Alarm.getAllAlarms();
    	for (Alarm alarm: alarms) {
    		if (alarm.isEnabled() && alarmTypes.contains(alarm.getAlarmType())) {
    			scheduleAlarm(alarm);
    		}
    	}
    }
    
    /**
     * Cancels every stored alarm, enabled or not. Alarms with no PendingIntent are skipped inside
     * shutDownAlarm.
     */
    public void shutdownAllAlarm(){
    	List<Alarm> alarms = Alarm.getAllAlarms();
    	for (Alarm alarm: alarms) {
    		shutDownAlarm(alarm);
    	}
    }
	
	public void scheduleAlarm(Alarm alarm) {
		Calendar alarmTime = getNextAlarmTime(alarm);
		scheduleAlarm(alarm, alarmTime);
	}
	
	/**
	 * A null time means no future occurrence, so the alarm is cancelled instead.
	 */
	private void scheduleAlarm(Alarm alarm, Calendar alarmTime){
		if (alarmTime == null) {
			shutDownAlarm(alarm);
		} else {
			// Stores the computed fire time on the Timer alarm. shutDownAlarm resets it to 0.
			if (alarm.getAlarmType().equals(Alarm.Type.Timer)) {
				// for timer, set next alarm time
				alarm.setTimerNextAlarmTime(alarmTime.getTimeInMillis());
			}
			Intent intent = getIntentForAlarm(alarm);
			// FLAG_CANCEL_CURRENT drops any existing PendingIntent with this request code, so
			// rescheduling replaces the earlier fire time rather than adding a second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(Model.applicationContext, getAlarmID(alarm), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager)(Model.applicationContext).getSystemService(Context.ALARM_SERVICE);
			Log.d(TAG, "SWAlarmManager scheduleAlarm - alarm.getName(): " + alarm.getName());
			Log.d(TAG, "SWAlarmManager scheduleAlarm - alarm.getAlarmType(): " + alarm.getAlarmType());
			Log.d(TAG, "SWAlarmManager scheduleAlarm - alarmTime.getTime(): " + alarmTime.getTime());
			if (alarm.getAlarmType().equals(Alarm.Type.Daily)) {
				Log.d(TAG, "SWAlarmManager scheduleAlarm - alarm.getRepeatDays(): " + alarm.getRepeatDays());	
			} 
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Log.d(TAG, "SWAlarmManager scheduleAlarm - : SDK >= 19, new AlarmManager API, setExact()");
				// RTC_WAKEUP wakes a sleeping device. setExact on API 19+ keeps the system from
				// batching or shifting the time.
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
			} else {
				Log.d(TAG, "SWAlarmManager scheduleAlarm - : SDK < 19, old AlarmManager API, set()");
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);				
			}		
		}
	}
    
	/**
	 * Cancels both the AlarmManager entry and the PendingIntent itself. After this,
	 * isAlarmScheduled returns false for the alarm.
	 */
	public void shutDownAlarm(Alarm alarm) {
		if (alarm.getAlarmType().equals(Alarm.Type.Timer)) {
			alarm.setTimerNextAlarmTime(0);
		}
		
		AlarmManager alarmManager = (AlarmManager)(Model.applicationContext).getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(Model.applicationContext, SWAlarm.class);
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an alarm that was
		// never scheduled is left alone.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(Model.applicationContext, getAlarmID(alarm), intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			Log.d(TAG, "SWAlarmManager shutDownAlarm - alarm.getName(): " + alarm.getName());
			Log.d(TAG, "SWAlarmManager shutDownAlarm - alarm.getAlarmType(): " + alarm.getAlarmType());
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}
	
	//for broadcast
	
	public static class SWBootCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every SWAlarmManager method reads Model.applicationContext, so it is set from the
			// receiver's context when nothing has assigned it yet.
			if (Model.applicationContext == null)
				Model.applicationContext = context.getApplicationContext();
			
			Intent swServiceIntent = ClassExtensionUtil.createIntent(context, SWService.class); 
			context.startService(swServiceIntent);
			
			// Clears all alarms, then re-registers only Daily and Schedule ones. Timer alarms stay
			// off after boot.
			SWAlarmManager.getInstance().shutdownAllAlarm();
			SWAlarmManager.getInstance().scheduleAlarms(EnumSet.of(Alarm.Type.Daily, Alarm.Type.Schedule));
		}
	}

    public static class SWAlarm extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			if (Model.applicationContext == null)
				Model.applicationContext = context.getApplicationContext();

			// -1 marks a missing id extra, since getAlarmID never yields it for the receiver's
			// lookup.
			int alarmId = intent.getIntExtra(SWAlarmManager.EXTRA_KEY_ID, -1);
            if (alarmId == -1) {
                Log.d(TAG, "SWAlarmManager onReceive - : unable to read alarm id");
                return;
            }
    		
            // Broadcast Alarm
            Intent broadcastIntent = new Intent(SWAlarmManager.AlarmBroadcast);
            broadcastIntent.putExtra(SWAlarmManager.EXTRA_KEY_ID, alarmId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    		
            // Setup for next alarm
    		Alarm alarm = findAlarmById(alarmId);
        	Log.d(TAG, "SWAlarmManager onReceive - alarm.getName(): " + alarm.getName());
        	Log.d(TAG, "SWAlarmManager onReceive - alarm.getAlarmType(): " + alarm.getAlarmType());
        	
        	// A disabled alarm, or a Timer with repeat 0, is cancelled. Anything else is
        	// rescheduled, so a repeating Timer fires again one timer length from now.
        	if (!alarm.isEnabled() || (alarm.getAlarmType().equals(Alarm.Type.Timer) && (alarm.getRepeat() == 0))) {
        		SWAlarmManager.getInstance().shutDownAlarm(alarm);
        	} else {
        		SWAlarmManager.getInstance().scheduleAlarm(alarm);
        	}
        }    	

    }
    
    //for static get timer remain count
    public interface TimerDisplayListener {
    	public void onTick(long milliSecond);
    }
    
    /**
     * Each getInstance call returns a new object, but all instances share one static background
     * thread and main-thread handler. These are created on the first call.
     */
    public static class TimerDisplay {
    	private static final String TAG = "TimerDisplay";
    	private static Handler mainHandler = null, handler = null;
    	private static HandlerThread handlerThread = null;
    	
    	private TimerDisplayListener displayListener = null;
    	private Alarm currentAlarm = null;
    	
    	private TimerDisplay() {
    	}
    	
    	public static TimerDisplay getInstance() {
    		if (mainHandler == null) {
    			mainHandler = new Handler(Looper.getMainLooper());
    			handlerThread = new HandlerThread(TAG);
    			handlerThread.start();
    			handler = new Handler(handlerThread.getLooper());
    		}
    		return new TimerDisplay();
    	}
    	
    	/**
    	 * The first tick is scheduled 10 ms later on the background thread. Calling this again on
    	 * the same object posts another chain of the same runnable.
    	 */
    	public void startCounting(Alarm alarm, TimerDisplayListener listener) {
    		currentAlarm = alarm;
    		displayListener = listener;
    		handler.postDelayed(countDownRunnable, 10);
    	}
    	
    	/**
    	 * Removes queued ticks and clears the listener. A tick already posted to the main thread
    	 * checks for null and does nothing.
    	 */
    	public void stopCounting() {
    		handler.removeCallbacks(countDownRunnable);
    		displayListener = null;
    	}
    	
    	private Runnable countDownRunnable = new Runnable() {
    		public void run() {
    			try {
    				if (displayListener != null) {
    					// Refreshes the alarm before reading the remaining count, so each tick
    					// reflects current stored state.
    					currentAlarm.invalidate();
    					
    					final long timeRemain = currentAlarm.timerRemainingCount();
    					mainHandler.post(new Runnable() {
    						@Override
    						public void run() {
    							if (displayListener != null) 
    								displayListener.onTick(timeRemain);
    						}
    					});
    					// Reposts every 100 ms while a listener is set. An exception earlier in
    					// the block skips this, and counting stops.
    					handler.postDelayed(countDownRunnable, 100);
    				} 
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
    	};
    }
    
    public static class Util
    {
    	private Util()
    	{
    		
    	}
    	
	    /**
	     * Formats as MM:SS with minutes uncapped. For example, 125400 ms rounds to 125 s and gives
	     * "02:05", while 3600000 ms gives "60:00". Negative input becomes "00:00".
	     */
	    static public String getIntervalString(long milliSeconds) {
	        if (milliSeconds < 0) {
	            milliSeconds = 0;
	        }
	
	        // Rounds to the nearest second, so 1500 ms becomes 2 s, not 1.
	        milliSeconds = Math.round(milliSeconds / 1000.);
	
	        int seconds = (int) (milliSeconds % 60);
	        int minutes = (int) (milliSeconds / 60);
	
	        return String.format("%02d:%02d", minutes, seconds);
	    }
    	
	    static public String getIntervalString(Alarm alarm) {
    		return getIntervalString(alarm.getTimerTime());
	    }
		
		/**
		 * True while a PendingIntent with this alarm's request code exists, that is, scheduled and
		 * not yet cancelled by shutDownAlarm.
		 */
		static public boolean isAlarmScheduled(Alarm alarm) {
			Intent intent = new Intent(Model.applicationContext, SWAlarm.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(Model.applicationContext, getAlarmID(alarm), intent, PendingIntent.FLAG_NO_CREATE);
	        return (pendingIntent != null);
		}
    	
    	
    }
}
