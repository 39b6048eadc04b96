package net.daldelix.qlib.command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for qLib's command framework. Methods marked @Command are registered under their name
 * and aliases; the first word becomes a server command, and the longest dotted name matching the
 * words typed runs. It checks the permission and the in-game-only flag, and runs async handlers
 * off the main thread. registerHelp adds /help listing the described commands registered so far.
 */
public class CommandFramework {

    private final Plugin plugin;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    public CommandFramework(Plugin plugin) {
        this.plugin = plugin;
    }

    public void registerCommands(Object object) {
        for (Method method : object.getClass().getMethods()) {
            Command command = method.getAnnotation(Command.class);
            if (command == null) {
                continue;
            }
            register(command.name(), new Handler(object, method, command));
            for (String alias : command.aliases()) {
                register(alias, new Handler(object, method, command));
            }
        }
    }

    private void register(String name, Handler handler) {
        handlers.put(name.toLowerCase(), handler);
        String root = name.split("\\.")[0];
        if (Bukkit.getServer().getCommandMap().getCommand(root) == null) {
            Bukkit.getServer().getCommandMap().register(plugin.getName(), new org.bukkit.command.Command(root, List.of()) {
                public boolean execute(CommandSender sender, String label, String[] args) {
                    return handle(sender, label, args);
                }
            });
        }
    }

    private boolean handle(CommandSender sender, String label, String[] args) {
        for (int words = args.length; words >= 0; words--) {
            StringBuilder key = new StringBuilder(label);
            for (int i = 0; i < words; i++) {
                key.append('.').append(args[i]);
            }
            Handler handler = handlers.get(key.toString().toLowerCase());
            if (handler == null) {
                continue;
            }
            Command command = handler.command;
            if (!command.permission().isEmpty() && !sender.hasPermission(command.permission())) {
                sender.sendMessage("§cYou do not have permission to use this command.");
            } else if (command.inGameOnly() && !(sender instanceof Player)) {
                sender.sendMessage("§cThis command can only be used in game.");
            } else {
                CommandArgs commandArgs = new CommandArgs(sender, key.toString().replace('.', ' '), Arrays.copyOfRange(args, words, args.length));
                Runnable run = () -> handler.invoke(commandArgs);
                if (command.isAsync()) {
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, run);
                } else {
                    run.run();
                }
            }
            return true;
        }
        return false;
    }

    public void registerHelp() {
        List<Command> described = handlers.values().stream().map(handler -> handler.command)
                .filter(command -> !command.description().isEmpty()).distinct().collect(Collectors.toList());
        Bukkit.getServer().getCommandMap().register(plugin.getName(), new org.bukkit.command.Command("help", List.of()) {
            public boolean execute(CommandSender sender, String label, String[] args) {
                described.stream()
                        .filter(command -> command.permission().isEmpty() || sender.hasPermission(command.permission()))
                        .forEach(command -> sender.sendMessage("§6/" + command.name() + "§f: " + command.description()));
                return true;
            }
        });
    }

    private static class Handler {

        private final Object object;
        private final Method method;
        private final Command command;

        Handler(Object object, Method method, Command command) {
            this.object = object;
            this.method = method;
            this.command = command;
        }

        void invoke(CommandArgs args) {
            try {
                method.invoke(object, args);
            } catch (InvocationTargetException | IllegalAccessException e) {
                args.getSender().sendMessage("§cAn internal error occurred while attempting to perform this command.");
                Bukkit.getServer().report("Unhandled exception executing command '" + args.getLabel() + "'", e.getCause() == null ? e : e.getCause());
            }
        }
    }
}
