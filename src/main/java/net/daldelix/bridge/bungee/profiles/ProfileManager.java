/*
 * Holds the proxy's in-memory set of Profile objects and moves them to and from storage through
 * the Mongo manager. init rebuilds the set from the online players, giving a permanent
 * default-rank grant to anyone with nothing stored. Lookups match by UUID string;
 * getProfileByUUIDOrCreate falls back to loading or building a profile and adds it to the set.
 * save and saveDisable write every profile and log each result.
 */
package net.daldelix.bridge.bungee.profiles;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.daldelix.bridge.bungee.Bridge;
import net.daldelix.bridge.bungee.utils.Grant;
import net.md_5.bungee.BungeeCord;

public class ProfileManager {

    private Set<Profile> profiles;

    public ProfileManager() {
        profiles = new HashSet<>();
    }

    public void init() {
        // Set membership uses Profile identity, so without this clear a second init would keep the
        // old objects beside the new ones for the same players.
        profiles.clear();

        BungeeCord.getInstance().getPlayers().forEach(player -> Bridge.getMongoManager().loadProfile(player.getName(), player.getUniqueId(), callback -> {
            if (callback == null) {
                // Passing false skips the previous-grant lookup; applyGrant then picks the new
                // grant as current and refreshes the online player's name and permissions.
                addProfile(new Profile(player.getName(), player.getUniqueId(), false))
                        .applyGrant(new Grant(Bridge.getRankManager().getDefaultRank(), Long.MAX_VALUE, "", "", "BungeeCord"), null, false);

            } else {
                addProfile(callback);
            }
        }));
    }

    public Profile getProfileByUUID(UUID id) {
        if (id == null)
            return null;
        // Returns null when no profile has this UUID; if several share it, whichever the set
        // iterates first wins.
        return profiles.stream().filter(profile -> profile.getUuid().toString().equalsIgnoreCase(id.toString())).findFirst().orElse(null);
    }

    public Profile addProfile(Profile profile) {
        profiles.add(profile);

        return profile;
    }

    public void save() {
        profiles.forEach(profile -> Bridge.getMongoManager().saveProfile(profile, callback -> {
            if (callback) {
                Bridge.getGlobal().sendLog("§aSuccessfully saved §f" + profile.getUsername() + "§a.");
            } else {
                Bridge.getGlobal().sendLog("§cFailed to save §f" + profile.getUsername() + "§c.");
            }
        }));
    }

    public void saveDisable() {
        profiles.forEach(profile -> {
            // Same as save, but each profile goes through saveProfileSync instead of saveProfile.
            Bridge.getMongoManager().saveProfileSync(profile, callback -> {
                if (callback) {
                    Bridge.getGlobal().sendLog("§aSuccessfully saved §f" + profile.getUsername() + "§a.");
                } else {
                    Bridge.getGlobal().sendLog("§cFailed to save §f" + profile.getUsername() + "§c.");
                }
            });
        });
    }

    public Profile getProfileByUUIDOrCreate(UUID id) {
        AtomicReference<Profile> prof = new AtomicReference<>(getProfileByUUID(id));

        if (prof.get() == null) {
            try {
                // loadProfile runs its callback on this thread before returning. A player who is
                // not online has no name here, and the exception makes this method return null.
                String name = BungeeCord.getInstance().getPlayerByOfflineUUID(id).getName();
                Bridge.getMongoManager().loadProfile(name, id, prof::set);
                // Nothing stored: a new profile with a permanent default-rank grant, as at login.
                if (prof.get() == null) {
                    prof.set(new Profile(name, id, false));
                    prof.get().applyGrant(new Grant(Bridge.getRankManager().getDefaultRank(), Long.MAX_VALUE, "", "", "BungeeCord"), null, false);
                }
                // importSettings on the profile itself reassigns its own sets and runs
                // refreshCurrentGrant, applying display name and permissions if the player is
                // online.
                addProfile(prof.get()).importSettings(prof.get());
            } catch (Exception ex) {
                return null;

            }
        }

        return prof.get();
    }

    public Set<Profile> getProfiles() {
        return profiles;
    }
}
