package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for Bukkit's Command: a label with aliases that a CommandMap dispatches to.
 */
public abstract class Command {

    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
