/*
 * Connects to MongoDB using the proxy config and stores ranks and player profiles as documents in
 * two collections, each keyed by a string "uuid" field. Saves replace a whole document through an
 * upserting update. Loads rebuild Rank and Profile objects field by field, so the field names in
 * the save and load methods must match. Data-access methods report through a GeneralCallback. The
 * async ones query on BungeeCord's scheduler and call back on that worker thread. getRanksInDB,
 * getProfilesInDB, loadProfile and the Sync savers run and call back on the caller's thread before
 * returning.
 */
package net.daldelix.bridge.bungee;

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

import net.daldelix.bridge.bungee.profiles.Profile;
import net.daldelix.bridge.bungee.ranks.Rank;
import net.daldelix.bridge.bungee.utils.Grant;
import net.daldelix.bridge.utils.GeneralCallback;
import net.md_5.bungee.BungeeCord;

public class MongoManager {

    /**
     * Created once in the constructor; the database handle and both collections below are taken
     * from it.
     */
    private MongoClient mongoClient;
    private DB database;

    /**
     * Set in the constructor's try block; if getting the database throws, the error is logged and
     * these stay null.
     */
    private DBCollection ranksCollection, playersCollection;

    public MongoManager() {
        // Without auth, the client connects to the configured host and port. With auth, it uses them
        // with a SCRAM-SHA-1 credential checked against the "admin" database.
        if (!Bridge.getBungeeConfig().isMongoAuth()) {
            String link = "mongodb://" + Bridge.getBungeeConfig().getMongoHost() + ":" + Bridge.getBungeeConfig().getMongoPort();
            mongoClient = new MongoClient(new MongoClientURI(link));
        } else {
            List<ServerAddress> seeds = new ArrayList<>();
            seeds.add(new ServerAddress(Bridge.getBungeeConfig().getMongoHost(), Bridge.getBungeeConfig().getMongoPort()));
            List<MongoCredential> credentials = new ArrayList<>();
            credentials.add(MongoCredential.createScramSha1Credential(Bridge.getBungeeConfig().getMongoUsername(), "admin",
                    Bridge.getBungeeConfig().getMongoPassword().toCharArray()));
            mongoClient = new MongoClient(seeds, credentials);
        }

        try {
            database = mongoClient.getDB(Bridge.getBungeeConfig().getMongoDatabase());

            // "Collections"
            ranksCollection = database.getCollection("ranks");
            playersCollection = database.getCollection("players");
        } catch (Exception ex) {
            Bridge.getGlobal().sendLog("§cFailed to initialize backend.");
            Bridge.getGlobal().sendLog(ex.getClass().getSimpleName() + " - " + ex.getMessage());
        }
    }

    /**
     * Scans every rank document on the caller's thread and gathers their "uuid" strings as UUIDs.
     * The set drops duplicates, and an empty collection yields an empty set. UUID.fromString
     * throws on a malformed id, and then the callback never runs.
     */
    public void getRanksInDB(GeneralCallback<Set<UUID>> callback) {
        Set<UUID> ranks = new HashSet<>();
        DBCursor cursor = ranksCollection.find();

        cursor.forEach(dbObject -> ranks.add(UUID.fromString(dbObject.get("uuid").toString())));

        callback.call(ranks);
    }

    /**
     * Same full scan as getRanksInDB, over the player documents instead.
     */
    public void getProfilesInDB(GeneralCallback<Set<UUID>> callback) {
        Set<UUID> profiles = new HashSet<>();
        DBCursor cursor = playersCollection.find();

        cursor.forEach(dbObject -> profiles.add(UUID.fromString(dbObject.get("uuid").toString())));

        callback.call(profiles);
    }

    /**
     * Reads only the stored "inheritance" list for a rank, as UUIDs in stored order; loadRank
     * never reads this field. A rank with no document gives an empty list rather than null.
     */
    public void getRankInherits(Rank rank, GeneralCallback<List<UUID>> callback) {
        BungeeCord.getInstance().getScheduler().runAsync(Bridge.getInstance(), () -> {
            DBObject query = new BasicDBObject("uuid", rank.getId().toString());
            DBCursor cursor = ranksCollection.find(query);
            // one() returns the first matching document, or null when none matches.
            DBObject storedRank = cursor.one();

            if (storedRank == null) {
                callback.call(new ArrayList<>());
                return;
            }

            List<UUID> inherits = new ArrayList<>();
            ((List<String>) storedRank.get("inheritance")).forEach(id -> {
                inherits.add(UUID.fromString(id));
            });

            callback.call(inherits);
        });
    }

