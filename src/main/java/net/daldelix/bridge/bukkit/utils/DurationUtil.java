/*
 * Normalises chat input before TimeUtil.parseTime: " Permanent" becomes "perm" and "7D" becomes
 * "7d"; other text passes through lower-cased.
 */
package net.daldelix.bridge.bukkit.utils;

/**
 * Turns a duration as typed in chat into the form TimeUtil.parseTime reads.
 */
public class DurationUtil {

    /**
     * Lower-cases the text; "perm" and "permanent" both become "perm".
     */
    public static String parseToTime(String typed) {
        String time = typed.trim().toLowerCase();
        return time.equals("permanent") ? "perm" : time;
    }
}
