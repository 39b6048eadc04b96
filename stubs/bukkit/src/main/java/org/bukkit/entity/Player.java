package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's Player. What it is sent is printed as "[Name] message". A permission set
 * by an attachment wins, the latest attachment first; any other permission is held by ops only,
 * as for Bukkit's undeclared permissions. Opening an inventory over another closes the first,
 * with its InventoryCloseEvent. Kicking and opening fire events, so only the main thread may.
 */
public class Player implements CommandSender, OfflinePlayer, InventoryHolder {

    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot();
    private String displayName;
    private volatile Inventory openInventory;

    public Player(String name, UUID uniqueId, InetSocketAddress address) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.address = address;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return spigot;
    }

    public boolean isOp() {
        return Bukkit.getServer().isOp(uniqueId);
    }

    public boolean hasPermission(String permission) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(permission.toLowerCase());
            if (value != null) {
                return value;
            }
        }
        return isOp();
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        // The plugin is ignored here, where Bukkit ties the attachment to it and throws if that
        // plugin is not enabled.
        PermissionAttachment attachment = new PermissionAttachment(this);
        attachments.add(attachment);
        return attachment;
    }

    public boolean removeAttachment(PermissionAttachment attachment) {
        return attachments.remove(attachment);
    }

    public void kickPlayer(String message) {
        Bukkit.getServer().requirePrimaryThread("PlayerKickEvent");
        Bukkit.getServer().kick(this, message);
    }

    public Inventory getOpenInventory() {
        // This gives null when nothing is open, where Bukkit returns an InventoryView that is
        // never null.
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        Bukkit.getServer().requirePrimaryThread("InventoryOpenEvent");
        closeInventory();
        // No InventoryOpenEvent fires here, so no handler can cancel the opening as it can in
        // Bukkit.
        openInventory = inventory;
        Bukkit.getServer().printInventory(this, inventory);
    }

    public void closeInventory() {
        Inventory inventory = openInventory;
        if (inventory != null) {
            openInventory = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, inventory));
        }
    }

    /**
     * The body is empty here, where Bukkit resends the inventory to the client.
     */
    public void updateInventory() {
    }

    /** Stand-in for Player.Spigot: chat components, sent as their legacy text. */
    public class Spigot {

        public void sendMessage(BaseComponent... components) {
            Player.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    }
}
