/*
 * Boots the app under Robolectric with native graphics, prints every text in the activity's window
 * one per line, and saves a rendered image of the screen. It asserts nothing, so it fails only if
 * starting or drawing throws.
 */
package hk.teldato.swedawatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android would (see Host), prints the texts on screen and writes
 * target/screen.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host host = Host.start();
        for (String text : Host.texts(host.activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        Host.screenshot(host.activity, "target/screen.png");
        System.out.println("screenshot: target/screen.png");
    }
}
