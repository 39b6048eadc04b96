package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit server: online players with offline-mode UUIDs, ops, the names of the
 * players it has seen (kept in usercache.properties in its folder), the plugin manager,
 * scheduler, command map and console. Everything is printed to one stream. join, quit, chat and
 * click are the host's side: they act as a client would.
 */
public class Server {

    private final File folder;
    private final PrintStream out;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    /**
     * Ops live only in memory and start empty on each run, while a real Bukkit server loads and
     * saves them in ops.json.
     */
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    /**
     * A real server keeps its name cache in usercache.json; here it is a properties file mapping
     * each UUID to the last name seen.
     */
    private final Properties userCache = new Properties();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        folder.mkdirs();
        File cache = new File(folder, "usercache.properties");
        if (cache.exists()) {
            try (Reader reader = new FileReader(cache, StandardCharsets.UTF_8)) {
                userCache.load(reader);
            } catch (IOException e) {
                report("Could not read " + cache, e);
            }
        }
    }

    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public File getFolder() {
        return folder;
    }

    public void print(String line) {
        out.println(line);
    }

    public void report(String message, Throwable e) {
        synchronized (out) {
            out.println(message);
            e.printStackTrace(out);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * This is a fixed value here; a real Bukkit server reads server-name from server.properties
     * and uses this text only as the default.
     */
    public String getServerName() {
        return "Unknown Server";
    }

    /**
     * This is fixed at 100 here, while a real server takes max-players from server.properties.
     */
    public int getMaxPlayers() {
        return 100;
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    /** An exact name, else the online name it starts with that is shortest, as in Bukkit. */
    public Player getPlayer(String name) {
        Player found = null;
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) {
            return online;
        }
        String name = userCache.getProperty(id.toString());
        return new OfflinePlayer() {
            public String getName() {
                return name;
            }

            public UUID getUniqueId() {
                return id;
            }

            public boolean isOnline() {
                return false;
            }
        };
    }

    /** Throws as Bukkit does when what only the main thread may fire is fired on another one. */
    public void requirePrimaryThread(String event) {
        if (!scheduler.isPrimaryThread()) {
            throw new IllegalStateException(event + " cannot be triggered asynchronously from another thread.");
        }
    }

    /**
     * The holder argument is dropped here, while a Bukkit inventory keeps it and returns it from
     * getHolder.
     */
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(size, title);
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public void setOp(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    /** Pre-login on the calling thread, then the join on the main thread. */
    public Player join(String name) {
        // Only pre-login and join fire here: the pre-login result is never read, so a disallowed
        // login still lets the player in, and no PlayerLoginEvent comes between them as it does on
        // a real server.
        UUID id = offlineUUID(name);
        pluginManager.callEvent(new AsyncPlayerPreLoginEvent(name, id));
        Player player = new Player(name, id, new InetSocketAddress("127.0.0.1", 25565));
        scheduler.callSync(() -> {
            players.put(id, player);
            userCache.setProperty(id.toString(), name);
            try (Writer writer = new FileWriter(new File(folder, "usercache.properties"), StandardCharsets.UTF_8)) {
                userCache.store(writer, null);
            } catch (IOException e) {
                report("Could not save the user cache", e);
            }
            print(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        });
        return player;
    }

    public void quit(Player player) {
        scheduler.callSync(() -> {
            if (players.get(player.getUniqueId()) != player) {
                return;
            }
            player.closeInventory();
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(player.getUniqueId());
            print(player.getName() + " left the game");
        });
    }

    /**
     * No PlayerKickEvent fires here, so a plugin cannot cancel or reword the kick as it can on a
     * real server; only the quit path runs.
     */
    public void kick(Player player, String message) {
        print(player.getName() + " was kicked: " + message);
        quit(player);
    }

    /** The chat event runs on the calling thread, as chat does off the main thread. */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message, new LinkedHashSet<>(players.values()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // Only the recipients get the formatted line, while a real server also sends it to the
            // console.
            String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
            event.getRecipients().forEach(recipient -> recipient.sendMessage(line));
        }
    }

    public void click(Player player, int slot) {
        scheduler.callSync(() -> {
            Inventory inventory = player.getOpenInventory();
            if (inventory == null) {
                print(player.getName() + " has no inventory open");
                return;
            }
            pluginManager.callEvent(new InventoryClickEvent(player, inventory, slot));
        });
    }

    /** Prints the title and each filled slot: material, data, name and lore. */
    public void printInventory(Player player, Inventory inventory) {
        synchronized (out) {
            print("[" + player.getName() + "] opened \"" + inventory.getTitle() + "\"");
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null) {
                    ItemMeta meta = item.getItemMeta();
                    print("[" + player.getName() + "]   " + slot + ": " + item.getType() + ":" + item.getDurability()
                            + " \"" + meta.getDisplayName() + "\" " + (meta.getLore() == null ? "" : meta.getLore()));
                }
            }
        }
    }
}
