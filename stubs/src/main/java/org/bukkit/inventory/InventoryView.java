package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for what a player has open: a top inventory above the player's own. */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public InventoryType getType() { return top.getType(); }
}
