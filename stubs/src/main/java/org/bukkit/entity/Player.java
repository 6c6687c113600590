package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for a player. One object per name stays with the server after a quit, so an offline
 * player keeps inventory and op state and is found again by name or UUID.
 */
public class Player implements HumanEntity, OfflinePlayer, org.bukkit.command.CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory crafting = new Inventory(5, "Crafting", InventoryType.CRAFTING);
    private InventoryView view = new InventoryView(crafting, inventory);
    private Location location;
    private boolean online;
    private boolean op;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = new Location(server.getWorld(), 0, 64, 0);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return server.isKnown(uuid); }
    @Override public Player getPlayer() { return online ? this : null; }

    /** Stand-in: set by the server on join and quit. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public void sendMessage(String message) {
        server.print(name + ": " + Server.stripColor(message));
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    public PlayerInventory getInventory() { return inventory; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location; }
    public void teleport(Location location) { this.location = location; }

    public InventoryView getOpenInventory() { return view; }

    /** Closes what is open first, as the server does, then shows the inventory above the player's own. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, inventory);
        return view;
    }

    public void closeInventory() {
        if (view.getType() == InventoryType.CRAFTING) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this));
        view = new InventoryView(crafting, inventory);
    }
}
