/*
 * Event carrying a player's UUID and the grant taken from them. ScrollerListener.completeGrant
 * fires it only after the grant is marked removed and the current grant refreshed.
 */
package net.daldelix.bridge.bukkit.utils.events;

import java.util.UUID;

import net.daldelix.bridge.bukkit.utils.BaseEvent;
import net.daldelix.bridge.bukkit.utils.Grant;

public class GrantRemoveEvent extends BaseEvent {

    private UUID uuid;
    private Grant grant;

    public GrantRemoveEvent(UUID uuid, Grant grant)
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
