package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for a click in an open view; raw slots past the top inventory are the player's own. */
public class InventoryClickEvent extends Event {
    private final HumanEntity who;
    private final InventoryView view;
    private final int rawSlot;
    private final boolean right;
    private final boolean shift;

    public InventoryClickEvent(HumanEntity who, InventoryView view, int rawSlot, boolean right, boolean shift) {
        this.who = who;
        this.view = view;
        this.rawSlot = rawSlot;
        this.right = right;
        this.shift = shift;
    }

    public HumanEntity getWhoClicked() { return who; }
    public InventoryView getView() { return view; }
    public int getRawSlot() { return rawSlot; }

    private boolean inTop() { return rawSlot < view.getTopInventory().getSize(); }

    public Inventory getClickedInventory() { return inTop() ? view.getTopInventory() : view.getBottomInventory(); }
    /**
     * Bukkit maps the first raw slot below the top to player slot 9, the hotbar coming last; here
     * it is slot 0.
     */
    public int getSlot() { return inTop() ? rawSlot : rawSlot - view.getTopInventory().getSize(); }
    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }
    public boolean isLeftClick() { return !right; }
    public boolean isRightClick() { return right; }
    public boolean isShiftClick() { return shift; }
}
