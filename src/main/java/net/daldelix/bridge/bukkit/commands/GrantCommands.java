/*
 * Handles two in-game staff commands: /grant starts an interactive GrantProcess for a target
 * player, and /grants opens a ScrollerInventory showing that player's grant history. getGrants
 * builds one wool item per grant: active grants of non-default ranks first, newest first, using
 * data 5, then every grant that is no longer active, most recently removed first, using data 14.
 * Each item's lore shows grant and removal details, with timestamps formatted by getDateString.
 */
package net.daldelix.bridge.bukkit.commands;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.utils.Grant;
import net.daldelix.bridge.bukkit.utils.GrantProcess;
import net.daldelix.bridge.bukkit.utils.GrantStage;
import net.daldelix.bridge.bukkit.utils.TimeUtil;
import net.daldelix.bridge.bukkit.utils.grantinv.ScrollerInventory;
import net.daldelix.bridge.utils.Utils;
import net.daldelix.qlib.command.Command;
import net.daldelix.qlib.command.CommandArgs;
import net.daldelix.qlib.utils.ItemBuilder;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GrantCommands {

	@Command(name = "grant", permission = "artemis.grant", inGameOnly = true)
	public void grantCommand(CommandArgs cmd) {
		String[] args = cmd.getArgs();
		Player p = cmd.getPlayer();
		// Exactly one argument, the target's name, is accepted.
		if (args.length != 1) {
			p.sendMessage(ChatColor.RED + "Usage: /grant <player>");
			return;
		}

		OfflinePlayer op = Utils.getOfflinePlayer(args[0]);
		if (op == null) {
			p.sendMessage(ChatColor.RED + "Failed to get the player from the Mojang API. Try again later?");
			return;
		}
		// If no profile can be found or created, one is registered under the typed name and given
		// a default-rank grant before the process starts. This uses addProfile's return value to
		// apply the grant.
		if (Bridge.getProfileManager().getProfileByUUIDOrCreate(op.getUniqueId()) == null) {
			Bridge.getProfileManager().addProfile(new Profile(args[0], op.getUniqueId(), false)).applyGrant(new Grant(Bridge.getRankManager().getDefaultRank(), Long.MAX_VALUE, "", "N/A", Bukkit.getServerName()), null, false);
		}
		GrantProcess process;
		// Each granter keeps at most one process, so an existing one is dropped before a new one
		// starts.
		if ((process = Bridge.getProfileManager().getGrantProcessByUUID(p.getUniqueId())) != null) {
			Bridge.getProfileManager().getGrantProcesses().remove(process);
			p.sendMessage("§cCancelled your current grant process.");
		}
		// The new process starts at the RANK stage and runs that stage right away. It is then
		// added to the shared list, where getGrantProcessByUUID can find it by the granter's UUID
		// for later steps.
		process = new GrantProcess(p, op.getUniqueId(), GrantStage.RANK);
		process.executeCurrentState();
		Bridge.getProfileManager().getGrantProcesses().add(process);
	}

	@Command(name = "grants", permission = "artemis.grants", inGameOnly = true)
	public void grantsCommand(CommandArgs cmd) {
		String[] args = cmd.getArgs();
		Player p = cmd.getPlayer();
		if (args.length != 1) {
			p.sendMessage(ChatColor.RED + "Usage: /grants <player>");
			return;
		}

		OfflinePlayer op = Utils.getOfflinePlayer(args[0]);
		if (op == null) {
			p.sendMessage(ChatColor.RED + "Failed to get the player from the Mojang API. Try again later?");
			return;
		}

		Profile profile = Bridge.getProfileManager().getProfileByUUIDOrCreate(op.getUniqueId());

		if (profile == null) {
			p.sendMessage("§cThis user does not exist.");
			return;
		}

		// The title is the target's name in their current rank colour, cut to its first 16
		// characters, so a 20-character name keeps only the first 16.
		new ScrollerInventory(op.getUniqueId(), getGrants(op.getUniqueId()), profile.getCurrentGrant().getRank().getColor() + (profile.getUsername().length() > 16 ? profile.getUsername().substring(0, 16) : profile.getUsername()) + ChatColor.WHITE + " Grants", p);
	}

	/**
	 * Formats an epoch-millisecond time as day/month/year hour:minute:second in the JVM's default
	 * time zone. Calendar.MONTH counts from zero, so one is added. No field is zero-padded, so day
	 * 5, month index 2, 09:07:03 gives "5/3/<year> 9:7:3".
	 */
	public static String getDateString(long grantedat) {
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(grantedat);
		final int mYear = mCal.get(Calendar.YEAR); // current year
		final int mMonth = mCal.get(Calendar.MONTH) + 1; // current month
		final int mDay = mCal.get(Calendar.DAY_OF_MONTH); // current day
		final int mHour = mCal.get(Calendar.HOUR_OF_DAY); // 24 Hour
		final int mMinute = mCal.get(Calendar.MINUTE); // current minute
		final int mSecond = mCal.get(Calendar.SECOND);
		return mDay + "/" + mMonth + "/" + mYear + " " + mHour + ":" + mMinute + ":" + mSecond;
	}

	public static ArrayList<ItemStack> getGrants(UUID target) {
		Profile profile = Bridge.getProfileManager().getProfileByUUIDOrCreate(target);
		ArrayList<ItemStack> items = new ArrayList<>();
		ArrayList<Grant> activeGrants = new ArrayList<>();
		ArrayList<Grant> pastGrants = new ArrayList<>();
		// Grants of the default rank are left out of the active section.
		for (Grant g : profile.getActiveGrants()) {
			if (g.getRank().isDefaultRank()) {
				continue;
			}
			activeGrants.add(g);
		}
		// Initial times are compared in whole seconds, newest first: for 2000 ms and 5000 ms, o2
		// minus o1 is 5 - 2 = 3, so the 5000 ms grant comes first.
		activeGrants.sort((o1, o2) -> (int) (o2.getInitialTime() / 1000 - o1.getInitialTime() / 1000));
		activeGrants.forEach(g -> {
			// The name is the first 7 characters of the grant id. A grantedBy value containing "-"
			// is parsed as a UUID and shown as that profile's username in its rank colour;
			// "Console" in any case is shown bold dark red, and anything else is printed as is in
			// white. An end time of Long.MAX_VALUE is shown as "Never", and any other value as the
			// rounded time left from now.
			items.add(new ItemBuilder(Material.WOOL, 1).data((short) 5).displayName(ChatColor.RED + "#" + g.getId().toString().substring(0, 7)).lore(
					ChatColor.GRAY + ChatColor.STRIKETHROUGH.toString() + "----------------------------",
					ChatColor.YELLOW + "Granted on: " + ChatColor.WHITE + getDateString(g.getInitialTime()),
					ChatColor.YELLOW + "Rank: " + ChatColor.WHITE + g.getRank().getColor() + g.getRank().getName(),
					ChatColor.YELLOW + "Granted By: " + (g.getGrantedBy().contains("-") ? Bridge.getProfileManager().getProfileByUUIDOrCreate(UUID.fromString(g.getGrantedBy())).getCurrentGrant().getRank().getColor() + Bridge.getProfileManager().getProfileByUUIDOrCreate(UUID.fromString(g.getGrantedBy())).getUsername() : g.getGrantedBy().equalsIgnoreCase("Console") ? "§4§lConsole" : "§f" + g.getGrantedBy()),
					ChatColor.YELLOW + "Server: " + ChatColor.WHITE + g.getGrantedOn(),
					ChatColor.YELLOW + "Expires in: " + ChatColor.WHITE + (g.getActiveUntil() == Long.MAX_VALUE ? "Never" : TimeUtil.millisToRoundedTime(g.getActiveUntil() - System.currentTimeMillis())),
					ChatColor.YELLOW + "Reason: " + ChatColor.WHITE + g.getReason(),
					"",
					(g.getRank().isDefaultRank() ? ChatColor.RED + "This Grant cannot be removed" : ChatColor.GREEN + "Click to remove Grant"),
					ChatColor.GRAY + ChatColor.STRIKETHROUGH.toString() + "----------------------------").build());
		});

		// The past section walks all grants rather than only active ones, keeping those that
		// isStillActive rejects, and this includes default-rank grants.
		for (Grant g : profile.getGrants()) {
			if (g.isStillActive()) {
				continue;
			}
			pastGrants.add(g);
		}
		// Removal times are compared in whole seconds, so the most recently removed grant comes
		// first.
		pastGrants.sort((o1, o2) -> (int) (o2.getRemovedAt() / 1000 - o1.getRemovedAt() / 1000));
		pastGrants.forEach(g -> {
			// The removal lines resolve removedBy with the same UUID, Console and plain-text rules
			// used for grantedBy.
			items.add(new ItemBuilder(Material.WOOL, 1).data((short) 14).displayName(ChatColor.RED + "#" + g.getId().toString().substring(0, 7)).lore(
					ChatColor.GRAY + ChatColor.STRIKETHROUGH.toString() + "----------------------------",
					ChatColor.YELLOW + "Granted on: " + ChatColor.WHITE + getDateString(g.getInitialTime()),
					ChatColor.YELLOW + "Rank: " + ChatColor.WHITE + g.getRank().getColor() + g.getRank().getName(),
					ChatColor.YELLOW + "Granted By: " + (g.getGrantedBy().contains("-") ? Bridge.getProfileManager().getProfileByUUIDOrCreate(UUID.fromString(g.getGrantedBy())).getCurrentGrant().getRank().getColor() + Bridge.getProfileManager().getProfileByUUIDOrCreate(UUID.fromString(g.getGrantedBy())).getUsername() : g.getGrantedBy().equalsIgnoreCase("Console") ? "§4§lConsole" : "§f" + g.getGrantedBy()),
					ChatColor.YELLOW + "Server: " + ChatColor.WHITE + g.getGrantedOn(),
					ChatColor.YELLOW + "Expires in: " + ChatColor.WHITE + "Expired",
					ChatColor.YELLOW + "Reason: " + ChatColor.WHITE + g.getReason(),
					"",
					ChatColor.YELLOW + "Removed on: " + ChatColor.WHITE + getDateString(g.getRemovedAt()),
					ChatColor.YELLOW + "Removed By: " + (g.getRemovedBy().contains("-") ? Bridge.getProfileManager().getProfileByUUIDOrCreate(UUID.fromString(g.getRemovedBy())).getCurrentGrant().getRank().getColor() + Bridge.getProfileManager().getProfileByUUIDOrCreate(UUID.fromString(g.getRemovedBy())).getUsername() : g.getRemovedBy().equalsIgnoreCase("Console") ? "§4§lConsole" : "§f" + g.getRemovedBy()),
					ChatColor.YELLOW + "Server: " + ChatColor.WHITE + g.getRemovedOn(),
					ChatColor.YELLOW + "Reason: " + ChatColor.WHITE + g.getRemovedReason(),
					ChatColor.GRAY + ChatColor.STRIKETHROUGH.toString() + "----------------------------").build());
		});
		// Active items come before past items, and the inventory receives them in that order.
		return items;
	}
}
