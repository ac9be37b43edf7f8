/*
 * Same alarm list as MessageAlarmListFragment, only with a green title bar.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import hk.com.sweda.swatch2.R;

public class MessageAlarmListFragmentSmartII extends MessageAlarmListFragment
{
    @Override
    protected int onSetTitleBarBackgroundResource()
    {
        return R.drawable.greenbar;
    }
}
