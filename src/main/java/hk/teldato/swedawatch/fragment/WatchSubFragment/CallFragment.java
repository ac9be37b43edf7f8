/*
 * Shows call notification settings under a red title bar, with a ListView whose adapter adds two
 * switch rows, incoming call and missed call. It also gives the base adapter the preference keys
 * for sound and vibration. Each switch shows and writes its own boolean preference. Building the
 * content sets the shared sub-fragment marker to 2.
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

public class CallFragment extends WatchSubFragment {
    private static final String TAG = "CallFragment";
    private WatchSubFragmentListAdapter adapter;

    @Override
    protected String onSetTitleBarTitle() {
        return getString(R.string.call);
    }

    @Override
    protected int onSetTitleBarBackgroundResource() {
        return R.drawable.redbar;
    }

    @Override
    protected View onSetContentView() {
        RelativeLayout view = (RelativeLayout)View.inflate(getActivity(), R.layout.fragment_call, null);
        // Marker value for this screen; the chat screen uses 4 and the alert list 5.
        WatchFragment.currentSubFragment = 2;

        adapter = new CallListAdapter(getActivity());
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
     * Static, so it reaches the context through the base adapter's field and holds no reference to
     * the fragment.
     */
    private static class CallListAdapter extends WatchSubFragmentListAdapter {

        private CallListAdapter(Context context) { super(context); }

        protected int getExtraCount() {
            // Two rows, matching the two positions handled in getExtraView.
            return 2;
        }

        protected View getExtraView(int position, View convertView) {
            // A recycled row is rebound in full below: listener, title, icon and checked state.
            if (convertView == null)
                convertView = View.inflate(context, R.layout.cell_switch_icon_button, null);
            ImageView icon = (ImageView) convertView.findViewById(R.id.Icon);
            TextView title = (TextView) convertView.findViewById(R.id.Title);
            ImageButton button = (ImageButton) convertView.findViewById(R.id.Button);
            Switch toggle = (Switch) convertView.findViewById(R.id.Switch);
            // Each switch reads its own preference, defaulting to off, and gets a listener bound
            // to the same key so toggling writes it back. A recycled row's old listener is dropped
            // first, so setting the state does not write it under the other key.
            toggle.setOnCheckedChangeListener(null);
            // Only positions 0 and 1 are handled; any other position would keep whatever the
            // recycled row showed.
            switch (position) {
                case 0:
                    title.setText(context.getString(R.string.incomingcall));
                    icon.setImageResource(R.drawable.events_incomming_call);
                    toggle.setChecked(Model.getInstance().getPreference("SP_KEY_CALL_INCOMING", false));
                    toggle.setOnCheckedChangeListener(getCheckedChangeListener("SP_KEY_CALL_INCOMING"));
                    break;
                case 1:
                    title.setText(context.getString(R.string.missedcall));
                    icon.setImageResource(R.drawable.events_missed_call);
                    toggle.setChecked(Model.getInstance().getPreference("SP_KEY_CALL_MISSEDCALL", false));
                    toggle.setOnCheckedChangeListener(getCheckedChangeListener("SP_KEY_CALL_MISSEDCALL"));
                    break;
            }

            // The row's image button is hidden on every bind; only the switch is used here.
            button.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        protected String getPreferenceKeyForAlarm() {
            // Key for the call sound setting, handed to the base adapter.
            return "SP_KEY_CALL_SOUND";
        }

        @Override
        protected String getPreferenceKeyForVibration() {
            // Key for the call vibration setting, handed to the base adapter.
            return "SP_KEY_CALL_VIBRATION";
        }
    }

}
