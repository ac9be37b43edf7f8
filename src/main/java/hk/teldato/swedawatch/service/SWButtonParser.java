package hk.teldato.swedawatch.service;

public class SWButtonParser {

    public interface SWButtonCallback {
        boolean onButtonPressed(SWButtonResponse response);
    }

    public static enum SWButtonResponse {
        Undefined,
        TopKeyShort,
        BottomKeyShort,
        BottomKeyLong,
    }

    /**
     * data needs at least 3 bytes. Byte 1 equal to 1 wins as a top-key press. Otherwise byte 2
     * selects a bottom-key press, and any other value gives Undefined.
     */
    static SWButtonResponse parse(byte[] data) {

        if (data[1] == 1) {
            return SWButtonResponse.TopKeyShort;

        } else {
            if (data[2] == 1) {     // short
                return SWButtonResponse.BottomKeyShort;

            } else if (data[2] == 2) { // long
                return SWButtonResponse.BottomKeyLong;
            }

        }

        return SWButtonResponse.Undefined;
    }
}
