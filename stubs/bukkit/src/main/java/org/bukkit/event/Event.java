package org.bukkit.event;

/**
 * Stand-in for Bukkit's Event: each type gives its HandlerList, here and from a static
 * getHandlerList().
 */
public abstract class Event {

    public abstract HandlerList getHandlers();
}
