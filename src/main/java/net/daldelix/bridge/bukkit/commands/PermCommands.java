/*
 * Chat commands that let staff list, create, delete and edit permission ranks. Each handler is
 * annotated with a dotted name mirroring the subcommand path in the help text, plus a "perms"
 * alias and a permission node. The editing handlers share one flow: check the argument count, look
 * the rank up with Bridge.getRankManager().getRankByName, change it through a setter, persist it
 * with saveRank, then report to the sender. Nothing is cached here; every call reads the current
 * Rank objects held by the rank manager.
 */
package net.daldelix.bridge.bukkit.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.daldelix.qlib.command.Command;
import net.daldelix.qlib.command.CommandArgs;
import net.md_5.bungee.api.ChatColor;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;

/**
 * Holds no fields, so each handler is independent and works only through the rank manager and the
 * Rank objects it returns.
 */
public class PermCommands {

    @Command(
            name = "permissions",
            aliases = { "perms" }
    )
    public void bridgeCommand(CommandArgs cmd) {
        CommandSender s = cmd.getSender();

        // A sender without the node gets a reply that reads like the server's unknown-command
        // text, rather than a permission error.
        if (!s.hasPermission("bridge.bridge")) {
            s.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }

        s.sendMessage("§7§m------------------------------");
        s.sendMessage("§a§lBridge");
        s.sendMessage("");
        s.sendMessage("§a/permissions rank list §7- §fList all ranks.");
        s.sendMessage("§a/permissions rank create <name> §7- §fCreate a rank.");
        s.sendMessage("§a/permissions rank delete <name> §7- §fDelete a rank.");
        s.sendMessage("§a/permissions rank setstaff <name> <boolean> §7- §fSet a ranks staff status.");
        s.sendMessage("§a/permissions rank setpriority <name> <integer> §7- §fSet a ranks priority.");
        s.sendMessage("§a/permissions rank setcolor <name> <color> §7- §fSet a ranks color.");
        s.sendMessage("§a/permissions rank setdisplayname <name> <displayName> §7- §fSet a ranks display name.");
        s.sendMessage("§a/permissions rank setprefix <name> <prefix> §7- §fSet a ranks prefix.");
        s.sendMessage("§a/permissions rank setsuffix <name> <suffix> §7- §fSet a ranks suffix.");
        s.sendMessage("§a/permissions rank sethidden <name> <boolean> §7- §fHide a rank from public display.");
        s.sendMessage("§a/permissions rank inherit <name> <rank> §7- §fInherit all permissions from a rank.");
        s.sendMessage("§a/permissions rank permission <name> <permission> §7- §fAdd/remove a permission to/from a rank.");
        s.sendMessage("§7§m------------------------------");
    }

    @Command(
            name = "permissions.rank.list",
            aliases = { "perms.rank.list" },
            permission = "bridge.rank.list"
    )
    public void rankList(CommandArgs args) {
        args.getSender().sendMessage("§7§m-------------------------------------------------");

        // The ranks are copied into a new list so that sorting reorders only this list and not the
        // manager's collection.
        List<Rank> rankList = new ArrayList<>(Bridge.getRankManager().getRanks());
        // Highest priority first: comparing o2 with o1 gives a negative result when o1 has the
        // larger priority.
        rankList.sort((o1, o2) -> Integer.compare(o2.getPriority(), o1.getPriority()));

        rankList.forEach(rank -> {
            List<Rank> rankInherits = new ArrayList<>(rank.getInheritance());
            // Inherited ranks are sorted with the same comparator, so they print in the same order
            // as the outer list.
            rankInherits.sort((o1, o2) -> Integer.compare(o2.getPriority(), o1.getPriority()));

            // Hidden ranks are still listed here and are only marked with a trailing [Hidden] tag.
            // The rank's stored colour is placed directly before the display name.
            args.getSender().sendMessage(" §3* §b" + rank.getColor() + rank.getDisplayName() + " §7(" + rank.getName() + " | " + rank.getPriority() + " Priority) " + (rank.isHidden() ? "§7[Hidden]" : ""));
            // The raw prefix is printed first, so '&' codes show literally, followed by the
            // translated form in brackets. For example, a stored "&c[Admin]" shows "&c[Admin]" and
            // then "[Admin]" in red.
            args.getSender().sendMessage("   §3- §bPrefix: " + rank.getPrefix() + " §7(" + ChatColor.translateAlternateColorCodes('&', rank.getPrefix()) + "§7)");
            args.getSender().sendMessage("   §3- §bSuffix: " + rank.getSuffix() + " §7(" + ChatColor.translateAlternateColorCodes('&', rank.getSuffix()) + "§7)");

            args.getSender().sendMessage("   §3- §bStaff: §7" + rank.isStaff());
            // The permission set is printed through its own toString, as one line.
            args.getSender().sendMessage("   §3- §bPermissions: " + rank.getPermissions());
            args.getSender().sendMessage("   §3- §bInherits: ");
            // Inherited ranks are shown by their name in their colour, not by their display name.
            rankInherits.forEach(inherit -> args.getSender().sendMessage("    §7» §f" + inherit.getColor() + inherit.getName()));
        });

        args.getSender().sendMessage("§7§m-------------------------------------------------");
    }

