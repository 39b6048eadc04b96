/*
 * Bootstraps the proxy side and keeps its shared services in static fields, reached through static
 * getters. onEnable runs in a fixed order. The instance is set first, then the YAML config is
 * loaded, then BungeeConfig reads from it through getInstance. After that it creates the logger,
 * the Mongo backend and the rank and profile managers, registers PlayerListener, and opens the
 * Redis pool from the parsed settings. Reordering those first steps would leave BungeeConfig
 * reading a null instance or config.
 */
package net.daldelix.bridge.bungee;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.daldelix.bridge.Global;
import net.daldelix.bridge.bungee.listeners.PlayerListener;
import net.daldelix.bridge.bungee.profiles.ProfileManager;
import net.daldelix.bridge.bungee.ranks.RankManager;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class Bridge extends Plugin {

    private static Bridge instance;
    private File configFile;
    private Configuration config;

    // Static variables
    private static BungeeConfig bungeeConfig;
    private static Global global;
    private static JsonParser jsonParser;
    private static MongoManager mongoManager;
    private static RankManager rankManager;
    private static ProfileManager profileManager;

    private JedisPool jedisPool;

    @Override
    public void onEnable() {
        // Must come first, because BungeeConfig's constructor calls
        // Bridge.getInstance().getConfig().
        instance = this;

        jsonParser = new JsonParser();

        setupConfig();
        bungeeConfig = new BungeeConfig();

        global = new Global();

        global.sendLog("§aInitializing backend...");
        mongoManager = new MongoManager();

        global.sendLog("§aInitializing rank manager...");
        rankManager = new RankManager();
        // The rank manager is initialised before the profile manager is created.
        rankManager.init();

        global.sendLog("§aInitializing profile manager...");
        profileManager = new ProfileManager();
        profileManager.init();

        BungeeCord.getInstance().getPluginManager().registerListener(this,
                new PlayerListener());

        // The password constructor is used only when Redis auth is enabled. Both branches pass 0
        // as the timeout argument.
        this.jedisPool = bungeeConfig.isRedisAuth()
                ? new JedisPool(new JedisPoolConfig(),
                bungeeConfig.getRedisHost(),
                bungeeConfig.getRedisPort(),
                0,
                bungeeConfig.getRedisPassword())
                : new JedisPool(new JedisPoolConfig(),
                bungeeConfig.getRedisHost(),
                bungeeConfig.getRedisPort(),
                0);
    }

    /**
     * Creates the data folder if it is absent. On the first run it copies the bundled config.yml
     * over a newly created empty file, then loads whatever file is on disk. A failure to copy or
     * load throws, which aborts onEnable.
     */
    private void setupConfig()
    {
        this.configFile = new File(getDataFolder(), "config.yml");

        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
                try (InputStream is = getResourceAsStream("config.yml");
                     OutputStream os = new FileOutputStream(configFile)) {
                    ByteStreams.copy(is, os);
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to create configuration file", e);
            }
        }

        // Load only after the default file has been written
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class)
                    .load(this.configFile);
        } catch (IOException e) {
            // A config that cannot be read aborts enabling, as a failed copy does.
            throw new RuntimeException("Unable to load configuration file", e);
        }
    }

    /**
     * Writes the in-memory config back to config.yml. Unlike setupConfig, an IOException here is
     * only printed, not thrown.
     */
    public void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.config,
                    new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until onEnable has run.
     */
    public static Bridge getInstance() {
        return instance;
    }

    public File getConfigFile() {
        return configFile;
    }

    public Configuration getConfig() {
        return config;
    }

    public static BungeeConfig getBungeeConfig() {
        return bungeeConfig;
    }

    public static Global getGlobal() {
        return global;
    }

    public static JsonParser getJsonParser() {
        return jsonParser;
    }

    public static MongoManager getMongoManager() {
        return mongoManager;
    }

    public static RankManager getRankManager() {
        return rankManager;
    }

    public static ProfileManager getProfileManager() {
        return profileManager;
    }
}
