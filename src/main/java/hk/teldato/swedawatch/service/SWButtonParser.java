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
     * clip needs at least 3 bytes. Byte 1 equal to 1 wins as a top-key press. Otherwise byte 2
     * selects a bottom-key press, and any other value gives Undefined.
     */
    static SWButtonResponse parse(byte[] clip) {

        if (clip[1] == 1) {
            return SWButtonResponse.TopKeyShort;

        } else {
            if (clip[2] == 1) {     // short
                return SWButtonResponse.BottomKeyShort;

            } else if (clip[2] == 2) { // long
                return SWButtonResponse.BottomKeyLong;
            }

        }

        return SWButtonResponse.Undefined;
    }
}
