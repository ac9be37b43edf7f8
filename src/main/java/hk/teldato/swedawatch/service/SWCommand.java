/*
 * Holds one watch output state: four LEDs, a vibration motor and a buzzer, each a mode from a
 * small enum. A command starts with every channel on Ignore. getCommandData turns it into the
 * bytes sent to the device, and applyGlobalPreference masks out the channel groups the user turned
 * off in app settings.
 */
package hk.teldato.swedawatch.service;

import hk.teldato.swedawatch.model.Model;

class SWCommand {
    /**
     * Each data value equals the enum's ordinal, so comparing ordinals and comparing data give the
     * same order; SWServiceSmartII relies on that.
     */
    static enum LEDControl {
        Ignore(0),
        Off(1),
        On(2),
        FlashFast(3),
        FlashSlow(4);

        private LEDControl(int data) {
            this.data = data;
        }
        int data;
    }

    static enum VibrationControl {
        Ignore(0),
        Off(1),
        On(2),
        ShortOnce(3),
        ShortRepeat(4),
        LongOnce(5);

        private VibrationControl(int data) {
            this.data = data;
        }
        int data;
    }

    static enum BuzzerControl {
        Ignore(0),
        Off(1),
        On(2),
        Once(3),
        Double(4),
        Mid(5),
        High(6);

        private BuzzerControl(int data) {
            this.data = data;
        }
        int data;
    }

    LEDControl blue;
    LEDControl red;
    LEDControl amber;
    LEDControl green;
    VibrationControl vibration;
    BuzzerControl buzzer;

    /**
     * Ignore (0) on every channel, so a new command changes nothing on the device until fields are
     * set.
     */
    SWCommand() {
        blue = LEDControl.Ignore;
        red = LEDControl.Ignore;
        amber = LEDControl.Ignore;
        green = LEDControl.Ignore;
        vibration = VibrationControl.Ignore;
        buzzer = BuzzerControl.Ignore;
    }

    static SWCommand getDefaultCommand() {
        return new SWCommand();
    }

    /**
     * Every channel on Off (1), sent as 0xdd 1 1 1 1 1 1.
     */
    static SWCommand getOffCommand() {
        SWCommand command = new SWCommand();
        command.blue = LEDControl.Off;
        command.red = LEDControl.Off;
        command.amber = LEDControl.Off;
        command.green = LEDControl.Off;
        command.vibration = VibrationControl.Off;
        command.buzzer = BuzzerControl.Off;
        return command;
    }

    /**
     * Returns a new command and leaves this one unchanged. A group whose setting is off keeps
     * Ignore, not Off, so it leaves the device's current state alone. The settings default to
     * true.
     */
    public SWCommand applyGlobalPreference() {
        SWCommand cmd = new SWCommand();
        // copy only the parts of this command that are enabled in the app settings
        if (Model.getInstance().getPreference("SP_KEY_APP_LIGHT", true)) {
            cmd.blue = blue;
            cmd.red = red;
            cmd.amber = amber;
            cmd.green = green;
        }

        if (Model.getInstance().getPreference("SP_KEY_APP_VIBRATION", true)) {
            cmd.vibration = vibration;
        }

        if (Model.getInstance().getPreference("SP_KEY_APP_SOUND", true)) {
            cmd.buzzer = buzzer;
        }
        return cmd;
    }

    byte[] getCommandData() {
        // Seven bytes: the 0xdd header, then blue, red, amber, green, vibration and buzzer. For
        // example, red On and vibration ShortOnce give 0xdd 0 2 0 0 3 0.
        return new byte[] { (byte)0xdd, (byte)blue.data, (byte)red.data, (byte)amber.data, (byte)green.data, (byte)vibration.data, (byte) buzzer.data };
    }

    @Override
    public boolean equals(Object inputObject) {
        if (inputObject instanceof SWCommand) {
            SWCommand cmd = (SWCommand)inputObject;
            // Two commands are equal when all six channels hold the same modes.
            return blue.ordinal() == cmd.blue.ordinal() &&
                    red.ordinal() == cmd.red.ordinal() &&
                    amber.ordinal() == cmd.amber.ordinal() &&
                    green.ordinal() == cmd.green.ordinal() &&
                    vibration.ordinal() == cmd.vibration.ordinal() &&
                    buzzer.ordinal() == cmd.buzzer.ordinal();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return " [" + blue.toString() + " " + red.toString() + " " + amber.toString() + " " +
                green.toString() + " " + vibration.toString() + " " + buzzer.toString() + "]";
    }
}
