/*
 * Drives a player through join, chat, quit and rejoin using console lines, then checks the
 * in-memory Profile, the stored players document, and the Bukkit player's display name and
 * permissions. Other tests build Grant objects directly and apply them to a loaded profile. These
 * check which grant is current, how expiry moves it, how inheritance and denied nodes reach
 * permissions, and that serialize and deserialize round-trip. The last test stops the lookup HTTP
 * server to check that both grant commands report the failure.
 */
package net.daldelix.bridge.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.LookupStandIn;

import java.util.UUID;

import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.daldelix.bridge.bukkit.utils.Grant;
import net.daldelix.bridge.bukkit.utils.events.ProfileJoinEvent;

import org.bson.Document;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/**
 * Player profiles on the Bukkit side: join, chat, quit and rejoin on the host, and the grant
 * rules the profile rests on.
 */
class ProfileTest extends HostTest {

    /**
     * Finds the profile by the offline UUID computed from the name, relying on it matching the
     * UUID the host gives a player joined by that name.
     */
    static Profile profile(String name) {
        return Bridge.getProfileManager().getProfileByUUID(Server.offlineUUID(name));
    }

    @Test
    void joinChatQuitRejoin() throws Exception {
        // The wait lines after join let the plugin's delayed profile work run before any assertion
        // reads the profile.
        run("console /perms rank setcolor Default &b", "console /perms rank permission Default chat.use",
                "console /perms rank setprefix Default &7", "console /perms rank setsuffix Default &8!", "join Alice", "wait 20");
        Grant first = profile("Alice").getCurrentGrant();
        assertEquals(1, profile("Alice").getGrants().size());
        // A first join with nothing stored yields exactly one grant: a default-rank grant with
        // length Long.MAX_VALUE.
        assertTrue(first.getRank().isDefaultRank() && first.getLength() == Long.MAX_VALUE);
        assertEquals("§bAlice§r", Bukkit.getPlayer("Alice").getDisplayName());
        assertTrue(Bukkit.getPlayer("Alice").hasPermission("chat.use"));

        // While Default is not staff, the &c in the message stays literal. After setstaff true it
        // becomes §c, so colour codes in chat follow the rank's staff flag.
        assertTrue(run("chat Alice hi &cyou").contains("[Alice] §7Alice§8!§r: hi &cyou"));
        run("console /perms rank setstaff Default true");
        assertTrue(run("chat Alice hi &cyou").contains("[Alice] §7Alice§8!§r: hi §cyou"));

        run("quit Alice", "wait 10");
        Document stored = admin().getCollection("players").find(new Document("name", "Alice")).first();
        assertEquals("127.0.0.1", stored.get("ip"));
        run("join Alice", "wait 20");
        // The rejoin reads the stored grant back instead of issuing a new one: the id is the same
        // and the count is still one.
        assertEquals(first.getId(), profile("Alice").getGrants().iterator().next().getId());
        assertEquals(1, profile("Alice").getGrants().size());

        // Emptying the profile map leaves a joined player with no loaded profile, so chat is
        // refused and the message is never broadcast.
        Bridge.getProfileManager().getProfiles().clear();
        String refused = run("chat Alice hi");
        assertTrue(refused.contains("[Alice] §cYour profile hasn't loaded yet.") && !refused.contains(": hi"), refused);
    }

