/*
 * Wraps a Bukkit PlayerJoinEvent together with the player's Profile, so listeners get both in one
 * object. It is cancellable. The cancelled flag starts false, and setCancelled changes only this
 * event's own flag. Nothing here touches the wrapped join event.
 */
package net.daldelix.bridge.bukkit.utils.events;

import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.utils.BaseEvent;

import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerJoinEvent;

public class ProfileJoinEvent extends BaseEvent implements Cancellable {

    private PlayerJoinEvent joinEvent;
    private Profile profile;
    private boolean cancelled;

    public ProfileJoinEvent(PlayerJoinEvent joinEvent, Profile profile)
    {
        this.joinEvent = joinEvent;
        this.profile = profile;
    }

    public PlayerJoinEvent getJoinEvent()
    {
        return joinEvent;
    }

    public Profile getProfile()
    {
        return profile;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(boolean b)
    {
        this.cancelled = b;
    }

}
