package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Bukkit's HandlerList: the handlers registered for one event type, in priority
 * order and, within one priority, in the order they were registered.
 */
public class HandlerList {

    private static final List<HandlerList> allLists = new ArrayList<>();

    private final List<Registration> handlers = new ArrayList<>();

    public HandlerList() {
        synchronized (allLists) {
            allLists.add(this);
        }
    }

    public synchronized void register(Registration registration) {
        handlers.add(registration);
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    public synchronized List<Registration> getRegisteredListeners() {
        return new ArrayList<>(handlers);
    }

    /** Drops every handler of every event type, as a server does when its plugins are disabled. */
    public static void unregisterAll() {
        synchronized (allLists) {
            allLists.forEach(list -> {
                synchronized (list) {
                    list.handlers.clear();
                }
            });
        }
    }

    public record Registration(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }
}
