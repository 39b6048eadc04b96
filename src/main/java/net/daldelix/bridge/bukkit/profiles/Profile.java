/*
 * getActiveGrants drops expired, removed and rank-less grants and sorts the rest by rank priority.
 * getCurrentGrant takes the top one, caches it and calls refreshCurrentGrant when it differs from
 * the cached one. applyGrant adds a grant and refreshes when that grant becomes current. A refresh
 * does nothing to the player while they are offline.
 */
package net.daldelix.bridge.bukkit.profiles;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.utils.Grant;
import net.daldelix.bridge.bukkit.utils.GrantsListUI;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Holds a player's grants and own permissions, derives the current grant from them, and pushes
 * the resulting display name and permissions onto the online player through a permission
 * attachment.
 */
@Getter
public class Profile {

    private String username;
    private UUID uuid;
    /**
     * Grant keeps Object identity for equals, so two Grant objects with the same id are both kept;
     * only adding the very same object twice has no effect.
     */
    private Set<Grant> grants = ConcurrentHashMap.newKeySet();
    private Set<String> permissions = ConcurrentHashMap.newKeySet();
    /**
     * The last current grant seen by getCurrentGrant; comparing its id with the new top grant is
     * how a change, such as the top grant expiring, is noticed.
     */
    private Grant cachedCurrentGrant;
    /**
     * The one attachment this profile owns on the player; it is removed and replaced on every
     * refresh so nodes from a lost grant do not linger.
     */
    private PermissionAttachment attachment;

    @Setter private String IP;
    @Setter private GrantsListUI grantUI;

    /**
     * Every caller passes load as false: stored profiles are read by MongoManager.loadProfile.
     */
    public Profile(String username, UUID uuid, boolean load) {
        this.username = username;
        this.uuid = uuid;
    }

    /**
     * Active grants whose rank still exists, lowest rank priority first.
     */
    public List<Grant> getActiveGrants() {
        // Sorted ascending, so the current grant is the last element; grants of equal priority
        // have no fixed order between them.
        return grants.stream().filter(grant -> grant.getRank() != null && grant.isStillActive())
                .sorted(Comparator.comparingInt(o -> o.getRank().getPriority())).collect(Collectors.toList());
    }

    /**
     * The active grant of the highest rank priority. With none active, a default-rank grant that
     * never ends is added first. A change from the last current grant, such as one running out, is
     * pushed to the player.
     */
    public Grant getCurrentGrant() {
        List<Grant> active = getActiveGrants();

        if (active.isEmpty()) {
            // Passes false so applyGrant does not call getCurrentGrant first: with no active grant
            // yet, that call would land back in this branch without end.
            applyGrant(new Grant(Bridge.getRankManager().getDefaultRank(), Long.MAX_VALUE, "Automatically granted.", "N/A", Bukkit.getServerName()), null, false);
            active = getActiveGrants();
        }

        Grant grant = active.get(active.size() - 1);

        // The first call only fills the cache and does not refresh; later, a different id means
        // the current grant changed and the player is updated.
        if (cachedCurrentGrant == null) {
            cachedCurrentGrant = grant;
        } else if (!grant.getId().equals(cachedCurrentGrant.getId())) {
            cachedCurrentGrant = grant;
            refreshCurrentGrant();
        }

        return grant;
    }

    /**
     * Adds the grant, and rebuilds the player's display name and permissions when it becomes the
     * current one. With shouldGetCurrentGrant the current grant is worked out first, so a later
     * change from it is seen. Who granted it is kept on the grant itself.
     */
    public void applyGrant(Grant grant, UUID executor, boolean shouldGetCurrentGrant) {
        if (shouldGetCurrentGrant) {
            getCurrentGrant();
        }

        grants.add(grant);

        if (getCurrentGrant().getId().equals(grant.getId())) {
            refreshCurrentGrant();
        }
    }

    public void applyGrant(Grant grant, UUID executor) {
        applyGrant(grant, executor, true);
    }

    /**
     * Drops grants whose rank was deleted, then sets the online player's display name in the
     * current rank's colour and replaces this plugin's permission attachment: own permissions,
     * then those of every active grant's rank and of the ranks it inherits. A leading "-" denies
     * the rest of the node.
     */
    public void refreshCurrentGrant() {
        Player player = Bukkit.getPlayer(uuid);

        // removeIf returns true only when something was dropped, so the message goes out only on a
        // refresh that finds deleted ranks, and only to an online player.
        if (grants.removeIf(grant -> grant.getRank() == null) && player != null) {
            player.sendMessage(ChatColor.RED + "A rank that was granted to you was deleted, so it was removed from your profile.");
        }

        if (player == null) {
            return;
        }

        player.setDisplayName(getCurrentGrant().getRank().getColor() + player.getName() + "§r");

        if (attachment != null) {
            attachment.remove();
        }
        // Nodes set later on the attachment replace earlier values of the same node. Own
        // permissions therefore lose to rank ones, and a higher-priority rank, applied later, wins
        // over a lower one.
        attachment = player.addAttachment(Bridge.getInstance());

        permissions.forEach(this::setPermission);
        getActiveGrants().forEach(activeGrant -> {
            activeGrant.getRank().getPermissions().forEach(this::setPermission);
            // Only the directly inherited ranks' own nodes are added, not what those ranks inherit
            // in turn.
            activeGrant.getRank().getInheritance().forEach(inherit -> inherit.getPermissions().forEach(this::setPermission));
        });
    }

    private void setPermission(String permission) {
        if (permission.startsWith("-")) {
            // For example "-mod.use" sets mod.use to false.
            attachment.setPermission(permission.substring(1), false);
        } else {
            attachment.setPermission(permission, true);
        }
    }

    public void saveProfile() {
        Bridge.getMongoManager().saveProfile(this, callback -> {});
    }
}
