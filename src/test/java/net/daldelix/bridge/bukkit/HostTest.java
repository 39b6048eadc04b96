/*
 * Sets up the embedded services once for every Bukkit-side test class. The first startHost call
 * starts the mail, MongoDB and lookup servers and keeps them in static fields for later tests to
 * reuse. Before each test it drops the admin ranks and players collections and the whole site
 * database, clears received mail and the vanished set, and starts a fresh BukkitHost. stopHost
 * stops that host after the test. All host output goes into one buffer, so run and printed read
 * slices of the same stream.
 */
package net.daldelix.bridge.bukkit;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.sun.net.httpserver.HttpServer;

import host.BukkitHost;
import host.LookupStandIn;
import host.MailStandIn;
import host.MongoStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.daldelix.qmodsuite.QModSuite;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin, loaded by its plugin.yml off the test class path, in the Bukkit host against
 * the MongoDB, mail and profile lookup stand-ins on free ports, started once for all tests. Each
 * test starts with empty collections and a new server folder.
 */
abstract class HostTest {

    static MongoClient client;
    static MailStandIn mail;
    static HttpServer lookup;
    static int mongoPort;

    @TempDir
    Path folder;

    BukkitHost host;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void startHost() throws Exception {
        // A null static client means the one-time setup has not run yet, so the servers start once
        // per JVM rather than once per test.
        if (client == null) {
            // Before the MongoDB stand-in: its start sets up the JVM's default SSL context, which
            // reads the trust store only once.
            File store = Files.createTempDirectory("mail").resolve("mail.p12").toFile();
            MailStandIn.trust(store);
            // Port 0 lets the OS pick a free port. The bound port is read back and reused by the
            // client, the system property and every config.yml written later.
            mongoPort = MongoStandIn.start(0).getLocalAddress().getPort();
            client = new MongoClient("127.0.0.1", mongoPort);
            mail = MailStandIn.start(0, store, "bridge@mail.test", "secret", System.out);
            lookup = LookupStandIn.start(0);
            System.setProperty("qsite.mongo", "mongodb://127.0.0.1:" + mongoPort);
        }
        client.getDatabase("admin").getCollection("ranks").drop();
        client.getDatabase("admin").getCollection("players").drop();
        client.getDatabase("site").drop();
        mail.clear();
        // The vanished set belongs to the QModSuite singleton, which outlives each host, so a
        // vanish from one test would otherwise carry into the next.
        QModSuite.getInstance().getModModeHandler().vanished.clear();
        start();
    }

    @AfterEach
    void stopHost() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    /** Starts the host on the server folder, with config.yml pointed at the stand-ins. */
    void start() throws Exception {
        File data = folder.resolve("plugins/Bridge").toFile();
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), "mongodb:\n  host: 127.0.0.1\n  port: " + mongoPort
                + "\nmail:\n  host: 127.0.0.1\n  port: " + mail.getPort() + "\n  username: bridge@mail.test\n  password: secret"
                + "\nprofile-lookup: http://127.0.0.1:" + lookup.getAddress().getPort() + "/users/profiles/minecraft/\n");
        host = new BukkitHost(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        host.start(getClass().getClassLoader());
    }

    /**
     * Only what the plugin stored in MongoDB or on disk survives into the new host on the same
     * folder, so tests use this to prove data is read back rather than held in memory.
     */
    void restart() throws Exception {
        host.stop();
        start();
    }

    /** Feeds the console lines and returns what was printed meanwhile. */
    String run(String... lines) throws Exception {
        // The output size is recorded first, so only bytes printed by these lines are decoded. For
        // example, with 500 bytes already printed and 80 more, the result is the last 80 bytes.
        int mark = out.size();
        for (String line : lines) {
            host.command(line);
        }
        byte[] printed = out.toByteArray();
        return new String(printed, mark, printed.length - mark, StandardCharsets.UTF_8);
    }

    String printed() {
        return out.toString(StandardCharsets.UTF_8);
    }

    static MongoDatabase admin() {
        return client.getDatabase("admin");
    }

    static Document rank(String name) {
        return admin().getCollection("ranks").find(new Document("name", name)).first();
    }
}
