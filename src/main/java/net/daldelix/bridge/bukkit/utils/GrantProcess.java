/*
 * Walks an executor through granting a rank to a target player's profile, one stage at a time,
 * using inventory menus and chat prompts. jumpStage moves forward to a stage by index and calls
 * executeCurrentState, which closes the open inventory and, four ticks later, opens that stage's
 * menu or sends its prompt. The chosen rank, length and reason are stored through the setters, and
 * complete() turns them into a Grant on the target's profile, saves it and fires a
 * GrantCreateEvent. A cancel, each failure check and a finished grant all end in endProcess, which
 * marks the process ended and removes it from the profile manager's list.
 */
package net.daldelix.bridge.bukkit.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.daldelix.bridge.bukkit.utils.events.GrantCreateEvent;
import net.daldelix.bridge.utils.Utils;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Tracks one executor's grant of a rank to a target UUID as it moves through GrantStage values. It
 * ends either in complete(), which applies the grant, or in endProcess().
 */
public class GrantProcess {
    /**
     * The player driving the menus; endProcess looks this process up by this player's UUID.
     */
    private Player executor;
    private UUID target;
    /**
     * Moved forward only by jumpStage, or set directly through setStage.
     */
    private GrantStage stage;
    /**
     * rank, reason and length start as null, null and 0 and are filled only through their setters;
     * complete() dereferences rank, so it must be set before then.
     */
    private Rank rank;
    private String reason;
    private long length;
    /**
     * True only while executeCurrentState closes the inventory itself, so isClosing() reports that
     * close as one made by the process.
     */
    private boolean closing;
    /**
     * Once true, cancelProcess, endProcess and complete return at once; only setEnded can reset
     * it.
     */
    private boolean ended;

    /**
     * No menu or prompt is shown yet; a stage is acted on only through jumpStage or
     * executeCurrentState.
     */
    public GrantProcess(Player executor, UUID target, GrantStage stage) {
        this.executor = executor;
        this.target = target;
        this.stage = stage;

    }

    public void cancelProcess() {
        // Once the process has ended, a later cancel sends no message.
        if(ended) return;
        if(executor == null || !executor.isOnline()) {
            endProcess();
            return;
        }

        executor.sendMessage("§cYou have cancelled the grant process.");
        endProcess();
    }

    public void endProcess() {
        // ended is set before the removal and the inventory close, so a call that re-enters from the
        // close below returns at once instead of running twice.
        if(ended) return;
        ended = true;
        Bridge.getProfileManager().getGrantProcesses().remove(Bridge.getProfileManager().getGrantProcessByUUID(executor.getUniqueId()));
        executor.closeInventory();
    }

    /**
     * Moves only forward or to the same index. From RANK (0), jumpStage(1) gives REASON and sends
     * the reason prompt; jumpStage(-2) is below 0 and ends with an error; jumpStage(5) matches no
     * stage, so getByIndex returns NONE and the process ends the same way.
     */
    public void jumpStage(int to) {
        if(to < stage.getIndex()) {
            executor.sendMessage("§cAn error occurred while processing your grant.");
            endProcess();
            return;
        }
        stage = GrantStage.getByIndex(to);
        if(stage == GrantStage.NONE) {
            executor.sendMessage("§cAn error occurred while processing your grant.");
            endProcess();
            return;
        }
        executeCurrentState();

    }

