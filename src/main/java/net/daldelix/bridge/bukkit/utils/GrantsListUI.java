/*
 * Shows an executor a paged inventory that lists a target profile's grants, 27 per page.
 * displayGUI closes the current inventory and, four ticks later on the main thread, builds a
 * 36-slot inventory with a navigation row on top and one paper item per grant below. The page
 * comes from currentPage, which changes only through setCurrentPage, so displayGUI must be called
 * again to show a new page. close() shuts the inventory and clears the grant UI stored on the
 * executor's own profile.
 */
package net.daldelix.bridge.bukkit.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.qlib.utils.ItemBuilder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

public class GrantsListUI {
    private Player executor;
    private Profile target;
    private int currentPage = 0;
    private boolean closing;

    public GrantsListUI(Player executor, Profile target) {
        this.executor = executor;
        this.target = target;
    }

    public void close() {
        executor.closeInventory();
        // Clears the UI on the executor's profile, not the target's; getProfileByUUID must return
        // a profile for the executor.
        Bridge.getProfileManager().getProfileByUUID(executor.getUniqueId()).setGrantUI(null);
    }

    public void displayGUI() {
        executor.closeInventory();
        new BukkitRunnable() {
            @Override
            public void run() {
                Inventory inv = Bukkit.createInventory(executor, 36, target.getCurrentGrant().getRank().getColor()+target.getUsername());
                // The top row, slots 0 to 8, gets panes first; slots 0 and 8 are then replaced by
                // the arrow carpets.
                for(int i = 0; i < 9; i++) {
                    inv.setItem(i, new ItemBuilder(Material.STAINED_GLASS_PANE, 1, 8).displayName("").build());
                }
                inv.setItem(0, new ItemBuilder(Material.CARPET, 1, 5).displayName("§e<--").build());
                inv.setItem(8, new ItemBuilder(Material.CARPET, 1, 14).displayName("§e-->").build());
                // AtomicInteger lets the lambda below update counters, since it can capture only
                // effectively final locals: placed counts items put on this page, and currentIndex
                // counts grants walked.
                AtomicInteger placed = new AtomicInteger(0);
                AtomicInteger currentIndex = new AtomicInteger(0);
                // Grants before firstIndex are skipped, a full page of 27 for each page before
                // this one. For example, page 2 gives 2 * 27 = 54 skipped; page 0 skips none.
                int firstIndex = currentPage*27;
                // The sort works on a copy, leaving the profile's list unchanged; grants that are
                // no longer active come before active ones, and List.sort is stable, so each group
                // keeps its order.
                List<Grant> grants = new ArrayList<>(target.getGrants());
                grants.sort((o1, o2) -> {
                    if(o1.isStillActive()^o2.isStillActive()) if(o1.isStillActive()) return 1;else return -1; else return 0;
                });
                grants.forEach(grant -> {
                    // forEach cannot break, so once 27 items are placed each remaining grant
                    // returns at once.
                    if(placed.get() >= 27) return;
                    // On page 1, grants 0 to 26 are skipped, and the 28th grant goes into slot 9;
                    // the page ends at slot 35.
                    if(firstIndex > currentIndex.get()) {
                        currentIndex.getAndIncrement();
                        return;
                    }
                    currentIndex.getAndIncrement();
                    List<String> lore = new ArrayList<>();
                    inv.setItem(9 + placed.get(), new ItemBuilder(Material.PAPER).displayName("grant").lore(lore).build());
                    placed.incrementAndGet();
                });
                executor.openInventory(inv);
                executor.updateInventory();

            }
        }.runTaskLater(Bridge.getInstance(),4L);
    }



    public Player getExecutor() {
        return executor;
    }

    public Profile getTarget() {
        return target;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean isClosing() {
        return closing;
    }

    public void setExecutor(Player executor) {
        this.executor = executor;
    }

    public void setTarget(Profile target) {
        this.target = target;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }
}
