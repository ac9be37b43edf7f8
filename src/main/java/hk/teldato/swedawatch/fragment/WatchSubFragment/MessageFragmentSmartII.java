/*
 * Smart II message settings: a green title bar and an adapter with seven extra rows, the first
 * four from MessageListAdapter and the last three taken from ChatFragment's adapter.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.content.Context;
import android.view.View;

import hk.com.sweda.swatch2.R;

public class MessageFragmentSmartII extends MessageFragment
{
    @Override
    protected int onSetTitleBarBackgroundResource()
    {
        return R.drawable.greenbar;
    }

    @Override protected MessageListAdapter getListAdapter()
    {
        return new MessageListAdapterSmartII(getActivity(), this);
    }

    protected static class MessageListAdapterSmartII extends MessageListAdapter
    {
        private ChatFragment.ChatListAdapter extendedAdapter;

        public MessageListAdapterSmartII(Context context, MessageFragment fragment)
        {
            super(context, fragment);

            extendedAdapter = new ChatFragment.ChatListAdapter(context);
        }

        @Override protected int getExtraCount()
        {
            return 7;
        }

        @Override protected View getExtraView(int position, View cellView)
        {
            // Positions 4 to 6 go to the chat adapter shifted by 4, so 4 becomes 0 and 6 becomes
            // 2; 0 to 3 stay with MessageListAdapter.
            return position > 3 ? extendedAdapter.getExtraView(position - 4, cellView) : super.getExtraView(position, cellView);
        }
    }
}
