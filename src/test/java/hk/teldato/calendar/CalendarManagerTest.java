/*
 * Tests the calendar reminder path end to end. After the Calendar switch is turned on under the
 * message settings, a reminder in the current minute must write one command to the watch and save
 * one Calendar alert, while a reminder due later writes nothing. Events are added through Host's
 * CalendarStandIn relative to the real wall clock, and time then advances on the main looper.
 */
package hk.teldato.calendar;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {
    /**
     * Milliseconds per minute. Dividing by it and multiplying back truncates a time to the start
     * of its minute, e.g. 125000 becomes 120000.
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * Connects the watch first, then opens the message screen and turns Calendar on; both tests
     * share this setup.
     */
    private static Host startWithCalendarSwitch() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.tap(R.id.Button_Message);
        host.tapSwitch("Calendar");
        return host;
    }

    @Test
    public void reminderInTheCurrentMinuteFlashesAmber() throws Exception {
        Host host = startWithCalendarSwitch();
        // The phone's clock is the real one: one reminder in this minute and one in the next, so
        // the manager's first run finds one whichever minute it lands in.
        long minute = Calendar.getInstance().getTimeInMillis() / MINUTE * MINUTE;
        // With 10 minutes' notice, the event starting at minute + 10 min 30 s reminds at minute +
        // 30 s; the next event reminds at minute + 1 min 30 s.
        host.calendar.addEvent(minute + 10 * MINUTE + 30000, 10);
        host.calendar.addEvent(minute + 11 * MINUTE + 30000, 10);

        int before = host.watch.getWrites().size();
        // Thirty seconds of looper time, for the manager's first run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The first command after the count must be exactly this one.
        assertArrayEquals(new byte[]{(byte) 0xdd, 0, 0, 3, 0, 4, 5}, host.nextWrite(before));
        List<Alert> alerts = Alert.getAllAlerts();
        assertEquals(1, alerts.size());
        assertEquals(Alert.MessageType.Calendar, alerts.get(0).getAlertResource());
    }

    @Test
    public void reminderOfALaterMinuteStaysQuiet() throws Exception {
        Host host = startWithCalendarSwitch();
        long minute = Calendar.getInstance().getTimeInMillis() / MINUTE * MINUTE;
        // Starts 30 minutes ahead with 15 minutes' notice, so the reminder falls at minute + 15
        // min, outside both the current and the next minute.
        host.calendar.addEvent(minute + 30 * MINUTE, 15);

        int before = host.watch.getWrites().size();
        // 65 s crosses at least one minute boundary, yet nothing may be written and no alert
        // saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals(before, host.watch.getWrites().size());
        assertEquals(0, Alert.getAlertsCount());
    }
}
