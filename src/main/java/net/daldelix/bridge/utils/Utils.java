/*
 * Static helpers for the Bukkit side that hold no state of their own. One looks up a rank by id or
 * name through the rank manager, and another resolves a player by name, online first and then
 * through UUIDFetcher. The last two translate color codes: ampersand codes become BungeeCord
 * ChatColor values, and section-sign codes become integer color values.
 */
package net.daldelix.bridge.utils;

import java.util.UUID;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class Utils {

    /**
     * Any argument containing a hyphen goes down the UUID path, so a hyphenated string that is not
     * a valid UUID makes UUID.fromString throw IllegalArgumentException instead of trying a name
     * lookup.
     */
    public static Rank getRankFromIDorName(String arg) {

        Rank rank;

        if (arg.contains("-")) {
            rank = Bridge.getRankManager().getRankByID(UUID.fromString(arg));
        } else {
            rank = Bridge.getRankManager().getRankByName(arg);
        }

        return rank;
    }
    
    /**
     * Returns the online player when Bukkit finds one by that name. Otherwise it fetches the UUID
     * through UUIDFetcher and returns the matching offline player, or null if that lookup throws.
     */
    public static OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer player;
        if (Bukkit.getPlayer(name) == null) {
            try {
                player = Bukkit.getOfflinePlayer(UUIDFetcher.getUUIDOf(name));
            } catch (Exception ex) {
                return null;
            }
        } else {
            player = Bukkit.getPlayer(name);
        }
        return player;
    }

    /**
     * Matches the whole string exactly against the codes 0-9, a-f, k, l, m, n, o and r. Anything
     * else, including uppercase codes or "&cText", falls back to WHITE.
     */
    @SuppressWarnings("deprecation")
	public static ChatColor parseChatColor(String code) {
        ChatColor color = ChatColor.WHITE;
        // A null code throws NullPointerException here, because a switch on a String dereferences
        // it.
        switch(code) {
            case "&1":
                color = ChatColor.DARK_BLUE;
                break;
            case "&2":
                color = ChatColor.DARK_GREEN;
                break;
            case "&3":
                color = ChatColor.DARK_AQUA;
                break;
            case "&4":
                color = ChatColor.DARK_RED;
                break;
            case "&5":
                color = ChatColor.DARK_PURPLE;
                break;
            case "&6":
                color = ChatColor.GOLD;
                break;
            case "&7":
                color = ChatColor.GRAY;
                break;
            case "&8":
                color = ChatColor.DARK_GRAY;
                break;
            case "&9":
                color = ChatColor.BLUE;
                break;
            case "&0":
                color = ChatColor.BLACK;
                break;
            case "&a":
                color = ChatColor.GREEN;
                break;
            case "&b":
                color = ChatColor.AQUA;
                break;
            case "&c":
                color = ChatColor.RED;
                break;
            case "&d":
                color = ChatColor.LIGHT_PURPLE;
                break;
            case "&e":
                color = ChatColor.YELLOW;
                break;
            case "&f":
                color = ChatColor.WHITE;
                break;
            case "&o":
                color = ChatColor.ITALIC;
                break;
            case "&k":
                color = ChatColor.MAGIC;
                break;
            case "&l":
                color = ChatColor.BOLD;
                break;
            case "&r":
                color = ChatColor.RESET;
                break;
            case "&m":
                color = ChatColor.STRIKETHROUGH;
                break;
            case "&n":
                color = ChatColor.UNDERLINE;
                break;
        }
        return color;
    }

    /**
     * Removes the format codes first so that a color wrapped in formatting still matches, e.g.
     * "§l§c" becomes "§c" and returns 14. Any string that is not then exactly one color code
     * returns 0, the same value as "§f".
     */
    public static int stringToWoolColor(String colorString) {
        int color = 0;
        // replaceAll treats its argument as a regex, but these patterns contain no metacharacters,
        // so each one removes its code literally wherever it occurs.
        String fixed = colorString.replaceAll("§l", "").replaceAll("§r", "")
        .replaceAll("§k", "").replaceAll("§n", "").replaceAll("§m", "").replaceAll("§o", "");

        switch(fixed) {
            case "§1":
                color = 11;
                break;
            case "§2":
                color = 13;
                break;
            case "§3":
                color = 9;
                break;
            case "§4":
                color = 14;
                break;
            case "§5":
                color = 10;
                break;
            case "§6":
                color = 1;
                break;
            case "§7":
                color = 8;
                break;
            case "§8":
                color = 7;
                break;
            // §1 and §9 both give 11, and §4 and §c both give 14, so a returned value does not
            // identify a single code.
            case "§9":
                color = 11;
                break;
            case "§0":
                color = 15;
                break;
            case "§a":
                color = 5;
                break;
            case "§b":
                color = 3;
                break;
            case "§c":
                color = 14;
                break;
            case "§d":
                color = 6;
                break;
            case "§e":
                color = 4;
                break;
            case "§f":
                color = 0;
                break;
        }
        return color;
    }

}
