/*
 * Event holding a player's UUID and a grant, set once in the constructor and kept in private
 * fields.
 */
package net.daldelix.bridge.bukkit.utils.events;

import java.util.UUID;

import net.daldelix.bridge.bukkit.utils.BaseEvent;
import net.daldelix.bridge.bukkit.utils.Grant;

public class GrantExpiryEvent extends BaseEvent {

    private UUID uuid;
    private Grant grant;

    public GrantExpiryEvent(UUID uuid, Grant grant)
    {
        this.uuid = uuid;
        this.grant = grant;
    }
}
