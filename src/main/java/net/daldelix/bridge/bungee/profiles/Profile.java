package net.daldelix.bridge.bungee.profiles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.daldelix.bridge.bungee.Bridge;
import net.daldelix.bridge.bungee.ranks.Rank;
import net.daldelix.bridge.bungee.utils.Grant;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Holds a player's grants and personal permissions, derives the current grant from them, and
 * pushes the resulting display name and permissions onto the online player.
 */
public class Profile {

    private String username;
    private UUID uuid;
    private Set<Grant> grants;
    private Set<String> permissions;
    private Grant cachedCurrentGrant;
    private Set<String> activePermissions;

    public Profile(String username, UUID uuid, boolean load) {

        this.username = username;
        this.uuid = uuid;

        BungeeCord.getInstance().getPlayer(uuid);

        // default lists
        grants = new HashSet<>();
        permissions = new HashSet<>();
        activePermissions = new HashSet<>();

        if (load) {
            // When nothing is stored (null result), the profile keeps its empty sets and no grant
            // is applied here.
            Bridge.getMongoManager().loadProfile(username, uuid, profile -> {
                if (profile != null) {
                    importSettings(profile);
                }
            });
        }

    }

    public void importSettings(Profile profile) {

        // The loaded profile's sets are taken by reference, not copied, so both profiles share
        // them afterwards.
        this.grants = profile.getGrants();
        this.permissions = profile.getPermissions();

        refreshCurrentGrant();

    }

    /**
     * Return a list of all active grants, sorted by rank priority.
     * @return active grants
     */
    public List<Grant> getActiveGrants() {
        // Sorted ascending, so the highest priority comes last: priorities 50 and 10 give [10,
        // 50].
        return grants.stream().filter(Grant::isStillActive).sorted(Comparator.comparingInt(o -> o.getRank().getPriority())).collect(Collectors.toList());

    }


    public Grant getCurrentGrant() {

        Grant grant = null;

        for (Grant activeGrant : getActiveGrants()) {

            if (grant == null) {
                grant = activeGrant;
                continue;
            }

            // Strict comparison, so on equal priority the grant met first in the sorted list stays
            // current.
            if (activeGrant.getRank().getPriority() > grant.getRank().getPriority()) {
                grant = activeGrant;
            }

        }

        // With no active grant, a default-rank grant ending at Long.MAX_VALUE is added. It is
        // passed false so applyGrant does not call back into this method before the grant exists.
        if (grant == null) {
            applyGrant(new Grant(Bridge.getRankManager().getDefaultRank(), Long.MAX_VALUE, "Automatically granted.", "N/A", "BungeeCord"), null, false);

            // re run this since we had to apply a default grant.
            for (Grant activeGrant : getActiveGrants()) {

                if (grant == null) {
                    grant = activeGrant;
                    continue;
                }

                if (activeGrant.getRank().getPriority() > grant.getRank().getPriority()) {
                    grant = activeGrant;
                }

            }
        }

        // The first call only seeds the cache, so the refresh below runs only when a later call
        // finds a different grant id.
        if (cachedCurrentGrant == null && grant != null) {
            this.cachedCurrentGrant = grant;
        }

        // If the current grant has changed
        if (grant != null && !grant.getId().toString().equalsIgnoreCase(cachedCurrentGrant.getId().toString())) {
            this.cachedCurrentGrant = grant;
            refreshCurrentGrant();
        }

        return grant;
    }

    /**
     * Apply a specified grant to a profile
     * @param grant the grant to apply
     * @param executor the player (UUID) who granted it.
     * @param shouldGetCurrentGrant if this is set to false, the previousGrant var wont be calculated.
     */
    public void applyGrant(Grant grant, UUID executor, boolean shouldGetCurrentGrant) {
        // The previous grant
        Grant previousGrant = shouldGetCurrentGrant ? getCurrentGrant() : null;

        // current grant of the executor, if any
        Grant executorGrant = executor == null ? null : Bridge.getProfileManager().getProfileByUUIDOrCreate(executor).getCurrentGrant();

        // add the new grant after finding previous grant
        grants.add(grant);

        // Permissions and display name are only rebuilt when the new grant became the current one.
        if (getCurrentGrant().getId().toString().equalsIgnoreCase(grant.getId().toString())) {
            refreshCurrentGrant();
        }
    }

