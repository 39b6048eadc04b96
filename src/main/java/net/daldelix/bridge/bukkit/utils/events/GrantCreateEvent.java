/*
 * Event carrying a player's UUID and a grant, both fixed when the event is built and read back
 * through the two getters.
 */
package net.daldelix.bridge.bukkit.utils.events;

import java.util.UUID;

import net.daldelix.bridge.bukkit.utils.BaseEvent;
import net.daldelix.bridge.bukkit.utils.Grant;

public class GrantCreateEvent extends BaseEvent {

    private UUID uuid;
    private Grant grant;

    public GrantCreateEvent(UUID uuid, Grant grant)
    {
        this.uuid = uuid;
        this.grant = grant;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public Grant getGrant()
    {
        return grant;
    }

}
