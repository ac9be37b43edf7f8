/*
 * Robolectric tests of the watch app's daily, one-date schedule and countdown timer alarms. Each
 * alarm is made through the real screens and then checked in the shadow AlarmManager by trigger
 * time, request code, type and intent extra. The tests also check the list rows, watch writes,
 * stored alerts, toasts and notifications. Helpers walk the screens in order: openAlarmList
 * reaches the list from the Message screen, addAlarm opens the editor on a tab, pickTime, pickDate
 * and startTimer fill it, and save stores it. Every click that posts work is followed by host.idle
 * so the next view lookup sees its result, and trigger times are compared in whole seconds.
 */
package hk.teldato.swedawatch.model;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.service.SWService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SWAlarmManagerTest {
    /**
     * Set by each test; JUnit makes a new instance for every test, so nothing carries over.
     */
    private Host host;

    /** The run ends as the app's process does: its service goes, and with it the watch link. */
    @Test
    public void dailyAlarmIsScheduledForNextTickedWeekday() throws Exception {
        host = Host.start();
        // With false the Message screen's Alarm switch is left alone, and the daily alarm is still
        // expected to be armed.
        View root = openAlarmList(host, false);
        addAlarm(host, root, R.id.Button_Daily);
        pickTime(host, root, 7, 30);
        root.findViewById(R.id.CheckBox_Mon).performClick();
        save(host, root);

        ShadowAlarmManager.ScheduledAlarm next = alarms(host).peekNextScheduledAlarm();
        Calendar expected = at(Calendar.getInstance(), 7, 30);
        // Steps one day at a time until the time is strictly ahead and on a Monday: on a Monday at
        // 08:00 it lands a week on, and on a Saturday it lands two days on.
        while (!expected.after(Calendar.getInstance()) || expected.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            expected.add(Calendar.DATE, 1);
        }
        // at keeps the current milliseconds, so both sides are cut to seconds before comparing.
        assertEquals(expected.getTimeInMillis() / 1000, next.triggerAtTime / 1000);
        // The first saved alarm carries id 1 in its intent and request code 1001 on its
        // PendingIntent.
        assertEquals(1001, shadowOf(next.operation).getRequestCode());
        assertEquals(1, shadowOf(next.operation).getSavedIntent().getIntExtra("id", -1));
        View row = listRow(host, root, 0);
        List<String> cell = Host.texts(row);
        // The row's first text is the type letter, D for a daily alarm.
        assertEquals("D", cell.get(0));
        assertTrue(cell.toString(), cell.contains("Alarm 1") && cell.contains("07:30 AM"));
        // Only ticked weekdays take the selected text colour, so Monday must have it and Tuesday
        // must not.
        int ticked = host.app.getResources().getColor(R.color.alarm_list_selected_text);
        assertEquals(ticked, ((TextView) row.findViewById(R.id.Mon)).getCurrentTextColor());
        assertTrue(ticked != ((TextView) row.findViewById(R.id.Tue)).getCurrentTextColor());
    }

    @Test
    public void dailyAlarmWhoseTimeHasPassedTodayGoesToNextWeek() throws Exception {
        host = Host.start();
        View root = openAlarmList(host, false);
        addAlarm(host, root, R.id.Button_Daily);
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 0) {
            // At exactly 00:00 the picked 12:00 AM would fall in the current minute; a minute's
            // sleep puts it clearly in the past.
            Thread.sleep(61000);
            now = Calendar.getInstance();
        }
        // 12:00 AM today has passed: with only today ticked, the next one is a week on
        pickTime(host, root, 0, 0);
        // Ticks only the checkbox for today's weekday.
        root.findViewById(dayBox(now)).performClick();
        save(host, root);

        Calendar expected = at(now, 0, 0);
        expected.add(Calendar.DATE, 7);
        assertEquals(expected.getTimeInMillis() / 1000, alarms(host).peekNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void scheduleAlarmFiresIntoAmberPatternAndAlarmAlert() throws Exception {
        host = Host.start();
        host.connectWatch();
        View root = openAlarmList(host, true);
        addAlarm(host, root, R.id.Button_Schedule);
        pickDate(host, root, 1);
        save(host, root);
        // Kept to show that after firing, the alarm is armed again for the same time.
        ShadowAlarmManager.ScheduledAlarm next = alarms(host).peekNextScheduledAlarm();
        // Writes so far are counted so the wait below accepts only a write made after the alarm
        // fires.
        int writes = host.watch.getWrites().size();

        alarms(host).fireAlarm(next);
        // The && checks the count first, so last is read only when a new write exists.
        host.waitFor(() -> host.watch.getWrites().size() > writes && last(host)[3] == 3);

        List<Alert> alerts = Alert.getAllAlerts();
        assertEquals(1, alerts.size());
        // The stored alert's subtype must be the Alarm message type, and the unread counter must
        // have reached one.
        assertEquals(Alert.MessageType.Alarm.getOrdinal(), alerts.get(0).getAlertSubType());
        assertEquals(1L, Model.getInstance().getPreference("SP_KEY_UNREAD_ALERT", 0L));
        assertEquals("Alarm 1", ShadowToast.getTextOfLatestToast());
        List<Notification> notes = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is the one checked, as earlier ones may also be present.
        assertEquals("Alarm 1", notes.get(notes.size() - 1).tickerText.toString());
        // still enabled and its date still ahead: armed again for it
        assertEquals(next.triggerAtTime / 1000, alarms(host).peekNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void alarmFiringWithMessageAlarmOffReachesNeitherWatchNorAlerts() throws Exception {
        host = Host.start();
        host.connectWatch();
        View root = openAlarmList(host, false);
        addAlarm(host, root, R.id.Button_Schedule);
        pickDate(host, root, 1);
        save(host, root);

        alarms(host).fireAlarm(alarms(host).peekNextScheduledAlarm());
        // When nothing should happen there is no event to wait for, so the test gives the fired
        // alarm three seconds of uptime before checking.
        long until = SystemClock.uptimeMillis() + 3000;
        host.waitFor(() -> SystemClock.uptimeMillis() >= until);

        assertEquals(0, Alert.getAllAlerts().size());
        for (byte[] write : host.watch.getWrites()) {
            // No write in the whole log may have 3 at index 3, the value the firing test waits
            // for.
            assertTrue(write[3] != 3);
        }
    }

    @Test
    public void editedAlarmShowsInItsCellAndLongPressDeletesIt() throws Exception {
        host = Host.start();
        View root = openAlarmList(host, false);
        addAlarm(host, root, R.id.Button_Schedule);
        pickDate(host, root, 2);
        save(host, root);

        // Clicking the saved row opens it in the editor, so the name, time and save below apply to
        // the same alarm.
        listRow(host, root, 0).performClick();
        host.idle();
        root.findViewById(R.id.Cell_Name).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Dentist");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        pickTime(host, root, 21, 15);
        save(host, root);

        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, 2);
        List<String> cell = Host.texts(listRow(host, root, 0));
        // The row lists the type letter, name, twelve-hour time and the date as day-month-year;
        // Calendar months start at 0, hence the +1.
        assertEquals("[S, Dentist, 09:15 PM, " + String.format("%02d-%02d-%04d", date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR)) + "]", cell.toString());
        // After the edit the trigger must be 21:15 on the picked date, so saving re-arms the alarm
        // with the new time.
        assertEquals(at(date, 21, 15).getTimeInMillis() / 1000, alarms(host).peekNextScheduledAlarm().triggerAtTime / 1000);

        listRow(host, root, 0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the long-press dialog deletes both the row and its alarm.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(0, ((ListView) root.findViewById(R.id.List)).getAdapter().getCount());
        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so null shows the
        // PendingIntent itself was cancelled and not only dropped from the manager.
        assertNull(PendingIntent.getBroadcast(host.app, 1001, new Intent(host.app, SWAlarmManager.SWAlarm.class), PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void pastScheduleAndSwitchedOffAlarmAreShutDown() throws Exception {
        host = Host.start();
        View root = openAlarmList(host, false);
        addAlarm(host, root, R.id.Button_Schedule);
        pickDate(host, root, 1);
        save(host, root);
        addAlarm(host, root, R.id.Button_Daily);
        root.findViewById(R.id.CheckBox_Sat).performClick();
        save(host, root);
        // Both alarms must be armed before the edits below.
        assertEquals(2, alarms(host).getScheduledAlarms().size());

        rowOf(host, root, "S").performClick();
        host.idle();
        // Moving the schedule to yesterday puts it in the past, and the daily one is then switched
        // off; after both saves nothing may be armed.
        pickDate(host, root, -1);
        save(host, root);
        rowOf(host, root, "D").performClick();
        host.idle();
        root.findViewById(R.id.Switch_AlarmEnable).performClick();
        save(host, root);

        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
    }

    @Test
    public void timerStartsCountsDownAndStops() throws Exception {
        host = Host.start();
        View root = openAlarmList(host, true);
        long before = System.currentTimeMillis();
        startTimer(host, root, 2, true);

        ShadowAlarmManager.ScheduledAlarm next = alarms(host).peekNextScheduledAlarm();
        // Two minutes is 120000 ms, and the trigger must fall between that long after the first
        // clock read and that long after this check, which brackets the Start click.
        assertTrue(next.triggerAtTime >= before + 120000 && next.triggerAtTime <= System.currentTimeMillis() + 120000);
        assertEquals("Stop", ((Button) root.findViewById(R.id.Button_Start)).getText().toString());
        // The editor's time cell must count down on its own.
        countsDown(host, root.findViewById(R.id.Cell_Time).findViewById(R.id.Text_Content));

        host.activity.onBackPressed();
        host.idle();
        View cell = listRow(host, root, 0);
        // After going back, the list row must show the T letter, the name and Repeats, and its
        // time must count down too.
        assertTrue(Host.texts(cell).toString(), Host.texts(cell).containsAll(List.of("T", "Alarm 1", "Repeats")));
        countsDown(host, cell.findViewById(R.id.Text_Time));

        cell.performClick();
        host.idle();
        Button stop = root.findViewById(R.id.Button_Start);
        stop.performClick();
        host.idle();
        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
        assertEquals("Start", stop.getText().toString());
        // Stopping cancels the alarm and puts the time cell back at the full 02:00.
        assertEquals("02:00", ((TextView) root.findViewById(R.id.Cell_Time).findViewById(R.id.Text_Content)).getText().toString());
    }

    @Test
    public void timerStartNeedsMessageAlarmOnAndADuration() throws Exception {
        host = Host.start();
        View root = openAlarmList(host, false);
        addAlarm(host, root, R.id.Button_Timer);
        root.findViewById(R.id.Button_Start).performClick();
        // With the Message screen's Alarm switch off, Start must only show this message.
        assertEquals(host.app.getString(R.string.msg_enable_alarm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Two backs leave the editor and then the list, returning to the Message screen where the
        // switch can be turned on.
        host.activity.onBackPressed();
        host.idle();
        host.activity.onBackPressed();
        host.idle();
        alarmRow(host, root, true);
        addAlarm(host, root, R.id.Button_Timer);
        root.findViewById(R.id.Button_Start).performClick();
        // With no duration picked, Start must ask for one and arm nothing.
        assertEquals(host.app.getString(R.string.msg_set_timer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
    }

    @Test
    public void onlyARepeatingTimerStartsAgainWhenItFires() throws Exception {
        host = Host.start();
        View root = openAlarmList(host, true);
        startTimer(host, root, 1, false);
        host.activity.onBackPressed();
        host.idle();
        startTimer(host, root, 2, true);
        List<ShadowAlarmManager.ScheduledAlarm> armed = byRequestCode(alarms(host).getScheduledAlarms());
        // After sorting by request code, the one-shot timer started first is 1001 and the
        // repeating timer is 1002.
        ShadowAlarmManager.ScheduledAlarm once = armed.get(0), repeating = armed.get(1);
        assertEquals(1001, shadowOf(once.operation).getRequestCode());

        alarms(host).fireAlarm(once);
        // Read between the two firings, so it is no later than the moment the repeating timer
        // fires.
        long firedAt = System.currentTimeMillis();
        alarms(host).fireAlarm(repeating);
        host.idle();

        armed = alarms(host).getScheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals(1002, shadowOf(armed.get(0).operation).getRequestCode());
        // Only the repeating timer must be armed again, two minutes after it fired.
        assertTrue(armed.get(0).triggerAtTime >= firedAt + 120000 && armed.get(0).triggerAtTime <= System.currentTimeMillis() + 120000);
    }

    @Test
    public void scheduleAndTimerAlarmsWakeTheSleepingPhone() throws Exception {
        host = Host.start();
        View root = openAlarmList(host, true);
        addAlarm(host, root, R.id.Button_Schedule);
        pickDate(host, root, 1);
        save(host, root);
        startTimer(host, root, 1, false);
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms(host).getScheduledAlarms();
        assertEquals(2, armed.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            // Every alarm must use RTC_WAKEUP so it fires while the phone sleeps.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        }
    }

    @Test
    public void bootReArmsDailyAndScheduleAlarmsButNotTimers() throws Exception {
        host = Host.start();
        View root = openAlarmList(host, true);
        addAlarm(host, root, R.id.Button_Daily);
        root.findViewById(R.id.CheckBox_Sun).performClick();
        save(host, root);
        addAlarm(host, root, R.id.Button_Schedule);
        pickDate(host, root, 3);
        save(host, root);
        startTimer(host, root, 5, true);
        List<ShadowAlarmManager.ScheduledAlarm> armed = byRequestCode(alarms(host).getScheduledAlarms());
        assertEquals(3, armed.size());
        // After sorting, the daily alarm saved first is at index 0, the schedule at index 1, and
        // the timer third.
        long daily = armed.get(0).triggerAtTime / 1000, schedule = armed.get(1).triggerAtTime / 1000;
        // the phone restarts: the system forgets every alarm
        AlarmManager manager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Both the manager's entry and the PendingIntent are cancelled, so nothing from before the
        // restart can still be found.
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            manager.cancel(alarm.operation);
            alarm.operation.cancel();
        }
        // Cleared so the next started service is the one the boot broadcast starts.
        shadowOf(host.app).clearStartedServices();

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle();

        assertEquals(SWService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        armed = byRequestCode(alarms(host).getScheduledAlarms());
        // Only the daily and schedule alarms may return, with their old times and request codes;
        // the timer stays off.
        assertEquals(2, armed.size());
        assertEquals(daily, armed.get(0).triggerAtTime / 1000);
        assertEquals(1001, shadowOf(armed.get(0).operation).getRequestCode());
        assertEquals(schedule, armed.get(1).triggerAtTime / 1000);
        assertEquals(1002, shadowOf(armed.get(1).operation).getRequestCode());
    }

    static ShadowAlarmManager alarms(Host host) {
        // Shadow of the app's AlarmManager, which lists the alarms scheduled and lets tests fire
        // them.
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    static List<ShadowAlarmManager.ScheduledAlarm> byRequestCode(List<ShadowAlarmManager.ScheduledAlarm> alarms) {
        // Sorts the given list in place and returns it, so index order follows the request codes.
        alarms.sort(Comparator.comparingInt(alarm -> shadowOf(alarm.operation).getRequestCode()));
        return alarms;
    }

    static byte[] last(Host host) {
        List<byte[]> writes = host.watch.getWrites();
        // Throws if nothing has been written yet, so callers read it only after checking the
        // count.
        return writes.get(writes.size() - 1);
    }

    static Calendar at(Calendar day, int hour, int minute) {
        // Works on a clone so the caller's calendar is untouched; seconds are zeroed but
        // milliseconds are kept.
        Calendar out = (Calendar) day.clone();
        out.set(Calendar.HOUR_OF_DAY, hour);
        out.set(Calendar.MINUTE, minute);
        out.set(Calendar.SECOND, 0);
        return out;
    }

    static int dayBox(Calendar day) {
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so minus one indexes this
        // Sunday-first array: Monday gives 1 and so CheckBox_Mon.
        return new int[]{R.id.CheckBox_Sun, R.id.CheckBox_Mon, R.id.CheckBox_Tue, R.id.CheckBox_Wed, R.id.CheckBox_Thur, R.id.CheckBox_Fri, R.id.CheckBox_Sat}[day.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** Watch tab → Message (Alarm switch on if asked) → the Alarm row's button: the alarm list. */
    static View openAlarmList(Host host, boolean alarmOn) {
        View root = host.activity.getWindow().getDecorView();
        root.findViewById(R.id.Button_Message).performClick();
        host.idle();
        alarmRow(host, root, alarmOn);
        return root;
    }

    /** On the Message screen: the Alarm row's switch on if asked, then its button. */
    static void alarmRow(Host host, View root, boolean alarmOn) {
        View row = listRow(host, root, 6);
        if (alarmOn) {
            // performClick toggles the switch, so true turns it on only if it starts off.
            row.findViewById(R.id.Switch).performClick();
        }
        row.findViewById(R.id.Button).performClick();
        host.idle();
    }

    /** The list on screen scrolled to the given row. */
    static View listRow(Host host, View root, int position) {
        ListView list = (ListView) root.findViewById(R.id.List);
        list.setSelection(position);
        host.idle();
        // setSelection scrolls the row into view, and the child index is relative: position 6 with
        // row 3 first visible gives child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The alarm list's row whose type letter is the given one. */
    static View rowOf(Host host, View root, String letter) {
        // The loop has no bound, so the letter must be present in the list.
        for (int i = 0; ; i++) {
            View row = listRow(host, root, i);
            if (Host.texts(row).get(0).equals(letter)) {
                return row;
            }
        }
    }

    /** The title bar's "+", then the given type's tab unless it is the one shown. */
    static void addAlarm(Host host, View root, int tab) {
        ((ViewGroup) root.findViewById(R.id.WatchSubTitleBarRightItem)).getChildAt(0).performClick();
        host.idle();
        if (!root.findViewById(tab).isSelected()) {
            root.findViewById(tab).performClick();
            host.idle();
        }
    }

    static void pickTime(Host host, View root, int hour, int minute) {
        root.findViewById(R.id.Cell_Time).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime takes a 24-hour hour, so 21 gives 9 PM.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** Picks today plus the given days on the Schedule page's date cell. */
    static void pickDate(Host host, View root, int days) {
        Calendar day = Calendar.getInstance();
        // A negative count gives a date in the past.
        day.add(Calendar.DATE, days);
        root.findViewById(R.id.Cell_Day).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's zero-based month goes to the dialog unchanged, as updateDate also counts
        // months from 0.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    static void save(Host host, View root) {
        root.findViewById(R.id.Button_Save).performClick();
        host.idle();
    }

    /** "+", Timer tab, the duration in minutes, Repeat as asked, Start. */
    static void startTimer(Host host, View root, int minutes, boolean repeat) {
        addAlarm(host, root, R.id.Button_Timer);
        root.findViewById(R.id.Cell_Time).performClick();
        // The duration dialog is an AlertDialog holding a minute NumberPicker, which is set
        // directly to the number of minutes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.NumberPicker_Minute)).setValue(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        if (repeat) {
            root.findViewById(R.id.Cell_Repeat).findViewById(R.id.CheckBox).performClick();
        }
        root.findViewById(R.id.Button_Start).performClick();
        host.idle();
    }

    /** The shown time moves on by itself and stays below the set duration. */
    static void countsDown(Host host, TextView time) throws InterruptedException {
        String shown = time.getText().toString();
        host.waitFor(() -> !time.getText().toString().equals(shown));
        // For the two-minute timers checked here, the text must read 00:00 to 01:59, which keeps
        // it below 02:00.
        assertTrue(time.getText().toString(), time.getText().toString().matches("0[01]:[0-5]\\d"));
    }
}
