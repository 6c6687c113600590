package org.bukkit.event.inventory;

/** Stand-in: CRAFTING is the view a player has when no other inventory is open. */
public enum InventoryType {
    CHEST, PLAYER, CRAFTING
}
