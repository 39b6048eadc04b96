/*
 * Builds the /list reply. It sends two lines: the ranks joined by commas, highest priority first,
 * and then an online count over the server's maximum with player names coloured by the rank of
 * their current grant. Hidden ranks and vanished players get a gray "*" prefix for senders with
 * the matching permission and are left out for everyone else.
 */
package net.daldelix.bridge.bukkit.commands;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.daldelix.qlib.command.Command;
import net.daldelix.qlib.command.CommandArgs;
import net.daldelix.qmodsuite.QModSuite;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BridgeCommands {

    @Command(name = "list", aliases = {"who", "players"}, description = "See a list of online players", isAsync = true)
    public void listCommand(CommandArgs args) {
        CommandSender sender = args.getSender();

        StringBuilder rankBuilder = new StringBuilder();
        // The ranks are copied into a new list so sorting does not reorder the manager's
        // collection. The reversed comparator puts the highest priority first, so priorities 10,
        // 50, 30 come out as 50, 30, 10.
        List<Rank> ranks = new LinkedList<>(Bridge.getRankManager().getRanks());
        ranks.sort(Comparator.comparingInt(Rank::getPriority).reversed());

        for (Rank rank : ranks) {
            if (rank.isHidden() && sender.hasPermission("bridge.ranks.viewhidden")) {
                // The "§r, " separator is only prepended once the builder has text, so there is no
                // leading comma, and §r resets formatting so one rank's colour does not carry over
                // to the next.
                rankBuilder.append(rankBuilder.toString().equals("") ? "" : "§r, ").append("§7*" + rank.getColor() + rank.getDisplayName());
            } else if (!rank.isHidden()) {
                rankBuilder.append(rankBuilder.toString().equals("") ? "" : "§r, ").append(rank.getColor() + rank.getDisplayName());
            }
        }

        int playersCount = 0;
        StringBuilder playersBuilder = new StringBuilder();

        List<Profile> toDisplay = new LinkedList<>();

        for (Player online : Bukkit.getOnlinePlayers()) {
            // Online players without a loaded profile are neither listed nor counted in
            // playersCount.
            Profile artemisProfile = Bridge.getProfileManager().getProfileByUUID(online.getUniqueId());

            if (artemisProfile == null) {
                continue;
            }

            toDisplay.add(artemisProfile);
            playersCount++;
        }
        // Profiles are ordered by the priority of their current grant's rank, highest first, so
        // players show up in the same order as the rank line.
        toDisplay.sort(Comparator.comparingInt(o -> ((Profile) o).getCurrentGrant().getRank().getPriority()).reversed());
        for (Profile artemisProfile : toDisplay) {

            // The player is looked up again by UUID, and anyone no longer online by this point is
            // skipped.
            Player onlinePlayer = Bukkit.getPlayer(artemisProfile.getUuid());
            if (onlinePlayer == null) {
                continue;
            }
            // Staff see vanished players with a gray star, while non-staff fall through to the
            // next check, which drops vanished players entirely.
            if (sender.hasPermission("bridge.staff") && QModSuite.getInstance().getModModeHandler().isVanished(onlinePlayer)) {
                playersBuilder.append(playersBuilder.toString().equals("") ? "" : "§r, ").append("§7*" + artemisProfile.getCurrentGrant().getRank().getColor() + Bukkit.getPlayer(artemisProfile.getUuid()).getName());
            } else if (!QModSuite.getInstance().getModModeHandler().isVanished(onlinePlayer)) {
                playersBuilder.append(playersBuilder.toString().equals("") ? "" : "§r, ").append(artemisProfile.getCurrentGrant().getRank().getColor() + Bukkit.getPlayer(artemisProfile.getUuid()).getName());
            }
        }

        sender.sendMessage(rankBuilder.toString());
        // Staff see the count of listed players; others see it minus the vanished set, so the
        // count matches the names they can see.
        sender.sendMessage("(" + (sender.hasPermission("bridge.staff") ? playersCount : playersCount - QModSuite.getInstance().getModModeHandler().vanished.size()) + "/" + Bukkit.getMaxPlayers() + ") [" + playersBuilder.toString() + "§f]");

    }
}
