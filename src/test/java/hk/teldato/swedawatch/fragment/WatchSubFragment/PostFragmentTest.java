/*
 * Robolectric tests of the Post screen's three sharing switches: Facebook, Twitter and Instagram.
 * A test clicks a switch on, answers its confirm dialog, and waits for the service's SP_KEY_POST_*
 * preference to turn true. It then checks the "Connected to ..." dialog title and the stored
 * tokens, and a second click must clear the preference and the tokens again. row finds a switch by
 * its row title and switchOn clicks it and says OK. allowOnPage answers a login page by following
 * its server redirect and handing the callback to the screen's WebViewClient, and the public
 * loginX helpers let other tests start from a logged-in state.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.teldato.standin.TwitterStandIn;
import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.SWInstagramLoginActivity;
import hk.teldato.swedawatch.activity.SWTwitterLoginActivity;
import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostFragmentTest {

    @Test
    public void facebookSwitchLogsInAndOut() throws Exception {
        Host host = Host.start();
        Switch toggle = loginFacebook(host);
        assertTrue(toggle.isChecked());
        assertEquals("Connected to Facebook", latestTitle());
        // The active session must hold at least both permissions; containsAll also accepts extra
        // ones.
        assertTrue(Session.getActiveSession().getPermissions().containsAll(Arrays.asList("basic_info", "user_posts")));

        // A second click on the checked switch turns posting off and must also leave no cached
        // Facebook session behind.
        toggle.performClick();
        assertFalse(Model.getInstance().getPreference("SP_KEY_POST_FACEBOOK", true));
        assertNull(Session.openActiveSessionFromCache(host.app));
    }

    @Test
    public void twitterSwitchLogsInThroughTheLoginPage() throws Exception {
        Host host = Host.start();
        Switch toggle = loginTwitter(host);
        assertTrue(toggle.isChecked());
        assertEquals("Connected to Twitter", latestTitle());
        // Login must store both the token and the secret, under exactly these keys.
        assertNotNull(Model.getInstance().getPreference("SP_KEY_TWITTER_ACCESS_TOKEN", null));
        assertNotNull(Model.getInstance().getPreference("SP_KEY_TWITTER_ACCESS_TOKEN_SECRETs", null));

        // Turning off must both clear the post preference and remove the stored token.
        toggle.performClick();
        assertFalse(Model.getInstance().getPreference("SP_KEY_POST_TWITTER", true));
        assertNull(Model.getInstance().getPreference("SP_KEY_TWITTER_ACCESS_TOKEN", null));
    }

    @Test
    public void instagramSwitchLogsInThroughTheAuthorizePage() throws Exception {
        Host host = Host.start();
        Switch toggle = loginInstagram(host);
        assertTrue(toggle.isChecked());
        assertEquals("Connected to Instagram", latestTitle());
        assertNotNull(Model.getInstance().getPreference("SP_KEY_INSTAGRAM_ACCESS_TOKEN", null));

        toggle.performClick();
        assertFalse(Model.getInstance().getPreference("SP_KEY_POST_INSTAGRAM", true));
        assertNull(Model.getInstance().getPreference("SP_KEY_INSTAGRAM_ACCESS_TOKEN", null));
    }

    @Test
    public void switchStaysOffWhenRefusedOrOffline() throws Exception {
        Host host = Host.start();
        Switch toggle = row(host, "Facebook");
        toggle.performClick();
        // The negative button refuses, so the switch must fall back to off and no Facebook session
        // may be opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertFalse(toggle.isChecked());
        assertNull(Session.getActiveSession());

        // With no active network the app sees itself as offline, so even after OK the login must
        // fail with its error dialog.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        toggle.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("Could not connect to Facebook", latestTitle());
        assertFalse(toggle.isChecked());
        assertNull(Session.getActiveSession());
    }

    @Test
    public void backingOutOfFacebookLoginWithNoSessionIsTakenQuietly() throws Exception {
        Host host = Host.start();
        // The login screen's result when the user backs out (no data), and one with data; no
        // session is active.
        shadowOf(host.activity).callOnActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
        // Both results carry Facebook's default authorize request code, so they reach the screen's
        // result handling; the test passes as long as neither call throws and posting stays off.
        shadowOf(host.activity).callOnActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, new Intent());
        host.idle();
        assertFalse(Model.getInstance().getPreference("SP_KEY_POST_FACEBOOK", false));
    }

    @Test
    public void twitterRefusingTheRequestTokenFailsTheLoginWithoutItsPage() throws Exception {
        Host host = Host.start();
        // Twitter does not know the app's consumer key: the request token is refused.
        TwitterStandIn.start("not-the-apps-key", "not-the-apps-secret");
        Switch toggle = switchOn(host, "Twitter");
        // Moves the host clock thirty seconds so the refused token request can finish; after that
        // no login activity may have been started and the switch must be back off.
        host.pass(Duration.ofSeconds(30));
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        assertFalse(toggle.isChecked());
    }

    /** Turns the Post screen's Facebook switch on and says OK; the SDK's login grants at once. */
    public static Switch loginFacebook(Host host) throws Exception {
        Switch toggle = switchOn(host, "Facebook");
        // The Facebook login has no page of its own, so waiting on the preference is enough.
        host.waitFor(() -> Model.getInstance().getPreference("SP_KEY_POST_FACEBOOK", false));
        return toggle;
    }

    /** Turns the Twitter switch on, says OK, and allows the app on Twitter's page. */
    public static Switch loginTwitter(Host host) throws Exception {
        Switch toggle = switchOn(host, "Twitter");
        // The Twitter page starts only after the request token comes back, so the helper waits
        // until an activity start is queued before taking it.
        host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        allowOnPage(host, host.startNext(SWTwitterLoginActivity.class));
        host.waitFor(() -> Model.getInstance().getPreference("SP_KEY_POST_TWITTER", false));
        return toggle;
    }

    /** Turns the Instagram switch on, says OK, and allows the app on Instagram's page. */
    public static Switch loginInstagram(Host host) throws Exception {
        Switch toggle = switchOn(host, "Instagram");
        // Unlike Twitter there is no wait, because the Instagram login activity is expected to be
        // queued already when switchOn returns.
        allowOnPage(host, host.startNext(SWInstagramLoginActivity.class));
        host.waitFor(() -> Model.getInstance().getPreference("SP_KEY_POST_INSTAGRAM", false));
        return toggle;
    }

    private static Switch switchOn(Host host, String name) {
        Switch toggle = row(host, name);
        toggle.performClick();
        // OK on the confirm dialog starts the service's login, and idle runs the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        return toggle;
    }

    /** Opens the Watch tab's Post screen and finds the switch of the named service. */
    private static Switch row(Host host, String name) {
        // Each call reopens the Post screen through its button and idles so the list's rows are
        // laid out before they are searched.
        host.activity.findViewById(R.id.Button_Post).performClick();
        host.idle();
        ListView list = (ListView) host.activity.findViewById(R.id.List);
        // Only rows laid out as children are searched, so a service whose row is off screen ends
        // in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.Title);
            // Rows without a Title view are skipped instead of failing the lookup.
            if (title != null && name.equals(title.getText().toString())) {
                return (Switch) row.findViewById(R.id.Switch);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The login page in the screen's WebView: the user allows the app, the server sends the page on
     * to the callback (a WebView loads nothing under Robolectric, so the page's start is handed to
     * the WebViewClient the screen set); the screen's result goes back to SWActivity.
     */
    private static void allowOnPage(Host host, android.app.Activity login) throws Exception {
        // The login screen's WebView is taken as the first child of its content view.
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // Nothing loads under Robolectric, but the shadow records the last URL, and that URL is
        // opened here over a real HTTP connection.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects stay off so the 302 and its Location header, the callback URL, can be read
        // instead of followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        page.disconnect();
        // Handing the callback to the screen's own WebViewClient is what makes the login screen
        // finish, as the next line checks.
        shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
        assertTrue(login.isFinishing());
        // The finished login's result is passed back so the calling activity can store the token
        // the tests look for.
        host.returnResult(login);
    }

    static String latestTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is read through the dialog's shadow; String.valueOf turns a missing title into
        // "null" instead of throwing.
        return String.valueOf(((ShadowAlertDialog) Shadow.extract(dialog)).getTitle());
    }
}
