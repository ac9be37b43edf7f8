/*
 * Drives the app end to end for Facebook, Twitter and Instagram. Each test starts a Host, logs in
 * through the PostFragmentTest helpers, connects the watch and adds one item to the in-memory
 * source. assertAlertsOnce then steps fake main-looper time until a blue-flash write appears. The
 * minutes argument sizes that window for each source, and the same window is run a second time to
 * show that the post is not alerted twice.
 */
package hk.teldato.swedawatch.model;

import android.os.Looper;

import com.facebook.LocalGraph;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.fragment.WatchSubFragment.PostFragmentTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New posts, polled while the watch is connected, reach the watch once. */
@RunWith(RobolectricTestRunner.class)
public class SWNotificationManagerTest {

    @Test
    public void newFacebookFeedItemAlertsOnce() throws Exception {
        Host host = Host.start();
        PostFragmentTest.loginFacebook(host);
        host.connectWatch();
        LocalGraph.addItem("feed", "hello", System.currentTimeMillis());
        assertAlertsOnce(host, Alert.PostType.Facebook, 1);
    }

    @Test
    public void newTweetAlertsOnce() throws Exception {
        Host host = Host.start();
        PostFragmentTest.loginTwitter(host);
        host.connectWatch();
        host.twitter.addTweet("hello", System.currentTimeMillis());
        assertAlertsOnce(host, Alert.PostType.Twitter, 1);
    }

    @Test
    public void savedTwitterTokenIsUsedAfterRestart() throws Exception {
        Host first = Host.start();
        PostFragmentTest.loginTwitter(first);
        // Tears down the first activity and service, so the second Host.start finds only what the
        // first run left behind.
        first.controller.pause().stop().destroy();
        first.serviceController.destroy();
        // The stopped polling loop's last queued turn runs (the process would be gone).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));

        Host host = Host.start();
        host.connectWatch();
        host.twitter.addTweet("hello", System.currentTimeMillis());
        // Twitter gets a two-minute window here, twice the one used in newTweetAlertsOnce.
        assertAlertsOnce(host, Alert.PostType.Twitter, 2);
        // No activity was launched along the way, so the tweet came through without the app
        // opening a screen.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    @Test
    public void newInstagramPostAlertsOnce() throws Exception {
        Host host = Host.start();
        PostFragmentTest.loginInstagram(host);
        host.connectWatch();
        host.instagram.addPost("hello", System.currentTimeMillis());
        assertAlertsOnce(host, Alert.PostType.Instagram, 5);
    }

    @Test
    public void noAlertWhileTheWatchIsAway() throws Exception {
        Host host = Host.start();
        PostFragmentTest.loginFacebook(host);
        LocalGraph.addItem("feed", "hello", System.currentTimeMillis());
        // Seventy fake seconds pass with no watch connected, more than the one-minute window
        // Facebook gets below.
        for (int i = 0; i < 70; i++) {
            passSecond();
        }
        host.idle();
        assertEquals(0, Alert.getAllAlerts().size());
        host.connectWatch();
        assertAlertsOnce(host, Alert.PostType.Facebook, 1);
    }

    /**
     * Lets polls run, a second of fake time per step so each poll's request is done before the
     * next: one alert of the type, the unread count up, the blue flash on the watch; none again.
     */
    private static void assertAlertsOnce(Host host, Alert.PostType type, int minutes) throws Exception {
        assertFalse(blueFlash(host));
        // Stops at the first blue flash or after minutes*60+10 steps: 70 steps for one minute, 310
        // for five.
        for (int i = 0; i < minutes * 60 + 10 && !blueFlash(host); i++) {
            passSecond();
        }
        // The loop can reach its bound while the last request is still in flight, so this waits
        // for the flash.
        host.waitFor(() -> blueFlash(host));
        List<Alert> alerts = Alert.getAllAlerts();
        assertEquals(1, alerts.size());
        assertEquals(type.ordinal(), alerts.get(0).getAlertSubType());
        // The unread-count preference must read exactly 1, not merely more than 0.
        assertEquals(1L, Model.getInstance().getPreference("SP_KEY_UNREAD_ALERT", 0L));

        // A second full window: a repeat poll of the same post must add no alert.
        for (int i = 0; i < minutes * 60 + 10; i++) {
            passSecond();
        }
        host.idle();
        assertEquals(1, Alert.getAllAlerts().size());
    }

    private static void passSecond() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(20);
    }

    private static boolean blueFlash(Host host) {
        // Scans every write so far, which is why assertAlertsOnce first checks there is none yet.
        // A write counts when its byte at index 1 is 3, the value the service tests' comments call
        // flashing.
        for (byte[] write : host.watch.getWrites()) {
            if (write[1] == 3) {
                return true;
            }
        }
        return false;
    }
}
