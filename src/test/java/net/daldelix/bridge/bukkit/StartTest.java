/*
 * Checks a first start: the startup messages, exactly one stored default rank, players saved when
 * the host stops, and no extra default rank after a second start on the same database.
 */
package net.daldelix.bridge.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class StartTest extends HostTest {

    @Test
    void enablesWithDefaultRankAndSavesOnStop() throws Exception {
        String started = printed();
        assertTrue(started.contains("Initializing configuration...") && started.contains("Bridge has finished initializing"), started);
        Document stored = rank("Default");
        assertEquals(true, stored.get("defaultRank"));
        assertEquals(1, admin().getCollection("ranks").countDocuments());

        run("join Alice", "wait 10");
        // Because the collection is dropped first, the players document read below can only come
        // from the save done by host.stop.
        admin().getCollection("players").drop();
        host.stop();
        // Setting host to null keeps stopHost from stopping it a second time; the later start()
        // assigns a new host.
        host = null;
        assertTrue(printed().contains("Successfully saved §fAlice"), printed());
        assertEquals("Alice", admin().getCollection("players").find().first().get("name"));
        assertEquals("127.0.0.1", admin().getCollection("players").find().first().get("ip"));

        // A second start finds the stored default rank and makes no other.
        start();
        assertEquals(1, admin().getCollection("ranks").countDocuments());
    }
}
