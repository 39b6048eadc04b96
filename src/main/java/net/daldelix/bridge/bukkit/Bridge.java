/*
 * Plugin entry point that builds the shared services in a fixed order and exposes them through
 * static getters. Global comes first because each later step logs through it. The config is loaded
 * before MongoManager because the MongoManager constructor reads Bridge.getBukkitConfig(). The
 * rank and profile managers are created and init()ed before listeners and commands are registered,
 * so those handlers find the managers already built. On disable, both managers save and the static
 * instance is cleared.
 */
package net.daldelix.bridge.bukkit;

import com.google.gson.JsonParser;

import lombok.Getter;

import net.daldelix.bridge.Global;
import net.daldelix.bridge.bukkit.commands.BridgeCommands;
import net.daldelix.bridge.bukkit.commands.GrantCommands;
import net.daldelix.bridge.bukkit.commands.PermCommands;
import net.daldelix.bridge.bukkit.commands.RegisterCommands;
import net.daldelix.bridge.bukkit.listeners.PlayerListener;
import net.daldelix.bridge.bukkit.profiles.ProfileManager;
import net.daldelix.bridge.bukkit.ranks.RankManager;
import net.daldelix.bridge.bukkit.utils.grantinv.ScrollerListener;
import net.daldelix.qlib.command.CommandFramework;

import org.bukkit.plugin.java.JavaPlugin;

public class Bridge extends JavaPlugin {

    @Getter private static Bridge instance;
    @Getter private static Global global;
    @Getter private static MongoManager mongoManager;
    @Getter private static RankManager rankManager;
    @Getter private static ProfileManager profileManager;
    @Getter private static BukkitConfig bukkitConfig;
    @Getter private static JsonParser jsonParser;
    @Getter private CommandFramework commandFramework;

    public void onEnable() {
        // Start time for the elapsed milliseconds reported in the final log line.
        long before = System.currentTimeMillis();

        // Set before anything else because MongoManager schedules its async tasks against
        // Bridge.getInstance().
        instance = this;
        jsonParser = new JsonParser();

        global = new Global();
        // Bukkit writes the bundled config.yml to the data folder only when no file is there yet,
        // so the config read on the next line has a file behind it.
        saveDefaultConfig();
        global.sendLog("§aInitializing configuration...");
        bukkitConfig = new BukkitConfig();

        global.sendLog("§aInitializing backend...");
        mongoManager = new MongoManager();

        global.sendLog("§aInitializing rank manager...");
        rankManager = new RankManager();
        rankManager.init();

        global.sendLog("§aInitializing profile manager...");
        profileManager = new ProfileManager();
        profileManager.init();

        global.sendLog("§aRegistering listeners...");
        getServer().getPluginManager().registerEvents(new PlayerListener(), this);
        getServer().getPluginManager().registerEvents(new ScrollerListener(), this);

        global.sendLog("§aRegistering commands...");
        commandFramework = new CommandFramework(this);
        commandFramework.registerCommands(new BridgeCommands());
        commandFramework.registerCommands(new RegisterCommands());
        commandFramework.registerHelp();
        commandFramework.registerCommands(new GrantCommands());
        commandFramework.registerCommands(new PermCommands());

        global.sendLog("§2Bridge has finished initializing in §l" + (System.currentTimeMillis() - before) + " ms§2.");
    }

    /**
     * Ranks are saved before profiles, and instance is cleared only after both saves have been
     * started.
     */
    public void onDisable() {
        rankManager.saveDisable();
        profileManager.saveDisable();

        instance = null;
    }

}
