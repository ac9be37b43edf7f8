/*
 * Lists stored alerts, with a header bar offering delete-all and a sort choice, and a ListView
 * driven by an inner adapter that holds the current query result. Both header actions reload the
 * adapter from Alert queries; delete-all resets the list to date order. A long press on a row
 * vibrates briefly and, once confirmed, removes that alert from the in-memory list and from
 * storage. Each resume zeroes the stored unread-alert count, and building the content sets the
 * shared sub-fragment marker to 5.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.fragment.WatchFragment;
import hk.teldato.swedawatch.model.Model;

import java.util.List;

public class AlertListFragment extends WatchSubFragment{


    private static final String TAG = "AlertListFragment";
    /**
     * Created in onSetContentView and used by the header dialogs, so the header buttons need the
     * content view built before they are clicked.
     */
    private AlertListAdapter adapter;

    @Override
    protected String onSetTitleBarTitle() {
        return null;
    }

    @Override
    protected View onSetTitleBar(LayoutInflater layoutInflater) {
        // The header layout supplies its own delete and sort buttons; it is inflated with no
        // parent.
        View titleBar = layoutInflater.inflate(R.layout.cell_alert_list_header, null);
        final Button btnDelete = (Button) titleBar.findViewById(R.id.Button_Delete);
        Button btnSort = (Button) titleBar.findViewById(R.id.Button_Sort);
        btnDelete.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                // Cancel has no listener, so it only closes the dialog.
                ab.setTitle(getString(R.string.msg_delete_all_alerts))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After deletion the list is reloaded by date, whatever sort was
                                // chosen before.
                                Alert.deleteAllAlerts();
                                adapter.setAlerts(Alert.getAllAlertsSortByDate());
                            }
                        }).create().show();
            }});
        btnSort.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                ab.setTitle(getString(R.string.alertlist)).setItems(new CharSequence[]{getString(R.string.bydate), getString(R.string.bygroup)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first item ("by date"); any other index sorts by type.
                        if (which == 0)
                            adapter.setAlerts(Alert.getAllAlertsSortByDate());
                        else
                            adapter.setAlerts(Alert.getAllAlertsSortByType());
                    }
                }).create().show();
            }});
        return titleBar;
    }

    @Override
    protected int onSetTitleBarBackgroundResource() {
        // A resource id, as the base expects; a colour value is not one.
        return android.R.color.darker_gray;
    }

    @Override
    protected View onSetContentView() {
        RelativeLayout view = (RelativeLayout)View.inflate(getActivity(), R.layout.fragment_alert_list, null);
        // Marker value for this screen; the call and chat screens use 2 and 4.
        WatchFragment.currentSubFragment = 5;

        adapter = new AlertListAdapter();
        // The list is loaded before the adapter is attached, so getCount never sees a null list.
        adapter.setAlerts(Alert.getAllAlertsSortByDate());

        ListView listView = (ListView) view.findViewById(R.id.List);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the list counts as reading every alert, so the unread count is stored as a long
        // zero.
        Model.getInstance().setPreference("SP_KEY_UNREAD_ALERT", 0L);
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
     * Two row backgrounds used alternately by getView.
     */
    private enum AlertListStyle implements _AlertListStyle {
        style1 {
            @Override
            public int getBackgroundResource() {
                return R.drawable.list_style_1;
            }
        },
        style2 {
            @Override
            public int getBackgroundResource() {
                return R.drawable.list_style_2;
            }
        };
    }

    private interface _AlertListStyle {
        public int getBackgroundResource();
    }

    private class AlertListAdapter extends BaseAdapter {

        /**
         * Null until setAlerts; replaced wholesale by each setAlerts call.
         */
        List<Alert> alerts;

        public void setAlerts(List<Alert> alerts) {
            this.alerts = alerts;
            // Tells the attached ListView to rebind its rows with the new list.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Object getItem(int position) {
            return alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids do not identify alerts.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when given one; every field below is rebound, because a
            // recycled row still shows its old alert.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.cell_alert_list, null);
            }

            // Even positions get style1 and odd ones style2; e.g. position 3 gets style2. The
            // background is set on every bind, because recycled rows keep their old one.
            if (position % 2 == 0)
                convertView.setBackgroundResource(AlertListStyle.style1.getBackgroundResource());
            else
                convertView.setBackgroundResource(AlertListStyle.style2.getBackgroundResource());

            TextView title = (TextView) convertView.findViewById(R.id.Title);
            TextView desc = (TextView) convertView.findViewById(R.id.Description);
            ImageView icon = (ImageView) convertView.findViewById(R.id.Icon);

            final Alert alert = (Alert)getItem(position);
            Alert.AlertResource alertResource = alert.getAlertResource();

            convertView.setLongClickable(true);
            // Replaced on every bind, so the listener always captures this bind's position and
            // alert.
            convertView.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    // A 25ms vibration marks the long press, using the application context.
                    Vibrator vibrator = (Vibrator)(Model.applicationContext.getSystemService(Context.VIBRATOR_SERVICE));
                    vibrator.vibrate(25);
                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                    ab.setTitle(R.string.msg_delete_alert);
                    ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Removes by the captured index from the in-memory list, deletes the
                            // record, then refreshes so the rows below shift up.
                            adapter.alerts.remove(position);
                            alert.delete();
                            notifyDataSetChanged();
                        }
                    });
                    ab.setNegativeButton(R.string.cancel, null);
                    ab.create().show();
                    // Returns false, so the long click is reported as not consumed.
                    return false;
                }
            });

            // Title and icon come from the alert's resource descriptor; the description shows the
            // alert's time.
            title.setText(alertResource.normalExp());
            desc.setText(alert.getTimeString());

            icon.setImageResource(alertResource.thumbnail());

            return convertView;
        }

    }

}
