/*
 * Tests the mail account list and its account screen. MailScreens opens the list and adds
 * accounts, and each new or reopened row starts MailAccountActivity for a result. The test grabs
 * the request intent first, so returnResult can hand the screen's answer back for that same
 * request. Saved accounts are read back from the SP_KEY_MAIL_ACCOUNTS preference string. The Email
 * switch preference SP_KEY_MESSAGE_MAIL turns on with the first account and off when the last is
 * deleted.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.MailScreens;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.MailAccountActivity;
import hk.teldato.swedawatch.model.MailAccount;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageMailAccountListFragmentTest {

    @Test
    public void addingAnImapAccountSavesItAndTurnsEmailOn() throws Exception {
        Host host = Host.start();
        MailScreens.openAccountList(host);
        MailScreens.addAccount(host, 3);
        // The request is peeked from the activity's queue of started-for-result intents before the
        // account screen is started.
        Intent request = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        MailAccountActivity screen = host.startNext(MailAccountActivity.class);

        // An empty password gives the incomplete-information dialog, and the screen stays open.
        MailScreens.fillAndDone(screen, "localhost", "anna@localhost", "");
        assertEquals(host.activity.getString(R.string.incomplete_information),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(screen.isFinishing());

        MailScreens.fillAndDone(screen, "localhost", "anna@localhost", "secret");
        MailScreens.returnResult(host, request, screen);

        assertEquals(Arrays.asList("anna@localhost"), MailScreens.rows(host));
        // The stored string parses back into a list whose first entry keeps the hostname and
        // password exactly as typed.
        MailAccount.List saved = new MailAccount.List(Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", ""));
        assertEquals("localhost", saved.get(0).hostname);
        assertEquals("secret", saved.get(0).password);
        assertTrue(Model.getInstance().getPreference("SP_KEY_MESSAGE_MAIL", false));
    }

    @Test
    public void providerAccountIsPrefilledThenEditedThenDeleted() throws Exception {
        Host host = Host.start();
        MailScreens.openAccountList(host);
        // Position 1 of the add list opens the screen with hostname, port 993 and SSL already
        // filled in.
        MailScreens.addAccount(host, 1);
        Intent request = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        MailAccountActivity screen = host.startNext(MailAccountActivity.class);
        assertEquals("imap.mail.yahoo.com", text(screen, R.id.EditText_Hostname));
        assertEquals("993", text(screen, R.id.EditText_Port));
        assertTrue(((Switch) screen.findViewById(R.id.Switch_SSL)).isChecked());
        ((EditText) screen.findViewById(R.id.EditText_Username)).setText("anna@yahoo.com");
        ((EditText) screen.findViewById(R.id.EditText_Password)).setText("one");
        MailScreens.done(screen);
        MailScreens.returnResult(host, request, screen);

        // The row opens the account again: a new password replaces the saved one.
        screen = openRow(host, 0);
        // The request for the reopened row is taken off the queue, so each opening returns its
        // result to its own request.
        request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("anna@yahoo.com", text(screen, R.id.EditText_Username));
        ((EditText) screen.findViewById(R.id.EditText_Password)).setText("two");
        MailScreens.done(screen);
        MailScreens.returnResult(host, request, screen);
        MailAccount.List saved = new MailAccount.List(Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", ""));
        // Editing the row replaces the saved account: the list still holds one entry, with the new
        // password and the same account type.
        assertEquals(1, saved.size());
        assertEquals("two", saved.get(0).password);
        assertEquals(MailAccount.AccountType.YAHOO, saved.get(0).accountType);

        // Delete: the list is empty and the Email switch goes off.
        screen = openRow(host, 0);
        request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // Deleting the only account empties the list. The stored string becomes empty, which the
        // "x" default tells apart from a missing key, and the Email switch preference goes false.
        screen.findViewById(R.id.Button_DeleteAccount).performClick();
        MailScreens.returnResult(host, request, screen);
        assertEquals(0, MailScreens.rows(host).size());
        assertEquals("", Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", "x"));
        assertFalse(Model.getInstance().getPreference("SP_KEY_MESSAGE_MAIL", true));
    }

    @Test
    public void emailSwitchWithoutAccountAsksToSetOneUp() throws Exception {
        Host host = Host.start();
        host.activity.findViewById(R.id.Button_Message).performClick();
        host.idle();
        Switch email = MailScreens.emailRow(host).findViewById(R.id.Switch);
        // Tapping Email with no account set up shows the setup dialog, and both the switch and its
        // preference stay off.
        email.performClick();
        host.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.please_setup_email), shadowOf(ask).getTitle().toString());
        assertFalse(email.isChecked());
        assertFalse(Model.getInstance().getPreference("SP_KEY_MESSAGE_MAIL", false));

        // The dialog's positive button opens the email account list, which is titled Email and
        // shows the title bar's right item.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(host.activity.getString(R.string.email), text(host.activity, R.id.WatchSubTitle));
        assertTrue(host.activity.findViewById(R.id.WatchSubTitleBarRightItem).isShown());
    }

    @Test
    public void passwordWithCommaAndBracesIsKept() throws Exception {
        Host host = Host.start();
        MailScreens.openAccountList(host);
        // A password holding a comma and braces is saved next to a second account and reads back
        // unchanged when the first row is opened.
        MailScreens.addImapAccount(host, "localhost", "anna@localhost", "se,c{re}t");
        MailScreens.addImapAccount(host, "localhost", "bob@localhost", "x");
        assertEquals(Arrays.asList("anna@localhost", "bob@localhost"), MailScreens.rows(host));
        assertEquals("se,c{re}t", text(openRow(host, 0), R.id.EditText_Password));
    }

    private static MailAccountActivity openRow(Host host, int row) {
        // Takes a container view that has a mail address text and a click listener, clicks it, and
        // starts the account screen that the click requested.
        View cell = MailScreens.find(host.activity.findViewById(R.id.FrameContainer), v -> v.findViewById(R.id.Text_MailAddress) != null && v.hasOnClickListeners());
        cell.performClick();
        return host.startNext(MailAccountActivity.class);
    }

    private static String text(Activity screen, int id) {
        // Reads the current text of a TextView (or EditText) on the given screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
