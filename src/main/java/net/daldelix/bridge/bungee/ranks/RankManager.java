/*
 * Proxy copy of the Bukkit rank loader: the same two-pass load of ranks and then inheritance,
 * waiting on latches. If no default rank was loaded, one is created once at the end of init.
 * Unlike the Bukkit version, getDefaultRank only looks and never creates, so it returns null when
 * no default rank is in the set.
 */
package net.daldelix.bridge.bungee.ranks;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import net.daldelix.bridge.bungee.Bridge;

/**
 * Keeps every rank in memory. The Mongo loaders call back on other threads, so the set is
 * concurrent and init waits for them.
 */
public class RankManager {

    private Set<Rank> ranks = ConcurrentHashMap.newKeySet();

    /**
     * Loads every stored rank, then the inheritance of each, before returning. When no default
     * rank is stored, one is made and saved.
     */
    public void init() {
        ranks.clear();

        Bridge.getMongoManager().getRanksInDB(ids -> {
            // Counted down even for a null rank, so one failed load cannot keep init waiting; zero
            // ids give a latch that is already open.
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
                if (inherit != null) {
                    rank.getInheritance().add(inherit);
                }
            });
            inherited.countDown();
        }));
        await(inherited);

        // Only here is a default created on the proxy; a default deleted later is not recreated by
        // getDefaultRank.
        if (getDefaultRank() == null) {
            Rank rank = new Rank(UUID.randomUUID(), "Default", false);
            rank.setDefaultRank(true);
            addRank(rank);
            Bridge.getMongoManager().saveRankSync(rank, callback -> {});
        }
    }

    private void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Rank getRankByID(UUID id) {
        return ranks.stream().filter(rank -> rank.getId().equals(id)).findFirst().orElse(null);
    }

    public Rank getDefaultRank() {
        return ranks.stream().filter(Rank::isDefaultRank).findFirst().orElse(null);
    }

    public void addRank(Rank rank) {
        ranks.add(rank);
    }

    public Set<Rank> getRanks() {
        return ranks;
    }
}
