// Stand-in for the BungeeCord console and its player connections: loads every plugin jar in
// FOLDER/plugins and reads one line a step (join NAME, quit NAME, show NAME, stop).
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Runs the proxy in this JVM, all output to one stream. Usable from a test: construct it, then
 * feed lines to command.
 */
public class ProxyHost {

    private final PrintStream out;
    private final BungeeCord proxy;

    public ProxyHost(File folder, PrintStream out) {
        this.out = out;
        this.proxy = new BungeeCord(new File(folder, "plugins"), out);
        PluginManager plugins = proxy.getPluginManager();
        plugins.detectPlugins(proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    /** Args: the server folder (default "."). Reads stdin until "stop" or its end. */
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ProxyHost host = new ProxyHost(new File(args.length > 0 ? args[0] : "."), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.command(line)) {
        }
        System.exit(0);
    }

    /** Runs one console line; false once the proxy has stopped. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length != 2 && !words[0].equals("stop")) {
            out.println("Unknown command: " + line);
            return true;
        }
        ProxiedPlayer player = words.length > 1 ? proxy.getPlayer(words[1]) : null;
        switch (words[0]) {
            case "join":
                join(words[1]);
                break;
            case "quit":
            case "show":
                if (player == null) {
                    out.println(words[1] + " is not online");
                } else if (words[0].equals("quit")) {
                    proxy.getPluginManager().callEvent(new PlayerDisconnectEvent(player));
                    proxy.removeConnection(player);
                } else {
                    out.println(player.getName() + " display name: " + player.getDisplayName());
                    out.println(player.getName() + " permissions: " + ((Connection) Proxy.getInvocationHandler(player)).permissions);
                }
                break;
            case "stop":
                proxy.getPluginManager().getPlugins().forEach(Plugin::onDisable);
                return false;
            default:
                out.println("Unknown command: " + line);
        }
        return true;
    }

    /** Logs in like BungeeCord: LoginEvent, and unless cancelled the player joins and PostLoginEvent. */
    private void join(String name) {
        Connection connection = new Connection(name);
        // No PreLoginEvent is fired before the LoginEvent, unlike BungeeCord.
        proxy.getPluginManager().callEvent(new LoginEvent(connection.as(PendingConnection.class), (login, error) -> {
            if (login.isCancelled()) {
                out.println(name + " was refused");
                return;
            }
            ProxiedPlayer player = connection.as(ProxiedPlayer.class);
            proxy.addConnection(player);
            proxy.getPluginManager().callEvent(new PostLoginEvent(player, null, (post, failure) -> { }));
        }));
    }

    /**
     * A connection with an offline-mode UUID: name, display name, permissions (a false one is kept
     * to be shown, unlike BungeeCord which forgets it) and messages printed as "[Name] text".
     */
    private class Connection implements InvocationHandler {

        private final String name;
        private final UUID uuid;
        private final Map<String, Boolean> permissions = new TreeMap<>();
        private String displayName;

        Connection(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.displayName = name;
        }

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public synchronized Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "hashCode":
                    return uuid.hashCode();
                case "equals":
                    return self == args[0];
                case "getDisplayName":
                    return displayName;
                case "setDisplayName":
                    displayName = (String) args[0];
                    return null;
                case "setPermission":
                    permissions.put((String) args[0], (Boolean) args[1]);
                    return null;
                case "hasPermission":
                    // No PermissionCheckEvent is fired here, so a plugin cannot change the answer
                    // as it can in BungeeCord.
                    return permissions.getOrDefault(args[0], false);
                case "getPermissions":
                    return permissions.keySet().stream().filter(permissions::get).collect(Collectors.toList());
                case "sendMessage":
                    if (args.length == 1 && args[0] instanceof String) {
                        out.println("[" + name + "] " + args[0]);
                        return null;
                    }
                    // Other message forms are not used.
                default:
                    // Any other call, such as reading the address or connecting to a server,
                    // throws here where BungeeCord answers it.
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }
}
