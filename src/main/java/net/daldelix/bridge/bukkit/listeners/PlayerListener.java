/*
 * Runs a player's grant workflow and profile lifecycle from Bukkit events. A grant process is
 * looked up by UUID from the profile manager. It moves from a rank picked in an inventory GUI, to
 * a chat-typed reason, to a chat-typed duration, and each answer is stored on the process before
 * the next stage is reached. Closing an inventory cancels a running process unless that process is
 * already closing. Profiles are loaded off the main thread at pre-login, get their IP and current
 * grant on join (with one delayed retry), and are saved and dropped on quit. Chat is refused until
 * a profile exists; otherwise it is reformatted with the current rank's prefix and suffix.
 */
package net.daldelix.bridge.bukkit.listeners;

import java.util.UUID;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.daldelix.bridge.bukkit.utils.DurationUtil;
import net.daldelix.bridge.bukkit.utils.Grant;
import net.daldelix.bridge.bukkit.utils.GrantProcess;
import net.daldelix.bridge.bukkit.utils.GrantStage;
import net.daldelix.bridge.bukkit.utils.TimeUtil;
import net.daldelix.bridge.bukkit.utils.events.ProfileJoinEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        Player p = (Player) e.getWhoClicked();
        Profile profile = Bridge.getProfileManager().getProfileByUUID(p.getUniqueId());

        GrantProcess process = Bridge.getProfileManager().getGrantProcessByUUID(p.getUniqueId());

        if(e.getCurrentItem() == null) {
            return;
        }
        if(!e.getCurrentItem().hasItemMeta()) {
            return;
        }
        if(!e.getCurrentItem().getItemMeta().hasDisplayName()) {
            return;
        }

        if(profile == null) {
            return;
        }

        // Only GUI stages are handled here. The event is cancelled only after the item checks, so
        // clicks on empty slots or on unnamed items are left untouched.
        if(process == null || !process.getStage().isGui()) {
            return;
        }
        e.setCancelled(true);

        switch (process.getStage()) {
            case RANK:
                // The " [Hidden]" marker and colour codes are removed before lookup, so an item
                // named "§cAdmin [Hidden]" is matched against "Admin".
                Rank rank = Bridge.getRankManager().getRankByDisplayName(ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName().replace(" [Hidden]", "")));
                if(rank == null) {
                    // An item named exactly "§f" returns with no message, while any other
                    // unmatched name tells the player the rank is missing.
                    if(!e.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase("§f")) {
                        p.sendMessage("§cThis rank does not exist.");
                    }
                    return;
                }
                process.setRank(rank);
                // The stage is moved by index, so the next prompt is REASON.
                process.jumpStage(GrantStage.REASON.getIndex());
                break;
        }

    }

    @EventHandler
    public void onGrantChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        Profile profile = Bridge.getProfileManager().getProfileByUUID(p.getUniqueId());

        GrantProcess process = Bridge.getProfileManager().getGrantProcessByUUID(p.getUniqueId());

        if(profile == null) {
            return;
        }
        if(process == null || !process.getStage().isChat()) {
            return;
        }

        // Only REASON and LENGTHCUSTOM react here; any other chat stage falls through unchanged.
        switch (process.getStage()) {
            case REASON:
                e.setCancelled(true);
                // Case-insensitive prefix match, so "Cancel" or "cancelled" also ends the process.
                // Chat arrives off the main thread, so the process, which closes and opens the
                // executor's inventories and fires events, is moved on there.
                if(e.getMessage().toLowerCase().startsWith("cancel")) {
                    Bukkit.getScheduler().runTask(Bridge.getInstance(), process::cancelProcess);
                    return;
                }
                process.setReason(e.getMessage());
                // The stage change runs on the main thread later, while the duration prompt below
                // is sent at once from the chat thread.
                Bukkit.getScheduler().runTask(Bridge.getInstance(), () -> process.jumpStage(GrantStage.LENGTHCUSTOM.getIndex()));
                p.sendMessage("§ePlease type a duration for this grant, (\"perm\" for permanent) or type §ccancel §eto cancel.");
                break;
            case LENGTHCUSTOM:
                e.setCancelled(true);
                // The duration prompt offers cancel too.
                if(e.getMessage().toLowerCase().startsWith("cancel")) {
                    Bukkit.getScheduler().runTask(Bridge.getInstance(), process::cancelProcess);
                    return;
                }
                // Input with spaces is refused, so "1d 2h" is rejected while "1d2h" reaches the
                // parser.
                if(e.getMessage().contains(" ")) {
                    p.sendMessage("§cThe duration is in an invalid format.");
                    return;
                }
                // Colour codes are stripped and the text is converted by DurationUtil before
                // TimeUtil parses it. A result of -1 becomes Long.MAX_VALUE, which is the value
                // the message below treats as Permanent.
                long time = TimeUtil.parseTime(DurationUtil.parseToTime(ChatColor.stripColor(e.getMessage())));
                if(time == -1) {
                    time = Long.MAX_VALUE;
                }
                p.sendMessage("§aYou have set the grant duration to " + (time == Long.MAX_VALUE ? "Permanent" : TimeUtil.millisToRoundedTime(time)) + ".");
                // The length is set on the chat thread, and completion is handed to the main
                // thread after it.
                process.setLength(time);
                Bukkit.getScheduler().runTask(Bridge.getInstance(), process::complete);
                break;
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        Player p = (Player) e.getPlayer();
        Profile profile = Bridge.getProfileManager().getProfileByUUID(p.getUniqueId());

        GrantProcess process = Bridge.getProfileManager().getGrantProcessByUUID(p.getUniqueId());

        if (profile == null) {
            return;
        }

        // The closing flag lets the process close the player's inventory itself without this
        // handler cancelling it again.
        if (process == null || process.isClosing()) {
            return;
        }
        // Any inventory close while a process exists cancels it, whatever the current stage.
        process.cancelProcess();
    }

    @EventHandler
    public void onGrantUIClose(InventoryCloseEvent e) {
        Player p = (Player) e.getPlayer();
        Profile profile = Bridge.getProfileManager().getProfileByUUID(p.getUniqueId());

        if (profile == null) {
            return;
        }
        // The grant UI uses the same closing flag, so its own close call does not call close
        // again.
        if (profile.getGrantUI() == null || profile.getGrantUI().isClosing()) {
            return;
        }

        profile.getGrantUI().close();
    }

    @EventHandler
    public void onLogin(AsyncPlayerPreLoginEvent e) {
        UUID uuid = e.getUniqueId();
        // A profile already held in memory is kept and only has its grant refreshed; otherwise it
        // is loaded from Mongo.
        if(Bridge.getProfileManager().getProfileByUUID(uuid) == null) {
            Bridge.getMongoManager().loadProfile(e.getName(), uuid, callback -> {
                // A null callback means no stored profile. A new one is added with the default
                // rank, a permanent length and the reason "First Joined".
                if(callback == null) {
                    Bridge.getProfileManager().addProfile(new Profile(e.getName(), uuid, false)).applyGrant(new Grant(Bridge.getRankManager().getDefaultRank(), Long.MAX_VALUE, "First Joined", "N/A", Bukkit.getServerName()), null, false);
                }else {
                    Bridge.getProfileManager().addProfile(callback);
                }
            });
        }else {
            Bridge.getProfileManager().getProfileByUUID(uuid).refreshCurrentGrant();
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Profile profile = Bridge.getProfileManager().getProfileByUUID(e.getPlayer().getUniqueId());
        if(profile != null) {
            // The IP is taken from the host string of the player's socket address on every join.
            profile.setIP(e.getPlayer().getAddress().getHostString());
            profile.refreshCurrentGrant();
            ProfileJoinEvent ev = new ProfileJoinEvent(e, profile);
            // If any listener cancels the ProfileJoinEvent, the player is kicked with the
            // load-failure message.
            ev.call();
            if(ev.isCancelled()){
                e.getPlayer().kickPlayer("§cYour profile has failed to load, please try again later.");
            }
        }else {
            // Profile may still be loading from the pre-login; retry shortly before giving up
            new BukkitRunnable() {
                @Override
                public void run() {
                    Profile profile = Bridge.getProfileManager().getProfileByUUID(e.getPlayer().getUniqueId());
                    if(profile != null) {
                        profile.setIP(e.getPlayer().getAddress().getHostString());
                        profile.refreshCurrentGrant();
                        ProfileJoinEvent ev = new ProfileJoinEvent(e, profile);
                        ev.call();
                        if(ev.isCancelled()){
                            e.getPlayer().kickPlayer("§cYour profile has failed to load, please try again later.");
                        }
                    }else {
                        e.getPlayer().kickPlayer("§cYour profile has failed to load, please try again later.");
                    }
                }
            }.runTaskLater(Bridge.getInstance(), 10);

        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Profile profile = Bridge.getProfileManager().getProfileByUUID(e.getPlayer().getUniqueId());

        if(profile != null) {
            // The profile is saved and then removed from memory, so the next pre-login finds no
            // cached copy and loads it again.
            profile.saveProfile();
            Bridge.getProfileManager().getProfiles().remove(profile);
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Profile profile = Bridge.getProfileManager().getProfileByUUID(e.getPlayer().getUniqueId());

        // Chat from a player whose profile is not yet present is blocked.
        if(profile == null) {
            e.setCancelled(true);
            e.getPlayer().sendMessage("§cYour profile hasn't loaded yet.");
            return;
        }

        Grant grant = profile.getCurrentGrant();
        // Only staff ranks get '&' colour codes translated in their message text.
        e.setMessage(grant.getRank().isStaff() ? ChatColor.translateAlternateColorCodes('&', e.getMessage()) : e.getMessage());
        // The prefix, name and suffix are joined and their '&' codes are translated. "%2$s" is the
        // chat format's slot for the message.
        e.setFormat(ChatColor.translateAlternateColorCodes('&', grant.getRank().getPrefix() + e.getPlayer().getName() + grant.getRank().getSuffix() + "§r: %2$s"));
    }

}
