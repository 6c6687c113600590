package org.bukkit.inventory;

/** Stand-in for the owner of an inventory. */
public interface InventoryHolder {
}
