/*
 * The same alarm editor with the green title bar from the hk.com.sweda.swatch2 resources. Its own
 * factory is needed because a static method is not dispatched by subclass, so the parent's
 * newInstance would build the base class.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment.AlarmSettingFragment;

import android.os.Bundle;

import hk.com.sweda.swatch2.R;
import hk.teldato.swedawatch.database.model.Alarm;

public class MessageAlarmSettingFragmentSmartII extends MessageAlarmSettingFragment
{
    public static MessageAlarmSettingFragment newInstance(Alarm currentAlarm)
    {
        MessageAlarmSettingFragment fragment = new MessageAlarmSettingFragmentSmartII();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(KEY_ALARM, currentAlarm);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int onSetTitleBarBackgroundResource()
    {
        return R.drawable.greenbar;
    }
}