    /**
     * Rebuilds a Rank from its stored document on a scheduler thread, or passes null when no
     * document has this id. Each field is read through toString and then parsed. For example, a
     * stored priority of 10 becomes "10" and then 10. The boolean fields give true only for the
     * text "true" in any case, and false for anything else.
     */
    public void loadRank(UUID id, GeneralCallback<Rank> callback) {
        BungeeCord.getInstance().getScheduler().runAsync(Bridge.getInstance(), () -> {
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
            // Stored permissions are appended to the new rank's own list; the cast expects an
            // array of strings, as saveRank writes it.
            rank.getPermissions().addAll((List<String>) storedRank.get("permissions"));

            callback.call(rank);
        });
    }

    /**
     * Looks the rank up in the rank manager's in-memory ranks, not in the database, so an id that
     * is not loaded gives false and deletes nothing.
     */
    public void removeRank(UUID id, GeneralCallback<Boolean> callback) {
        BungeeCord.getInstance().getScheduler().runAsync(Bridge.getInstance(), () -> {
            Rank rank = Bridge.getRankManager().getRankByID(id);

            if (rank == null) {
                callback.call(false);
                return;
            }

            // The document is deleted before the rank leaves the in-memory list.
            ranksCollection.remove(new BasicDBObject("uuid", rank.getId().toString()));
            Bridge.getRankManager().getRanks().remove(rank);

            callback.call(true);
        });
    }

    /**
     * Deletes every player document with this id and reports true even when none matched.
     */
    public void removeProfile(UUID uuid, GeneralCallback<Boolean> callback) {
        BungeeCord.getInstance().getScheduler().runAsync(Bridge.getInstance(), () -> {
            playersCollection.remove(new BasicDBObject("uuid", uuid.toString()));

            callback.call(true);
        });
    }

    public void saveRank(Rank rank, GeneralCallback<Boolean> callback) {
        BungeeCord.getInstance().getScheduler().runAsync(Bridge.getInstance(), () -> {
            List<String> inherits = new ArrayList<>();

            // Inherited ranks are stored by id only, the form that getRankInherits parses back
            // into UUIDs.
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

            // Without update operators the new document replaces the stored one whole; upsert
            // inserts it when no document has this "uuid".
            ranksCollection.update(new BasicDBObject("uuid", rank.getId().toString()), rankObject, new DBCollectionUpdateOptions().upsert(true));

            callback.call(true);
        });
    }

    /**
     * Builds the same document and does the same write as saveRank, but on the caller's thread,
     * which blocks until the write returns.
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
     * Runs on the caller's thread despite the callback, which fires before this returns. The
     * username comes from the argument, not the stored "name", and a missing document gives null.
     */
    public void loadProfile(String username, UUID id, GeneralCallback<Profile> callback) {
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

    public void saveProfile(Profile profile, GeneralCallback<Boolean> callback) {
        BungeeCord.getInstance().getScheduler().runAsync(Bridge.getInstance(), () -> {
            List<String> grants = new ArrayList<>();

            // Each grant is stored as the string form of Grant.serialize, which loadProfile later
            // feeds to Grant.deserialize.
            profile.getGrants().forEach(grant -> grants.add(Grant.serialize(grant).toString()));

            DBObject profileObject = new BasicDBObjectBuilder()
                    .add("uuid", profile.getUuid().toString())
                    .add("name", profile.getUsername())
                    .add("permissions", profile.getPermissions())
                    .add("grants", grants)
                    .get();

            // Replaces the player's whole document, or inserts it if none has this "uuid".
            playersCollection.update(new BasicDBObject("uuid", profile.getUuid().toString()), profileObject, new DBCollectionUpdateOptions().upsert(true));

            callback.call(true);
        });
    }

    /**
     * Synchronous twin of saveProfile, writing the same document shape on the caller's thread.
     */
    public void saveProfileSync(Profile profile, GeneralCallback<Boolean> callback) {
        List<String> grants = new ArrayList<>();

        profile.getGrants().forEach(grant -> grants.add(Grant.serialize(grant).toString()));

        DBObject profileObject = new BasicDBObjectBuilder()
                .add("uuid", profile.getUuid().toString())
                .add("name", profile.getUsername())
                .add("permissions", profile.getPermissions())
                .add("grants", grants)
                .get();

        playersCollection.update(new BasicDBObject("uuid", profile.getUuid().toString()), profileObject, new DBCollectionUpdateOptions().upsert(true));

        callback.call(true);
    }

    public MongoClient getMongoClient() {
        return mongoClient;
    }

    public DB getDatabase() {
        return database;
    }

    public DBCollection getRanksCollection() {
        return ranksCollection;
    }

    public DBCollection getPlayersCollection() {
        return playersCollection;
    }
}
