/*
 * Robolectric tests of the Watch tab's sub-screens. The first test sets switches on the Call and
 * Message screens and connects a watch. It then sends the phone-ringing and low-battery broadcasts
 * and compares the exact bytes the app writes to the watch. The second test works the schedule
 * editor reached from the Message screen, checking its time and date cells and that a long press
 * on a saved row only opens a dialog.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WatchSubFragmentTest {
    @Test
    public void soundAndVibrationSwitchesShapeTheScreensPattern() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        host.tap(R.id.Button_Call);
        // Incoming call is turned on first, then Sound and Vibration are clicked; each click
        // toggles from the state the screen starts in.
        host.tapSwitch("Incoming call");
        host.tapSwitch("Sound");
        host.tapSwitch("Vibration");
        // Back returns to the Watch tab so the Message button can be tapped.
        host.activity.onBackPressed();
        host.idle();
        host.tap(R.id.Button_Message);
        host.tapSwitch("Low phone battery");
        host.tapSwitch("Vibration");

        // The write count is taken before each broadcast, so nextWrite returns the first write
        // that broadcast causes and not an earlier one.
        int before = host.watch.getWrites().size();
        Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ring.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "91234567");
        host.app.sendBroadcast(ring);
        // The whole write is compared byte for byte, so any change in how the two screens'
        // switches combine shows up here.
        assertArrayEquals(new byte[]{(byte) 0xdd, 0, 3, 0, 0, 0, 0}, host.nextWrite(before));

        before = host.watch.getWrites().size();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertArrayEquals(new byte[]{(byte) 0xdd, 0, 0, 3, 0, 0, 5}, host.nextWrite(before));
    }

    private static String cell(Host host, int id) {
        // Reads the Text_Content view inside the cell with the given id.
        return ((TextView) host.activity.findViewById(id).findViewById(R.id.Text_Content)).getText().toString();
    }

    @Test
    public void scheduleEditorKeepsItsPageAndPickedDateShowsTwelveAndLongPressOnlyAsksToDelete() throws Exception {
        Host host = Host.start();
        host.tap(R.id.Button_Message);
        ListView list = (ListView) host.activity.findViewById(R.id.List);
        list.setSelection(6);
        host.idle();
        // Row 6 is scrolled into view; its index among the laid-out children is its position minus
        // the first visible one.
        list.getChildAt(6 - list.getFirstVisiblePosition()).findViewById(R.id.Button).performClick();
        host.idle();
        ((ViewGroup) host.activity.findViewById(R.id.WatchSubTitleBarRightItem)).getChildAt(0).performClick();
        host.idle();
        // the tab already shown keeps its page
        host.tap(R.id.Button_Schedule);

        // The tap on the already shown Schedule tab above must leave the editor on its page, or
        // these cells would not be found.
        host.tap(R.id.Cell_Time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Noon on the twelve-hour display must read 12 with PM.
        time.updateTime(12, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("12:30 PM", cell(host, R.id.Cell_Time));

        // Two days ahead keeps the picked date in the future whatever the clock says.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        host.tap(R.id.Cell_Day);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        String picked = cell(host, R.id.Cell_Day);
        // the dialog again, OK without a change
        host.tap(R.id.Cell_Day);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // OK again without a change must leave the cell's text as it was.
        assertEquals(picked, cell(host, R.id.Cell_Day));

        host.tap(R.id.Button_Save);
        View row = ((ListView) host.activity.findViewById(R.id.List)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and are split by an idle, so the press is held while
        // queued work runs; the row must then show a dialog, and the screen must stay on the alarm
        // list.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.idle();
        row.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.FrameContainer) instanceof MessageAlarmListFragment);
    }
}
