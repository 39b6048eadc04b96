/*
 * Works out which runtime is hosting the code by probing for known classes, stores the result, and
 * sends log lines to the console that suits that runtime. The constructor sets both the static
 * instance and systemType, so getInstance returns null until a Global has been built. sendLog
 * relies on systemType, which the constructor fills in.
 */
package net.daldelix.bridge;

import lombok.Getter;
import lombok.Setter;

import net.daldelix.bridge.utils.SystemType;
import net.md_5.bungee.BungeeCord;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class Global {

    private static Global instance;

    @Getter @Setter private SystemType systemType;

    public Global() {
        instance = this;

        setSystemType(currentSystemType());
    }

    /**
     * Probes in a fixed order and the first class found wins, so a classpath holding both the
     * BungeeCord and Bukkit classes reports BUNGEE. If none of the three classes loads, the result
     * is OTHER.
     */
    private SystemType currentSystemType() {
        try {
            Class.forName("net.md_5.bungee.BungeeCord");
            return SystemType.BUNGEE;
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("org.bukkit.Bukkit");
                return SystemType.BUKKIT;
            } catch (ClassNotFoundException e1) {
                try {
                    Class.forName("rip.combo.genesis.Genesis");
                    return SystemType.BOT;
                } catch (ClassNotFoundException ex) {
                    return SystemType.OTHER;
                }
            }
        }
    }

    /**
     * Every exception is swallowed, so logging never throws. A null systemType makes the switch
     * throw, and the catch then drops the message without printing it.
     */
    public void sendLog(String msg) {
        try {
            switch(systemType) {
                case BUNGEE:
                    BungeeCord.getInstance().getLogger().info("[Bridge] " + msg);
                    break;

                case BUKKIT:
                    // The '&' codes in the prefix and in msg are turned into colour codes before
                    // the console sees them.
                    Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&b&lBridge&8] &r" + msg));
                    break;

                default:
                    System.out.println("[Bridge] " + msg);
                    break;
            }
        } catch(Exception ignored) {}
    }

    public static Global getInstance() {
        return instance;
    }
}
