/*
 * Shows chat notification settings under a green title bar, with a ListView whose adapter adds
 * three rows: SMS, WhatsApp and WeChat. Only the SMS row has a working switch bound to a boolean
 * preference. The other two show the layout's detail text and keep their switch invisible. The
 * adapter also supplies the chat sound and vibration keys, and building the content sets the
 * shared sub-fragment marker to 4.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.WatchFragment;
import hk.teldato.swedawatch.model.Model;

public class ChatFragment extends WatchSubFragment{

    private static final String TAG = "ChatFragment";
    private WatchSubFragmentListAdapter adapter;

    @Override
    protected String onSetTitleBarTitle() {
        return getString(R.string.chat);
    }

    @Override
    protected int onSetTitleBarBackgroundResource(){
        return R.drawable.greenbar;
    }

    @Override
    protected View onSetContentView() {
        RelativeLayout view = (RelativeLayout)View.inflate(getActivity(), R.layout.fragment_chat, null);
        // Marker value for this screen; the call screen uses 2 and the alert list 5.
        WatchFragment.currentSubFragment = 4;

        adapter = new ChatListAdapter(getActivity());
        ListView listView = (ListView) view.findViewById(R.id.List);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume - : ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,  "onStart - : ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause - : ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop - : ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy - : ");
    }

    /**
     * Protected and static, so other classes in this package can reuse it without a fragment
     * instance.
     */
    protected static class ChatListAdapter extends WatchSubFragmentListAdapter {

        public ChatListAdapter(Context context) {
            super(context);
        }

        protected int getExtraCount() {
            // Three rows: positions 0 to 2 in getExtraView.
            return 3;
        }

        protected View getExtraView(int position, View convertView){
            if (convertView == null){
                // Recycled rows come back with any layout; each case below resets the visibility
                // of both the switch and the detail text.
                convertView = View.inflate(context, R.layout.cell_switch_icon_button, null);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.Icon);
            TextView title = (TextView) convertView.findViewById(R.id.Title);
            TextView detailText = (TextView) convertView.findViewById(R.id.DetailText);
            ImageButton button = (ImageButton) convertView.findViewById(R.id.Button);
            Switch toggle = (Switch) convertView.findViewById(R.id.Switch);


            // The image button is hidden for every row.
            button.setVisibility(View.GONE);
            switch (position) {
                case 0:
                    title.setText(context.getString(R.string.sms));
                    icon.setImageResource(R.drawable.events_sms);
                    // The SMS switch reads its preference, defaulting to off, and writes back
                    // through a listener bound to the same key. A row recycled from the other two
                    // gets its switch back and its detail text hidden.
                    detailText.setVisibility(View.GONE);
                    toggle.setVisibility(View.VISIBLE);
                    toggle.setChecked(Model.getInstance().getPreference("SP_KEY_CHAT_SMS", false));
                    toggle.setOnCheckedChangeListener(getCheckedChangeListener("SP_KEY_CHAT_SMS"));
                    break;
                case 1:
                    title.setText(context.getString(R.string.whatsapp));
                    icon.setImageResource(R.drawable.events_whatsapp);
                    // The detail text is not set here, so it shows whatever the layout provides.
                    detailText.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the switch's space, so this row lines up
                    // with the SMS row.
                    toggle.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    title.setText(context.getString(R.string.wechat));
                    icon.setImageResource(R.drawable.events_wechat);
                    // Same as the WhatsApp row: detail text shown, switch hidden but still taking
                    // space.
                    detailText.setVisibility(View.VISIBLE);
                    toggle.setVisibility(View.INVISIBLE);
                    break;
            }

            return convertView;
        }

        @Override
        protected String getPreferenceKeyForAlarm() {
            return "SP_KEY_CHAT_SOUND";
        }

        @Override
        protected String getPreferenceKeyForVibration() {
            return "SP_KEY_CHAT_VIBRATION";
        }
    }

}
