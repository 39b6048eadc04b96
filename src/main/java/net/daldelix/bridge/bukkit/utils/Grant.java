/*
 * Models one rank grant with its timing and revocation record, and converts it to and from the
 * JSON string kept in a stored profile's grants list. serialize and deserialize must stay in step
 * key by key, and the twelve-argument constructor restores everything the JSON holds. Profile
 * relies on isStillActive, built on getActiveUntil, to decide which grants count. No equals is
 * defined, so grants compare by object identity.
 */
package net.daldelix.bridge.bukkit.utils;

import com.google.gson.JsonObject;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.daldelix.qlib.utils.JsonChain;

/**
 * A rank held for length milliseconds from initialTime; the removed fields record an early
 * revocation.
 */
public class Grant {

	/**
	 * Random at creation and kept through serialisation; the grants menu shows its first seven
	 * characters.
	 */
	@Getter private UUID id;
    /**
     * Can be null after deserialize when the stored rank id no longer names a rank; Profile skips
     * such grants and refreshCurrentGrant removes them.
     */
    @Getter private Rank rank;
	/**
	 * Milliseconds from initialTime; Long.MAX_VALUE means permanent.
	 */
	@Getter private long length;
    @Getter private long initialTime;
    @Getter private String reason;
    @Getter private String grantedBy;
    @Getter private String grantedOn;

    /**
     * The removal fields are filled through setters when a grant is revoked, as the grants menu
     * does, and hold -1 and empty strings until then.
     */
    @Getter @Setter private boolean removed;
    @Getter @Setter private long removedAt;
	@Getter @Setter private String removedReason;
	@Getter @Setter private String removedBy;
	@Getter @Setter private String removedOn;

	/**
	 * Every key must be present: a missing one makes get return null, and the following getAs call
	 * throws.
	 */
	public static Grant deserialize(String grantStr) {
        JsonObject object = Bridge.getJsonParser().parse(grantStr).getAsJsonObject();

        // getRankByID searches the ranks loaded at this moment, so RankManager.init must have
        // finished before grants are read, or every rank comes back null.
        return new Grant(UUID.fromString(object.get("id").getAsString())
                , Bridge.getRankManager().getRankByID(UUID.fromString(object.get("rank").getAsString()))
                , object.get("length").getAsLong()
                , object.get("initialTime").getAsLong()
                , object.get("reason").getAsString()
                , object.get("grantedBy").getAsString()
                , object.get("grantedOn").getAsString()
                , object.get("removed").getAsBoolean()
                , object.get("removedAt").getAsLong()
                , object.get("removedBy").getAsString()
                , object.get("removedOn").getAsString()
                , object.get("removedReason").getAsString());
    }

    /**
     * Writes exactly the keys deserialize reads, so a renamed key here must also change there;
     * rank must be non-null.
     */
    public static JsonObject serialize(Grant grant) {

        return new JsonChain().addProperty("id", grant.getId().toString())
                .addProperty("rank", grant.getRank().getId().toString())
                .addProperty("length", grant.getLength())
                .addProperty("initialTime", grant.getInitialTime())
                .addProperty("reason", grant.getReason())
                .addProperty("grantedBy", grant.getGrantedBy())
                .addProperty("grantedOn", grant.getGrantedOn())
                .addProperty("removed", grant.isRemoved())
                .addProperty("removedAt", grant.getRemovedAt())
                .addProperty("removedReason", grant.getRemovedReason())
                .addProperty("removedBy", grant.getRemovedBy())
                .addProperty("removedOn", grant.getRemovedOn()).get();
	}

    /**
     * A new grant starts now with a fresh random id; removal fields hold -1 and empty strings so
     * each key has a value deserialize can read.
     */
    public Grant(Rank rank, long length, String reason, String grantedBy, String grantedOn) {
    	// initialTime is read from the clock here, so a grant's length counts from the moment this
    	// object was made.
    	this.id = UUID.randomUUID();
        this.rank = rank;
        this.length = length;
        this.initialTime = System.currentTimeMillis();
        this.reason = reason;
        this.grantedBy = grantedBy;
        this.grantedOn = grantedOn;
        this.removed = false;
        this.removedAt = -1;
        this.removedBy = "";
        this.removedOn = "";
        this.removedReason = "";
    }
    
    /**
     * Takes removedBy, removedOn, removedReason in that order, unlike the key order written by
     * serialize.
     */
    public Grant(UUID id, Rank rank, long length, long initialTime, String reason, String grantedBy, String grantedOn, boolean removed, long removedAt, String removedBy, String removedOn, String removedReason) {
    	this.id = id;
        this.rank = rank;
        this.length = length;
        this.initialTime = initialTime;
        this.reason = reason;
        this.grantedBy = grantedBy;
        this.grantedOn = grantedOn;
        this.removed = removed;
        this.removedAt = removedAt;
        this.removedBy = removedBy;
        this.removedOn = removedOn;
        this.removedReason = removedReason;
    }

    /**
     * Long.MAX_VALUE marks a permanent grant and is checked first, since adding it to initialTime
     * would overflow negative and look expired. Otherwise initialTime 1000 plus length 60000 gives
     * 61000.
     */
    public long getActiveUntil() {
    	if (length == Long.MAX_VALUE) {
    		return Long.MAX_VALUE;
    	}
    	
        return initialTime + length;
    }

    /**
     * An end time equal to now already counts as inactive, and a removed grant is inactive
     * whatever its time.
     */
    public boolean isStillActive() {
        // Example: with initialTime 1000 and length 60000, the grant is active while the clock
        // reads up to 60999 and it is not removed.
        if (getActiveUntil() > System.currentTimeMillis() && !removed) {
            return true;
        }
        return false;
    }

}
