/*
 * Reads config.yml into fields once, in the constructor, and exposes them through Lombok getters.
 * Nothing reads the file again, so a changed setting needs a new instance.
 */
package net.daldelix.bridge.bukkit;

import lombok.Getter;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Settings read once from the plugin's config.yml: MongoDB under the keys BungeeConfig reads, the
 * mail server and account /register sends through, and the address of the profile lookup by name.
 */
@Getter
public class BukkitConfig {

    /**
     * Keys missing from config.yml come back as Bukkit's defaults: false for booleans, 0 for ints
     * and null for strings, with no error raised here.
     */
    private boolean mongoAuth;
    private int mongoPort;
    private String mongoHost;
    private String mongoUsername;
    private String mongoPassword;

    private String mailHost;
    private int mailPort;
    private String mailUsername;
    private String mailPassword;

    /**
     * UUIDFetcher appends the player name straight onto this text, so it must end where a name can
     * follow, for example with a slash.
     */
    private String profileLookup;

    public BukkitConfig() {
        // Requires Bridge.getInstance() to be set and config.yml already saved.
        FileConfiguration configuration = Bridge.getInstance().getConfig();

        this.mongoHost = configuration.getString("mongodb.host");
        this.mongoPort = configuration.getInt("mongodb.port");
        this.mongoAuth = configuration.getBoolean("mongodb.auth.enabled");
        this.mongoUsername = configuration.getString("mongodb.auth.username");
        this.mongoPassword = configuration.getString("mongodb.auth.password");

        this.mailHost = configuration.getString("mail.host");
        this.mailPort = configuration.getInt("mail.port");
        this.mailUsername = configuration.getString("mail.username");
        this.mailPassword = configuration.getString("mail.password");

        this.profileLookup = configuration.getString("profile-lookup");
    }
}
