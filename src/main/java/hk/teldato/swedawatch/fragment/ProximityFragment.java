/*
 * Shows the watch's estimated distance from the phone on a seek bar, lets the user set the alarm
 * distance and toggle the proximity alarm, and sends a find-me command to the watch. Distances
 * between kProximityNearDistance and kProximityFarDistance map linearly onto 0..1, and that
 * fraction drives both the seek bar progress and the watch indicator's offset. The track ends are
 * measured after layout in a posted runnable. RSSI callbacks from the service then move the watch
 * indicator. onResume registers the BLE and button callbacks, and onPause unregisters them.
 */
package hk.teldato.swedawatch.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.SWActivity;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.SWUtil;

public class ProximityFragment extends SWFragment{

    private static final String TAG = "ProximityFragment";

    /**
     * Near and far bound the range shown on the bar; the default 38.75 sits at (38.75-5)/45 = 0.75
     * of it.
     */
    public static final float kProximityNearDistance = 5.0f;
    public static final float kProximityDefaultDistance = 38.75f;
    public static final float kProximityFarDistance = 50f;

    private TextView rssiView;
	private RelativeLayout indicatorHere;
	private RelativeLayout indicatorWatch;
	private SeekBar seekbar;
	/**
	 * X positions of the track ends in pixels, set after layout; both stay 0 until the posted
	 * runnable runs, so earlier indicator moves translate by 0.
	 */
	private int seekBarLeft;
	private int seekBarRight;

