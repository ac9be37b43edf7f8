/*
 * Drives the alert list end to end. SMS and low phone battery alerts are switched on, then raised
 * by broadcasts. The badge count is checked, and the list's order, sorting, single delete and
 * delete-all are checked against the stored alerts. The helpers read the titles of the list's
 * laid-out rows and press the positive button of the latest dialog.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertListFragmentTest {
    /**
     * Reads only the rows currently laid out as children of the list, in screen order.
     */
    private static List<String> titles(Host host) {
        ListView list = (ListView) host.activity.findViewById(R.id.List);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.Title)).getText().toString());
        }
        return out;
    }

    private static void confirm(Host host) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void badgeCountsAlertsAndTheListShowsSortsAndDeletesThem() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        // The SMS switch sits under Chat and the low battery switch under Message. Both are turned
        // on so the broadcasts below are stored as alerts.
        host.tap(R.id.Button_Chat);
        host.tapSwitch("SMS");
        host.activity.onBackPressed();
        host.idle();
        host.tap(R.id.Button_Message);
        host.tapSwitch("Low phone battery");
        host.activity.onBackPressed();
        host.idle();
        TextView badge = (TextView) host.activity.findViewById(R.id.Text_AlertNumber);
        // With no alerts the badge is INVISIBLE rather than showing 0.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        host.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        Thread.sleep(1100); // alert times are kept in whole seconds
        host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        host.waitFor(() -> "2".equals(badge.getText().toString()));

        host.tap(R.id.Button_AlertList);
        // The list starts newest first: the SMS, raised second, comes before the battery alert.
        assertEquals(Arrays.asList("SMS", "Low phone battery"), titles(host));
        ListView list = (ListView) host.activity.findViewById(R.id.List);
        View first = list.getChildAt(0);
        assertEquals(R.drawable.alertlist_sms, shadowOf(((ImageView) first.findViewById(R.id.Icon)).getDrawable()).getCreatedFromResId());
        // A row's description is the alert's time string.
        assertEquals(Alert.getAllAlerts().get(0).getTimeString(), ((TextView) first.findViewById(R.id.Description)).getText().toString());

        host.tap(R.id.Button_Sort);
        // The sort dialog's second item puts the oldest alert first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.idle();
        assertEquals(Arrays.asList("Low phone battery", "SMS"), titles(host));

        // A long press on the first row, once confirmed, deletes only that alert, leaving the SMS
        // alert stored.
        list.getChildAt(0).performLongClick();
        confirm(host);
        assertEquals(Arrays.asList("SMS"), titles(host));
        assertEquals(Alert.ChatType.SMS, Alert.getAllAlerts().get(0).getAlertResource());

        // Delete, once confirmed, empties both the list and the stored alerts.
        host.tap(R.id.Button_Delete);
        confirm(host);
        assertEquals(0, list.getChildCount());
        assertEquals(0, Alert.getAlertsCount());

        // Going back looks the badge up again and finds it INVISIBLE, since no alerts remain.
        host.activity.onBackPressed();
        host.idle();
        TextView shown = (TextView) host.activity.findViewById(R.id.Text_AlertNumber);
        assertEquals(View.INVISIBLE, shown.getVisibility());
    }
}
