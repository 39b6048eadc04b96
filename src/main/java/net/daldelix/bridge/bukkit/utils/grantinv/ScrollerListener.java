/*
 * Runs the grant-removal screen over paged "Grants" inventories. A click either turns the page of
 * the player's ScrollerInventory or, on a wool item, picks a grant, closes the inventory and
 * stores a pending GrantRemoval keyed by the player. That player's next chat line becomes the
 * reason, or "cancel" aborts. completeGrant then applies the removal on the main thread and
 * reopens a fresh list. ScrollerInventory.users links a player's UUID to the inventory they are
 * viewing. onClose drops that entry, so each page turn must put it back.
 */
package net.daldelix.bridge.bukkit.utils.grantinv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.commands.GrantCommands;
import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.utils.Grant;
import net.daldelix.bridge.bukkit.utils.GrantRemoval;
import net.daldelix.bridge.bukkit.utils.events.GrantRemoveEvent;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

public class ScrollerListener implements Listener {

    /**
     * Players waiting to type a removal reason; an entry lives only from clicking a grant until
     * their next chat line. Clicks and chat come on different threads, so the map is concurrent.
     */
    private Map<Player, GrantRemoval> grantRemoval = new ConcurrentHashMap<>();

    /**
     * Chat from players with no pending removal passes through untouched. For those with one, the
     * line is cancelled so the reason is never broadcast, and "cancel" is matched
     * case-insensitively.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e)
    {
        Player p = e.getPlayer();
        String msg = e.getMessage();
        if(!grantRemoval.containsKey(p))return;

        e.setCancelled(true);

        if(msg.equalsIgnoreCase("cancel"))
        {
            grantRemoval.remove(p);
            p.sendMessage("§cYou have cancelled the grant removal process.");
            return;
        }

        GrantRemoval gr = grantRemoval.get(p);
        gr.setReason(msg);

        // Chat arrives off the main thread; the removal fires its event there.
        Bukkit.getScheduler().runTask(Bridge.getInstance(), () -> completeGrant(p, gr.getTarget(), gr.getGrant(), gr.getInv(), gr.getReason()));
        // The entry is removed right after scheduling, so a second chat line sent before the task
        // runs is treated as normal chat.
        grantRemoval.remove(p);
    }

    /**
     * ignoreCancelled skips clicks another listener has already cancelled. The click counts only
     * if the player is in ScrollerInventory.users, the title contains "Grants" and the item has a
     * display name.
     */
    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event)
    {

        if(!(event.getWhoClicked() instanceof Player))return;
        Player p = (Player) event.getWhoClicked();
        if(!ScrollerInventory.users.containsKey(p.getUniqueId()))return;
        ScrollerInventory inv = ScrollerInventory.users.get(p.getUniqueId());

        if(!event.getInventory().getTitle().contains("Grants"))return;

        if(event.getCurrentItem() == null)return;
        if(event.getCurrentItem().getItemMeta() == null)return;
        if(event.getCurrentItem().getItemMeta().getDisplayName() == null)return;

        ItemStack is = event.getCurrentItem();

        if(is.getType() == Material.WOOL)
        {
            event.setCancelled(true);
            Profile target = Bridge.getProfileManager().getProfileByUUIDOrCreate(inv.getTarget());
            // The item's display name has its colours stripped and its first character dropped,
            // and the rest is used as a prefix of the grant id. For example, stripped text "X1a2b"
            // matches a grant whose id starts with "1a2b". The first match in the list wins.
            Grant grant = target.getGrants().stream()
                    .filter(candidate -> candidate.getId().toString().startsWith(ChatColor.stripColor(
                            is.getItemMeta().getDisplayName()).substring(1)))
                    .findFirst().orElse(null);

            if(grant == null) {
                p.sendMessage(ChatColor.RED + "We could not find that grant...");
                return;
            }
            // The code treats wool with durability 14 as an inactive grant. isRemoved() picks
            // which wording is shown, "already removed" or "already expired".
            if(is.getDurability() == 14){
                p.sendMessage(ChatColor.RED + "This Grant cannot be removed as it has " + (grant.isRemoved() ? "been already removed" : "already expired") + "!");
                return;
            }
            if(grant.getRank().isDefaultRank()){
                p.sendMessage(ChatColor.RED + "This Grant cannot be removed as it is the Default Rank.");
                return;
            }

            // Closing the inventory first lets the player type in chat. It also fires onClose,
            // which removes the player from ScrollerInventory.users.
            p.closeInventory();
            // The reason starts empty and onChat overwrites it. A second pick before chatting
            // replaces the earlier pending removal.
            grantRemoval.put(p, new GrantRemoval(p, target, grant, inv, ""));
            p.sendMessage(ChatColor.YELLOW + "Type a reason to remove this grant, or type " + ChatColor.RED + "cancel" + ChatColor.YELLOW + " to cancel.");
        } else {
            if(event.getCurrentItem().getItemMeta().getDisplayName().equals(ScrollerInventory.nextPageName))
            {
                event.setCancelled(true);
                // This keeps currpage within 0 to pages.size()-1. With 3 pages and currpage 2, the
                // check 2 >= 2 returns without turning.
                if(inv.currpage >= inv.pages.size() - 1)return;

                inv.currpage++;
                p.openInventory(inv.pages.get(inv.currpage));
                // Opening the page closed the one before, whose close event dropped the player.
                ScrollerInventory.users.put(p.getUniqueId(), inv);
                return;
            } else if(event.getCurrentItem().getItemMeta().getDisplayName().equals(ScrollerInventory.previousPageName))
            {
                event.setCancelled(true);
                // The first page is the lower bound, so "previous" on page 0 does nothing.
                if(inv.currpage <= 0)return;

                inv.currpage--;
                p.openInventory(inv.pages.get(inv.currpage));
                // Opening the page closed the one before, whose close event dropped the player.
                ScrollerInventory.users.put(p.getUniqueId(), inv);
                return;
            }
        }




    }

    @EventHandler
    public void onClose(InventoryCloseEvent e)
    {
        // Any closed inventory removes the player's entry, including the close caused by opening
        // the next page.
        Player p = (Player) e.getPlayer();
        if(!ScrollerInventory.users.containsKey(p.getUniqueId()))return;
        ScrollerInventory.users.remove(p.getUniqueId());
    }

    /**
     * Runs on the main thread, scheduled from onChat. It stamps the removal time, remover UUID,
     * server name and reason onto the grant before anything else reads it.
     */
    private void completeGrant(Player p, Profile target, Grant grant, ScrollerInventory inv, String reason){
        grant.setRemoved(true);
        grant.setRemovedAt(System.currentTimeMillis());
        grant.setRemovedBy(p.getUniqueId().toString());
        grant.setRemovedOn(Bukkit.getServerName());
        grant.setRemovedReason(reason);

        // The grant's owner is messaged only if they are online on this server, looked up through
        // the inventory's target UUID.
        Player player = Bukkit.getPlayer(inv.getTarget());
        if(player != null) {
            player.sendMessage("§6Your grant for the `" + grant.getRank().getColor() + grant.getRank().getName() + "§6` rank has been §cremoved§e.");
        }

        // The refresh runs before the confirmation message, so the name colour there reflects the
        // rank left after removal.
        target.refreshCurrentGrant();
        p.sendMessage("§6You have removed §r" + target.getCurrentGrant().getRank().getColor() + target.getUsername() + "§6's " + grant.getRank().getColor() + grant.getRank().getName() + " §eGrant.");

        Bukkit.getPluginManager().callEvent(new GrantRemoveEvent(target.getUuid(), grant));

        // After 10 ticks, a fresh ScrollerInventory is built from GrantCommands.getGrants. The
        // username is cut to 16 characters, so a 20-character name keeps its first 16. Appending "
        // Grants" keeps onClick's title check matching.
        Bukkit.getScheduler().runTaskLater(Bridge.getInstance(), () -> {
            new ScrollerInventory(
                    target.getUuid(), GrantCommands.getGrants(target.getUuid()),
                    (target.getUsername().length() > 16 ? target.getUsername().substring(0,16) : target.getUsername()) + ChatColor.WHITE + " Grants", p
            );
        }, 10L);
    }

}
