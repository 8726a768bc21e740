/*
 * Builds a lookup table that turns a ConnectionState ordinal into a switch case number (ordinals 0
 * to 5 become cases 1 to 6), filled once when the class loads.
 */
package app.rtc;

public abstract class ConnectionStateSwitchMapping {
    // Maps ConnectionState ordinals to switch case numbers.
    public static final int[] CASE_BY_ORDINAL;

    static {
        // The table is sized by the enum's constant count, and any slot never assigned stays 0.
        int[] mapping = new int[ConnectionState.values().length];
        // Each entry sits in its own try, so a NoSuchFieldError skips only that entry and leaves
        // its slot at 0.
        try {
            ConnectionState state = ConnectionState.CONNECTING;
            // Example: an ordinal of 0 gives CASE_BY_ORDINAL[0] == 1.
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState state = ConnectionState.CONNECTING;
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState state = ConnectionState.CONNECTING;
            mapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState state = ConnectionState.CONNECTING;
            mapping[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState state = ConnectionState.CONNECTING;
            mapping[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ConnectionState state = ConnectionState.CONNECTING;
            mapping[5] = 6;
        } catch (NoSuchFieldError e) {}
        CASE_BY_ORDINAL = mapping;
    }
}
