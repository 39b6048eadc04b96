/*
 * Plain data for one rank, plus two calls into Mongo: saving it, and deleting it along with every
 * reference from other ranks' inheritance. No equals is defined, so rank sets, inheritance
 * included, compare by object identity.
 */
package net.daldelix.bridge.bukkit.ranks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.daldelix.bridge.bukkit.Bridge;

/**
 * A rank as stored in the "ranks" collection. A fresh rank holds a value for every field
 * MongoManager.loadRank reads back, so it survives a save and a reload. The colour is kept with
 * its codes already translated; prefix and suffix keep their '&' codes.
 */
@Getter @Setter
public class Rank {

    private UUID id;
    private String name;
    private String displayName;
    /**
     * Higher priority wins: Profile sorts active grants by it and takes the last as current. A new
     * rank starts at 0.
     */
    private int priority;
    private boolean staff;
    private boolean hidden;
    private boolean defaultRank;
    private String color = "§f";
    private String prefix = "";
    private String suffix = "";
    private Set<String> permissions = new HashSet<>();
    private Set<Rank> inheritance = new HashSet<>();

    /**
     * Every caller passes load as false: stored ranks come in through RankManager.init.
     */
    public Rank(UUID id, boolean load) {
        this(id, "", load);
    }

    public Rank(UUID id, String name, boolean load) {
        this.id = id;
        this.name = name;
        this.displayName = name;
    }

    public void saveRank() {
        Bridge.getMongoManager().saveRank(this, callback -> {});
    }

    /**
     * Also drops this rank from the ranks that inherit it, and saves them.
     */
    public void removeRank() {
        // Set.remove returns true only where this rank was inherited, so only those ranks are
        // saved; the filter changes them as it tests them.
        Bridge.getRankManager().getRanks().stream().filter(rank -> rank.getInheritance().remove(this)).forEach(Rank::saveRank);
        Bridge.getMongoManager().removeRank(id, callback -> {});
    }
}
