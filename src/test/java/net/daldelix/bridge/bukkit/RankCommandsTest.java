/*
 * Issues /perms rank commands, an alias of /permissions, from the console and an op player. It
 * restarts the host so the plugin reloads ranks from MongoDB, then checks the rank list output and
 * the stored rank documents. It also checks the usage and unknown-rank errors of every subcommand,
 * and that deleting Default leads to a new default rank for the next join. Finally it checks that
 * rank permissions and inheritance reach players after a restart and after a rejoin.
 */
package net.daldelix.bridge.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.daldelix.bridge.bukkit.ranks.Rank;

import org.bson.Document;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The /permissions rank commands, run by an op player and the console, read back from MongoDB
 * after a restart, and the rank permissions that reach a player.
 */
class RankCommandsTest extends HostTest {

    @Test
    void rankCommandsRoundTripThroughMongo() throws Exception {
        // Only the op sees the subcommand help. Non-op Bob gets the server's unknown-command
        // reply, as if the command did not exist.
        run("op Alice", "join Alice", "join Bob", "wait 20");
        assertTrue(run("Alice /perms").contains("[Alice] §a/permissions rank inherit <name> <rank>"));
        assertTrue(run("Bob /perms").contains("[Bob] Unknown command. Type \"/help\" for help."));
        // Two of these lines must fail. Creating "default" clashes with the existing Default rank
        // despite the different case, and setpriority with "high" is not a number.
        String out = run("Alice /perms rank create Mod", "console /permissions rank create Admin",
                "Alice /perms rank create default", "Alice /perms rank setpriority Mod high",
                "Alice /perms rank setpriority Mod 50", "console /perms rank setpriority Admin 90",
                "Alice /perms rank setcolor Mod &b&l", "Alice /perms rank setprefix Mod &b[Mod] x",
                "Alice /perms rank setsuffix Mod &7 !", "Alice /perms rank setdisplayname Mod Mod Team",
                "Alice /perms rank setstaff Mod true", "Alice /perms rank sethidden Admin true",
                "Alice /perms rank inherit Admin Mod", "console /perms rank inherit Admin Default",
                "Alice /perms rank permission Admin a.b", "wait 10");
        assertTrue(out.contains("[Alice] §cThere is already a rank with the name \"Default\".")
                && out.contains("[Alice] §cThat is not a valid number."), out);
        // Restarting before listing proves the changes were saved to MongoDB and loaded again.
        restart();
        String list = run("console /perms rank list");
        // The list must be ordered by priority: Admin at 90, then Mod at 50, then Default at 0.
        // Mod is shown by its display name "Mod Team" after its two colour codes.
        int admin = list.indexOf("(Admin | 90 Priority) §7[Hidden]");
        int mod = list.indexOf(" §3* §b§b§lMod Team §7(Mod | 50 Priority) \n");
        assertTrue(admin > 0 && mod > admin && list.indexOf("(Default | 0 Priority)") > mod, list);
        assertTrue(list.contains("Prefix: &b[Mod] x §7(§b[Mod] x§7)") && list.contains("Suffix: &7 ! §7(§7 !§7)")
                && list.contains("Staff: §7true") && list.contains("Permissions: [a.b]")
                && list.indexOf("» §f§b§lMod") < list.indexOf("» §f§fDefault"), list);

        // Toggled back, and a deleted rank is also dropped from the ranks inheriting it.
        out = run("console /perms rank inherit Admin Default", "console /perms rank permission Admin a.b",
                "console /perms rank sethidden Admin no", "console /perms rank delete Mod", "wait 10");
        // The expected text keeps the double space the plugin prints before the rank and the
        // permission.
        assertTrue(out.contains("Admin no longer inherits  Default Rank.") && out.contains("Admin no longer has the permission  a.b"), out);
        assertFalse(run("console /perms rank list").contains("Mod"));
        restart();
        // After another restart, Mod has no document and Admin's inheritance and permissions lists
        // are empty, so deleting Mod also removed it from Admin. Only Admin and Default remain.
        assertNull(rank("Mod"));
        Document stored = rank("Admin");
        assertEquals(List.of(), stored.get("inheritance"));
        assertEquals(List.of(), stored.get("permissions"));
        assertEquals(false, stored.get("hidden"));
        assertEquals(false, stored.get("defaultRank"));
        assertEquals(2, admin().getCollection("ranks").countDocuments());
    }

    @Test
    void deletedDefaultRankIsMadeAgainForTheNextJoin() throws Exception {
        // Even with Default deleted, the joining player's current rank is a default rank, the same
        // instance the rank manager returns. A Default document with that rank's uuid is stored
        // again.
        run("console /perms rank delete Default", "wait 10", "join Zed", "wait 20");
        Rank current = Bridge.getProfileManager().getProfileByUUID(Bukkit.getPlayer("Zed").getUniqueId()).getCurrentGrant().getRank();
        assertTrue(current.isDefaultRank() && current == Bridge.getRankManager().getDefaultRank());
        assertEquals(current.getId().toString(), rank("Default").get("uuid"));
    }

    @Test
    void wrongArgumentsAndUnknownRanksAreRefused() throws Exception {
        // Every subcommand without arguments prints its usage line. All but create are then given
        // the unknown rank Nope, with a second argument except for delete, so the rank lookup is
        // reached.
        for (String sub : "create delete setstaff setpriority setcolor setdisplayname setprefix setsuffix sethidden inherit permission".split(" ")) {
            assertTrue(run("console /perms rank " + sub).contains("§cUsage: /permissions rank " + sub + " <"), sub);
            if (!sub.equals("create")) {
                String unknown = run("console /perms rank " + sub + (sub.equals("delete") ? " Nope" : " Nope x"));
                assertTrue(unknown.contains("§cThere is no such rank with the name \"Nope\"."), sub);
            }
        }
        // With a valid first rank, inherit still reports its unknown second rank. Create refuses
        // two words, so a rank name is a single argument.
        assertTrue(run("console /perms rank inherit default Nope").contains("with the name \"Nope\"."));
        assertTrue(run("console /perms rank create a b").contains("§cUsage: /permissions rank create <name>"));
    }

    @Test
    void rankPermissionsReachPlayerOnRefresh() throws Exception {
        // The rank names are given in lower case for inherit, and the lookup still finds Default
        // and Member.
        run("console /perms rank create Member", "console /perms rank permission Member b.node",
                "console /perms rank permission Default a.node",
                "console /perms rank permission Default -c.node", "console /perms rank inherit default member", "wait 10");
        restart();
        run("op Carl", "join Carl", "join Bob", "wait 20");
        Player carl = Bukkit.getPlayer("Carl");
        Player bob = Bukkit.getPlayer("Bob");
        // Bob has a.node directly and b.node through Member, but not an arbitrary node x, which op
        // Carl does have.
        assertTrue(bob.hasPermission("a.node") && bob.hasPermission("b.node") && !bob.hasPermission("x"));
        // Default's -c.node denies it even to an op.
        assertFalse(carl.hasPermission("c.node"));
        assertTrue(carl.hasPermission("x"));

        // Repeating the permission and inherit commands removes those entries. Bob rejoins so his
        // permissions are set again from his rank, and he loses both nodes.
        run("console /perms rank permission Default a.node", "console /perms rank inherit Default Member", "wait 10");
        run("quit Bob", "join Bob", "wait 20");
        bob = Bukkit.getPlayer("Bob");
        assertFalse(bob.hasPermission("a.node") || bob.hasPermission("b.node"));
    }
}