    private SWActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_proximity, container, false);
        Log.d(TAG, "onCreateView - contentView: " + contentView);

        activity = (SWActivity) getActivity();

        Button buttonFind = (Button)contentView.findViewById(R.id.Button_FindWatch);
        buttonFind.setOnClickListener(onFindWatchClicked);
        
        Switch switchProximityAlert = (Switch)contentView.findViewById(R.id.Switch_ProximityAlert);
        // The proximity alarm defaults to on.
        switchProximityAlert.setChecked(Model.getInstance().getPreference("SP_KEY_PROXIMITY_ALARM", true));
        switchProximityAlert.setOnCheckedChangeListener(onSwitchChangeListener);

        indicatorHere = (RelativeLayout)contentView.findViewById(R.id.Indicator_You);        
        indicatorWatch = (RelativeLayout)contentView.findViewById(R.id.Indicator_Watch);
        
        seekbar = (SeekBar) contentView.findViewById(R.id.Seekbar);
        seekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        float distance = Model.getInstance().getPreference("SP_KEY_PROXIMITY_DISTANCE", kProximityDefaultDistance);
        // The saved distance becomes progress: 38.75 gives 0.75, which on a bar with a maximum of
        // 100 becomes 75.
        seekbar.setProgress((int) (percentageOfProximityDistance(distance) * seekbar.getMax()));


        // Posted so the seek bar and indicators are measured first; their widths read 0 before
        // layout.
        contentView.post(new Runnable() {
			
			@Override
			public void run() {

				// Half the progress drawable's intrinsic width, already in pixels, is trimmed from
				// each end. Width 20 px gives 10 px per side.
				int padding = seekbar.getProgressDrawable().getIntrinsicWidth() / 2;
				seekBarLeft = seekbar.getLeft() + padding;
				seekBarRight = seekbar.getLeft() + seekbar.getWidth() - padding;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicatorHere.getLayoutParams();
                // Centres each indicator on the track's left end; the watch indicator then moves
                // right by translationX.
                layoutParams.leftMargin = -indicatorHere.getWidth() / 2 + seekBarLeft;
                indicatorHere.setLayoutParams(layoutParams);

                indicatorHere.setVisibility(View.VISIBLE);

                layoutParams = (RelativeLayout.LayoutParams) indicatorWatch.getLayoutParams();
                layoutParams.leftMargin = -indicatorWatch.getWidth() / 2 + seekBarLeft;
                indicatorWatch.setLayoutParams(layoutParams);

                indicatorWatch.setVisibility(View.VISIBLE);
			}
		});
        
        rssiView = (TextView) contentView.findViewById(R.id.Text_Rssi);
        // The raw RSSI text is shown only when Model.isDebugging is set.
        if (Model.isDebugging) rssiView.setVisibility(View.VISIBLE);

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate - savedInstanceState: " + savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume - : ");
        if (getView() != null) rssiView = (TextView) getView().findViewById(R.id.Text_Rssi);
        SWService service = null;
        // Without a service, no callbacks are registered and the indicator stays where it was.
        if (getActivity() != null) service = ((SWActivity) getActivity()).getService();
        if (service != null) {
            service.registerCallback(callback);
            service.registerButtonCallback(new SWUtil.DefaultButtonCallback(getActivity()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart - : ");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause - : ");

        // Cleared so late RSSI callbacks skip the debug text. It is reassigned in onCreateView
        // and onResume.
        rssiView = null;
        SWService service = null;
        if (getActivity() != null) service = ((SWActivity) getActivity()).getService();
        if (service != null) {
            service.unregisterCallback();
            service.unregisterButtonCallback();
        }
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
     * Each RSSI reading is converted to a distance, and the watch indicator is animated to that
     * distance's fraction of the bar.
     */
    private final ILBLECallback callback = new ILBLECallback.Null() {

		@Override
		public void onReadRemoteRssi(String ad, int rssi) {
			super.onReadRemoteRssi(ad, rssi);

            refreshIndicator((float) SWService.rssiToDistance(rssi));

            if (Model.isDebugging && rssiView != null) rssiView.setText("(DEBUG MESSAGE)\n" + rssi + "\n" + SWService.rssiToDistance(rssi));
		}
    };

	private float proximityDistanceOfPercentage(float percentage){
		// Inverse of percentageOfProximityDistance without clipping: 0.5 gives 5 + 45 * 0.5 =
		// 27.5.
		return kProximityNearDistance+(kProximityFarDistance-kProximityNearDistance)*percentage;
	}
	
	private float percentageOfProximityDistance(float distance){
		// Clamps to the near-to-far range first, so 2 gives 0, 80 gives 1 and 27.5 gives 0.5.
		float clipDistance = distance;
		if(clipDistance<kProximityNearDistance)clipDistance=kProximityNearDistance;
		else if(clipDistance>kProximityFarDistance)clipDistance=kProximityFarDistance;
		return (clipDistance-kProximityNearDistance)/(kProximityFarDistance-kProximityNearDistance);
		
	}
	
	private CompoundButton.OnCheckedChangeListener onSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Stores the switch's checked state on each change.
			Model.getInstance().setPreference("SP_KEY_PROXIMITY_ALARM", buttonView.isChecked());
		}

	};


    private View.OnClickListener onFindWatchClicked = new View.OnClickListener() {

    	@Override
        public void onClick(View v) {
		    // Find-me is sent only when the service exists, but the alert is recorded and the
		    // unread counter raised by one either way.
		    SWService service = activity.getService();
		    if (service != null) service.sendCommandForFindMe();
		    Alert.saveNewAlert(Alert.OtherType.FindWatch);
            Model.getInstance().setPreference("SP_KEY_UNREAD_ALERT", Model.getInstance().getPreference("SP_KEY_UNREAD_ALERT", 0L) + 1L);
		}

    };

	private void refreshIndicator(float distance){
		animateIndicatorWatchToPercentage(percentageOfProximityDistance(distance));
	}
	
	private void animateIndicatorWatchToPercentage(float percentage){
		// Translation is relative to the left-end margin set after layout, so 0.5 on a 400 px
		// track moves the indicator 200 px.
		ViewPropertyAnimator.animate(indicatorWatch).translationX((seekBarRight-seekBarLeft)*percentage).start();
	}
	
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The distance is saved only when the user lets go, not during the drag; progress 75
			// of 100 stores 38.75.
			float percentage = (float)seekBar.getProgress()/seekBar.getMax();
			float distance = proximityDistanceOfPercentage(percentage);
			Model.getInstance().setPreference("SP_KEY_PROXIMITY_DISTANCE", distance);
		}
	};
}
