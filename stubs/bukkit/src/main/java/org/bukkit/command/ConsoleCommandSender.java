package org.bukkit.command;

import org.bukkit.Bukkit;

/**
 * Stand-in for Bukkit's console sender: holds every permission and prints what it is sent.
 */
public class ConsoleCommandSender implements CommandSender {

    public void sendMessage(String message) {
        Bukkit.getServer().print(message);
    }

    public boolean hasPermission(String name) {
        return true;
    }

    public String getName() {
        return "CONSOLE";
    }
}
