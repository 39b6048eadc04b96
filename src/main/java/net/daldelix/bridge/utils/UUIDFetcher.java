/*
 * Fetches a player's UUID over HTTP from the configured profile lookup, parses the JSON answer and
 * turns its dashless id into a standard UUID.
 */
package net.daldelix.bridge.utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.daldelix.bridge.bukkit.Bridge;

/**
 * Looks a player's UUID up by name at the profile lookup address set in config.yml, which
 * answers {"id": "<32 hex digits>", "name": "..."}.
 */
public class UUIDFetcher {

    /**
     * Throws when the lookup cannot be reached or has no such name.
     */
    public static UUID getUUIDOf(String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Bridge.getBukkitConfig().getProfileLookup() + name).openConnection();
        // Five-second limits on connecting and reading, so a stalled lookup throws instead of
        // waiting forever.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            String id = Bridge.getJsonParser().parse(reader).getAsJsonObject().get("id").getAsString();
            // Inserts dashes in 8-4-4-4-12 groups, so "00112233445566778899aabbccddeeff" becomes
            // "00112233-4455-6677-8899-aabbccddeeff" before UUID.fromString.
            return UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        }
    }
}
