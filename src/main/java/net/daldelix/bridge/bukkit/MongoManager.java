/*
 * Turns Rank and Profile objects into MongoDB documents and back. Reads copy stored fields into a
 * fresh Rank or Profile. Writes rebuild the whole document and upsert it by "uuid", so the stored
 * document becomes exactly the fields written. Rank inheritance is stored as a list of rank id
 * strings. Grants are stored as strings made by Grant.serialize and read back with
 * Grant.deserialize. Every method uses the client and collections set up in the constructor.
 */
package net.daldelix.bridge.bukkit;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.model.DBCollectionUpdateOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.daldelix.bridge.bukkit.utils.Grant;
import net.daldelix.bridge.utils.GeneralCallback;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Holds the MongoDB client and the "ranks" and "players" collections, both in the "admin"
 * database. Documents are matched by a "uuid" string field. Methods that wrap a BukkitRunnable
 * call back on an async thread; the ...Sync variants and the getXInDB methods run on the caller's
 * thread.
 */
public class MongoManager {

	@Getter private MongoClient mongoClient;

	@Getter private DB database;
	/**
	 * These stay null if getting the database or collections throws in the constructor; the error
	 * is only logged.
	 */
	@Getter private DBCollection ranksCollection, playersCollection;

	public MongoManager() {
		// Without mongoAuth the configured host and port are used, and the configured username and
		// password are ignored.
		if (!Bridge.getBukkitConfig().isMongoAuth()) {
			// no authentication: configured host and port
			String link = "mongodb://" + Bridge.getBukkitConfig().getMongoHost() + ":" + Bridge.getBukkitConfig().getMongoPort();

			mongoClient = new MongoClient(new MongoClientURI(link));
		} else {
			// authenticate against the admin database
			List<ServerAddress> seeds = new ArrayList<>();
			seeds.add(new ServerAddress(Bridge.getBukkitConfig().getMongoHost(), Bridge.getBukkitConfig().getMongoPort()));

			List<MongoCredential> credentials = new ArrayList<>();
			// SCRAM-SHA-1 credential checked against the "admin" database as its source.
			credentials.add(MongoCredential.createScramSha1Credential(Bridge.getBukkitConfig().getMongoUsername(), "admin", Bridge.getBukkitConfig().getMongoPassword().toCharArray()));

			mongoClient = new MongoClient(seeds, credentials);
		}

		try {
			database = mongoClient.getDB("admin");
			ranksCollection = database.getCollection("ranks");
			playersCollection = database.getCollection("players");
		} catch (Exception ex) {
			Bridge.getGlobal().sendLog("§cFailed to initialize backend.");
			Bridge.getGlobal().sendLog(ex.getClass().getSimpleName() + " - " + ex.getMessage());
		}
	}

	/**
	 * Scans every rank document and calls the callback once with the full set, which is empty if
	 * the collection is empty. A HashSet removes repeated ids. A "uuid" value that is not a valid
	 * UUID makes UUID.fromString throw, and the callback is then never called.
	 */
	public void getRanksInDB(GeneralCallback<Set<UUID>> callback) {
		Set<UUID> ranks = new HashSet<>();

		DBCursor cursor = ranksCollection.find();
		cursor.forEach(dbObject -> ranks.add(UUID.fromString(dbObject.get("uuid").toString())));

		callback.call(ranks);
	}

	public void getProfilesInDB(GeneralCallback<Set<UUID>> callback) {
		Set<UUID> profiles = new HashSet<>();

		DBCursor cursor = playersCollection.find();
		cursor.forEach(dbObject -> profiles.add(UUID.fromString(dbObject.get("uuid").toString())));

		callback.call(profiles);
	}

	/**
	 * Returns the stored parent rank ids as UUIDs without resolving them to Rank objects. A
	 * missing rank document yields an empty list rather than null.
	 */
	public void getRankInherits(Rank rank, GeneralCallback<List<UUID>> callback) {
		new BukkitRunnable() {
			@Override
			public void run() {
				DBObject query = new BasicDBObject("uuid", rank.getId().toString());
				DBCursor cursor = ranksCollection.find(query);
				// one() returns the first matching document, or null when nothing matches.
				DBObject storedRank = cursor.one();
				if (storedRank == null) {
					callback.call(new ArrayList<>());
					return;
				}

				List<UUID> inherits = new ArrayList<>();
				((List<String>) storedRank.get("inheritance")).forEach(id -> inherits.add(UUID.fromString(id)));
				callback.call(inherits);
			}
		}.runTaskAsynchronously(Bridge.getInstance());
	}

