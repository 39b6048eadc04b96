/*
 * Wraps qlib's ItemBuilder so menu code, such as ScrollerInventory's page buttons, can make a
 * named item with a data value in a single call.
 */
package net.daldelix.bridge.bukkit.utils;

import java.util.List;

import net.daldelix.qlib.utils.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Builds menu items in one call.
 */
public class ItemStackBuilder {

    /**
     * An item of the material with the data value, display name and lore (null for none).
     */
    public static ItemStack build(Material material, int amount, short data, String name, List<String> lore) {
        return new ItemBuilder(material, amount, data).displayName(name).lore(lore).build();
    }
}
