package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** Stand-in for an item dragged over several raw slots (the stand-in server has no drag line). */
public class InventoryDragEvent extends Event {
    private final HumanEntity who;
    private final InventoryView view;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(HumanEntity who, InventoryView view, Set<Integer> rawSlots) {
        this.who = who;
        this.view = view;
        this.rawSlots = rawSlots;
    }

    public HumanEntity getWhoClicked() { return who; }
    public InventoryView getView() { return view; }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
