package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;

/** Stand-in: a player's open view was closed. */
public class InventoryCloseEvent extends Event {
    /**
     * Holds no view; Bukkit's event has getView.
     */
    private final HumanEntity player;

    public InventoryCloseEvent(HumanEntity player) {
        this.player = player;
    }

    public HumanEntity getPlayer() { return player; }
}
