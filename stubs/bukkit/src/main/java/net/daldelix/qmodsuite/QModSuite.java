package net.daldelix.qmodsuite;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Stand-in for the maker's QModSuite: only its vanish state, which the host's "vanish NAME" line
 * toggles.
 */
public class QModSuite {

    private static final QModSuite instance = new QModSuite();

    private final ModModeHandler modModeHandler = new ModModeHandler();

    public static QModSuite getInstance() {
        return instance;
    }

    public ModModeHandler getModModeHandler() {
        return modModeHandler;
    }

    public static class ModModeHandler {

        public final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

        public boolean isVanished(Player player) {
            return vanished.contains(player.getUniqueId());
        }
    }
}
