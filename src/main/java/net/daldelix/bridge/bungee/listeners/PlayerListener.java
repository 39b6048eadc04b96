/*
 * Keeps the proxy's in-memory player profiles in step with logins and disconnects. On post-login,
 * a profile not yet cached is loaded from MongoDB, or created with a default-rank grant on a first
 * join, and then registered. A ProfileLoadEvent then fires in each branch. A cached profile has
 * its current grant refreshed at login and post-login. On disconnect, it is dropped from the cache
 * after a short delay.
 */
package net.daldelix.bridge.bungee.listeners;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.daldelix.bridge.bungee.Bridge;
import net.daldelix.bridge.bungee.profiles.Profile;
import net.daldelix.bridge.bungee.utils.Grant;
import net.daldelix.bridge.bungee.utils.ProfileLoadEvent;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerListener implements Listener {

    /**
     * Priority 100 is above HIGHEST (64), so this handler runs after handlers at the named
     * priorities.
     */
    @EventHandler(priority = 100)
    public void onPostLogin(PostLoginEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();

        if (Bridge.getProfileManager().getProfileByUUID(uuid) == null) {
            // loadProfile queries on this event thread and calls back before returning, so the
            // profile is registered before the handler ends.
            Bridge.getMongoManager().loadProfile(e.getPlayer().getName(), uuid, callback -> {
                // A null result means no stored document: a fresh profile is registered and given
                // a "First joined" grant of the default rank, with Long.MAX_VALUE as its second
                // argument.
                if (callback == null) {
                    // They are a new player.
                    Bridge.getProfileManager().addProfile(new Profile(e.getPlayer().getName(), uuid, false)).applyGrant(new Grant(Bridge.getRankManager().getDefaultRank(),
                            Long.MAX_VALUE, "First joined", "", "BungeeCord"), null, false);
                    // The event carries the profile fetched again from the manager, the one just
                    // registered by addProfile.
                    BungeeCord.getInstance().getPluginManager().callEvent(new ProfileLoadEvent(e.getPlayer(),
                            Bridge.getProfileManager().getProfileByUUID(uuid)));
                } else {
                    // They have joined before.
                    Bridge.getProfileManager().addProfile(callback).refreshCurrentGrant();
                    BungeeCord.getInstance().getPluginManager().callEvent(new ProfileLoadEvent(e.getPlayer(),
                            Bridge.getProfileManager().getProfileByUUID(uuid)));
                }
            });
        } else {
            // Update grants & stuff.
            Bridge.getProfileManager().getProfileByUUID(uuid).refreshCurrentGrant();

            BungeeCord.getInstance().getPluginManager().callEvent(new ProfileLoadEvent(e.getPlayer(),
                    Bridge.getProfileManager().getProfileByUUID(uuid)));
        }
    }

    /**
     * LoginEvent fires before PostLoginEvent; only a profile still in the cache is refreshed here.
     */
    @EventHandler(priority = 100)
    public void onLogin(LoginEvent e) {
        // Update grants & stuff.
        Profile profile = Bridge.getProfileManager().getProfileByUUID(e.getConnection().getUniqueId());

        if (profile != null) {
            profile.refreshCurrentGrant();
        }
    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent e) {
        Profile profile = Bridge.getProfileManager().getProfileByUUID(e.getPlayer().getUniqueId());

        if (profile != null) {
            // The profile leaves the cache 10 milliseconds later on the scheduler, not inside the
            // disconnect event.
            BungeeCord.getInstance().getScheduler().schedule(Bridge.getInstance(), new Runnable() {
                @Override
                public void run() {
                    Bridge.getProfileManager().getProfiles().remove(profile);
                }
            }, 10L, TimeUnit.MILLISECONDS);
        }
    }
}
