/*
 * Runs the Bluetooth LE side of a wearable alert device: it scans for and reconnects to a paired
 * device whose advertised name is in a resource whitelist, turns phone broadcasts (posts, calls,
 * SMS, mail, calendar, alarms, low battery) into stored alerts and LED, vibration and buzzer
 * commands, and reacts to button notifications from the device. Commands are not written directly;
 * sendCommand stages them in newCommand, and a one-second loop started after service discovery
 * merges in repeat reminders, records the result in oldCommand and writes it to the send
 * characteristic. A parallel one-second RSSI loop filters signal strength, converts it to metres
 * and raises or clears an out-of-range alarm, which writes immediately and suppresses the staged
 * writes until cancelled. connectedDevice is set only after service discovery and cleared on
 * disconnect, and it gates staging, battery reads and RSSI reads.
 */
package hk.teldato.swedawatch.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import hk.teldato.ble.ILBLEDeviceCharacteristic;
import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.database.model.Alarm;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.database.model.Pin;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.model.SWNotificationManager;
import hk.teldato.swedawatch.util.SWUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclass of ILBLEService that uses the inherited mBLEManager, mServiceHandler and
 * mCallbackHandler fields and overrides its scan, connection, notify, read and RSSI callbacks.
 */
public class SWService extends ILBLEService {

    private static final String TAG = "SWService";

    /**
     * GATT service holding the notify characteristic that carries button events and the write
     * characteristic that receives encoded commands.
     */
    static final String SERVICE_ADDRESS = "0000FFF0-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Bluetooth SIG Battery Service; together with the Battery Level characteristic below
     * it is what readBatteryLevel reads.
     */
    static final String SERVICE_BATTERY_LEVEL = "0000180F-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_DATA_ADDRESS = "0000FFF4-0000-1000-8000-00805f9b34fb";
    static final String READ_DATA_ADDRESS = "0000FFF5-0000-1000-8000-00805f9b34fb";

    static final String BATTERY_LEVEL_ADDRESS = "00002A19-0000-1000-8000-00805f9b34fb";
    static final String SEND_DATA_ADDRESS = "0000FFF3-0000-1000-8000-00805f9b34fb"; //write
    static final String SEND_ENCRYPT_ADDRESS = "0000FFF1-0000-1000-8000-00805f9b34fb";
    static final String READ_ENCRYPT_ADDRESS = "0000FFF2-0000-1000-8000-00805f9b34fb";


    /**
     * Addresses already reported during the current scan; startScan clears it and seeds it with
     * the paired address, so the paired device is connected to without being listed to the UI.
     */
    private ArrayList<String> scannedDevices = new ArrayList<String>();

    /**
     * Advertised names accepted by isTargetedDevice, loaded from resources in onCreate; being
     * static, every instance shares the last loaded array.
     */
    private static String[] targetDevices;

    /**
     * Edge flag for the range alarm: true between outOfRange and backinRange, so each crossing of
     * the distance threshold fires once instead of on every RSSI reading.
     */
    private boolean isOutOfRange = false;

    /**
     * Address of the device whose services were discovered; null while disconnected, which makes
     * sendCommand drop requests and readBatteryLevel report -1.
     */
    String connectedDevice;
    /**
     * Staging slot filled by sendCommand, then consumed and reset by performSendCommand on each
     * loop tick.
     */
    SWCommand newCommand = SWCommand.getOffCommand();
    /**
     * Last state written through the staged loop, kept field by field with Ignore values skipped;
     * its fields drive the repeat counters, and it is replayed after a range alert is cancelled.
     */
    private SWCommand oldCommand = SWCommand.getOffCommand();

