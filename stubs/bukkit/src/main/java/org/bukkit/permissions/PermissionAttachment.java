package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Stand-in for Bukkit's PermissionAttachment: permission values one plugin sets on a player.
 * Names are kept in lower case, as Bukkit does.
 */
public class PermissionAttachment {

    private final Player permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Player permissible) {
        this.permissible = permissible;
    }

    public synchronized Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    public synchronized void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(), value);
    }

    public boolean remove() {
        return permissible.removeAttachment(this);
    }
}
