package org.bukkit;

/**
 * Stand-in for Bukkit's Material (1.8 names): the item types the plugin uses.
 */
public enum Material {
    WOOL,
    PAPER,
    STAINED_GLASS_PANE,
    CARPET
}
