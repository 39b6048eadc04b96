package org.bukkit.command;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Bukkit's SimpleCommandMap: labels, aliases and "prefix:label" to commands.
 */
public class CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public void register(String fallbackPrefix, Command command) {
        known.put(fallbackPrefix.toLowerCase() + ":" + command.getName().toLowerCase(), command);
        known.putIfAbsent(command.getName().toLowerCase(), command);
        command.getAliases().forEach(alias -> known.putIfAbsent(alias.toLowerCase(), command));
    }

    public Command getCommand(String label) {
        return known.get(label.toLowerCase());
    }

    /**
     * Runs a command line without its slash; false when no command has that label.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        // The label reaches execute as typed, where Bukkit passes it in lower case, and runs of
        // spaces count as one where Bukkit keeps empty arguments.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
