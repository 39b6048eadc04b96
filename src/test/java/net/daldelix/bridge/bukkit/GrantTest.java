/*
 * Drives the grant menus end to end through scripted commands and checks chat output, opened
 * menus, stored documents and fired events. setUp creates Mod (priority 50, &c, mod.use) and
 * Helper (priority 10, &e), makes Admin an op and joins Admin and Bob. Each test then acts as
 * Admin on Bob. The last test covers TimeUtil and DurationUtil directly.
 */
package net.daldelix.bridge.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.ranks.Rank;
import net.daldelix.bridge.bukkit.utils.BaseEvent;
import net.daldelix.bridge.bukkit.utils.DurationUtil;
import net.daldelix.bridge.bukkit.utils.Grant;
import net.daldelix.bridge.bukkit.utils.TimeUtil;
import net.daldelix.bridge.bukkit.utils.events.GrantCreateEvent;
import net.daldelix.bridge.bukkit.utils.events.GrantRemoveEvent;

import org.bson.Document;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/**
 * The /grant and /grants menus driven by an op Admin on Bob, and the duration rules under them.
 */
class GrantTest extends HostTest {

    static final long DAY = 86_400_000L;

    /** Keeps the grant events fired. */
    static class Events implements Listener {
        /**
         * Events are kept in firing order, so index 0 is the first grant created or removed after
         * setUp.
         */
        final List<BaseEvent> fired = new CopyOnWriteArrayList<>();

        @EventHandler
        void created(GrantCreateEvent e) {
            fired.add(e);
        }

        @EventHandler
        void removed(GrantRemoveEvent e) {
            fired.add(e);
        }
    }

    Events setUp() throws Exception {
        run("console /perms rank create Mod", "console /perms rank setpriority Mod 50", "console /perms rank setcolor Mod &c",
                "console /perms rank permission Mod mod.use", "console /perms rank create Helper", "console /perms rank setpriority Helper 10",
                "console /perms rank setcolor Helper &e", "op Admin", "join Admin", "join Bob", "wait 20");
        // Registered only after the joins, so anything the joins fire is not recorded.
        Events events = new Events();
        Bukkit.getPluginManager().registerEvents(events, Bridge.getInstance());
        return events;
    }

    static Profile bob() {
        // Reads the cached profile only; null when Bob's profile is not loaded.
        return Bridge.getProfileManager().getProfileByUUID(Server.offlineUUID("Bob"));
    }

    static String slot(int slot, int data, Grant grant) {
        // The expected menu line for a grant: slot number, wool with the given data value, then
        // "§c#" and the first seven characters of the grant id.
        return slot + ": WOOL:" + data + " \"§c#" + grant.getId().toString().substring(0, 7);
    }

