package org.bukkit.event;

/**
 * Stand-in for Bukkit's Cancellable.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