    @Test
    void cancelledProfileJoinKicks() throws Exception {
        // A listener that cancels ProfileJoinEvent turns the join into a kick with the
        // load-failure message.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void veto(ProfileJoinEvent e) {
                e.setCancelled(true);
            }
        }, Bridge.getInstance());
        assertTrue(run("join Bob", "wait 20").contains("Bob was kicked: §cYour profile has failed to load, please try again later."));
    }

    @Test
    void currentGrantIsHighestActiveAndFollowsExpiry() throws Exception {
        run("console /perms rank create Mod", "console /perms rank setpriority Mod 50", "console /perms rank setcolor Mod &c",
                "console /perms rank create Helper", "console /perms rank setpriority Helper 10", "join Alice", "wait 20");
        Profile alice = profile("Alice");
        Rank mod = Bridge.getRankManager().getRankByName("Mod");
        // The Mod grant has length 400 from now, short enough to lapse during the later wait 10,
        // while the Helper grant below is permanent.
        Grant modGrant = new Grant(UUID.randomUUID(), mod, 400, System.currentTimeMillis(), "", "Console", "Hub", false, -1, "", "", "");
        alice.applyGrant(modGrant, null);
        alice.applyGrant(new Grant(Bridge.getRankManager().getRankByName("Helper"), Long.MAX_VALUE, "", "Console", "Hub"), null);
        // While both are active, Mod at priority 50 outranks Helper at 10, so Mod is current and
        // its &c sets the display name.
        assertEquals(modGrant, alice.getCurrentGrant());
        assertEquals("§cAlice§r", Bukkit.getPlayer("Alice").getDisplayName());

        run("wait 10");
        // Once Mod lapses, the current grant falls to Helper, and the name goes to §f because
        // Helper has no colour set.
        assertEquals("Helper", alice.getCurrentGrant().getRank().getName());
        assertEquals("§fAlice§r", Bukkit.getPlayer("Alice").getDisplayName());

        // A profile with no active grant gets a permanent default one.
        Grant auto = new Profile("Zed", UUID.randomUUID(), false).getCurrentGrant();
        assertTrue(auto.getRank().isDefaultRank() && auto.getActiveUntil() == Long.MAX_VALUE);
    }

    @Test
    void permissionsFollowInheritanceAndDenial() throws Exception {
        run("console /perms rank create Helper", "console /perms rank permission Helper helper.use", "console /perms rank create Mod",
                "console /perms rank setpriority Mod 50", "console /perms rank inherit Mod Helper", "console /perms rank permission Mod -build",
                "op Alice", "join Alice", "wait 20");
        Grant grant = new Grant(Bridge.getRankManager().getRankByName("Mod"), Long.MAX_VALUE, "", "Console", "Hub");
        profile("Alice").applyGrant(grant, null);
        assertFalse(Bukkit.getPlayer("Alice").hasPermission("build"));
        assertTrue(Bukkit.getPlayer("Alice").hasPermission("helper.use"));

        // Marking the grant removed and refreshing drops Mod as current, so the denial goes and op
        // grants build again.
        grant.setRemoved(true);
        profile("Alice").refreshCurrentGrant();
        assertTrue(Bukkit.getPlayer("Alice").hasPermission("build"));
    }

    @Test
    void grantSurvivesSerialisation() {
        Grant grant = new Grant(UUID.randomUUID(), Bridge.getRankManager().getDefaultRank(), 1234, 5678, "why", "Console", "Hub",
                true, 9999, "Admin", "Lobby", "done");
        // Comparing the serialized forms checks every field. The identity check shows the
        // deserialized grant refers to the very same Rank instance.
        Grant back = Grant.deserialize(Grant.serialize(grant).toString());
        assertEquals(Grant.serialize(grant), Grant.serialize(back));
        assertTrue(back.getRank() == grant.getRank() && back.getRemovedOn().equals("Lobby") && back.getRemovedReason().equals("done"));
    }

    @Test
    void unreachableLookupFailsGrantCommands() throws Exception {
        int port = lookup.getAddress().getPort();
        // The lookup server stops at once. The finally block starts a new one on the same port, so
        // the static field is usable by later tests even if the assertion fails.
        lookup.stop(0);
        try {
            String out = run("op Admin", "join Admin", "wait 20", "Admin /grant Zed", "Admin /grants Zed");
            // Splitting with limit -1 and subtracting one counts occurrences of the message.
            // Exactly 2 means /grant and /grants each reported the failure once.
            assertEquals(2, out.split("\\[Admin] §cFailed to get the player from the Mojang API", -1).length - 1, out);
        } finally {
            lookup = LookupStandIn.start(port);
        }
    }
}
