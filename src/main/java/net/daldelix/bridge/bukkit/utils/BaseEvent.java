/*
 * Gives the plugin's grant events a single static HandlerList and a call() shortcut; subclasses
 * inherit getHandlerList, which Bukkit looks up when registering listeners.
 */
package net.daldelix.bridge.bukkit.utils;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Base of the plugin's own Bukkit events, which share one handler list; call() fires the event
 * through the plugin manager.
 */
public class BaseEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public void call() {
        // Listeners run inside this call.
        Bukkit.getPluginManager().callEvent(this);
    }
}
