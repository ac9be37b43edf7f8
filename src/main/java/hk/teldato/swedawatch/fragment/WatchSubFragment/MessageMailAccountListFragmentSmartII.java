/*
 * Same mail account list as MessageMailAccountListFragment, only with a green title bar.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import hk.com.sweda.swatch2.R;

public class MessageMailAccountListFragmentSmartII extends MessageMailAccountListFragment
{
    @Override
    protected int onSetTitleBarBackgroundResource()
    {
        return R.drawable.greenbar;
    }
}
