package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's JavaPlugin: a data folder, a config.yml kept there (copied out of the
 * plugin's jar by saveDefaultConfig) and the enable and disable hooks the host calls.
 */
public abstract class JavaPlugin implements Plugin {

    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the host before onEnable. */
    public final void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /** Copies config.yml out of the jar unless the data folder already has one. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getResource("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Could not save config.yml", e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // A value missing from the file reads as null, 0 or false here, where Bukkit falls
            // back to the jar's config.yml as defaults.
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