    //execute current state
    public void executeCurrentState() {
        // These checks run at once on the calling thread; only the menu building below is
        // deferred.
        if(executor == null || !executor.isOnline()) {
            endProcess();
            return;
        }
        Profile pr = Bridge.getProfileManager().getProfileByUUID(target);
        OfflinePlayer t = Bukkit.getOfflinePlayer(target);
        if(pr == null || t == null) {
            executor.sendMessage("§cWe failed to get that users Profile.");
            endProcess();
            return;
        }



        closing = true;
        executor.closeInventory();
        closing = false;
        // The menu is built 4 server ticks later on the main thread, after the close above has
        // gone through.
        new BukkitRunnable() {
            @Override
            public void run() {

                // Stages without a case here, NONE and LENGTHCUSTOM, get nothing beyond the
                // inventory close.
                switch (stage) {
                    case LENGTH:
                        executor.sendMessage(ChatColor.YELLOW + "Select a length of time to grant the rank for...");
                        // One row of 9 slots: the preset lengths fill slots 0 to 7 in order, and
                        // slot 8 holds the custom option.
                        Inventory i = Bukkit.createInventory(null, 9, ChatColor.YELLOW + ChatColor.BOLD.toString() + "Select a Length");
                        i.setItem(0, ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "Permanent", null));
                        i.setItem(1, ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "10 Seconds", null));
                        i.setItem(2, ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "1 Day", null));
                        i.setItem(3, ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "7 Days", null));
                        i.setItem(4, ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "14 Days", null));
                        i.setItem(5, ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "1 Month", null));
                        i.setItem(6, ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "2 Months", null));
                        i.setItem(7, ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "3 Months", null));
                        ItemStack is = ItemStackBuilder.build(Material.PAPER, 1, (short) 0, ChatColor.YELLOW + "Custom Length", null);
                        // The enchantment sets the custom item apart from the eight plain paper
                        // items.
                        is.addUnsafeEnchantment(Enchantment.DURABILITY, 9);
                        i.setItem(8, is);
                        executor.openInventory(i);
                        break;
                    // No inventory opens for this stage, so after the close above the executor has
                    // none open.
                    case REASON:
                        executor.sendMessage(ChatColor.YELLOW + "Please type a reason for this grant to be added, or type " + ChatColor.RED + "cancel" + ChatColor.YELLOW + " to cancel.");
                        break;
                    case RANK:
                        executor.sendMessage(ChatColor.GRAY + ChatColor.ITALIC.toString() + "Select a rank to grant to a player...");
                        // Slot count rounded up to a full row of 9, counting hidden and visible
                        // ranks so both groups fit: 10 ranks give ceil(10 / 9.0) * 9 = 18, and 0
                        // ranks give 0, which becomes 9.
                        int rows = (int) (Math.ceil(Bridge.getRankManager().getRanks().size()/9.0)*9);
                        if(rows == 0) {
                            rows = 9;
                        }
                        Inventory rankMenu = Bukkit.createInventory(null, rows, ChatColor.YELLOW + ChatColor.BOLD.toString() + "Select a Rank");
                        // Visible ranks, highest priority first (100 before 10); Collections.sort
                        // is stable, so equal priorities keep their stream order.
                        List<Rank> sortedRanks = new ArrayList<>(Bridge.getRankManager().getRanks().stream().filter(rank -> !rank.isHidden()).collect(Collectors.toList()));
                                Collections.sort(sortedRanks, new Comparator<Rank>() {
                                    @Override
                                    public int compare(Rank o1, Rank o2) {
                                        return Integer.compare(o2.getPriority(), o1.getPriority());
                                    }
                                });
                        sortedRanks.forEach(rank -> {
                            // addItem fills the first empty slot, so visible ranks take the first
                            // slots; the lore shows the target's name in the colour of their
                            // current grant's rank.
                            rankMenu.addItem(ItemStackBuilder.build(Material.WOOL, 1, (short)Utils.stringToWoolColor(rank.getColor()), rank.getColor() + rank.getDisplayName(), Arrays.asList("§7§m-------------------------------", "§9Click to grant §f"+pr.getCurrentGrant().getRank().getColor()+pr.getUsername()+" §9the "+rank.getColor()+rank.getDisplayName()+"§9 rank.", "§7§m-------------------------------")));
                        });
                        // Hidden ranks go after all visible ones, in the same priority order, with
                        // the fixed wool data value 8 in place of the rank's own colour.
                        sortedRanks = new ArrayList<>(Bridge.getRankManager().getRanks().stream().filter(rank -> rank.isHidden()).collect(Collectors.toList()));
                        Collections.sort(sortedRanks, new Comparator<Rank>() {
                            @Override
                            public int compare(Rank o1, Rank o2) {
                                return Integer.compare(o2.getPriority(), o1.getPriority());
                            }
                        });
                        sortedRanks.forEach(rank -> {
                            rankMenu.addItem(ItemStackBuilder.build(Material.WOOL, 1, (short)8, rank.getColor() + rank.getDisplayName(), Arrays.asList("§7§m-------------------------------", "§9Click to grant §f"+pr.getCurrentGrant().getRank().getColor()+pr.getUsername()+" §9the "+rank.getColor()+rank.getDisplayName()+"§9 rank.", "§7§m-------------------------------")));
                        });
                        executor.openInventory(rankMenu);
                        break;
                }
            }
        }.runTaskLater(Bridge.getInstance(), 4L);
    }

    public void complete() {
        // A second duration typed before the main thread ran the first finds the process ended.
        if(ended) return;
        if(executor == null || !executor.isOnline()) {
            endProcess();
            return;
        }
        Profile pr = Bridge.getProfileManager().getProfileByUUID(target);
        OfflinePlayer t = Bukkit.getOfflinePlayer(target);
        if(pr == null || t == null) {
            executor.sendMessage("§cAn error occured... ERR ID: 0x01");
            endProcess();
            return;
        }
        // The current grant is read before applyGrant, so the target's name shows in the colour of
        // the rank held before this grant.
        executor.sendMessage("§aSuccessfully granted §r"+pr.getCurrentGrant().getRank().getColor()+pr.getUsername()+" §athe "+rank.getColor()+rank.getDisplayName()+" §arank.");
        Grant grant;
        // The grant records the rank, length, reason, the executor's UUID as a string and the
        // server name; applyGrant also receives the executor's UUID.
        pr.applyGrant(grant = new Grant(rank, length, reason, executor.getUniqueId().toString(), Bukkit.getServerName()), executor.getUniqueId());
        // The profile is saved before the event fires, and the process ends only after both.
        pr.saveProfile();
        new GrantCreateEvent(pr.getUuid(), grant).call();
        endProcess();
    }

    public Player getExecutor() {
        return executor;
    }

    public UUID getTarget() {
        return target;
    }

    public GrantStage getStage() {
        return stage;
    }

    public Rank getRank() {
        return rank;
    }

    public String getReason() {
        return reason;
    }

    public long getLength() {
        return length;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setExecutor(Player executor) {
        this.executor = executor;
    }

    public void setTarget(UUID target) {
        this.target = target;
    }

    public void setStage(GrantStage stage) {
        this.stage = stage;
    }

    public void setRank(Rank rank) {
        this.rank = rank;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }
}
