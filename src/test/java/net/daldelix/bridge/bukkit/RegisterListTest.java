/*
 * Checks /register and its alias /login, in the order the plugin applies its checks: usage, the
 * player's own account, email format, email already in use. A passing request ends in a pending
 * account in the site database's profiles collection and a mail through the mail server. One test
 * points the live config's mail port at a closed port to get the failure reply. The list test
 * builds an Owner rank holding bridge.staff and a hidden Secret rank, vanishes op Alice, then
 * compares what /list, /who and /players show each player.
 */
package net.daldelix.bridge.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import net.daldelix.bridge.bukkit.utils.Grant;

import org.bson.Document;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/**
 * /register (alias /login): the pending website account, the confirmation mail and the checks
 * before them; /list (aliases /who, /players): hidden ranks and vanished players by permission.
 */
class RegisterListTest extends HostTest {

    @Test
    void registerStoresPendingAccountAndMailsItsLink() throws Exception {
        run("join Alice", "wait 20");
        assertTrue(run("Alice /register", "wait 5").contains("[Alice] §cUsage: /register <email>"));
        assertTrue(run("Alice /register not-an-email", "wait 5").contains("[Alice] §cError: Please enter a valid email address."));
        assertTrue(run("Alice /register alice@example.org", "wait 20").contains("[Alice] §aCheck your inbox!"));

        Document account = client.getDatabase("site").getCollection("profiles").find().first();
        String token = account.getString("authToken");
        assertEquals("alice@example.org", account.get("username"));
        assertEquals("Alice", account.get("ign"));
        assertEquals(Bukkit.getPlayer("Alice").getUniqueId().toString(), account.get("uuid"));
        assertEquals(false, account.get("registered"));
        // A pending account is not yet registered and has empty salt and hash. Its token is 32
        // lower-case hex characters, and the mailed link ends with that same token.
        assertTrue(account.getString("salt").isEmpty() && account.getString("hash").isEmpty());
        assertTrue(token.matches("[0-9a-f]{32}"), token);

        // Index 0 is the first message since mail.clear() ran in setup.
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("alice@example.org", sent.getAllRecipients()[0].toString());
        assertEquals("Confirm your Network account for Alice", sent.getSubject());
        assertTrue(sent.getContent().toString().contains("href=\"https://network.example/register/" + token + "\""));
    }

    @Test
    void registrationChecksOwnAccountThenFormatThenEmail() throws Exception {
        run("join Alice", "join Bob", "wait 20", "Alice /register alice@example.org", "wait 20");
        // "Already registered" comes even for a malformed address, so the own-account check runs
        // before the format check. In total only one mail was sent across all these attempts.
        assertTrue(run("Alice /register not-an-email", "wait 5").contains("[Alice] §cError: You are already registered."));
        assertTrue(run("Bob /login Alice", "wait 5").contains("[Bob] §cError: Please enter a valid email address."));
        assertTrue(run("Bob /login alice@example.org", "wait 5").contains("[Bob] §cError: This email is already in use."));
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    void registerWithMailServerDownSaysApiIsDown() throws Exception {
        // Reflection writes mailPort on the live config instance. The port comes from a
        // ServerSocket that try-with-resources closes, so nothing listens there when /register
        // tries to send.
        Field port = BukkitConfig.class.getDeclaredField("mailPort");
        port.setAccessible(true);
        try (ServerSocket free = new ServerSocket(0)) {
            port.setInt(Bridge.getBukkitConfig(), free.getLocalPort());
        }
        run("join Alice", "wait 20");
        assertTrue(run("Alice /register alice@example.org", "wait 20")
                .contains("[Alice] Error: The API appears to be down, please try again later!"));
    }

    @Test
    void listShowsHiddenRanksAndVanishedPlayersByPermission() throws Exception {
        run("console /perms rank create Owner", "console /perms rank setpriority Owner 100", "console /perms rank setcolor Owner &4",
                "console /perms rank permission Owner bridge.staff", "console /perms rank create Secret",
                "console /perms rank setpriority Secret 50", "console /perms rank sethidden Secret true",
                "op Alice", "join Bob", "join Alice", "join Carl", "wait 20", "vanish Alice");
        // Carl gets Owner, and with it bridge.staff, by a grant applied straight to his profile.
        Bridge.getProfileManager().getProfileByUUID(Bukkit.getPlayer("Carl").getUniqueId())
                .applyGrant(new Grant(Bridge.getRankManager().getRankByName("Owner"), Long.MAX_VALUE, "", "", ""), null);

        String alice = run("Alice /list", "wait 10");
        // Op Alice sees the hidden Secret rank marked with a grey *, and sees herself listed with
        // the vanished * prefix among all three players.
        assertTrue(alice.contains("[Alice] §4Owner§r, §7*§fSecret§r, §fDefault\n"), alice);
        assertTrue(alice.contains("[Alice] (3/100) [§4Carl§r, ") && alice.contains("§7*§fAlice"), alice);
        String carl = run("Carl /who", "wait 10");
        // Carl, holding bridge.staff but not op, sees vanished Alice but not the hidden rank. Bob,
        // holding neither, sees only Carl and himself, a count of 2.
        assertTrue(carl.contains("[Carl] §4Owner§r, §fDefault\n") && carl.contains("§7*§fAlice"), carl);
        assertTrue(run("Bob /players", "wait 10").contains("[Bob] (2/100) [§4Carl§r, §fBob§f]"));
    }
}