	/**
	 * Calls back with null when no document exists. Each field is read through toString and then
	 * parsed. For example, a stored priority of 10 becomes "10" and then 10. parseBoolean gives
	 * true only for "true" in any case, so any other value becomes false. Inheritance is not
	 * loaded here; getRankInherits reads it separately.
	 */
	public void loadRank(UUID id, GeneralCallback<Rank> callback) {
		new BukkitRunnable() {
			@Override
			public void run() {
				Rank rank = new Rank(id, false);

				DBObject query = new BasicDBObject("uuid", id.toString());
				DBCursor cursor = ranksCollection.find(query);
				DBObject storedRank = cursor.one();
				if (storedRank == null) {
					callback.call(null);
					return;
				}

				rank.setName(storedRank.get("name").toString());
				rank.setDisplayName(storedRank.get("displayName").toString());
				rank.setPriority(Integer.parseInt(storedRank.get("priority").toString()));
				rank.setStaff(Boolean.parseBoolean(storedRank.get("staff").toString()));
				rank.setHidden(Boolean.parseBoolean(storedRank.get("hidden").toString()));
				rank.setDefaultRank(Boolean.parseBoolean(storedRank.get("defaultRank").toString()));
				rank.setColor(storedRank.get("color").toString());
				rank.setPrefix(storedRank.get("prefix").toString());
				rank.setSuffix(storedRank.get("suffix").toString());
				// Appends the stored permissions to whatever the new Rank already holds.
				rank.getPermissions().addAll((List<String>) storedRank.get("permissions"));

				callback.call(rank);
			}
		}.runTaskAsynchronously(Bridge.getInstance());
	}

	/**
	 * The rank is looked up in RankManager's in-memory list, not in the database. An id missing
	 * from that list reports false and leaves the database untouched. Otherwise the document is
	 * deleted first and the in-memory entry removed after, both on the async thread.
	 */
	public void removeRank(UUID id, GeneralCallback<Boolean> callback) {
		new BukkitRunnable() {
			@Override
			public void run() {
				Rank rank = Bridge.getRankManager().getRankByID(id);
				if (rank == null) {
					callback.call(false);
					return;
				}

				ranksCollection.remove(new BasicDBObject("uuid", rank.getId().toString()));
				Bridge.getRankManager().getRanks().remove(rank);
				callback.call(true);
			}
		}.runTaskAsynchronously(Bridge.getInstance());
	}

	public void removeProfile(UUID uuid, GeneralCallback<Boolean> callback) {
		new BukkitRunnable() {
			@Override
			public void run() {
				// The callback reports true whether or not any document matched.
				playersCollection.remove(new BasicDBObject("uuid", uuid.toString()));
				callback.call(true);
			}
		}.runTaskAsynchronously(Bridge.getInstance());
	}

	/**
	 * The update replaces the whole matched document, and with upsert set a new document is
	 * inserted when no "uuid" matches. Inherited ranks are flattened to their id strings, the same
	 * form that getRankInherits reads back.
	 */
	public void saveRank(Rank rank, GeneralCallback<Boolean> callback) {
		new BukkitRunnable() {
			@Override
			public void run() {
				List<String> inherits = new ArrayList<>();
				rank.getInheritance().forEach(r -> inherits.add(r.getId().toString()));

				DBObject rankObject = new BasicDBObjectBuilder()
						.add("uuid", rank.getId().toString())
						.add("name", rank.getName())
						.add("displayName", rank.getDisplayName())
						.add("priority", rank.getPriority())
						.add("staff", rank.isStaff())
						.add("hidden", rank.isHidden())
						.add("defaultRank", rank.isDefaultRank())
						.add("color", rank.getColor())
						.add("prefix", rank.getPrefix())
						.add("suffix", rank.getSuffix())
						.add("permissions", rank.getPermissions())
						.add("inheritance", inherits)
						.get();

				ranksCollection.update(new BasicDBObject("uuid", rank.getId().toString()), rankObject, new DBCollectionUpdateOptions().upsert(true));
				callback.call(true);
			}
		}.runTaskAsynchronously(Bridge.getInstance());
	}

