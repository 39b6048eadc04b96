package net.daldelix.qsite;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.util.Arrays;

/**
 * Stand-in for the maker's QSite: the website's accounts, kept in the "profiles" collection of the
 * "site" database on the MongoDB the host connects it to.
 */
public class QSite {

    private static MongoManager mongoManager;

    public static void connect(String uri) {
        mongoManager = new MongoManager(new MongoClient(new MongoClientURI(uri)).getDB("site").getCollection("profiles"));
    }

    public static MongoManager getMongoManager() {
        return mongoManager;
    }

    public static class MongoManager {

        private final DBCollection siteCollection;

        MongoManager(DBCollection siteCollection) {
            this.siteCollection = siteCollection;
        }

        public DBCollection getSiteCollection() {
            return siteCollection;
        }

        /**
         * The account whose email ("username") or in-game name ("ign") is the key, or null.
         */
        public DBObject getProfileObj(String key) {
            return siteCollection.findOne(new BasicDBObject("$or", Arrays.asList(new BasicDBObject("username", key), new BasicDBObject("ign", key))));
        }
    }
}
