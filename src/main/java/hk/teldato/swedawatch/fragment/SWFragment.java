/*
 * Abstract support-library Fragment base for these screens; it adds only a log tag.
 */
package hk.teldato.swedawatch.fragment;

import android.support.v4.app.Fragment;

public abstract class SWFragment extends Fragment {
    private static final String TAG = "SWFragment";
}