	/**
	 * Writes the same document as saveRank, but on the caller's thread, before the callback runs.
	 */
	public void saveRankSync(Rank rank, GeneralCallback<Boolean> callback) {
		List<String> inherits = new ArrayList<>();
		rank.getInheritance().forEach(r -> inherits.add(r.getId().toString()));

		DBObject rankObject = new BasicDBObjectBuilder()
				.add("uuid", rank.getId().toString())
				.add("name", rank.getName())
				.add("displayName", rank.getDisplayName())
				.add("priority", rank.getPriority())
				.add("staff", rank.isStaff())
				.add("hidden", rank.isHidden())
				.add("defaultRank", rank.isDefaultRank())
				.add("color", rank.getColor())
				.add("prefix", rank.getPrefix())
				.add("suffix", rank.getSuffix())
				.add("permissions", rank.getPermissions())
				.add("inheritance", inherits)
				.get();

		ranksCollection.update(new BasicDBObject("uuid", rank.getId().toString()), rankObject, new DBCollectionUpdateOptions().upsert(true));
		callback.call(true);
	}

	/**
	 * Calls back with null when no document exists. Only "permissions" and "grants" are read back.
	 * The stored "name" and "ip" are ignored, and the username comes from the argument.
	 */
	public void loadProfile(String username, UUID id, GeneralCallback<Profile> callback) {
		new BukkitRunnable() {
			@Override
			public void run() {
				Profile profile = new Profile(username, id, false);

				DBObject query = new BasicDBObject("uuid", id.toString());
				DBCursor cursor = playersCollection.find(query);
				DBObject storedProfile = cursor.one();
				if (storedProfile == null) {
					callback.call(null);
					return;
				}

				List<String> perms = (List<String>) storedProfile.get("permissions");
				List<Grant> grants = new ArrayList<>();
				((List<String>) storedProfile.get("grants")).forEach(grantStr -> grants.add(Grant.deserialize(grantStr)));
				profile.getPermissions().addAll(perms);
				profile.getGrants().addAll(grants);

				callback.call(profile);
			}
		}.runTaskAsynchronously(Bridge.getInstance());
	}

	/**
	 * Does the same as loadProfile on the caller's thread and returns the Profile, or null,
	 * directly instead of through a callback.
	 */
	public Profile loadProfileSync(String username, UUID id) {
		Profile profile = new Profile(username, id, false);

		DBObject query = new BasicDBObject("uuid", id.toString());
		DBCursor cursor = playersCollection.find(query);
		DBObject storedProfile = cursor.one();
		if (storedProfile == null) {
			return null;
		}

		List<String> perms = (List<String>) storedProfile.get("permissions");
		List<Grant> grants = new ArrayList<>();
		((List<String>) storedProfile.get("grants")).forEach(grantStr -> grants.add(Grant.deserialize(grantStr)));
		profile.getPermissions().addAll(perms);
		profile.getGrants().addAll(grants);

		return profile;
	}

	public void saveProfile(Profile profile, GeneralCallback<Boolean> callback) {
		new BukkitRunnable() {
			@Override
			public void run() {
				List<String> grants = new ArrayList<>();
				// Each grant is stored as the toString of Grant.serialize's result, the form that
				// Grant.deserialize reads back on load.
				profile.getGrants().forEach(grant -> grants.add(Grant.serialize(grant).toString()));

				DBObject profileObject = new BasicDBObjectBuilder()
						.add("uuid", profile.getUuid().toString())
						.add("name", profile.getUsername())
						.add("permissions", profile.getPermissions())
						.add("grants", grants)
						.add("ip", profile.getIP())
						.get();

				// Replaces the whole matched document, inserting one if no "uuid" matches, and
				// then always reports true.
				playersCollection.update(new BasicDBObject("uuid", profile.getUuid().toString()), profileObject, new DBCollectionUpdateOptions().upsert(true));
				callback.call(true);
			}
		}.runTaskAsynchronously(Bridge.getInstance());
	}

	/**
	 * Writes the same document as saveProfile, but on the caller's thread before the callback.
	 */
	public void saveProfileSync(Profile profile, GeneralCallback<Boolean> callback) {
		List<String> grants = new ArrayList<>();
		profile.getGrants().forEach(grant -> grants.add(Grant.serialize(grant).toString()));

		DBObject profileObject = new BasicDBObjectBuilder()
				.add("uuid", profile.getUuid().toString())
				.add("name", profile.getUsername())
				.add("permissions", profile.getPermissions())
				.add("grants", grants)
				.add("ip", profile.getIP())
				.get();

		playersCollection.update(new BasicDBObject("uuid", profile.getUuid().toString()), profileObject, new DBCollectionUpdateOptions().upsert(true));
		callback.call(true);
	}

}
