/*
 * Checks that ClassExtensionUtil passes int and boolean values to a static factory with primitive
 * parameters, and an int to a constructor taking one.
 */
package hk.teldato.swedawatch.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.teldato.swedawatch.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClassExtensionUtilTest {
    /** A fragment made by a factory with primitive parameters, as the app's fragments are. */
    public static class PageFragment extends Fragment {
        public static PageFragment newInstance(int page, boolean last) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("page", page);
            args.putBoolean("last", last);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Has only a public int constructor for instantiate to match.
     */
    public static class Page {
        final int number;

        public Page(int number) {
            this.number = number;
        }
    }

    @Test
    public void numbersAndBooleansReachPrimitiveParameters() throws Exception {
        Model.applicationContext = RuntimeEnvironment.getApplication();
        // 3 and true must arrive as page and last in the fragment's arguments.
        PageFragment fragment = ClassExtensionUtil.newInstance(PageFragment.class, 3, true);
        assertEquals(3, fragment.getArguments().getInt("page"));
        assertTrue(fragment.getArguments().getBoolean("last"));
        assertEquals(7, ClassExtensionUtil.instantiate(Page.class, 7).number);
    }
}
