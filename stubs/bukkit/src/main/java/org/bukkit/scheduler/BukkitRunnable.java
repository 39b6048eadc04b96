package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's BukkitRunnable: a task that schedules itself.
 */
public abstract class BukkitRunnable implements Runnable {

    /**
     * This can be scheduled again here, where Bukkit throws IllegalStateException.
     */
    public void runTaskLater(Plugin plugin, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }

    public void runTaskAsynchronously(Plugin plugin) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this);
    }

    public void runTaskLaterAsynchronously(Plugin plugin, long delay) {
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this, delay);
    }
}