    @Command(
            name = "permissions.rank.create",
            aliases = { "perms.rank.create" },
            permission = "bridge.rank.create"
    )
    public void rankCreate(CommandArgs cmd) {
        CommandSender s = cmd.getSender();
        String[] args = cmd.getArgs();

        // Exactly one argument is required, so a name containing spaces is rejected with the usage
        // line.
        if (args.length != 1) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank create <name>");
            return;
        }

        // An existing rank with the name stops creation. The error echoes the stored name returned
        // by the lookup.
        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r != null) {
            s.sendMessage(ChatColor.RED + "There is already a rank with the name \"" + r.getName() + "\".");
            return;
        }

        r = new Rank(UUID.randomUUID(), args[0], false);
        // The new rank is persisted first and then registered with the manager, so later
        // getRankByName calls in this class can find it.
        r.saveRank();

        Bridge.getRankManager().addRank(r);

        s.sendMessage(ChatColor.GREEN + "Successfully created the rank \"" + args[0] + "\".");
    }

    @Command(
            name = "permissions.rank.delete",
            aliases = { "perms.rank.delete" },
            permission = "bridge.rank.delete"
    )
    public void rankDelete(CommandArgs cmd) {
        CommandSender s = cmd.getSender();
        String[] args = cmd.getArgs();

        if (args.length != 1) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank delete <name>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        r.removeRank();
        // The name is read from the Rank object, so the reply uses the stored spelling rather than
        // the typed argument.
        s.sendMessage(ChatColor.GREEN + "Successfully deleted the rank \"" + r.getName() + "\".");
    }

    @Command(
            name = "permissions.rank.setstaff",
            aliases = { "perms.rank.setstaff" },
            permission = "bridge.rank.setstaff"
    )
    public void rankSetStaff(CommandArgs cmd) {
        CommandSender s = cmd.getSender();
        String[] args = cmd.getArgs();

        if (args.length != 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank setstaff <rank> <boolean>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        // Boolean.parseBoolean returns true only for "true", in any case. Any other word, such as
        // "yes", sets the flag to false without an error.
        boolean b = Boolean.parseBoolean(args[1]);
        r.setStaff(b);
        r.saveRank();
        s.sendMessage(ChatColor.GREEN + r.getName() + " is " + (b ? "now defined as staff" : "no longer defined as staff") + "!");
    }

    @Command(
            name = "permissions.rank.setpriority",
            aliases = { "perms.rank.setpriority" },
            permission = "bridge.rank.setpriority"
    )
    public void rankSetPriority(CommandArgs cmd) {
        CommandSender s = cmd.getSender();
        String[] args = cmd.getArgs();

        if (args.length != 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank setpriority <rank> <integer>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        int i;

        try {
            // Accepts any int. For example, "10" becomes 10, while "1.5" or a number beyond the
            // int range throws and leaves the rank unchanged.
            i = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            s.sendMessage(ChatColor.RED + "That is not a valid number.");
            return;
        }

        r.setPriority(i);
        r.saveRank();
        s.sendMessage(ChatColor.GREEN + r.getName() + " priority is now " + i);
    }

    @Command(
            name = "permissions.rank.setcolor",
            aliases = { "perms.rank.setcolor" },
            permission = "bridge.rank.setcolor"
    )
    public void rankSetColor(CommandArgs cmd) {
        CommandSender s = cmd.getSender();
        String[] args = cmd.getArgs();

        // At least two arguments are needed, but only args[1] is used, so extra words are ignored.
        if (args.length < 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank setcolor <rank> <color>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        // The colour is translated before it is stored, so "&b" is kept as "§b". Prefixes and
        // suffixes, by contrast, are stored raw.
        r.setColor(ChatColor.translateAlternateColorCodes('&', args[1]));
        r.saveRank();

        s.sendMessage(ChatColor.GREEN + r.getName() + " color is now " + r.getColor() + r.getName());
    }

    @Command(
            name = "permissions.rank.setprefix",
            aliases = { "perms.rank.setprefix" },
            permission = "bridge.rank.setprefix"
    )
    public void setRankPrefix(CommandArgs cmd) {
        String[] args = cmd.getArgs();
        CommandSender s = cmd.getSender();

        if (args.length < 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank setprefix <name> <prefix>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        // The words from index 1 to the end are joined with single spaces. For example, "setprefix
        // admin &c[Admin] &f" stores "&c[Admin] &f" with its '&' codes untranslated.
        String prefix = StringUtils.join(args, ' ', 1, args.length);
        r.setPrefix(prefix);
        r.saveRank();

        // Only the reply translates the prefix. The trailing GREEN restores the message colour, so
        // the closing quote does not take on the prefix's colour.
        s.sendMessage(ChatColor.GREEN + "Successfully set the prefix of rank \"" + r.getName() + "\" to \"" + ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.GREEN + "\".");
    }

    @Command(
            name = "permissions.rank.setdisplayname",
            aliases = { "perms.rank.setdisplayname" },
            permission = "bridge.rank.setdisplayname"
    )
    public void setRankDisplayName(CommandArgs cmd) {
        String[] args = cmd.getArgs();
        CommandSender s = cmd.getSender();

        if (args.length < 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank setdisplayname <name> <displayName>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        String displayName = StringUtils.join(args, ' ', 1, args.length);
        r.setDisplayName(displayName);
        r.saveRank();

        // The display name is echoed as stored, without translating '&' codes. The list command
        // shows it after the rank colour.
        s.sendMessage(ChatColor.GREEN + "Successfully set the display name of rank \"" + r.getName() + "\" to \"" + displayName + ChatColor.GREEN + "\".");
    }

    @Command(
            name = "permissions.rank.setsuffix",
            aliases = { "perms.rank.setsuffix" },
            permission = "bridge.rank.setsuffix"
    )
    public void setRankSuffix(CommandArgs cmd) {
        String[] args = cmd.getArgs();
        CommandSender s = cmd.getSender();

        if (args.length < 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank setsuffix <name> <suffix>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        String suffix = StringUtils.join(args, ' ', 1, args.length);
        r.setSuffix(suffix);
        r.saveRank();

        // As with the prefix, only the reply translates '&' codes, and GREEN then restores the
        // message colour.
        s.sendMessage(ChatColor.GREEN + "Successfully set the suffix of rank \"" + r.getName() + "\" to \"" + ChatColor.translateAlternateColorCodes('&', suffix) + ChatColor.GREEN + "\".");
    }

    @Command(
            name = "permissions.rank.sethidden",
            aliases = { "perms.rank.sethidden" },
            permission = "bridge.rank.sethidden"
    )
    public void rankSetHidden(CommandArgs cmd) {
        CommandSender s = cmd.getSender();
        String[] args = cmd.getArgs();

        if (args.length != 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank sethidden <rank> <boolean>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        // Same parsing as setstaff: any value other than "true", ignoring case, un-hides the rank.
        boolean b = Boolean.parseBoolean(args[1]);
        r.setHidden(b);
        r.saveRank();
        s.sendMessage(ChatColor.GREEN + r.getName() + " is " + (b ? "now " : "no longer ") + "hidden!");
    }

    @Command(
            name = "permissions.rank.inherit",
            aliases = { "perms.rank.inherit" },
            permission = "bridge.rank.inherit"
    )
    public void rankInherit(CommandArgs cmd) {
        CommandSender s = cmd.getSender();
        String[] args = cmd.getArgs();

        if (args.length != 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank inherit <rank> <rank>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        Rank t = Bridge.getRankManager().getRankByName(args[1]);
        if (t == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[1] + "\".");
            return;
        }

        Set<Rank> inheritance = r.getInheritance();
        // The reply is built before the set changes, so its wording describes the change about to
        // happen.
        s.sendMessage(ChatColor.GREEN + r.getName() + (inheritance.contains(t) ? " no longer inherits " : " now inherits ") + ' ' + t.getName() + " Rank.");

        if (inheritance.contains(t)) {
            inheritance.remove(t);
        } else {
            inheritance.add(t);
        }

        // The modified set is passed back through the setter before saving, so the change does not
        // rely on getInheritance returning the rank's own set.
        r.setInheritance(inheritance);
        r.saveRank();
    }

    @Command(
            name = "permissions.rank.permission",
            aliases = { "perms.rank.permission" },
            permission = "bridge.rank.permission"
    )
    public void rankPermission(CommandArgs cmd) {
        CommandSender s = cmd.getSender();
        String[] args = cmd.getArgs();

        if (args.length != 2) {
            s.sendMessage(ChatColor.RED + "Usage: /permissions rank permission <rank> <permission>");
            return;
        }

        Rank r = Bridge.getRankManager().getRankByName(args[0]);
        if (r == null) {
            s.sendMessage(ChatColor.RED + "There is no such rank with the name \"" + args[0] + "\".");
            return;
        }

        Set<String> perms = r.getPermissions();
        s.sendMessage(ChatColor.GREEN + r.getName() + (perms.contains(args[1]) ? " no longer has the permission " : " now has the permission ") + ' ' + args[1]);

        // A node already in the set is removed, and otherwise it is added. A second call with the
        // same node undoes the first.
        if (perms.contains(args[1])) {
            perms.remove(args[1]);
        } else {
            perms.add(args[1]);
        }

        // As with inheritance, the set is passed back through the setter and then saved, so the
        // change is persisted.
        r.setPermissions(perms);
        r.saveRank();
    }

}
