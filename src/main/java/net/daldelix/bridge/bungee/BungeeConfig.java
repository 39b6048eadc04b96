/*
 * Snapshot of the Mongo and Redis connection settings, read once from the plugin's config when
 * constructed. Later edits to the config are not seen by an existing instance. It must be built
 * after Bridge.setupConfig has loaded the config, which onEnable ensures by calling it first.
 */
package net.daldelix.bridge.bungee;

import net.md_5.bungee.config.Configuration;

public class BungeeConfig {

    private boolean mongoAuth;
    private boolean redisAuth;

    private int mongoPort;
    private int redisPort;

    private String mongoHost;
    private String mongoUsername;
    private String mongoPassword;
    private String mongoDatabase;

    private String redisHost;
    private String redisPassword;

    /**
     * Every key is read unconditionally, so the auth username and passwords are loaded even when
     * the matching auth flag is false.
     */
    public BungeeConfig()
    {
        Configuration configuration = Bridge.getInstance().getConfig();

        this.mongoHost = configuration.getString("mongodb.host");
        this.mongoPort = configuration.getInt("mongodb.port");
        this.mongoAuth = configuration.getBoolean("mongodb.auth.enabled");
        this.mongoUsername = configuration.getString("mongodb.auth.username");
        this.mongoPassword = configuration.getString("mongodb.auth.password");

        this.mongoDatabase = configuration.getString("mongodb.database");

        this.redisHost = configuration.getString("redis.host");
        this.redisPort = configuration.getInt("redis.port");

        // Bridge.onEnable uses this flag to choose whether redisPassword is passed to the Redis
        // pool.
        this.redisAuth =  configuration.getBoolean("redis.auth.enabled");
        this.redisPassword = configuration.getString("redis.auth.password");
    }

    public boolean isMongoAuth() {
        return mongoAuth;
    }

    public boolean isRedisAuth() {
        return redisAuth;
    }

    public int getMongoPort() {
        return mongoPort;
    }

    public int getRedisPort() {
        return redisPort;
    }

    public String getMongoHost() {
        return mongoHost;
    }

    public String getMongoUsername() {
        return mongoUsername;
    }

    public String getMongoPassword() {
        return mongoPassword;
    }

    public String getMongoDatabase() {
        return mongoDatabase;
    }

    public String getRedisHost() {
        return redisHost;
    }

    public String getRedisPassword() {
        return redisPassword;
    }
}
