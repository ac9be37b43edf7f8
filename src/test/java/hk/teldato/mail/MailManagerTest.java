/*
 * Runs the mail alert flow against a local GreenMail IMAPS server. Accounts are added through the
 * app's mail screens and messages are delivered straight into a mailbox. The main looper is then
 * advanced until a MailManager pass reads the inbox, raises the unread count, saves the newest
 * message's date on the account and flashes the watch. The tests cover a plain IMAP account, Gmail
 * accounts logged in with a GoogleAuthUtil token, a refused token that must not stop the next
 * account, and an account on its own port. Each test gets a fresh server, and stopServer drains
 * AsyncTask's serial executor before stopping it.
 */
package hk.teldato.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import hk.teldato.standin.WatchStandIn;
import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.MailScreens;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.MailAccountActivity;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.model.MailAccount;
import hk.teldato.swedawatch.model.Model;

import jakarta.mail.Session;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GreenMail's IMAPS socket takes the JDK's TLS, so Robolectric's Conscrypt stays off. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailManagerTest {
    private static final String USER = "anna@localhost";
    private static final String GMAIL_USER = "anna@gmail.com";
    /**
     * A new server for each test, started in startServer and stopped in stopServer.
     */
    private GreenMail server;

    @Before
    public void startServer() {
        // Clears the logs so passes() counts only this test's MailManager lines.
        ShadowLog.clear();
        // Port 993 on the loopback address. imapAccountIsPolledOnItsOwnPort adds a second server
        // on another port.
        server = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        server.start();
        // The login name equals the address, and the password is the one the tests type into the
        // account screen.
        server.setUser(USER, USER, "secret");
    }

    /** Lets the passes this run queued finish first, so none reaches the next run. */
    @After
    public void stopServer() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        // Queues a marker behind the passes on the serial executor; once it runs, every earlier
        // pass has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        // The wait is capped at 60 s and its result ignored, so a stuck pass only delays the stop.
        drained.await(60, TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void newMailAlertsTheWatchOnce() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        MailScreens.openAccountList(host);
        MailScreens.addImapAccount(host, "localhost", USER, "secret");
        // Delivered after the account is saved, so a later pass finds the message.
        Date sent = deliver(USER, "Hello");

        passUntil(host, () -> unread() > 0);
        // lastMailDate can equal sent exactly because deliver truncates the time to the whole
        // seconds that the Date header carries.
        host.waitFor(() -> amberWrites(host.watch) > 0 && savedAccount().lastMailDate == sent.getTime());
        assertEquals(1, unread());
        assertEquals(Alert.MessageType.Mail, Alert.getAllAlerts().get(0).getAlertResource());

        // Two more passes over the same message (the fourth one reading it shows they have ended).
        passUntil(host, () -> passes() >= 4);
        // Runs what the last pass posted before counting.
        host.idle();
        // Re-reading the same message must neither raise the count nor add a second alert.
        assertEquals(1, unread());
        assertEquals(1, Alert.getAlertsCount());
    }

    @Test
    public void gmailAccountsNewMailAlertsTheWatch() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        MailScreens.openAccountList(host);
        MailScreens.addGmailAccount(host, GMAIL_USER);
        // The server's password for this user is the token the app gets from GoogleAuthUtil for
        // the same account and scope, so the app's OAuth login succeeds.
        server.setUser(GMAIL_USER, GMAIL_USER, GoogleAuthUtil.getToken(host.app, GMAIL_USER, "oauth2:https://mail.google.com/"));
        Date sent = deliver(GMAIL_USER, "Hello");

        passUntil(host, () -> unread() > 0);
        host.waitFor(() -> amberWrites(host.watch) > 0 && savedAccount().lastMailDate == sent.getTime());
        assertEquals(1, unread());
        assertEquals(MailAccount.AccountType.GMAIL, savedAccount().accountType);
        assertEquals(Alert.MessageType.Mail, Alert.getAllAlerts().get(0).getAlertResource());
    }

    @Test
    public void refusedGmailTokenLeavesTheNextAccountPolled() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        MailScreens.openAccountList(host);
        MailScreens.addGmailAccount(host, GMAIL_USER);
        MailScreens.addImapAccount(host, "localhost", USER, "secret");
        // A password that differs from the token, so the Gmail login is refused.
        server.setUser(GMAIL_USER, GMAIL_USER, "not-the-token");
        deliver(GMAIL_USER, "Hello");
        deliver(USER, "Hello");

        // The IMAP account, added second, is still polled after the Gmail failure.
        passUntil(host, () -> unread() > 0);
        host.waitFor(() -> amberWrites(host.watch) > 0);
        // Only the IMAP account's message is counted.
        assertEquals(1, unread());
        // savedAccount() is the first account added, the Gmail one; its date stays 0 because none
        // of its mail was read.
        assertEquals(0, savedAccount().lastMailDate);
    }

    @Test
    public void emptyGmailInboxLeavesTheNextAccountPolledAndNoConnectionOpen() throws Exception {
        Host host = Host.start();
        host.connectWatch();
        MailScreens.openAccountList(host);
        MailScreens.addGmailAccount(host, GMAIL_USER);
        MailScreens.addImapAccount(host, "localhost", USER, "secret");
        server.setUser(GMAIL_USER, GMAIL_USER, GoogleAuthUtil.getToken(host.app, GMAIL_USER, "oauth2:https://mail.google.com/"));
        // Nothing is delivered to the Gmail user, so that login succeeds on an empty inbox.
        deliver(USER, "Hello");

        passUntil(host, () -> unread() > 0);
        host.waitFor(() -> amberWrites(host.watch) > 0);
        // Between passes the server holds no connection of the app's open.
        host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("imaps:127.0.0.1:993<-")));
    }

    @Test
    public void imapAccountIsPolledOnItsOwnPort() throws Exception {
        // A second server on port 3993. The default server on 993 gets no mail here, so only an
        // account that uses the typed port can raise the count.
        GreenMail other = new GreenMail(new ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        other.start();
        try {
            other.setUser(USER, USER, "secret");
            Host host = Host.start();
            host.connectWatch();
            MailScreens.openAccountList(host);
            // The screen this opens is completed by hand below, so that the port can be set before
            // Done.
            MailScreens.addAccount(host, 3);
            // Kept so the result goes back to the request that started the screen.
            Intent request = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
            Activity screen = host.startNext(MailAccountActivity.class);
            ((EditText) screen.findViewById(R.id.EditText_Port)).setText("3993");
            MailScreens.returnResult(host, request, MailScreens.fillAndDone(screen, "localhost", USER, "secret"));
            // Delivered on the second server only.
            deliver(other, USER, "Hello");

            passUntil(host, () -> unread() > 0);
        } finally {
            // Stopped even when the test fails, so that its port is released for later runs.
            other.stop();
        }
    }

    /** Lets time pass in 10 s steps (MailManager passes every 11 minutes) until done holds. */
    private static void passUntil(Host host, BooleanSupplier done) throws InterruptedException {
        // Up to 3000 steps of 10 s, that is 30000 s or 500 minutes of looper time, which covers
        // many 11-minute passes. Each step also sleeps 20 ms of real time for the network work off
        // the main thread.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static long unread() {
        // Reads the count kept under this preference key, or 0 when none is stored.
        return Model.getInstance().getPreference("SP_KEY_UNREAD_ALERT", 0L);
    }

    /** Delivers a message sent now into the user's INBOX (raw text: no content handlers needed). */
    private Date deliver(String user, String subject) throws Exception {
        return deliver(server, user, subject);
    }

    private static Date deliver(GreenMail server, String user, String subject) throws Exception {
        // Truncated to whole seconds because the Date header carries none. For example, 1234567 ms
        // becomes 1234000, so the date the app parses back equals sent.getTime().
        Date sent = new Date(System.currentTimeMillis() / 1000 * 1000);
        // CRLF line endings and a blank line before the body make this a complete message for
        // MimeMessage to parse.
        String raw = "From: bob@localhost\r\nTo: " + user + "\r\nSubject: " + subject + "\r\nDate: "
                + new MailDateFormat().format(sent) + "\r\n\r\nhi\r\n";
        Session session = Session.getInstance(new Properties());
        // Put straight into the user's mailbox with no SMTP involved; setUser must have created
        // the user first.
        server.getUserManager().getUser(user).deliver(new MimeMessage(session, new ByteArrayInputStream(raw.getBytes("US-ASCII"))));
        return sent;
    }

    /** MailManager's passes that read the newest message (each logs its date). */
    private static long passes() {
        // Counts MailManager log lines containing "- date: ", so it depends on that log text.
        return ShadowLog.getLogsForTag("MailManager").stream().filter(l -> l.msg.contains("- date: ")).count();
    }

    private static MailAccount savedAccount() {
        // Parses the saved account list from its preference and takes the first, that is the
        // earliest added.
        return new MailAccount.List(Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", "")).get(0);
    }

    /** Commands written to the watch that flash the amber LED (byte 3, FlashFast). */
    private static int amberWrites(WatchStandIn watch) {
        int n = 0;
        for (byte[] write : watch.getWrites()) {
            // Assumes every write has at least four bytes.
            if (write[3] == 3) {
                n++;
            }
        }
        return n;
    }
}
