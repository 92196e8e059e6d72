/*
 * Turns a millisecond count into whole minutes and two-digit seconds and drops any fraction of a
 * second: 65999 ms is 65 s, shown as 1:05.
 */
package net.mivorio.dev341420.app361163;

import java.util.Locale;

/**
 * Formats a play time in ms as "m:ss"; a negative (unknown) time shows as "0:00".
 */
public class TimeFormatter {
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
