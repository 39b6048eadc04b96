// Stand-in for net.md_5.bungee.BungeeCord, the proxy itself: its players, the served
// PluginManager, a scheduler and a logger printing plain lines. No network.
package net.md_5.bungee;

import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * The proxy; one per JVM, as ProxyServer.setInstance allows. Each event called through the plugin
 * manager prints "[event] SimpleClassName" first. Scheduled tasks run on a small daemon pool and
 * hand back no task handle.
 */
public class BungeeCord extends ProxyServer {

    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "Bungee Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public BungeeCord(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                out.println(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        // The same YAML set-up as PluginManager(ProxyServer), which offers no hook for the event bus.
        Constructor yaml = new Constructor(new LoaderOptions());
        yaml.getPropertyUtils().setSkipMissingProperties(true);
        pluginManager = new PluginManager(this, new Yaml(yaml), new EventBus(logger) {
            @Override
            public void post(Object event) {
                out.println("[event] " + event.getClass().getSimpleName());
                super.post(event);
            }
        }, null);
        ProxyServer.setInstance(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public void addConnection(ProxiedPlayer player) {
        players.put(player.getName().toLowerCase(), player);
    }

    public void removeConnection(ProxiedPlayer player) {
        players.remove(player.getName().toLowerCase());
    }

    /** Every player here has the offline-mode UUID of its name, so this is getPlayer(uuid). */
    public ProxiedPlayer getPlayerByOfflineUUID(UUID uuid) {
        return getPlayer(uuid);
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    /** Runs a task, logging what it throws as BungeeCord does. */
    private Runnable logged(Plugin owner, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task " + task + " of " + owner.getDescription().getName() + " encountered an exception", t);
            }
        };
    }

    private final TaskScheduler scheduler = new TaskScheduler() {
        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            executor.execute(logged(owner, task));
            // A caller that keeps the result to cancel the task or read its id gets null, where
            // BungeeCord returns a ScheduledTask.
            return null;
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            executor.schedule(logged(owner, task), delay, unit);
            return null;
        }

        // Repeating tasks and every form of cancelling throw UnsupportedOperationException here,
        // whereas BungeeCord's scheduler runs a task at a fixed period until it is cancelled and
        // cancels by id, by handle or by owning plugin.
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) { throw new UnsupportedOperationException(); }
        @Override public void cancel(int id) { throw new UnsupportedOperationException(); }
        @Override public void cancel(ScheduledTask task) { throw new UnsupportedOperationException(); }
        @Override public int cancel(Plugin owner) { throw new UnsupportedOperationException(); }
        @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
    };

    /**
     * From here on every other proxy query and action throws UnsupportedOperationException,
     * whereas BungeeCord answers them from its configuration and live connections, for example
     * getOnlineCount with the number of connected players and getConsole with the console sender;
     * callers must keep to the members above.
     */
    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getDisabledCommands() { throw new UnsupportedOperationException(); }
    @Override public ProxyConfig getConfig() { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
