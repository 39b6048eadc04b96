package org.bukkit.event;

/**
 * Stand-in for Bukkit's EventPriority, lowest first as handlers are called.
 */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
