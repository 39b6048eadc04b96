/*
 * Answers any name with its offline-mode UUID, unlike the real lookup, which gives the account's
 * own UUID and nothing for unknown names.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the profile lookup by name: GET .../NAME answers {"id":"...","name":"NAME"} with
 * the offline-mode UUID, the one the Bukkit host gives a joining player.
 */
public class LookupStandIn {

    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts a responder on 127.0.0.1 at the port (0 for a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = ("{\"id\":\"" + offlineUUID(name).toString().replace("-", "") + "\",\"name\":\"" + name + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
