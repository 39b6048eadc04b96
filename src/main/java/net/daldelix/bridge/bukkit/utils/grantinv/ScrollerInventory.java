/*
 * Splits a list of items into 54-slot pages with the same title, 45 items each, with the previous
 * and next buttons in slots 45 and 53. It opens the first page for the viewing player. The static
 * users map ties each player to the menu they have open, and currpage, starting at 0, indexes
 * pages.
 */
package net.daldelix.bridge.bukkit.utils.grantinv;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.daldelix.bridge.bukkit.utils.ItemStackBuilder;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A paged menu of items for one target: 45 items a page, with the previous and next page buttons
 * in the bottom row. It opens on its first page, and users maps each player to the menu they have
 * open.
 */
public class ScrollerInventory {

    /**
     * Static and concurrent: one map shared by every menu, keyed by the viewer's UUID.
     */
    public static Map<UUID, ScrollerInventory> users = new ConcurrentHashMap<>();
    public static String nextPageName = ChatColor.GREEN + "Next Page";
    public static String previousPageName = ChatColor.RED + "Previous Page";

    public ArrayList<Inventory> pages = new ArrayList<>();
    public int currpage = 0;
    private UUID target;

    public ScrollerInventory(UUID target, ArrayList<ItemStack> items, String name, Player p) {
        this.target = target;

        // The first == 0 test always makes one page, even with no items; 50 items give pages
        // starting at 0 and 45, the second holding 5.
        for (int first = 0; first == 0 || first < items.size(); first += 45) {
            Inventory page = Bukkit.createInventory(null, 54, name);
            for (int slot = 0; slot < 45 && first + slot < items.size(); slot++) {
                page.setItem(slot, items.get(first + slot));
            }
            page.setItem(45, ItemStackBuilder.build(Material.CARPET, 1, (short) 14, previousPageName, null));
            page.setItem(53, ItemStackBuilder.build(Material.CARPET, 1, (short) 5, nextPageName, null));
            pages.add(page);
        }

        // Opening closes any menu open before, whose close drops the player from users.
        p.openInventory(pages.get(currpage));
        users.put(p.getUniqueId(), this);
    }

    public UUID getTarget() {
        return target;
    }
}
