package org.bukkit.event;

/**
 * Stand-in for Bukkit's Event: each type gives its HandlerList, here and from a static
 * getHandlerList(). An event is synchronous unless made asynchronous.
 */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public abstract HandlerList getHandlers();
}
