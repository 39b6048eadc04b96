package org.bukkit.inventory;

/**
 * Stand-in for Bukkit's InventoryHolder marker.
 */
public interface InventoryHolder {
}