    /**
     * Maps each broadcast action to a stored alert and a device command; posts, messages and chats
     * go through sendCommand(AlertType), while calls use the call-specific builders. Unknown
     * actions are only logged.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "SWService onReceive - action: " + action);
            if(Model.isDebugging) {
                Toast.makeText(Model.applicationContext, "Debug(notif): " + action, Toast.LENGTH_SHORT).show();
            }
            if (action.equals("FBHomeBroadCast") || action.equals("FBFeedBroadCast") || action.equals("FBInboxBroadCast")) {
                saveNewAlert(Alert.PostType.Facebook);
                sendCommand(Alert.AlertType.Post);
            } else if (action.equals("TweetBroadCast")) {
                saveNewAlert(Alert.PostType.Twitter);
                sendCommand(Alert.AlertType.Post);
            } else if (action.equals("IGNewsFeedBroadCast")) {
                saveNewAlert(Alert.PostType.Instagram);
                sendCommand(Alert.AlertType.Post);
            } else if (action.equals("ProxyIncomingCallBroadcast")) {
                saveNewAlert(Alert.CallType.IncomingCall);
                sendCommandForIncomingCall();
            } else if (action.equals("ProxyEndIncomngCallBroadcast")) {
                sendCommandForPickedUpCall();
            } else if (action.equals("ProxyPickedUpCallBroadcast")) {
                sendCommandForPickedUpCall();
            } else if (action.equals("ProxyMissedCallBroadcast")) {
                saveNewAlert(Alert.CallType.MissedCall);
                sendCommandForMissedCall();
            } else if (action.equals("ProxyLowBatteryBroadcast")) {
                saveNewAlert(Alert.MessageType.LowBattery);
                sendCommand(Alert.AlertType.Message);
            } else if(action.equals("ProxyEventAlertBroadcast")){
                saveNewAlert(Alert.MessageType.Calendar);
                sendCommand(Alert.AlertType.Message);
            } else if(action.equals("ProxyMailUpdateBroadcast")){
                saveNewAlert(Alert.MessageType.Mail);
                sendCommand(Alert.AlertType.Message);
            } else if(action.equals("ProxyAlarmBroadcast")){
                saveNewAlert(Alert.MessageType.Alarm);
                // -1 marks a missing id extra, for which showAlarmAlert shows nothing.
                int id = intent.getIntExtra("id", -1);
                showAlarmAlert(context, id);
                sendCommand(Alert.AlertType.Message);
            } else if (action.equals("ProxySmsBroadcast")) {
                saveNewAlert(Alert.ChatType.SMS);
                // SMS goes through smsAlertType so a subclass can choose a different LED and
                // preference group.
                sendCommand(smsAlertType());
            }
        }
    };

    /**
     * Alert category used for SMS; Chat maps to the green LED and the chat vibration and sound
     * preferences in sendCommand(AlertType).
     */
    protected Alert.AlertType smsAlertType(){
        return Alert.AlertType.Chat;
    }

    /**
     * Persists the alert and bumps the unread counter stored under SP_KEY_UNREAD_ALERT; a stored
     * count of 4 becomes 5.
     */
    private void saveNewAlert(Alert.SubType type){
        Alert.saveNewAlert(type);
        long alertCounts = Model.getInstance().getPreference("SP_KEY_UNREAD_ALERT", 0L);
        alertCounts += 1;
        Model.getInstance().setPreference("SP_KEY_UNREAD_ALERT", alertCounts);
    }

