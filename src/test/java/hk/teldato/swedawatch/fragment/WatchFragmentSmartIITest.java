/*
 * Checks the SmartII watch tab: the build runs the SmartII service and shows WatchFragmentSmartII
 * with no chat button. The first tap on a button only plays the opening animation. Once it
 * settles, taps open the sub-screens and the animation is switched off for later runs.
 */
package hk.teldato.swedawatch.fragment;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.WatchSubFragment.CallFragment;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.service.SWServiceSmartII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs in the SmartII build (mvn test -PsmartII). */
@RunWith(RobolectricTestRunner.class)
public class WatchFragmentSmartIITest {
    @Test
    public void firstTapPlaysTheAnimationThenTapsOpenTheScreens() throws Exception {
        final Host host = Host.start();
        // The service's exact class shows which build the test is running in.
        assertEquals(SWServiceSmartII.class, host.service.getClass());
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.FrameContainer) instanceof WatchFragmentSmartII);
        assertEquals(View.GONE, host.activity.findViewById(R.id.Button_Chat).getVisibility());
        final View call = host.activity.findViewById(R.id.Button_Call);
        final View message = host.activity.findViewById(R.id.Button_Message);
        final View post = host.activity.findViewById(R.id.Button_Post);

        // The first tap on Call keeps the watch tab in place and starts the animation instead of
        // opening the call screen.
        call.performClick();
        host.idle();
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.FrameContainer) instanceof WatchFragmentSmartII);
        // the buttons settle in a row: call left, message centre, post right
        host.waitFor(() -> call.getAlpha() == 1f && post.getAlpha() == 1f && message.getAlpha() == 1f);
        // Equal Y within one pixel and rising X from call to message to post show the settled row.
        assertEquals(call.getY(), message.getY(), 1f);
        assertTrue(call.getX() < message.getX() && message.getX() < post.getX());

        // Only a tap after the animation opens CallFragment, and KEY_SHOULD_ANIMATE is then stored
        // as false.
        call.performClick();
        host.idle();
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.FrameContainer) instanceof CallFragment);
        assertFalse(Model.getInstance().getPreference("KEY_SHOULD_ANIMATE", true));
    }
}
