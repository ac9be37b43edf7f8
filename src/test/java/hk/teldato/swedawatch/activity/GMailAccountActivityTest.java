/*
 * Walks the Google account path end to end. The device holds a Google account, the user opens the
 * account list and picks the first provider, the platform chooser is answered, and the screen's
 * result is handed back to SWActivity. Afterwards the list must show the address, the saved
 * accounts preference must decode to a GMAIL account, and mail notifications must be switched on.
 */
package hk.teldato.swedawatch.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.MailScreens;
import hk.teldato.swedawatch.model.MailAccount;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GMailAccountActivityTest {
    private static final String GMAIL = "anna@gmail.com";

    @Test
    public void pickingAGoogleAccountFetchesATokenAndSavesTheAccount() throws Exception {
        Host host = Host.start();
        shadowOf(AccountManager.get(host.app)).addAccount(new Account(GMAIL, "com.google"));
        MailScreens.openAccountList(host);
        MailScreens.addAccount(host, 0);
        Intent request = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        GMailAccountActivity screen = host.startNext(GMailAccountActivity.class);

        // The account picker: the platform's chooser; the user picks the Google account.
        Intent picker = shadowOf(screen).peekNextStartedActivityForResult().intent;
        // Compares only the component, so the extras the screen puts on its chooser intent are not
        // checked.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null).getComponent(), picker.getComponent());
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GMAIL).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, chosen);
        // The token fetch finishes asynchronously, so the screen's result is read only once it is
        // finishing.
        host.waitFor(screen::isFinishing);
        MailScreens.returnResult(host, request, screen);

        assertEquals(Arrays.asList(GMAIL), MailScreens.rows(host));
        // SP_KEY_MAIL_ACCOUNTS holds the encoded list that MailAccount.List parses; get(0) relies
        // on this being the only account.
        MailAccount saved = new MailAccount.List(Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", "")).get(0);
        assertEquals(MailAccount.AccountType.GMAIL, saved.accountType);
        assertTrue(Model.getInstance().getPreference("SP_KEY_MESSAGE_MAIL", false));
    }
}
