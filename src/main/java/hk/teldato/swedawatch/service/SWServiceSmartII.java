/*
 * Adapts the generic watch service to a device that shows one LED colour at a time. Its
 * sendCommand keeps a single active LED, resets the inherited pending counters when a command
 * overrides them, then writes the channels into the shared newCommand. It does nothing while no
 * device is connected.
 */
package hk.teldato.swedawatch.service;

import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.util.FileLogger;

public class SWServiceSmartII extends SWService {
    private static final String TAG = "SWServiceSmartII";

    public SWServiceSmartII() {
        super();
        // Each time this service is created, debugging is switched off.
        Model.isDebugging = false;
        FileLogger.getInstance().appendLog( "SWServiceSmartII Service started");
    }

    @Override
    protected Alert.AlertType smsAlertType() {
        // SMS alerts are handled as the Message alert type on this device.
        return Alert.AlertType.Message;
    }

    @Override
    void sendCommand(SWCommand.LEDControl blue, SWCommand.LEDControl red, SWCommand.LEDControl amber, SWCommand.LEDControl green, SWCommand.VibrationControl vib, SWCommand.BuzzerControl buzzer) {
        // only one LED colour at a time; the first active one in blue, red, amber, green order wins
        if (connectedDevice != null) {
            // The whole method is skipped while connectedDevice is null. Example: blue Off and red
            // FlashSlow skip the blue branch, since Off is not above Off; the red branch then
            // forces blue, amber and green to Off.
            if (blue.ordinal() > SWCommand.LEDControl.Off.ordinal()) {
                red = SWCommand.LEDControl.Off;
                amber = SWCommand.LEDControl.Off;
                green = SWCommand.LEDControl.Off;
            } else if (red.ordinal() > SWCommand.LEDControl.Off.ordinal()) {
                blue = SWCommand.LEDControl.Off;
                amber = SWCommand.LEDControl.Off;
                green = SWCommand.LEDControl.Off;
            } else if (amber.ordinal() > SWCommand.LEDControl.Off.ordinal()) {
                blue = SWCommand.LEDControl.Off;
                red = SWCommand.LEDControl.Off;
                green = SWCommand.LEDControl.Off;
            } else if (green.ordinal() > SWCommand.LEDControl.Off.ordinal()) {
                blue = SWCommand.LEDControl.Off;
                red = SWCommand.LEDControl.Off;
                amber = SWCommand.LEDControl.Off;
            }

            // Any LED above Ignore counts, including LEDs forced to Off above. So red On sets all
            // four LEDs to On or Off and clears all four pending counters.
            boolean overwritten = false;
            if (blue.ordinal() > SWCommand.LEDControl.Ignore.ordinal()) {
                bluePending = 0;
                overwritten = true;
            }
            if (red.ordinal() > SWCommand.LEDControl.Ignore.ordinal()) {
                redPending = 0;
                overwritten = true;
            }
            if (amber.ordinal() > SWCommand.LEDControl.Ignore.ordinal()) {
                amberPending = 0;
                overwritten = true;
            }
            if (green.ordinal() > SWCommand.LEDControl.Ignore.ordinal()) {
                greenPending = 0;
                overwritten = true;
            }
            // Vibration and buzzer clear their own counters only for an explicit Off; other modes
            // leave them here.
            if (vib.ordinal() == SWCommand.VibrationControl.Off.ordinal()) {
                vibrationPending = 0;
                overwritten = true;
            }
            if (buzzer.ordinal() == SWCommand.BuzzerControl.Off.ordinal()) {
                buzzerPending = 0;
                overwritten = true;
            }

            // Any override at all, from an LED or an explicit Off, clears both the buzzer and the
            // vibration counters.
            if (overwritten) {
                // !!! overwrites pending time
                buzzerPending = 0;
                vibrationPending = 0;
            }

            // manually sync newCommand
            newCommand.blue = blue;
            // Only fields of the shared newCommand are changed; the object itself stays the same.
            newCommand.red = red;
            newCommand.amber = amber;
            newCommand.green = green;
            newCommand.vibration = vib;
            newCommand.buzzer = buzzer;
        }

    }
}
