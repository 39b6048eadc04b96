/*
 * Loads ranks from Mongo in two passes, first the ranks themselves and then their inheritance,
 * since an inherited rank can be resolved only once every rank is in the set. Lookups scan the set
 * and return null when nothing matches; getDefaultRank is the one lookup that creates. saveDisable
 * writes each rank with the Sync save and logs the result.
 */
package net.daldelix.bridge.bukkit.ranks;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import net.daldelix.bridge.bukkit.Bridge;

/**
 * Keeps every rank in memory. The Mongo loaders call back on other threads, so the set is
 * concurrent and init waits for them.
 */
public class RankManager {

    private Set<Rank> ranks = ConcurrentHashMap.newKeySet();

    /**
     * Loads every stored rank, then the inheritance of each, before returning. When no default
     * rank is stored, getDefaultRank makes and saves one.
     */
    public void init() {
        ranks.clear();

        Bridge.getMongoManager().getRanksInDB(ids -> {
            // One count per stored id, counted down even when loadRank gives null, so a rank that
            // fails to load does not hold up the wait. With no ids the latch starts at zero and
            // await returns at once.
            CountDownLatch loaded = new CountDownLatch(ids.size());
            ids.forEach(id -> Bridge.getMongoManager().loadRank(id, rank -> {
                if (rank != null) {
                    addRank(rank);
                }
                loaded.countDown();
            }));
            await(loaded);
        });

        CountDownLatch inherited = new CountDownLatch(ranks.size());
        ranks.forEach(rank -> Bridge.getMongoManager().getRankInherits(rank, ids -> {
            ids.forEach(id -> {
                Rank inherit = getRankByID(id);
                // Ids of ranks no longer stored are skipped, and the inheritance is left without
                // them.
                if (inherit != null) {
                    rank.getInheritance().add(inherit);
                }
            });
            inherited.countDown();
        }));
        await(inherited);

        getDefaultRank();
    }

    private void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Interruption ends the wait early and restores the flag; init then carries on with
            // whatever has loaded.
            Thread.currentThread().interrupt();
        }
    }

    public Rank getRankByID(UUID id) {
        return ranks.stream().filter(rank -> rank.getId().equals(id)).findFirst().orElse(null);
    }

    public Rank getRankByName(String name) {
        // Case-insensitive: "mod" finds a rank named "Mod".
        return ranks.stream().filter(rank -> rank.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Rank getRankByDisplayName(String displayName) {
        return ranks.stream().filter(rank -> rank.getDisplayName().equalsIgnoreCase(displayName)).findFirst().orElse(null);
    }

    /**
     * The default rank; when none is kept, such as after it was deleted, one is made and saved.
     */
    public synchronized Rank getDefaultRank() {
        // Synchronized so that two threads which both find no default rank cannot each create and
        // save one.
        Rank rank = ranks.stream().filter(Rank::isDefaultRank).findFirst().orElse(null);
        if (rank == null) {
            rank = new Rank(UUID.randomUUID(), "Default", false);
            rank.setDefaultRank(true);
            addRank(rank);
            Bridge.getMongoManager().saveRankSync(rank, callback -> {});
        }
        return rank;
    }

    public void addRank(Rank rank) {
        ranks.add(rank);
    }

    public Set<Rank> getRanks() {
        return ranks;
    }

    public void saveDisable() {
        ranks.forEach(rank -> Bridge.getMongoManager().saveRankSync(rank, callback -> {
            if (callback) {
                Bridge.getGlobal().sendLog("§aSuccessfully saved rank §f" + rank.getName() + "§a.");
            } else {
                Bridge.getGlobal().sendLog("§cFailed to save rank §f" + rank.getName() + "§c.");
            }
        }));
    }
}