    @Test
    void grantWalksRankReasonAndDuration() throws Exception {
        Events events = setUp();
        // Secret is hidden and has the highest priority, yet the menu is expected to list it,
        // last, after Mod, Helper and Default.
        run("console /perms rank create Secret", "console /perms rank setpriority Secret 90", "console /perms rank sethidden Secret true");
        String menu = run("Admin /grant Bob", "wait 10");
        assertTrue(menu.matches("(?s).*opened \"§e§lSelect a Rank\".* 0: WOOL:14 \"§cMod\".* 1: WOOL:4 \"§eHelper\""
                + ".* 2: WOOL:0 \"§fDefault\".* 3: WOOL:8 \"§fSecret\".*"), menu);
        // Four ways out of the flow are checked: closing the menu, starting a second /grant, and
        // typing cancel at the reason prompt or at the duration prompt.
        assertTrue(run("close Admin").contains("[Admin] §cYou have cancelled the grant process."));
        assertTrue(run("Admin /grant Bob", "wait 10", "Admin /grant Bob", "wait 10").contains("[Admin] §cCancelled your current grant process."));
        assertTrue(run("click Admin 0", "wait 10", "chat Admin cancel", "wait 1").contains("[Admin] §cYou have cancelled the grant process."));
        assertTrue(run("Admin /grant Bob", "wait 10", "click Admin 0", "wait 10", "chat Admin why", "chat Admin cancel", "wait 1")
                .contains("[Admin] §cYou have cancelled the grant process."));

        run("Admin /grant Bob", "wait 10", "click Admin 0", "wait 10");
        assertTrue(run("chat Admin promoted", "wait 1").contains("[Admin] §ePlease type a duration"));
        // "1 h" is refused for its space and "7x" for its unknown unit, before a valid duration
        // ends the flow.
        assertTrue(run("chat Admin 1 h").contains("[Admin] §cThe duration is in an invalid format."));
        assertFalse(run("chat Admin 7x").contains("You have set"));
        // 1h30m is 5,400,000 ms. Divided by an hour that is 1.5, which Math.round takes up to the
        // "2 hours" shown, while the stored length stays exact.
        String done = run("chat Admin 1h30m", "wait 10");
        assertTrue(done.contains("[Admin] §aYou have set the grant duration to 2 hours.")
                && done.contains("[Admin] §aSuccessfully granted §r§fBob §athe §cMod §arank."), done);
        assertEquals("Mod", bob().getCurrentGrant().getRank().getName());
        assertEquals("§cBob§r", Bukkit.getPlayer("Bob").getDisplayName());
        assertTrue(Bukkit.getPlayer("Bob").hasPermission("mod.use"));
        // Compared with equals, which Grant does not override, so this checks that the event
        // carries the very object the profile holds.
        assertEquals(((GrantCreateEvent) events.fired.get(0)).getGrant(), bob().getCurrentGrant());
        assertEquals(5_400_000L, bob().getCurrentGrant().getLength());

        // Offline, Bob is found through the profile lookup and his stored profile.
        run("quit Bob", "wait 10", "Admin /grant Bob", "wait 10", "click Admin 1", "wait 10", "chat Admin helps", "wait 1");
        assertTrue(run("chat Admin perm", "wait 10").contains("[Admin] §aYou have set the grant duration to Permanent."));
        // Three grants in Bob's stored players document show the Helper grant was added to the
        // stored profile beside the earlier ones.
        assertEquals(3, admin().getCollection("players").find(new Document("name", "Bob")).first().getList("grants", String.class).size());

        // Zed has never joined, so Bukkit knows no name for him: the name given to /grant is used.
        assertTrue(run("Admin /grant Zed", "wait 10", "click Admin 0", "wait 10").contains("Click to grant §f§fZed §9the"));
        assertTrue(run("chat Admin new", "wait 1", "chat Admin perm", "wait 10").contains("[Admin] §aSuccessfully granted §r§fZed §athe §cMod §arank."));
        // Two stored grants for Zed, in a players document found by the name typed to /grant.
        assertEquals(2, admin().getCollection("players").find(new Document("name", "Zed")).first().getList("grants", String.class).size());
        assertTrue(run("Admin /grants Zed").contains("opened \"§cZed§f Grants\""));
    }

    @Test
    void grantsListsRemovesAndRefuses() throws Exception {
        Events events = setUp();
        Rank mod = Bridge.getRankManager().getRankByName("Mod");
        Rank helper = Bridge.getRankManager().getRankByName("Helper");
        long now = System.currentTimeMillis();
        // Four grants measured against one clock reading. old and fresh run for a day and are
        // active. expired lasted 1000 ms from 9 s ago, so it ended 8 s ago. removed was revoked 3
        // s ago with reason abuse.
        Grant old = new Grant(UUID.randomUUID(), helper, DAY, now - 5000, "", "Console", "Hub", false, -1, "", "", "");
        Grant fresh = new Grant(UUID.randomUUID(), mod, DAY, now - 2000, "", "Console", "Hub", false, -1, "", "", "");
        Grant expired = new Grant(UUID.randomUUID(), mod, 1000, now - 9000, "", "Console", "Hub", false, -1, "", "", "");
        Grant removed = new Grant(UUID.randomUUID(), mod, DAY, now - 9000, "", "Console", "Hub", true, now - 3000, "Console", "Hub", "abuse");
        for (Grant grant : new Grant[] {old, fresh, expired, removed}) {
            bob().applyGrant(grant, null);
        }

        String menu = run("Admin /grants Bob");
        // Expected order: the active fresh and then old with data 5, then removed and expired with
        // data 14, each inactive one showing why.
        assertTrue(menu.matches("(?s).*opened \"§cBob§f Grants\".*" + slot(0, 5, fresh) + ".*" + slot(1, 5, old) + ".*"
                + slot(2, 14, removed) + ".*Removed By: §4§lConsole.*abuse.*" + slot(3, 14, expired) + ".*Expired.*"), menu);
        // Slots 2 and 3 hold inactive grants, so clicking them is refused with a message instead
        // of starting a removal.
        String refused = run("click Admin 2", "click Admin 3");
        assertTrue(refused.contains("has been already removed!") && refused.contains("has already expired!"), refused);
        assertTrue(run("click Admin 1", "chat Admin cancel").contains("[Admin] §cYou have cancelled the grant removal process."));
        assertTrue(old.isStillActive());

        run("Admin /grants Bob", "click Admin 0");
        String out = run("chat Admin demoted", "wait 12");
        // After the removal with reason "demoted", Bob and Admin are both told, and the reopened
        // menu shows fresh at slot 1 with data 14.
        assertTrue(out.contains("[Bob] §6Your grant for the `§cMod§6` rank has been §cremoved§e.")
                && out.contains("[Admin] §6You have removed §r§eBob§6's §cMod §eGrant.") && out.contains(slot(1, 14, fresh)), out);
        assertTrue(fresh.isRemoved() && fresh.getRemovedReason().equals("demoted") && fresh.getRemovedOn().equals("Unknown Server"));
        assertEquals(Server.offlineUUID("Admin").toString(), fresh.getRemovedBy());
        assertEquals(fresh, ((GrantRemoveEvent) events.fired.get(0)).getGrant());

        // Wanda was saved by another server and never seen here: her stored name is shown and kept.
        Document wanda = new Document("uuid", Server.offlineUUID("Wanda").toString()).append("name", "Wanda").append("permissions", List.of())
                .append("grants", List.of(Grant.serialize(new Grant(mod, DAY, "", "Console", "Hub")).toString()));
        admin().getCollection("players").insertOne(wanda);
        assertTrue(run("Admin /grants Wanda").contains("opened \"§cWanda§f Grants\""));
        restart();
        assertEquals("Wanda", admin().getCollection("players").find(new Document("uuid", wanda.get("uuid"))).first().get("name"));
    }