    /**
     * Shows the alarm's name as a toast and as a notification; each is attempted in its own try
     * block, so a failure in the toast still lets the notification be tried.
     */
    private void showAlarmAlert(Context context, int id){
        if(id != -1){
            // The receiver may run before onCreate has set a context, so the receiving context is
            // used as a fallback.
            if(Model.applicationContext == null){
                Model.applicationContext = context;
            }
            Alarm alarm = Alarm.getAlarmById(id);
            try{
                Toast.makeText(Model.applicationContext, alarm.getName(), Toast.LENGTH_LONG).show();
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                SWUtil.showNotification(Model.applicationContext, alarm.getName(), false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Bluetooth turned on starts a scan for the paired device after 500 ms, and nothing happens
     * without a paired device; turned off closes the current connection.
     */
    @Override
    protected void onBluetoothStateChange(boolean on) {
        Log.d(TAG, "SamicoRemoteService onBluetoothStateChange - on: " + on);
        if (on) {
            String pairedId = Model.getInstance().getPairedDevice();
            if (pairedId != null) {
                mServiceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                }, 500);
            }

        } else {
            if (connectedDevice != null) {
                Log.d(TAG, "SamicoRemoteService onBluetoothStateChange - connectedDevice: " + connectedDevice);
                disconnectDevice(connectedDevice);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before any scan is started, since onDeviceScanned iterates this array.
        targetDevices = getResources().getStringArray(R.array.service_target_device);
        if (Model.applicationContext == null) {
            Model.applicationContext = getApplicationContext();
        }
        // Hands the broadcast receiver to the notification manager, which delivers the phone
        // events handled above; onDestroy shuts it down.
        SWNotificationManager.getInstance().init(broadcastReceiver);

        String pairedId = Model.getInstance().getPairedDevice();
        // Reconnecting is done by scanning, because onDeviceScanned connects as soon as the paired
        // address is reported.
        if (pairedId != null && mBLEManager != null) { //Automatically reconnect last device
            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SWNotificationManager.getInstance().shutDown();

        String pairedId = Model.getInstance().getPairedDevice();
        if (pairedId != null && mBLEManager != null) {
            disconnectDevice(pairedId);
        }
    }

    public void stopScan() {
        Log.d(TAG, "SWService stopScan - : ");
        if(mBLEManager != null){
            mBLEManager.stopScan();
        }
    }

    /**
     * Resets the per-scan list before scanning; the paired address is pre-added so it never
     * reaches the UI list but still triggers auto-connect in onDeviceScanned.
     */
    public void startScan() {
        Log.d(TAG, "SWService startScan - : ");
        scannedDevices.clear();
        String pairedId = Model.getInstance().getPairedDevice();
        if(pairedId != null){
            scannedDevices.add(pairedId);
        }
        if(mBLEManager != null){
            mBLEManager.secureStartScan();
        }
    }

    /**
     * Returns the empty string when the lookup throws, for example when mBLEManager is null.
     */
    public String getDeviceName(String ad){
        String name = "";
        try{
            name = mBLEManager.getDeviceName(ad);
        }catch (Exception e){
            e.printStackTrace();
        }

        return name;
    }

    public boolean hasConnectedDevice(){
        return connectedDevice != null;
    }

    /**
     * Returns the live list rather than a copy, so it changes as scans report devices.
     */
    public ArrayList<String> getScannedDevices(){
        return scannedDevices;
    }

    public void connectDevice(String ad) {
        mBLEManager.smartConnectDevice(ad);
    }

    public void disconnectDevice(String ad) {
        mBLEManager.closeConnection(ad);
    }

    /**
     * Linear match of the advertised name against the whitelist; a null name never matches,
     * because equals(null) is false.
     */
    protected boolean isTargetedDevice(String deviceName){
        boolean isTargeted = false;
        for(String d : targetDevices){
            if(d.equals(deviceName)){
                isTargeted = true;
                break;
            }
        }
        return isTargeted;
    }

    @Override
    public void onDeviceScanned(String ad, int rssi, byte[] scanRecord) {
        BluetoothDevice dev = mBLEManager.getDevice(ad);
        if (isTargetedDevice(dev.getName())) {
            if (!scannedDevices.contains(ad)) {
                Log.d(TAG, "SWService onDeviceScanned - device: " + dev);
                scannedDevices.add(ad);
                super.onDeviceScanned(ad, rssi, scanRecord);//callback UI to update scan list
            }
        }
        //auto connect to the device in whitelist
        String whitelistId = Model.getInstance().getPairedDevice();
        if (whitelistId != null && whitelistId.equals(ad)) {
            stopScan();
            connectDevice(ad);
        }
    }

    @Override
    public void onDeviceConnected(final String ad, int status) {
        super.onDeviceConnected(ad, status);
        Log.d(TAG, "SWService onDeviceConnected - ad: " + ad);

        mServiceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBLEManager.discoverService(ad);
            }
        }, 1000);

        isShowingRangeAlert = false;
    }

    @Override
    public void onDeviceDisconnected(String ad, int status) {
        super.onDeviceDisconnected(ad, status);
        stopReadingRssi();
        stopSendingCommand();
        connectedDevice = null;
        Model.deviceConnected = false;

        String pairedDevice = Model.getInstance().getPreference("SP_KEY_PAIREDDEVICE", null);
        Log.d(TAG, "SWService onDeviceDisconnected - paired: " + pairedDevice);
        if(pairedDevice != null && pairedDevice.equals(ad)){
            connectDevice(ad);
        }
    }

    @Override
    public void onServiceDiscovered(String ad, int status) {
        super.onServiceDiscovered(ad, status);
        Model.getInstance().setPairedDevice(ad);
        connectedDevice = ad;
        Model.deviceConnected = true;

        mBLEManager.notifyCharacteristic(ad, SERVICE_ADDRESS, NOTIFY_DATA_ADDRESS, true);

        startSendingCommand();
        startReadingRssi();
        readBatteryLevel();
    }

    @Override
    public void onNotify(String ad, final ILBLEDeviceCharacteristic chara) {
        super.onNotify(ad, chara);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SWButtonParser.SWButtonResponse button = SWButtonParser.parse(chara.value);
                switch (button) {
                    case TopKeyShort: {
                        Log.d(TAG, "SWService onNotify - : topKeyShort");
                        // Default top-key action cancels active alerts, including a range alarm.
                        if (buttonCallback == null || !buttonCallback.onButtonPressed(button)) {
                            sendCommandForCancelAlerts();
                        }
                        break;
                    }
                    case BottomKeyShort: {
                        Log.d(TAG, "SWService onNotify - : BottomKeyShort");
                        if (buttonCallback == null || !buttonCallback.onButtonPressed(button)) {
                            // Default bottom-key action runs only with auto check-in on: the
                            // location is fetched asynchronously and saved as a Pin plus a DropPin
                            // alert, which, unlike saveNewAlert, does not bump the unread counter.
                            boolean autoCheckin = Model.getInstance().getPreference("SP_KEY_FACEBOOK_AUTO_CHECKIN", false);
                            if(autoCheckin){
                                Model.getLocation(new Model.LocationListener() {
                                    @Override
                                    public void onGetLocation(Location location) {
                                        if(location != null){
                                            Pin bookmarkLocation = new Pin(location.getLatitude(), location.getLongitude());
                                            bookmarkLocation.save();
                                            Alert.saveNewAlert(Alert.OtherType.DropPin);
                                            // Read again because the preference may have changed
                                            // while the location was being fetched.
                                            boolean autoCheckin = Model.getInstance().getPreference("SP_KEY_FACEBOOK_AUTO_CHECKIN", false);

                                            if(autoCheckin){
                                                SWUtil.checkinBackground(SWService.this, location);
                                            }
                                        }else{
                                            // Without a location the user is told through a
                                            // notification and nothing is saved.
                                            SWUtil.showNotification(SWService.this, getString(R.string.msg_no_location), false);
                                        }
                                    }
                                });
                            }


                        }
                        break;
                    }
                    case BottomKeyLong: {
                        Log.d(TAG, "SWService onNotify - : BottomKeyLong");
                        // A long bottom press always records a FindPhone alert first; unlike the
                        // short presses, the find-me notification is shown when no callback is set
                        // or when the callback returns true.
                        SWService.this.saveNewAlert(Alert.OtherType.FindPhone);
                        if (buttonCallback == null || buttonCallback.onButtonPressed(button)) {
                            SWUtil.showFindMeNotification(SWService.this);
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * At most one listener; registering replaces the previous one, and null means default handling
     * for every key.
     */
    private SWButtonParser.SWButtonCallback buttonCallback;

    public void registerButtonCallback(SWButtonParser.SWButtonCallback callback) {
        this.buttonCallback = callback;
    }

    public void unregisterButtonCallback() {
        this.buttonCallback = null;
    }

    /**
     * Receives the battery level read from the device, or -1 when no device is connected; called
     * through mCallbackHandler.
     */
    public interface BatteryListener {
        void onReadBatteryLevel(int value);
    }

    private BatteryListener batteryListener;

    /**
     * Compares the estimated distance in metres with the user threshold, falling back to
     * Model.kProximityDefaultDistance; a distance equal to the threshold counts as in range.
     */
    private boolean isOutOfRange(float d){
        float maxdis = Model.getInstance().getPreference("SP_KEY_PROXIMITY_DISTANCE", Model.kProximityDefaultDistance);
        return d > maxdis;
    }

    /**
     * Reads once right away on the calling thread; readBatteryRunnable then re-posts itself every
     * 10 seconds until stopReadingBatteryLevel.
     */
    public void startReadingBatteryLevel(BatteryListener listener) {
        batteryListener = listener;
        readBatteryRunnable.run();
    }

    public void stopReadingBatteryLevel() {
        // Clearing the listener as well makes any run that still executes skip both the read and
        // the reschedule.
        mServiceHandler.removeCallbacks(readBatteryRunnable);
        batteryListener = null;
    }

    private Runnable readBatteryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (batteryListener != null) {
                    readBatteryLevel();
                    mServiceHandler.postDelayed(this, 10000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * With a connection the result arrives later through onCharacteristicRead; without one, -1 is
     * posted to the listener at once.
     */
    private void readBatteryLevel() {
        if (connectedDevice != null) {
            mBLEManager.readCharacteristic(connectedDevice, SERVICE_BATTERY_LEVEL, BATTERY_LEVEL_ADDRESS);
        } else if (batteryListener != null) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener may be cleared between posting and
                    // running.
                    if (batteryListener != null) {
                        batteryListener.onReadBatteryLevel(-1);
                    }
                }
            });

        }
    }

    @Override
    public void onCharacteristicRead(String address, final ILBLEDeviceCharacteristic chara) {
        super.onCharacteristicRead(address, chara);
        if(mCallbackHandler != null){
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (chara != null) {
                        if (chara.uuid.toString().equalsIgnoreCase(BATTERY_LEVEL_ADDRESS) && batteryListener != null) {
                            batteryListener.onReadBatteryLevel(chara.value[0]);
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onReadRemoteRssi(String ad, final int rawRssi){
        SWLowPassFilter.addValue(rawRssi);
        int rssi = (int)Math.round(SWLowPassFilter.getFilteredRssi());
        float d = (float)rssiToDistance(rssi);
        if(Model.getInstance().getPreference("SP_KEY_PROXIMITY_ALARM", true)){
            if(isOutOfRange(d) && !isOutOfRange){
                outOfRange();
            }
            else if(!isOutOfRange(d) && isOutOfRange){
                backinRange();
            }
        }else{
            if(isShowingRangeAlert){
                sendCommandForCancelAlerts();
            }
            isOutOfRange = false;
        }

        super.onReadRemoteRssi(ad, rssi);
    }

    /**
     * Written immediately, bypassing the staged loop and its counters.
     */
    public void sendCommandForFindMe(){
        SWCommand command = SWCommand.getDefaultCommand();
        command.vibration =  SWCommand.VibrationControl.ShortOnce;
        command.buzzer =  SWCommand.BuzzerControl.Once;
        sendCommandImmediate(command);
    }

    /**
     * True while the one-second command loop runs; clearing it also ends the out-of-range repeat
     * vibration.
     */
    boolean isSendingCommand = false;

    /**
     * True from outOfRange until the alert is cancelled; while set, performSendCommand still
     * records staged commands in oldCommand but does not write them, so the range pattern stays on
     * the device.
     */
    private boolean isShowingRangeAlert;

    /**
     * Optional hook run instead of the system notification when the device goes out of range.
     */
    private Runnable outofRangeCallback = null;

    public void registerOutofRangeCallback(Runnable callback){
        this.outofRangeCallback = callback;
    }

    public void unregisterOutOfRangeCallback(){
        outofRangeCallback = null;
    }

    /**
     * Writes the range pattern immediately and schedules the repeat vibration, then runs the hook
     * or, without one, shows a notification; the OutOfRange alert is stored either way.
     */
    private void outOfRange(){
        Log.d(TAG, "SWService onReadRemoteRssi - : outofrange");
        isShowingRangeAlert = true;
        sendCommandForOutOfRange();
        isOutOfRange = true;
        if(outofRangeCallback != null){
            outofRangeCallback.run();
        }else{
            SWUtil.showNotification(SWService.this, getString(R.string.outofrange), true);

        }
        saveNewAlert(Alert.OtherType.OutOfRange);
    }

    /**
     * Cancels only if a range alert is still showing, since a top-key press may already have
     * cleared it.
     */
    private void backinRange(){
        Log.d(TAG, "SWService onReadRemoteRssi - : inrange");
        if(isShowingRangeAlert){
            sendCommandForCancelAlerts();
        }
        isOutOfRange = false;
    }

    // Repeats a short vibration while the device stays out of range
    private Runnable sendCommandForOutOfRangeAfter10sec = new Runnable() {
        @Override
        public void run() {
            // First runs 10 seconds after outOfRange, then every 30 seconds while both flags hold;
            // clearing either ends the chain, and sendCommandForCancelAlerts removes it directly.
            // The reschedule sits outside the try, so a failed write does not stop the repeats.
            if(isOutOfRange && isSendingCommand){
                try{
                    SWCommand command = SWCommand.getDefaultCommand();
                    command.vibration =  SWCommand.VibrationControl.ShortOnce;
                    sendCommandImmediate(command);
                }catch (Exception e){
                    e.printStackTrace();
                }
                mServiceHandler.postDelayed(this, 30000);
            }
        }
    };

    /**
     * All four LEDs flash fast with repeating vibration and a mid buzzer, written at once rather
     * than staged.
     */
    void sendCommandForOutOfRange(){
        SWCommand command = SWCommand.getDefaultCommand();
        SWCommand.LEDControl led = SWCommand.LEDControl.FlashFast;
        SWCommand.VibrationControl vib = SWCommand.VibrationControl.ShortRepeat;
        SWCommand.BuzzerControl buz = SWCommand.BuzzerControl.Mid;
        command.green = led;
        command.amber = led;
        command.red = led;
        command.blue = led;
        command.vibration =  vib;
        command.buzzer =  buz;

        sendCommandImmediate(command);
        mServiceHandler.postDelayed(sendCommandForOutOfRangeAfter10sec, 10000);
    }

    /**
     * Resets the filter so readings from an earlier connection do not bias the new estimate, then
     * starts polling.
     */
    private void startReadingRssi(){
        isReadingRssi = true;
        SWLowPassFilter.init();
        readRssi();
    }

    /**
     * Polls once per ReadRssiInterval while isReadingRssi is set, with results arriving in
     * onReadRemoteRssi; the loop keeps rescheduling even while connectedDevice is null and ends
     * only when the flag is cleared.
     */
    private void readRssi() {
        if (isReadingRssi) {
            if (connectedDevice != null) {
                mBLEManager.readRemoteRssi(connectedDevice);
            }
            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readRssi();
                }
            }, ReadRssiInterval);
        }
    }

    private void stopReadingRssi() {
        isReadingRssi = false;
    }

    /**
     * Incoming calls drive only the red LED (second argument); vibration and sound each need both
     * the app-wide and the call preference, all defaulting to true. A disabled output becomes
     * Ignore, which mergeOldCommandWith does not record.
     */
    void sendCommandForIncomingCall() {
        SWCommand.LEDControl led;
        SWCommand.VibrationControl vib;
        SWCommand.BuzzerControl buz;
        if(!Model.getInstance().getPreference("SP_KEY_APP_LIGHT", true)){
            led = SWCommand.LEDControl.Ignore;
        }else{
            led = SWCommand.LEDControl.FlashFast;
        }

        if(!(Model.getInstance().getPreference("SP_KEY_APP_VIBRATION", true)
                && Model.getInstance().getPreference("SP_KEY_CALL_VIBRATION", true))){
            vib = SWCommand.VibrationControl.Ignore;
        }else{
            vib = SWCommand.VibrationControl.ShortRepeat;
        }

        if(!(Model.getInstance().getPreference("SP_KEY_APP_SOUND", true)
                && Model.getInstance().getPreference("SP_KEY_CALL_SOUND", true))){
            buz = SWCommand.BuzzerControl.Ignore;
        }else{
            buz = SWCommand.BuzzerControl.Mid;
        }

        sendCommand(SWCommand.LEDControl.Ignore, led, SWCommand.LEDControl.Ignore,
                SWCommand.LEDControl.Ignore, vib, buz);
    }

    /**
     * Turns the red LED, vibration and buzzer off; the Off values also reset vibrationPending and
     * buzzerPending in sendCommand, so no reminders follow.
     */
    void sendCommandForPickedUpCall() {
        sendCommand(SWCommand.LEDControl.Ignore, SWCommand.LEDControl.Off, SWCommand.LEDControl.Ignore,
                SWCommand.LEDControl.Ignore, SWCommand.VibrationControl.Off, SWCommand.BuzzerControl.Off);
    }

    /**
     * Builds the same command as an incoming call.
     */
    void sendCommandForMissedCall() {
        SWCommand.LEDControl led;
        SWCommand.VibrationControl vib;
        SWCommand.BuzzerControl buz;
        if(!Model.getInstance().getPreference("SP_KEY_APP_LIGHT", true)){
            led = SWCommand.LEDControl.Ignore;
        }else{
            led = SWCommand.LEDControl.FlashFast;
        }

        if(!(Model.getInstance().getPreference("SP_KEY_APP_VIBRATION", true)
                && Model.getInstance().getPreference("SP_KEY_CALL_VIBRATION", true))){
            vib = SWCommand.VibrationControl.Ignore;
        }else{
            vib = SWCommand.VibrationControl.ShortRepeat;
        }

        if(!(Model.getInstance().getPreference("SP_KEY_APP_SOUND", true)
                && Model.getInstance().getPreference("SP_KEY_CALL_SOUND", true))){
            buz = SWCommand.BuzzerControl.Ignore;
        }else{
            buz = SWCommand.BuzzerControl.Mid;
        }

        sendCommand(SWCommand.LEDControl.Ignore, led, SWCommand.LEDControl.Ignore,
                SWCommand.LEDControl.Ignore, vib, buz);
    }

    /**
     * Picks one LED per category (Post blue, Message amber, Chat green) and the matching
     * preference keys; vibration and buzzer are enabled only if both the app-wide and category
     * preference are true. For example a Message with message sound off stages amber FlashFast,
     * ShortRepeat vibration and an Ignore buzzer. Any other type leaves both keys null and stages
     * nothing.
     */
    void sendCommand(Alert.AlertType type) {
        SWCommand.LEDControl b = SWCommand.LEDControl.Ignore, r = SWCommand.LEDControl.Ignore, a = SWCommand.LEDControl.Ignore, g = SWCommand.LEDControl.Ignore;
        SWCommand.LEDControl led;
        String vKey = null, sKey = null;
        if(!Model.getInstance().getPreference("SP_KEY_APP_LIGHT", true)){
            led = SWCommand.LEDControl.Ignore;
        }else{
            led = SWCommand.LEDControl.FlashFast;
        }

        switch (type) {
            case Post:
                b = led;
                vKey = "SP_KEY_POST_VIBRATION";
                sKey = "SP_KEY_POST_SOUND";
                break;
            case Message:
                a = led;
                vKey = "SP_KEY_MESSAGE_VIBRATION";
                sKey = "SP_KEY_MESSAGE_SOUND";
                break;
            case Chat:
                g = led;
                vKey = "SP_KEY_CHAT_VIBRATION";
                sKey = "SP_KEY_CHAT_SOUND";
                break;
            default:
                break;
        }
        if(sKey != null || vKey != null){
            SWCommand.VibrationControl vibrationControl;
            SWCommand.BuzzerControl buzzerControl;

            if(!(Model.getInstance().getPreference("SP_KEY_APP_VIBRATION", true)
                    && Model.getInstance().getPreference(vKey, true))){
                vibrationControl = SWCommand.VibrationControl.Ignore;
            }else{
                vibrationControl = SWCommand.VibrationControl.ShortRepeat;
            }

            if(!(Model.getInstance().getPreference("SP_KEY_APP_SOUND", true)
                    && Model.getInstance().getPreference(sKey, true))){
                buzzerControl = SWCommand.BuzzerControl.Ignore;
            }else{
                buzzerControl = SWCommand.BuzzerControl.Mid;
            }

            sendCommand(b, r, a, g, vibrationControl, buzzerControl);
        }
    }

    /**
     * Log-distance estimate calibrated at -60 dBm for 1 m and -82 dBm for 10 m, so distance is 10
     * to the power (-60 - rssi) / 22. For example -60 gives 1 m, -71 gives about 3.16 m and -82
     * gives 10 m; signals stronger than -60 give under 1 m.
     */
    public static double rssiToDistance(double rssi) {
        double rssiAt1m = -60;
        double rssiAt10m = -82;
        double K = rssiAt1m - rssiAt10m;
        double value = -rssi + rssiAt1m;
        double distance = Math.pow(10.0f, value / K);
        return distance;
    }

    private boolean isReadingRssi;

    /**
     * Per-channel tick counters: incremented each loop tick while the channel's recorded state
     * ranks after Off, reset when a new value for that channel is staged, and turned into periodic
     * reminders by mergePendingActionForCommand.
     */
    int vibrationPending;
    int redPending;

    int amberPending;
    int greenPending;
    int bluePending;
    int buzzerPending;
    /**
     * Loop period in milliseconds for both the command and RSSI loops.
     */
    private static final int PerformSendCommandInterval = 1000;
    private static final int ReadRssiInterval = 1000;
    /**
     * Counts of loop ticks, not milliseconds; with a 1000 ms tick the buzzer reminder comes every
     * 10 seconds and the vibration reminder every 30.
     */
    private static final int PendingBuzzerInterval = 10;
    private static final int PendingVibrationInterval = 30;
    private static final int PendingFlashInterval = 10;

    /**
     * With a range alert showing, stops the repeat, clears the flag and counters, then stages the
     * off command followed by oldCommand; both calls only fill newCommand, so oldCommand's fields
     * are what the next tick sends. Otherwise it just stages the off command.
     */
    void sendCommandForCancelAlerts() {
        if (isShowingRangeAlert) {
            mServiceHandler.removeCallbacks(sendCommandForOutOfRangeAfter10sec);
            isShowingRangeAlert = false;
            buzzerPending = redPending = amberPending = greenPending = bluePending = vibrationPending = 0;
            sendCommand(SWCommand.getOffCommand());
            Log.d(TAG, "SWService sendCommandForCancelAlerts - oldCommand.buzzer: " + oldCommand.buzzer);
            sendCommand(oldCommand);
        } else {
            sendCommand(SWCommand.getOffCommand());
        }
    }

    /**
     * Argument order is blue, red, amber, green, matching the six-value overload.
     */
    void sendCommand(SWCommand command) {
        sendCommand(command.blue, command.red, command.amber, command.green, command.vibration, command.buzzer);
    }

    /**
     * Only stages into newCommand, and only while connected; the write happens on the next loop
     * tick. LED counters reset when the staged value ranks after Ignore in enum order, vibration
     * and buzzer counters only when the value is Off.
     */
    void sendCommand(SWCommand.LEDControl blue,
                     SWCommand.LEDControl red,
                     SWCommand.LEDControl amber,
                     SWCommand.LEDControl green,
                     SWCommand.VibrationControl vibration,
                     SWCommand.BuzzerControl buzzer) {
        if (connectedDevice != null) {
            if (blue.ordinal() > SWCommand.LEDControl.Ignore.ordinal()) {
                bluePending = 0;
            }
            if (red.ordinal() > SWCommand.LEDControl.Ignore.ordinal()) {
                redPending = 0;
            }
            if (amber.ordinal() > SWCommand.LEDControl.Ignore.ordinal()) {
                amberPending = 0;
            }
            if (green.ordinal() > SWCommand.LEDControl.Ignore.ordinal()) {
                greenPending = 0;
            }
            if (vibration.ordinal() == SWCommand.VibrationControl.Off.ordinal()) {
                vibrationPending = 0;
            }
            if (buzzer.ordinal() == SWCommand.BuzzerControl.Off.ordinal()) {
                buzzerPending = 0;
            }
            Log.d("BatteryLow", "send cmd (green): " + green);

            newCommand.blue = blue;
            newCommand.red = red;
            newCommand.amber = amber;
            newCommand.green = green;
            newCommand.vibration = vibration;
            newCommand.buzzer = buzzer;
        }
    }

    /**
     * Encodes and writes straight to the send characteristic of connectedDevice, leaving
     * newCommand, oldCommand and the counters untouched.
     */
    void sendCommandImmediate(SWCommand command) {
        byte[] data = command.getCommandData();
        Log.d(TAG, "SWService sendCommandImmediate - Arrays.toString(data): " + Arrays.toString(data));
        mBLEManager.writeCharacteristic(connectedDevice, SERVICE_ADDRESS, SEND_DATA_ADDRESS, data);
    }

    /**
     * One loop tick: apply due reminders and, if the result differs from the default command,
     * record it in oldCommand and write it unless a range alert is showing; then tick every
     * channel recorded past Off and reset the slot. For example, if FlashFast ranks after Off, a
     * staged blue FlashFast sets bluePending to 0, it counts 1, 2 and so on after each tick, and
     * once it reaches 10 the next tick stages FlashSlow.
     */
    void performSendCommand() {
        SWCommand command = mergePendingActionForCommand(newCommand);
        if(!command.equals(SWCommand.getDefaultCommand())){
            mergeOldCommandWith(command);
            if (!isShowingRangeAlert) {
                sendCommandImmediate(command);
            }
        }

        if (oldCommand.blue.ordinal() > SWCommand.LEDControl.Off.ordinal()) {
            bluePending++;
        }
        if (oldCommand.red.ordinal() > SWCommand.LEDControl.Off.ordinal()) {
            redPending++;
        }
        if (oldCommand.amber.ordinal() > SWCommand.LEDControl.Off.ordinal()) {
            amberPending++;
        }
        if (oldCommand.green.ordinal() > SWCommand.LEDControl.Off.ordinal()) {
            greenPending++;
        }
        if (oldCommand.vibration.ordinal() > SWCommand.VibrationControl.Off.ordinal()) {
            vibrationPending++;
        }
        if (oldCommand.buzzer.ordinal() > SWCommand.BuzzerControl.Off.ordinal()) {
            buzzerPending++;
        }
        newCommand = SWCommand.getDefaultCommand();
    }

    /**
     * Re-posts itself every PerformSendCommandInterval while isSendingCommand is true; clearing
     * the flag ends the chain at the next tick.
     */
    void scheduleSendCommand() {
        if (isSendingCommand) {
            performSendCommand();
            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleSendCommand();
                }
            }, PerformSendCommandInterval);
        }
    }

    void startSendingCommand() {
        isSendingCommand = true;
        scheduleSendCommand();
    }

    void stopSendingCommand() {
        isSendingCommand = false;
    }

    /**
     * Mutates and returns the given command. LEDs switch to FlashSlow only when their counter is
     * exactly 10; vibration gives ShortOnce at 10 and at each multiple of 30 (30, 60, 90); the
     * buzzer gives Once at every multiple of 10. A zero counter never triggers.
     */
    SWCommand mergePendingActionForCommand(SWCommand command) {
        command.blue = bluePending == PendingFlashInterval ? SWCommand.LEDControl.FlashSlow : command.blue;
        command.red = redPending == PendingFlashInterval ? SWCommand.LEDControl.FlashSlow : command.red;
        command.amber = amberPending == PendingFlashInterval ? SWCommand.LEDControl.FlashSlow : command.amber;
        command.green = greenPending == PendingFlashInterval ? SWCommand.LEDControl.FlashSlow : command.green;
        command.vibration = (vibrationPending > 0 && (vibrationPending == PendingFlashInterval || vibrationPending % PendingVibrationInterval == 0)) ?
                SWCommand.VibrationControl.ShortOnce : command.vibration;
        command.buzzer = (buzzerPending > 0 && buzzerPending % PendingBuzzerInterval == 0) ?
                SWCommand.BuzzerControl.Once : command.buzzer;

        return command;
    }

    /**
     * Copies every field that is not Ignore into oldCommand, so an Ignore field keeps the
     * previously recorded state for that channel.
     */
    void mergeOldCommandWith(SWCommand command) {
        if (command.blue.compareTo(SWCommand.LEDControl.Ignore) != 0) {
            oldCommand.blue = command.blue;
        }
        if (command.red.compareTo(SWCommand.LEDControl.Ignore) != 0) {
            oldCommand.red = command.red;
        }
        if (command.amber.compareTo(SWCommand.LEDControl.Ignore) != 0) {
            oldCommand.amber = command.amber;
        }
        if (command.green.compareTo(SWCommand.LEDControl.Ignore) != 0) {
            oldCommand.green = command.green;
        }
        if (command.vibration.compareTo(SWCommand.VibrationControl.Ignore) != 0) {
            oldCommand.vibration = command.vibration;
        }
        if (command.buzzer.compareTo(SWCommand.BuzzerControl.Ignore) != 0) {
            oldCommand.buzzer = command.buzzer;
        }
    }
}
