/*
 * Holds the in-memory profiles and open grant processes. Profiles are filled from Mongo for
 * players already online, or on demand by UUID, and are written back through either the normal or
 * the Sync save. Lookups scan the sets linearly and return null when nothing matches.
 */
package net.daldelix.bridge.bukkit.profiles;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.utils.Grant;
import net.daldelix.bridge.bukkit.utils.GrantProcess;

import org.bukkit.Bukkit;

/**
 * Keeps the in-memory profiles and the running grant processes, and saves profiles to Mongo. The
 * loaders call back on other threads, so both are concurrent.
 */
public class ProfileManager {

    private Set<Profile> profiles = ConcurrentHashMap.newKeySet();
    private List<GrantProcess> grantProcesses = new CopyOnWriteArrayList<>();

    /**
     * Loads the profiles of players already online; one with nothing stored gets a permanent
     * default-rank grant.
     */
    public void init() {
        // Clearing first keeps a repeated init from leaving old profiles beside the newly loaded
        // ones.
        profiles.clear();

        Bukkit.getOnlinePlayers().forEach(player -> Bridge.getMongoManager().loadProfile(player.getName(), player.getUniqueId(), callback -> {
            // A null callback means nothing is stored for the player. The new profile gets a
            // permanent default-rank grant, passed with false, so applyGrant fills the cache and
            // refreshes the player at once.
            if (callback == null) {
                addProfile(new Profile(player.getName(), player.getUniqueId(), false))
                        .applyGrant(new Grant(Bridge.getRankManager().getDefaultRank(), Long.MAX_VALUE, "", "", Bukkit.getServerName()), null, false);
            } else {
                addProfile(callback);
            }
        }));
    }

    public Profile getProfileByUUID(UUID id) {
        // A null id returns null here instead of reaching equals in the filter.
        if (id == null) {
            return null;
        }
        return profiles.stream().filter(profile -> profile.getUuid().equals(id)).findFirst().orElse(null);
    }

    public Profile addProfile(Profile profile) {
        profiles.add(profile);

        return profile;
    }

    /**
     * A cached profile, else the stored one read on this thread and cached, else null when
     * nothing is stored. When Bukkit has no name for the id, the stored "name" is used.
     */
    public Profile getProfileByUUIDOrCreate(UUID id) {
        Profile profile = getProfileByUUID(id);

        if (profile == null) {
            // Bukkit has no name for a player who never joined this server, so the players
            // document's stored "name" is tried; name can still be null when nothing is stored.
            String name = Bukkit.getOfflinePlayer(id).getName();
            if (name == null) {
                DBObject stored = Bridge.getMongoManager().getPlayersCollection().findOne(new BasicDBObject("uuid", id.toString()));
                name = stored == null ? null : (String) stored.get("name");
            }
            profile = Bridge.getMongoManager().loadProfileSync(name, id);
            if (profile != null) {
                // The refresh drops grants of deleted ranks and, for an online player, applies the
                // display name and permissions.
                addProfile(profile).refreshCurrentGrant();
            }
        }

        return profile;
    }

    public GrantProcess getGrantProcessByUUID(UUID executor) {
        // Compares executor ids, so the result is the first process started by that player, or
        // null.
        return grantProcesses.stream().filter(process -> process.getExecutor().getUniqueId().equals(executor)).findFirst().orElse(null);
    }

    public void save() {
        profiles.forEach(profile -> Bridge.getMongoManager().saveProfile(profile, callback -> log(profile, callback)));
    }

    public void saveDisable() {
        profiles.forEach(profile -> Bridge.getMongoManager().saveProfileSync(profile, callback -> log(profile, callback)));
    }

    /**
     * saved is the boolean the save reports back; each profile gets one log line.
     */
    private void log(Profile profile, boolean saved) {
        if (saved) {
            Bridge.getGlobal().sendLog("§aSuccessfully saved §f" + profile.getUsername() + "§a.");
        } else {
            Bridge.getGlobal().sendLog("§cFailed to save §f" + profile.getUsername() + "§c.");
        }
    }

    public Set<Profile> getProfiles() {
        return profiles;
    }

    public List<GrantProcess> getGrantProcesses() {
        return grantProcesses;
    }
}
