/*
 * Keeps all data in memory and loses it when the process ends, unlike a MongoDB server, which
 * stores it on disk.
 */
package host;

import java.util.Set;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Stand-in for the MongoDB server: the served mongo-java-server memory backend. That backend
 * refuses CRUD commands on the "admin" database, where the Bukkit side keeps its collections, so
 * those are handed to the database like on any other.
 */
public class MongoStandIn extends MemoryBackend {

    private static final Set<String> CRUD = Set.of("find", "insert", "update", "delete", "count",
            "findandmodify", "aggregate", "distinct", "getmore", "createindexes", "drop");

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (databaseName.equals("admin") && CRUD.contains(command.toLowerCase())) {
            return resolveDatabase(databaseName).handleCommand(channel, command, query, this::resolveDatabase, oplog);
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    /** Starts a server on 127.0.0.1 at the port (0 for a free one). */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MongoStandIn());
        server.bind("127.0.0.1", port);
        return server;
    }
}
