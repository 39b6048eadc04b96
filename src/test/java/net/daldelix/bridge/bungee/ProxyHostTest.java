/*
 * Runs the proxy side once for the whole class. start seeds MongoDB with two ranks and a stored
 * Alice whose grants are JSON strings, copies the jar named by the plugin.jar system property into
 * the plugins folder, and creates the ProxyHost. stop sends the stop command and closes the client
 * and server. The tests share the host, the database and one output buffer. run resets that
 * buffer, so each call returns only its own output, and counting ProfileLoadEvent lines in a
 * join's output shows how often a profile was loaded.
 */
package net.daldelix.bridge.bungee;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;

import host.LookupStandIn;
import host.MongoStandIn;
import host.ProxyHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jar in the proxy host (the plugin's classes are not on this class path)
 * against the MongoDB stand-in on the port the shipped config.yml names.
 */
class ProxyHostTest {

    private static final UUID ADMIN = UUID.randomUUID();
    private static final UUID MOD = UUID.randomUUID();

    @TempDir
    static Path folder;

    private static MongoServer mongo;
    private static MongoClient client;
    private static MongoDatabase db;
    private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static ProxyHost host;

    @BeforeAll
    static void start() throws Exception {
        mongo = MongoStandIn.start(27017);
        client = new MongoClient("127.0.0.1", 27017);
        db = client.getDatabase("admin");
        // Admin inherits Mod by uuid and denies chat.slow. So a holder of Admin should get
        // admin.ban and mod.mute as true and chat.slow as false.
        db.getCollection("ranks").insertMany(List.of(
                rank(MOD, "Mod", 10, List.of("mod.mute"), List.of()),
                rank(ADMIN, "Admin", 50, List.of("admin.ban", "-chat.slow"), List.of(MOD.toString()))));
        // The %d fields are length and initialTime. A length of Long.MAX_VALUE makes both grants
        // permanent.
        String grant = "{\"id\":\"%s\",\"rank\":\"%s\",\"length\":%d,\"initialTime\":%d,"
                + "\"reason\":\"Staff\",\"grantedBy\":\"\",\"grantedOn\":\"Hub\",\"removed\":false,\"removedAt\":-1,"
                + "\"removedBy\":\"\",\"removedOn\":\"\",\"removedReason\":\"\"}";
        // Alice also holds a grant of a rank deleted since, which her login drops.
        db.getCollection("players").insertOne(new Document("uuid", LookupStandIn.offlineUUID("Alice").toString())
                .append("name", "Alice").append("permissions", List.of("own.node")).append("grants", List.of(
                        String.format(grant, UUID.randomUUID(), ADMIN, Long.MAX_VALUE, System.currentTimeMillis()),
                        String.format(grant, UUID.randomUUID(), UUID.randomUUID(), Long.MAX_VALUE, System.currentTimeMillis()))));

        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("Bridge.jar"));
        // No separate start call follows; the tests read the copied config and the stored default
        // rank right after this constructor.
        host = new ProxyHost(folder.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        host.command("stop");
        client.close();
        mongo.shutdownNow();
    }

    private static Document rank(UUID id, String name, int priority, List<String> permissions, List<String> inheritance) {
        return new Document("uuid", id.toString()).append("name", name).append("displayName", name)
                .append("priority", priority).append("staff", true).append("hidden", false)
                .append("defaultRank", false).append("color", "§c").append("prefix", "[" + name + "] ")
                .append("suffix", "").append("permissions", permissions).append("inheritance", inheritance);
    }

    /** Runs a console line and returns what it printed. */
    private static String run(String line) {
        buffer.reset();
        host.command(line);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // Removing every copy of part shortens the text by the count times its length. For
        // example, a 100-character text with two 10-character matches drops to 80, giving (100 −
        // 80) / 10 = 2.
        return (text.length() - text.replace(part, "").length()) / part.length();
    }

    @Test
    void firstStartCopiesConfigAndStoresDefaultRank() throws Exception {
        try (JarFile jar = new JarFile(System.getProperty("plugin.jar"))) {
            byte[] shipped = jar.getInputStream(jar.getEntry("config.yml")).readAllBytes();
            assertArrayEquals(shipped, Files.readAllBytes(folder.resolve("plugins/Bridge/config.yml")));
        }
        Document rank = db.getCollection("ranks").find(Filters.eq("defaultRank", true)).first();
        assertEquals("Default", rank.get("name"));
        // Three ranks: the two seeded ones plus Default, which is created because no seeded rank
        // has defaultRank true.
        assertEquals(3, db.getCollection("ranks").countDocuments());
    }

    @Test
    void newPlayerGetsDefaultRankAndTheProxyStoresNothing() {
        String join = run("join Bob");
        assertEquals(1, count(join, "[event] ProfileLoadEvent"));
        String shown = run("show Bob");
        // Bob has no stored document, so he gets the default rank's white name and an empty
        // permission map.
        assertTrue(shown.contains("Bob display name: §fBob§r") && shown.contains("Bob permissions: {}"), shown);
        run("quit Bob");
        // Saving profiles is left to the servers.
        assertEquals(0, db.getCollection("players").countDocuments(Filters.eq("name", "Bob")));
    }

    @Test
    void grantedRankGivesColourAndPermissionsAndQuitDropsTheProfile() throws Exception {
        assertEquals(1, count(run("join Alice"), "[event] ProfileLoadEvent"));
        String shown = run("show Alice");
        assertTrue(shown.contains("Alice display name: §cAlice§r"), shown);
        // The map merges Alice's own node, Admin's nodes and Mod's node through inheritance, with
        // -chat.slow stored as false. The grant of the unknown rank adds nothing.
        assertTrue(shown.contains("Alice permissions: {admin.ban=true, chat.slow=false, mod.mute=true, own.node=true}"), shown);

        run("quit Alice");
        // This change is made in MongoDB after the quit, so it can only show up if the next login
        // reads the profile again. The sleep gives the quit handling time to finish first.
        db.getCollection("players").updateOne(Filters.eq("name", "Alice"), Updates.push("permissions", "later.node"));
        Thread.sleep(500);
        // A dropped profile is read again from MongoDB on the next login.
        assertEquals(1, count(run("join Alice"), "[event] ProfileLoadEvent"));
        shown = run("show Alice");
        assertTrue(shown.contains("later.node=true"), shown);
    }
}
