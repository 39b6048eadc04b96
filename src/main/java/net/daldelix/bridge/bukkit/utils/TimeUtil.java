/*
 * Converts between typed durations and milliseconds using three parallel arrays. UNITS gives a
 * unit's position, MILLIS its length and NAMES its word, so the arrays must keep the same order.
 * parseTime reads text, and millisToRoundedTime writes a rounded phrase.
 */
package net.daldelix.bridge.bukkit.utils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as players type them, a number before each unit (y, mo, d, h, m, s) as in "7d" or
 * "1h30m", and their rounded wording.
 */
public class TimeUtil {

    /**
     * "mo" is tried before "m", so "1mo" reads as one month rather than one minute followed by a
     * stray "o".
     */
    private static final Pattern PART = Pattern.compile("(\\d+)(y|mo|d|h|m|s)");
    private static final String[] UNITS = {"y", "mo", "d", "h", "m", "s"};
    private static final String[] NAMES = {"year", "month", "day", "hour", "minute", "second"};
    private static final long[] MILLIS = {31536000000L, 2592000000L, 86400000L, 3600000L, 60000L, 1000L};

    /**
     * The duration in milliseconds, or -1 for "perm". Any other text that is not wholly
     * number-unit pairs, or is too long for a long, throws IllegalArgumentException, so a mistyped
     * duration is never read as permanent or wrapped round to a negative length.
     */
    public static long parseTime(String time) {
        if (time.equals("perm")) {
            return -1;
        }

        Matcher matcher = PART.matcher(time);
        long millis = 0;
        int end = 0;
        // Each match must start where the last one ended, so a gap or leading text ends the loop.
        // "perm7d" finds "7d" at 4 while end is 0, and "7d3" stops at 2 with one character left.
        while (matcher.find() && matcher.start() == end) {
            try {
                // multiplyExact catches "300000000y": 3×10^8 years of 31,536,000,000 ms each is
                // past Long.MAX_VALUE.
                millis = Math.addExact(millis, Math.multiplyExact(Long.parseLong(matcher.group(1)), MILLIS[Arrays.asList(UNITS).indexOf(matcher.group(2))]));
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException("Too long a duration: " + time, e);
            }
            end = matcher.end();
        }

        if (end == 0 || end != time.length()) {
            throw new IllegalArgumentException("Not a duration: " + time);
        }
        return millis;
    }

    /**
     * Counts in the largest unit the duration reaches, rounded to the nearest whole: 90 minutes
     * gives "2 hours", 10 seconds "10 seconds".
     */
    public static String millisToRoundedTime(long millis) {
        int unit = 0;
        // Picks the first unit the duration reaches and falls back to seconds; 400 ms rounds to "0
        // seconds".
        while (unit < MILLIS.length - 1 && millis < MILLIS[unit]) {
            unit++;
        }

        long count = Math.round((double) millis / MILLIS[unit]);
        return count + " " + NAMES[unit] + (count == 1 ? "" : "s");
    }
}
