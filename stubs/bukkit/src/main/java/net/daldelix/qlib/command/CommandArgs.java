package net.daldelix.qlib.command;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Stand-in for qLib's CommandArgs: who ran the command, the label as typed (sub-commands
 * included) and the words after it.
 */
public class CommandArgs {

    private final CommandSender sender;
    private final String label;
    private final String[] args;

    public CommandArgs(CommandSender sender, String label, String[] args) {
        this.sender = sender;
        this.label = label;
        this.args = args;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Player getPlayer() {
        return sender instanceof Player ? (Player) sender : null;
    }

    public String getLabel() {
        return label;
    }

    public String[] getArgs() {
        return args;
    }
}