    @Test
    void grantsMenuPagesBothWays() throws Exception {
        setUp();
        for (int i = 0; i < 50; i++) {
            // Fifty day-long Mod grants fill page one with 45 and leave 5 for page two.
            bob().applyGrant(new Grant(Bridge.getRankManager().getRankByName("Mod"), DAY, "", "Console", "Hub"), null);
        }
        String first = run("Admin /grants Bob");
        assertEquals(45, first.split(": WOOL:5 ").length - 1);
        assertTrue(first.contains("45: CARPET:14 \"§cPrevious Page\"") && first.contains("53: CARPET:5 \"§aNext Page\""));
        // An empty result means the click changed nothing: previous on the first page and next on
        // the last.
        assertEquals("", run("click Admin 45"));
        assertEquals(5, run("click Admin 53").split(": WOOL:5 ").length - 1);
        assertEquals("", run("click Admin 53"));
        assertEquals(45, run("click Admin 45").split(": WOOL:5 ").length - 1);

        // Takes the id prefix of the first item on page two and then removes that grant. This
        // checks that a click on page two acts on that page's grant, not on page one's slot 0.
        Matcher shown = Pattern.compile(" 0: WOOL:5 \"§c#(\\w+)").matcher(run("click Admin 53"));
        assertTrue(shown.find());
        run("click Admin 0", "chat Admin spam", "wait 1");
        assertTrue(bob().getGrants().stream().filter(Grant::isRemoved).allMatch(g -> g.getId().toString().startsWith(shown.group(1))));
        assertEquals(1, bob().getGrants().stream().filter(Grant::isRemoved).count());
    }

    @Test
    void durationsParseAndRound() {
        // "7D" lower-cases to "7d", and 7 × 86,400,000 = 604,800,000 ms.
        assertEquals(7 * DAY, TimeUtil.parseTime(DurationUtil.parseToTime("7D")));
        assertEquals(5_400_000L, TimeUtil.parseTime("1h30m"));
        assertEquals(365 * DAY + 30 * DAY + 1000, TimeUtil.parseTime("1y1mo1s"));
        assertEquals(-1, TimeUtil.parseTime(DurationUtil.parseToTime(" Permanent")));
        // Each input fails a different way: unknown unit, no number, trailing digits, empty text,
        // leading words, no pairs at all, and overflow.
        for (String typed : new String[] {"7x", "d", "7d3", "", "perm7d", "cancel", "300000000y"}) {
            assertThrows(IllegalArgumentException.class, () -> TimeUtil.parseTime(typed), typed);
        }
        assertEquals("2 hours", TimeUtil.millisToRoundedTime(5_400_000L));
        // One day and eleven hours is 126,000,000 ms, about 1.46 days, so it rounds down to "1
        // day"; 30 days is exactly one month, written in the singular.
        assertEquals("1 day", TimeUtil.millisToRoundedTime(DAY + 11 * 3_600_000L));
        assertEquals("1 month", TimeUtil.millisToRoundedTime(30 * DAY));
        assertEquals("10 seconds", TimeUtil.millisToRoundedTime(10_000L));
    }
}
