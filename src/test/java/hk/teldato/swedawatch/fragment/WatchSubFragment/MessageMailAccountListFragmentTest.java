package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.Activity;
import android.content.Intent;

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
        Intent request = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        MailAccountActivity screen = host.startNext(MailAccountActivity.class);

        MailScreens.fillAndDone(screen, "localhost", "anna@localhost", "");
        assertEquals(host.activity.getString(R.string.incomplete_information),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(screen.isFinishing());

        MailScreens.fillAndDone(screen, "localhost", "anna@localhost", "secret");
        MailScreens.returnResult(host, request, screen);

        assertEquals(Arrays.asList("anna@localhost"), MailScreens.rows(host));
        MailAccount.List saved = new MailAccount.List(Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", ""));
        assertEquals("localhost", saved.get(0).hostname);
        assertEquals("secret", saved.get(0).password);
        assertTrue(Model.getInstance().getPreference("SP_KEY_MESSAGE_MAIL", false));
    }
}
