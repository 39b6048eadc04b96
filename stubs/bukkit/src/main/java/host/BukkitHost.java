package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.daldelix.qmodsuite.QModSuite;
import net.daldelix.qsite.QSite;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Console host for the Bukkit server stand-in. It loads a plugin by its plugin.yml, from a jar or
 * from a given class loader, enables it, then takes one line a step:
 * join NAME, quit NAME, op NAME, NAME /command args, console /command args, chat NAME text,
 * click NAME SLOT, close NAME, vanish NAME, wait TICKS, stop.
 * Settings, as system properties: qsite.mongo (the MongoDB that QSite keeps accounts in),
 * qlib.name and qlib.website (what qLib's Messages answers).
 * Usage: java -cp CLASSPATH host.BukkitHost SERVER_FOLDER PLUGIN_JAR
 */
public class BukkitHost {

    private final Server server;
    private JavaPlugin plugin;

    public BukkitHost(File folder, PrintStream out) {
        server = new Server(folder, out);
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        BukkitHost host = new BukkitHost(new File(args[0]), System.out);
        // Only the one jar named on the command line is loaded, unlike a Bukkit server, which
        // loads every plugin jar in its plugins folder.
        host.start(new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()}, BukkitHost.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        boolean running = true;
        while (running && (line = in.readLine()) != null) {
            try {
                running = host.command(line);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        if (running) {
            host.stop();
        }
        System.exit(0);
    }

    public void start(ClassLoader loader) throws Exception {
        QSite.connect(System.getProperty("qsite.mongo", "mongodb://127.0.0.1:27017"));
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        // Only name, main and version are read from plugin.yml: unlike Bukkit, its commands
        // section registers nothing, so a command exists only once the plugin puts it into the
        // command map itself.
        String name = description.get("name").toString();
        plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(server.getFolder(), "plugins/" + name));
        server.print("Enabling " + name + " v" + description.get("version"));
        server.getScheduler().callSync(plugin::onEnable);
    }

    /** Disables the plugin and stops the server, letting running async tasks finish. */
    public void stop() throws InterruptedException {
        server.getScheduler().callSync(plugin::onDisable);
        server.print("Disabled " + plugin.getName());
        server.getScheduler().shutdown();
        HandlerList.unregisterAll();
    }

    /** Runs one console line; false once it was "stop". */
    public boolean command(String line) throws Exception {
        String[] words = line.trim().split(" +");
        if (words.length > 1 && words[1].startsWith("/")) {
            CommandSender sender = words[0].equals("console") ? server.getConsoleSender() : online(words[0]);
            String commandLine = line.substring(line.indexOf('/') + 1);
            server.getScheduler().callSync(() -> {
                if (!server.getCommandMap().dispatch(sender, commandLine)) {
                    sender.sendMessage("Unknown command. Type \"/help\" for help.");
                }
            });
            return true;
        }
        switch (words[0]) {
            case "" -> { }
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(online(words[1]));
            case "op" -> server.setOp(Server.offlineUUID(words[1]), true);
            case "chat" -> server.chat(online(words[1]), line.trim().split(" +", 3)[2]);
            case "click" -> server.click(online(words[1]), Integer.parseInt(words[2]));
            case "close" -> server.getScheduler().callSync(online(words[1])::closeInventory);
            case "vanish" -> {
                Set<UUID> vanished = QModSuite.getInstance().getModModeHandler().vanished;
                UUID id = online(words[1]).getUniqueId();
                if (!vanished.remove(id)) {
                    vanished.add(id);
                }
                server.print(words[1] + (vanished.contains(id) ? " vanished" : " reappeared"));
            }
            case "wait" -> {
                Thread.sleep(Long.parseLong(words[1]) * 50);
                server.getScheduler().callSync(() -> { });
            }
            case "stop" -> {
                stop();
                return false;
            }
            default -> server.print("Unknown console line: " + line);
        }
        return true;
    }

    private Player online(String name) {
        Player player = server.getPlayer(Server.offlineUUID(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