    /**
     * Apply a specified grant to a profile
     * @param grant the grant to apply
     * @param executor the player (UUID) who granted it.
     */
    public void applyGrant(Grant grant, UUID executor) {
        applyGrant(grant, executor, true);
    }

    public void refreshCurrentGrant() {

        ProxiedPlayer player = BungeeCord.getInstance().getPlayer(uuid);

        // remove grants whose rank no longer exists; getActiveGrants sorts by rank, so it cannot hold them
        for (Grant grant : new ArrayList<>(grants)) {

            Rank r = grant.getRank();
            if (r == null) {
                grants.remove(grant);
                if (player != null) {
                    player.sendMessage(ChatColor.RED + "A rank that was granted to you was deleted, so it was removed from your profile.");
                }
            }

        }

        if (player != null) {
            Grant currentGrant = getCurrentGrant();

            // The trailing §r resets formatting so the rank colour stops after the name.
            player.setDisplayName(currentGrant.getRank().getColor() + player.getName() + "§r");

            // reset current perms
            player.getPermissions().forEach(perm ->
                    player.setPermission(perm, false)
            );

            // This keeps the raw strings, including any "-" prefixes, as the record of active
            // permissions.
            Set<String> perms = new HashSet<>(permissions);

            // set user perms
            permissions.forEach(permission -> {
                // A leading "-" denies the rest of the string: "-a.b" sets "a.b" to false.
                if (permission.startsWith("-")) {
                    permission = permission.substring(1);
                    player.setPermission(permission, false);
                } else {
                    player.setPermission(permission, true);
                }
            });

            // set rank perms of active grants
            getActiveGrants().forEach(activeGrant -> {
                perms.addAll(activeGrant.getRank().getPermissions());
                activeGrant.getRank().getPermissions().forEach(permission -> {
                    if (permission.startsWith("-")) {
                        permission = permission.substring(1);
                        player.setPermission(permission, false);
                    } else {
                        player.setPermission(permission, true);
                    }
                });

                // cycle through every inherited rank in rank/grant
                activeGrant.getRank().getInheritance().forEach(inherit -> {
                    perms.addAll(inherit.getPermissions());
                    inherit.getPermissions().forEach(permission -> {
                        if (permission.startsWith("-")) {
                            permission = permission.substring(1);
                            player.setPermission(permission, false);
                        } else {
                            player.setPermission(permission, true);
                        }
                    });
                });
            });

            setActivePermissions(perms);

        }

    }

    /**
     * Check if this profile has a grant of the specified rank.
     * @param rank the rank to check
     * @return true if user has grant, false if otherwise.
     */
    public boolean hasGrantOf(Rank rank) {
        return getGrants().stream().filter(grant -> grant.getRank() != null && grant.getRank().getId().toString().equalsIgnoreCase(rank.getId().toString())).findFirst().orElse(null) != null;
    }

    /**
     * Check if this profile has an active grant of the specified rank.
     * @param rank the rank to check
     * @return true if user has grant, false if otherwise.
     */
    public boolean hasActiveGrantOf(Rank rank) {
        return getActiveGrants().stream().filter(grant -> grant.getRank() != null && grant.getRank().getId().toString().equalsIgnoreCase(rank.getId().toString())).findFirst().orElse(null) != null;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Set<Grant> getGrants() {
        return grants;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Grant getCachedCurrentGrant() {
        return cachedCurrentGrant;
    }

    public Set<String> getActivePermissions() {
        return activePermissions;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setGrants(Set<Grant> grants) {
        this.grants = grants;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    public void setCachedCurrentGrant(Grant cachedCurrentGrant) {
        this.cachedCurrentGrant = cachedCurrentGrant;
    }

    public void setActivePermissions(Set<String> activePermissions) {
        this.activePermissions = activePermissions;
    }

}
