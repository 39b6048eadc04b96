package org.bukkit.enchantments;

/**
 * Stand-in for Bukkit's Enchantment: the one the plugin names.
 */
public class Enchantment {

    public static final Enchantment DURABILITY = new Enchantment();
}
