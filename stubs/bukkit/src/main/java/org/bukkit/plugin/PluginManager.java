package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Stand-in for Bukkit's plugin manager: registers @EventHandler methods in the HandlerList of
 * their event type and calls them, skipping ignoreCancelled handlers once an event is cancelled.
 * A handler that throws is reported and the others still run. As in Bukkit, a synchronous event
 * fired off the main thread throws instead.
 */
public class PluginManager {

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared by the listener's own class are scanned, where Bukkit also takes
        // the public ones it inherits.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) {
                continue;
            }
            try {
                HandlerList list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                method.setAccessible(true);
                list.register(new HandlerList.Registration(listener, method, handler.priority(), handler.ignoreCancelled()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(plugin.getName() + " registered a handler for an event without getHandlerList: " + method, e);
            }
        }
    }

    public void callEvent(Event event) {
        // An asynchronous event is not checked here, where Bukkit throws when one is fired from
        // the main thread.
        if (!event.isAsynchronous()) {
            Bukkit.getServer().requirePrimaryThread(event.getClass().getSimpleName());
        }
        for (HandlerList.Registration handler : event.getHandlers().getRegisteredListeners()) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().report("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.listener().getClass().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
