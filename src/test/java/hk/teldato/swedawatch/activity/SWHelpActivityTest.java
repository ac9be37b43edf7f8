/*
 * Opens the help screen and checks that its pager has four pages. Tapping the second page must
 * show an InstructionFragment in FrameContainer, with one list row per string in
 * instruction_string_2 and the action bar titled instruction. Back must then remove that fragment,
 * restore the help title and leave the pager shown.
 */
package hk.teldato.swedawatch.activity;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.teldato.swedawatch.Host;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.InstructionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SWHelpActivityTest {
    @Test
    public void pageTapShowsInstructionsAndBackReturnsToPages() throws Exception {
        Host host = Host.start();
        host.activity.findViewById(R.id.Button_Help).performClick();
        SWHelpActivity help = host.startNext(SWHelpActivity.class);
        ViewPager pager = (ViewPager) help.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());

        // setCurrentItem(1) followed by getChildAt(1) relies on the pager's children following
        // page order, so the second child is the page just made current.
        pager.setCurrentItem(1);
        host.idle();
        pager.getChildAt(1).performClick();
        host.idle();
        InstructionFragment instructions = (InstructionFragment) help.getSupportFragmentManager().findFragmentById(R.id.FrameContainer);
        ListView list = (ListView) ((ViewGroup) instructions.getView()).getChildAt(0);
        assertEquals(help.getResources().getStringArray(R.array.instruction_string_2).length, list.getAdapter().getCount());
        assertEquals(help.getString(R.string.instruction), help.getActionBar().getTitle());

        help.onBackPressed();
        host.idle();
        assertNull(help.getSupportFragmentManager().findFragmentById(R.id.FrameContainer));
        assertEquals(help.getString(R.string.help), help.getActionBar().getTitle());
        assertTrue(pager.isShown());
    }
}
