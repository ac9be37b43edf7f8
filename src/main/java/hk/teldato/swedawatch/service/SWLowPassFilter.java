package hk.teldato.swedawatch.service;

class SWLowPassFilter {
    private static final String TAG = "SWLowPassFilter";

    private SWLowPassFilter() {}

    private static final double alpha = 0.45;
    /**
     * Shared static state: there is only one filter in the process. A real input of exactly -1.0
     * would also be read as "empty".
     */
    private static double filter1 = -1.0;     // -1.0 means no value has been added yet
    private static double filter2 = -1.0;
    private static double currentRssi = -1.0;

    /**
     * Empties all three stages, so a read before the next addValue gives -1.0 and that addValue
     * reseeds them.
     */
    static void init() {
        filter1 = -1.0;
        filter2 = -1.0;
        currentRssi = -1.0;
    }

    static void addValue(double rssi) {
        if (filter1 == -1.0) {
            filter1 = rssi;
            filter2 = rssi;
            currentRssi = rssi;

        } else {
            // three cascaded exponential smoothing stages
            filter1 = 0.225 * rssi + filter1 * 0.775;
            // Example: seeded at -60, then -70 is added. filter1 = -62.25, filter2 = -61.0125,
            // currentRssi = -60.455625.
            filter2 = filter1 * 0.45 + filter2 * 0.55;
            currentRssi = filter2 * 0.45 + currentRssi * 0.55;
        }
    }

    static double getFilteredRssi() {
        return currentRssi;
    }
}
