/*
 * Shows and edits a countdown timer alarm. Name, duration and repeat are held in temporary fields
 * (tempName on the shared fragment, tempTimerTime and tempRepeat here) until Save or Start writes
 * them to currentAlarm through saveAsTimer. Start toggles: it schedules the alarm through
 * SWAlarmManager when it is idle and shuts it down when it is counting, then locks or unlocks the
 * edit controls. While a countdown runs, the time cell is fed by the shared TimerDisplay ticking
 * into timerDisplayListener; otherwise it shows the chosen duration. onResume rebuilds every cell
 * from the temporary values, and onPause keeps the repeat checkbox and stops the ticking.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment.AlarmSettingFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.model.SWAlarmManager;
import hk.teldato.swedawatch.view.AlarmSettingCell;

public class TimerFragment extends AlarmContentFragment {
	
	private static final String TAG = "TimerFragment";

	Button buttonSave, buttonStart;
	Switch switchEnable;
	AlarmSettingCell cellName, cellTime, cellRepeat;
	
	/**
	 * Chosen countdown length in milliseconds; the picker dialog and saveAsTimer both use this
	 * unit.
	 */
	long tempTimerTime;
	boolean tempRepeat;
	
	/**
	 * Set only once a running countdown is displayed, so onPause and the idle branch of
	 * invalidateTimeCell check it for null first.
	 */
	SWAlarmManager.TimerDisplay timerDisplay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tempTimerTime = currentAlarm.getTimerTime();
		// Repeat starts checked only if the alarm is already a Timer with repeat 1; an alarm of
		// any other type starts unchecked whatever its repeat value.
		tempRepeat = currentAlarm.getAlarmType().equals(Alarm.Type.Timer) && currentAlarm.getRepeat()
				== 1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_alarm_timer, null);
		
		this.switchEnable = (Switch) view.findViewById(R.id.Switch_AlarmEnable);	
		this.switchEnable.setVisibility(View.INVISIBLE);
		
		this.cellName = (AlarmSettingCell) view.findViewById(R.id.Cell_Name);
		this.cellTime = (AlarmSettingCell) view.findViewById(R.id.Cell_Time);
		this.cellRepeat = (AlarmSettingCell) view.findViewById(R.id.Cell_Repeat);
		
		// The typed name goes into the shared tempName only on OK; Cancel leaves it unchanged.
		this.cellName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	final EditText editText = new EditText(context);
		    	editText.setText(fragment.tempName);
		    	
		    	builder.setView(editText);
		    	builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.tempName = editText.getText().toString();
						invalidateNameCell();
					}
				});
		    	builder.setNegativeButton(context.getString(R.string.cancel), null);
		    	builder.setTitle(cellName.getTitle());
		    	builder.show();
			}
		});
		
		this.cellTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				View timePicker = View.inflate(context, R.layout.dialog_timer_time_picker, null);
				final NumberPicker numberPickerSec = (NumberPicker) timePicker.findViewById(R.id.NumberPicker_Second);
				final NumberPicker numberPickerMin = (NumberPicker) timePicker.findViewById(R.id.NumberPicker_Minute);
				
				numberPickerMin.setMaxValue(23);
				numberPickerSec.setMaxValue(59);
				// Splits milliseconds into minutes and seconds, e.g. 125000 ms gives 2 min and 5
				// s; the OK handler reverses this as (2*60+5)*1000 = 125000.
				numberPickerMin.setValue((int) (tempTimerTime / 1000 / 60));
				numberPickerSec.setValue((int) (tempTimerTime / 1000 % 60));
				
				builder.setView(timePicker);
				builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tempTimerTime = (numberPickerMin.getValue() * 60 + numberPickerSec.getValue()) * 1000;
						invalidateTimeCell();
					}
				});
				builder.setTitle(R.string.countdown);
				builder.show();
			}
		});
		
		// Initial text only; onResume runs invalidateTimeCell, which replaces it with either live
		// ticks or the chosen duration.
		cellTime.setContent(currentAlarm.getTimerRemainingCountString());
		
        buttonSave = (Button) view.findViewById(R.id.Button_Save);
        buttonStart = (Button) view.findViewById(R.id.Button_Start);
		
        buttonSave.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
                // Save writes the current picks to the alarm without scheduling it, then leaves
                // the screen.
                tempRepeat = cellRepeat.isChecked();
                currentAlarm.saveAsTimer(fragment.tempName, tempRepeat, tempTimerTime);
                getActivity().onBackPressed();
            }
        });
        
        buttonStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Start does nothing but show a message unless the SP_KEY_MESSAGE_ALARM preference
				// is true.
				if(!Model.getInstance().getPreference("SP_KEY_MESSAGE_ALARM", false)){
					AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
					ab.setMessage(context.getString(R.string.msg_enable_alarm));
					ab.setNegativeButton(getString(R.string.ok), null);
					ab.show();
				}else{
	        		Log.d(TAG, "TimerFragment onClick - "+"currentAlarm.isTimerCountingdown(): "+currentAlarm.isTimerCountingdown());
	        		try{
	        			// Refreshes the alarm before its counting state is read below; any
	        			// exception is printed and the click carries on.
	        			fragment.currentAlarm.invalidate();
	        			currentAlarm.invalidate();
	        		}catch(Exception e){e.printStackTrace();}
	        		
	        		boolean wasCounting = currentAlarm.isTimerCountingdown();
	        		
	        		if(!wasCounting){
	        			// A zero duration is refused before anything is saved or scheduled.
	        			if(!isTimerTimeValid()){
	        				AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
	        				ab.setTitle(context.getString(R.string.msg_set_timer));
	        				ab.setNegativeButton(getString(R.string.cancel), null);
	        				ab.show();
	        				return;
	        			}
	        			
	        			// The picks are saved before scheduling, so the scheduled alarm carries
	        			// the new name, repeat and duration.
	        			tempRepeat = cellRepeat.isChecked();
		    			currentAlarm.saveAsTimer(fragment.tempName, tempRepeat, tempTimerTime);
		                SWAlarmManager.getInstance().scheduleAlarm(currentAlarm);
	        		}else{
	        			SWAlarmManager.getInstance().shutDownAlarm(currentAlarm);
	        		}
	        		// The state has just flipped, so the old value is the new edit permission: a
	        		// timer that was counting is now stopped and editable, and an idle one is now
	        		// running and locked.
	        		setEditEnabled(wasCounting);
	    			invalidateTimeCell();
	    			invalidateStartButton();	        			
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Locks or unlocks tab switching and every editable control; called with false while a
	 * countdown runs.
	 */
	private void setEditEnabled(boolean enabled) {
		fragment.setSwitchTabEnabled(enabled);
		cellTime.setClickable(enabled);
		cellRepeat.setCheckable(enabled);
		cellName.setClickable(enabled);
		switchEnable.setClickable(enabled);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		invalidateEnabled();
		invalidateNameCell();
		invalidateTimeCell();
		invalidateRepeat();
		invalidateStartButton();
		// Editing stays locked for as long as the alarm reports a running countdown.
		setEditEnabled(!currentAlarm.isTimerCountingdown());
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Keeps the checkbox state so invalidateRepeat can restore it in onResume; the ticking is
		// stopped so it no longer updates this view while paused.
		tempRepeat = cellRepeat.isChecked();
		if(timerDisplay != null){
			timerDisplay.stopCounting();
		}
		
	}
	
	private void invalidateStartButton(){
		buttonStart.setText(currentAlarm.isTimerCountingdown() ? getString(R.string.stop) : getString(R.string.start));
	}
	
	private void invalidateEnabled(){
		// The listener is removed first so that setting the switch from tempEnabled does not fire
		// it; it is attached again afterwards.
		switchEnable.setOnCheckedChangeListener(null);
		switchEnable.setChecked(fragment.tempEnabled);
		switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				fragment.tempEnabled = isChecked;
			}
		});
	}
	
	private void invalidateNameCell(){
		cellName.setContent(fragment.tempName);
	}
	
	private void invalidateTimeCell(){
		Log.d(TAG, "TimerFragment invalidateTimeCell - "+"currentAlarm.isTimerCountingdown(): "+currentAlarm.isTimerCountingdown());
		// While counting, the shared TimerDisplay pushes the remaining time to
		// timerDisplayListener; otherwise any ticking is stopped and the chosen duration is shown.
		if(currentAlarm.isTimerCountingdown()){
			timerDisplay = SWAlarmManager.TimerDisplay.getInstance();
			timerDisplay.startCounting(currentAlarm, timerDisplayListener);
		}else{
			if(timerDisplay!=null){
				timerDisplay.stopCounting();
			}
			cellTime.setContent(SWAlarmManager.Util.getIntervalString(tempTimerTime));
		}
	}
	
	private boolean isTimerTimeValid(){
		return tempTimerTime != 0;
	}
	
	/**
	 * Receives the remaining milliseconds from TimerDisplay; a value above zero is shown as is,
	 * and zero or less means the countdown ended.
	 */
	final SWAlarmManager.TimerDisplayListener timerDisplayListener = new SWAlarmManager.TimerDisplayListener(){

		@Override
		public void onTick(long time) {
			if(time>0){
				cellTime.setContent(SWAlarmManager.Util.getIntervalString(time));
			}else{
				// only a non-repeating timer is reset when it runs out
				if(currentAlarm.getRepeat() == 0){
					// Puts the screen back into the idle state that a Stop press leaves: the
					// chosen duration shown, the Start label and editing unlocked.
					timerDisplay.stopCounting();
					cellTime.setContent(SWAlarmManager.Util.getIntervalString(tempTimerTime));
					buttonStart.setText(getString(R.string.start));
					setEditEnabled(true);
				}
			}
		}
	};
	
	private void invalidateRepeat(){
		cellRepeat.setChecked(tempRepeat);
	}
}
